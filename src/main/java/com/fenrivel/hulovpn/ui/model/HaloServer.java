/*
 * Serializable description of one server: address, location, protocol settings, credentials, and
 * runtime values for load, ping, weights and connection history. equals and hashCode use serverIp
 * alone. Lists, sets and maps therefore treat two entries with the same IP as one server, whatever
 * their other fields hold. HaloServerShort.parseServer builds instances from the compact form, and
 * HaloServerTitle, HaloServers and PingResult hold lists of them.
 */
package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;
import java.util.Objects;

public class HaloServer implements Serializable {

    /**
     * Integer codes for connect outcome, ping outcome and queue priority. queueStatus starts at
     * QUEUE_NORMAL.
     */
    public static final int CONNECT_NONE = 0;
    public static final int CONNECT_FAIL = -1;
    public static final int CONNECT_SUCCESS = 1;
    public static final int PING_NONE = 0;
    public static final int PING_FAIL = 1;
    public static final int PING_SUCCESS = 2;

    public static final int QUEUE_NORMAL = 0;
    public static final int QUEUE_HIGH = 1;
    
    /**
     * parseServer sets this to 1 for every server it builds, so id does not tell converted servers
     * apart.
     */
    public long id;

    /**
     * 服务器名称：HK510
     */
    public String serverName;
    /**
     * 服务器IP
     */
    public String serverIp;
    /**
     * 服务器的国家，显示名称：香港
     */
    public String serverCountry;
    /**
     * When parseServer builds the server, this holds the code as given, with two exceptions. TW or
     * HK in any letter case becomes CN, and a null code becomes an empty string.
     */
    public String serverCountryCode;
    /**
     * 服务器的城市
     */
    public String serverCity;
    /**
     * 服务器域名
     */
    public String serverDomain;
    /**
     * 服务器协议
     */
    public String serverProtocol;
    /**
     * 服务器状态：Active,Reserved,Banned
     */
    public String serverStatus;

    /**
     * 服务器类型：loadbalance，vip
     */
    public String serverType;

    /**
     * 服务器标记：A,B,C,D,E
     */
    public String serverTag;

    /**
     * 服务器端口
     */
    public int serverPort;

    /**
     * IKE是否启用  0， 没启用，1 启用
     */
    public int ipsecStatus;
    /**
     * 账号
     */
    public String account;
    /**
     * 密码
     */
    public String password;
    /**
     * key
     */
    public String psk;
    /**
     * 出口IP
     */
    public String serverOutIp;

    /**
     * v2ray 加密，vmess
     */
    public String rayEncryption;

    /**
     * v2ray 是否开启ssl，"", tls
     */
    public String raySslSecurity;
    /**
     * v2ray header type，不伪装，http
     */
    public String rayHeaderType;
    /**
     * v2ray 请求传输方式，ws
     */
    public String rayNet;
    /**
     * v2ray 请求地址，路径
     */
    public String rayPath;
    /**
     * v2ray 多路传输并发连接数
     */
    public int rayMuxCount;
    /**
     * v2ray 是否支持IP连接
     */
    public int rayUseIp;

    /**
     * Reality公钥
     */
    public String rayPubkey;

    /**
     * 解密后的 服务器登录密码
     */
    public String decryptPassword;
    /**
     * 解密后的 psk
     */
    public String decryptPsk;

    /**
     * parseServer fills serverShortId but leaves this field null.
     */
    public String decryptShortId;

    /**
     * 服务器当前的连接数
     */
    public int connections = 0;

    /**
     * 服务器支持的连接数
     */
    public int connectionsMax;

    /**
     * ping结果
     */
    public int ping = 0;

    /**
     * 连接权重
     */
    public int connectionsWeight = 0;

    /**
     * vps权重
     */
    public int vpsWeight = 0;

    /**
     * parseServer copies serverSni and serverFlow from the short form's sni and sf fields.
     */
    public String serverSni;

