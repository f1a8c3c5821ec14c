/*
 * Groups servers under one country-and-city label. It holds the full server list, a usable subset
 * and a count of successful pings. equals and hashCode use country and city only, while getKey
 * also appends serverType. Two titles that differ only in type are therefore equal but produce
 * different keys.
 */
package com.fenrivel.hulovpn.ui.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class HaloServerTitle implements Serializable {

    public String serverCountry;

    public String serverCountryCode;
    /**
     * 服务器的城市
     */
    public String serverCity;

    public String serverType;

    /**
     * 1智能 2手动选择
     */
    public int connectType = 1;

    public List<HaloServer> haloServers;

    public List<HaloServer> usefulHaloServers;

    public int pingSuccessCount;

    /**
     * For example, Japan, Tokyo and vip give "Japan - Tokyo-vip". Null parts print as "null".
     */
    public String getKey() {
        return serverCountry + " - " + serverCity +"-"+serverType;
    }

    public String getTitle() {
        return serverCountry + " - " + serverCity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HaloServerTitle that = (HaloServerTitle) o;
        return Objects.equals(serverCountry, that.serverCountry) && Objects.equals(serverCity, that.serverCity);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverCountry, serverCity);
    }

    @Override
    public String toString() {
        return "HaloServer{" +
                "serverCountry='" + serverCountry + '\'' +
                ", serverCountryCode='" + serverCountryCode + '\'' +
                ", serverType='" + serverType + '\'' +
                ", serverCity='" + serverCity + '\'' +
                '}';
    }

    /**
     * True only when country and city are both null or empty. If either one is set, the title is
     * not empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(serverCountry)&&TextUtils.isEmpty(serverCity);
    }
}
