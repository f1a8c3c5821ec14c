/*
 * Compact form of a server record with short field names. Most fields are public and have matching
 * getters and setters. rpk, rui and pr are private and can only be reached through their
 * accessors. parseServer is the conversion: it builds a new HaloServer, copies each value across,
 * normalises the country code and resolves a display country name. HaloServer's runtime values,
 * such as connections, ping and connectRecord, keep their defaults.
 */
package com.fenrivel.hulovpn.ui.model;

import country.CountryNameResolver;

import java.io.Serializable;

public class HaloServerShort implements Serializable {

    public String sn;

    public String sip;


    public String scc;

    public String scity;

    public String st;

    public String a;

    public String psk;

    public String p;
    public String oip;

    public String re;
    public String rss;
    public String rn;

    public String rht;

    public String rp;
    public int rmc;
    private String rpk;
    public String sd;

    public int sp;

    private int rui;

    private int pr;

    public int vw;

    public int cw = 0;
    public String sni;
    public String sf;

    /**
     * Defaults to "VM", so a record whose protocol was never set still yields serverProtocol "VM"
     * after parseServer.
     */
    public String pt = "VM";
    public String ssid;

    public String getA() {
        return a;
    }

    public int getCw() {
        return cw;
    }

    public String getOip() {
        return oip;
    }

    public String getP() {
        return p;
    }

    public int getPr() {
        return pr;
    }

    public String getPsk() {
        return psk;
    }

    public String getPt(){
        return pt;
    }

    public String getRe() {
        return re;
    }

    public String getRht() {
        return rht;
    }

    public int getRmc() {
        return rmc;
    }

    public String getRn() {
        return rn;
    }

    public String getRp() {
        return rp;
    }

    public String getRpk() {
        return rpk;
    }

    public String getRss() {
        return rss;
    }

    public int getRui() {
        return rui;
    }

    public String getScc() {
        return scc;
    }

    public String getScity() {
        return scity;
    }

    public String getSd() {
        return sd;
    }

    public String getSf() {
        return sf;
    }

    public String getSip() {
        return sip;
    }

    public String getSn() {
        return sn;
    }

    public String getSni() {
        return sni;
    }

    public int getSp() {
        return sp;
    }

    public String getSsid() {
        return ssid;
    }

    public String getSt() {
        return st;
    }

    public int getVw() {
        return vw;
    }

    public HaloServer parseServer() {
        HaloServer haloServer = new HaloServer();
        // Every converted server gets id 1. HaloServer's identity comes from serverIp instead.
        haloServer.id = 1;
        haloServer.serverName = getSn();
        haloServer.serverIp = getSip();
        String countryCode = getScc();
        // A missing code becomes an empty string, so the upper-case checks below cannot fail on
        // null.
        if (countryCode == null) {
            countryCode = "";
        }
        // TW and HK in any letter case are both stored and looked up as CN, so scc "hk" gives
        // serverCountryCode "CN". Other codes keep their original case, so "jp" stays "jp".
        if ("TW".equals(countryCode.toUpperCase()) || "HK".equals(countryCode.toUpperCase())) {
            countryCode = "CN";
        }
        // The name is resolved from the code after the TW/HK mapping. The mapped code is also the
        // one stored on the server.
        haloServer.serverCountry = CountryNameResolver.getCountryName(countryCode);
        haloServer.serverCountryCode = countryCode;
        haloServer.serverCity = getScity();

        haloServer.serverDomain = getSd();
        // 服务器类型
        haloServer.serverType = getSt();
        haloServer.serverPort = getSp();
        haloServer.serverProtocol = getPt();
        haloServer.serverPeriodRound = getPr();
        haloServer.serverOutIp = getOip();
        haloServer.serverFlow = getSf();
        haloServer.serverSni = getSni();

        haloServer.raySslSecurity = getRss();
        haloServer.rayNet = getRn();
        haloServer.rayEncryption = getRe();
        haloServer.rayHeaderType = getRht();
        haloServer.rayPath = getRp();
        haloServer.rayMuxCount = getRmc();
        haloServer.rayUseIp = getRui();
        haloServer.rayPubkey = getRpk();
        // Credentials are copied as received into account, password and psk. HaloServer's
        // decryptPassword, decryptPsk and decryptShortId are not filled here.
        haloServer.account = getA();
        haloServer.password = getP();
        haloServer.psk = getPsk();
        haloServer.serverShortId = getSsid();
        // Weights copy straight across. serverStatus, ipsecStatus, serverOutPeriodRound and
        // openFixCache have no short counterpart and keep HaloServer's defaults.
        haloServer.connectionsWeight = getCw();
        haloServer.vpsWeight = getVw();
        return haloServer;
    }


    public void setA(String a) {
        this.a = a;
    }

    public void setCw(int cw) {
        this.cw = cw;
    }

    public void setOip(String oip) {
        this.oip = oip;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setPr(int pr) {
        this.pr = pr;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public void setRe(String re) {
        this.re = re;
    }

    public void setRht(String rht) {
        this.rht = rht;
    }

    public void setRmc(int rmc) {
        this.rmc = rmc;
    }

    public void setRn(String rn) {
        this.rn = rn;
    }

    public void setRp(String rp) {
        this.rp = rp;
    }

    public void setRpk(String rpk) {
        this.rpk = rpk;
    }

    public void setRss(String rss) {
        this.rss = rss;
    }

    public void setRui(int rui) {
        this.rui = rui;
    }

    public void setScc(String scc) {
        this.scc = scc;
    }

    public void setScity(String scity) {
        this.scity = scity;
    }

    public void setSd(String sd) {
        this.sd = sd;
    }

    public void setSf(String sf) {
        this.sf = sf;
    }

    public void setSip(String sip) {
        this.sip = sip;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setSni(String sni) {
        this.sni = sni;
    }

    public void setSp(int sp) {
        this.sp = sp;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setVw(int vw) {
        this.vw = vw;
    }

    public void setPt(String pt) {
        this.pt = pt;
    }
}