    public String serverFlow;

    /**
     * parseServer fills this from the short form's pr value. serverOutPeriodRound gets no value
     * there and stays 0.
     */
    public int serverPeriodRound;

    public int serverOutPeriodRound;

    /**
     * 是否开始固定ip
     */
    public int openFixCache = 0;

    /**
     * 默认0，代表pingResult2没有ping过
     * -1代表ping失败
     * > 0代表 ping的毫秒值
     */
    public int pingResult2 = 0;

    /**
     * parseServer copies this from the short form's ssid.
     */
    public String serverShortId;
    /**
     * 0未记录连接过
     * > 0 标识连接成功过，记录的是index排序
     * -1 标识连接失败过，记录的是index排序
     */
    public int connectRecord = 0;

    public int queueStatus = QUEUE_NORMAL;

    /**
     * Exact, case-sensitive match on "vip". A serverType of null or "VIP" gives false.
     */
    public boolean isVipServer() {
        return "vip".equals(serverType);
    }

    /**
     * Builds "country - city" and adds the server name in parentheses only when country and name
     * are both non-null and differ. For example, Japan, Tokyo and JP12 give "Japan - Tokyo(JP12)".
     * With the name Japan, the result stays "Japan - Tokyo". A null country or city prints as
     * "null".
     */
    public String getShowName() {
        String showServerName = serverCountry + " - " + serverCity;
        if (serverCountry !=null&&serverName!=null&&!serverCountry.equals(serverName)) {
            showServerName = showServerName + "(" + serverName + ")";
        }
        return showServerName;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HaloServer that = (HaloServer) o;
        // Only serverIp is compared, and two null IPs count as equal. hashCode hashes the same
        // single field, so the two stay consistent.
        return Objects.equals(serverIp, that.serverIp);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverIp);
    }

    @Override
    public String toString() {
        // Lists most fields. serverSni, serverFlow, both period rounds, openFixCache and
        // serverShortId are left out.
        return "HaloServer{" +
                "id=" + id +
                ", serverName='" + serverName + '\'' +
                ", serverIp='" + serverIp + '\'' +
                ", serverCountry='" + serverCountry + '\'' +
                ", serverCountryCode='" + serverCountryCode + '\'' +
                ", serverCity='" + serverCity + '\'' +
                ", serverDomain='" + serverDomain + '\'' +
                ", serverProtocol='" + serverProtocol + '\'' +
                ", serverStatus='" + serverStatus + '\'' +
                ", serverType='" + serverType + '\'' +
                ", serverTag='" + serverTag + '\'' +
                ", serverPort=" + serverPort +
                ", ipsecStatus=" + ipsecStatus +
                ", account='" + account + '\'' +
                ", password='" + password + '\'' +
                ", psk='" + psk + '\'' +
                ", serverOutIp='" + serverOutIp + '\'' +
                ", rayEncryption='" + rayEncryption + '\'' +
                ", raySslSecurity='" + raySslSecurity + '\'' +
                ", rayHeaderType='" + rayHeaderType + '\'' +
                ", rayNet='" + rayNet + '\'' +
                ", rayPath='" + rayPath + '\'' +
                ", rayMuxCount=" + rayMuxCount +
                ", rayUseIp=" + rayUseIp +
                ", rayPubkey='" + rayPubkey + '\'' +
                ", decryptPassword='" + decryptPassword + '\'' +
                ", decryptPsk='" + decryptPsk + '\'' +
                ", decryptShortId='" + decryptShortId + '\'' +
                ", connections=" + connections +
                ", connectionsMax=" + connectionsMax +
                ", ping=" + ping +
                ", connectionsWeight=" + connectionsWeight +
                ", vpsWeight=" + vpsWeight +
                ", pingResult2=" + pingResult2 +
                ", connectRecord=" + connectRecord +
                ", queueStatus=" + queueStatus +
                '}';
    }
}
