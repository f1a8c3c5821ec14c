/*
 * Serializable record of a device's country, network type and network IP. It also holds a point
 * count, a package name, a server timestamp and a server country.
 */
package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;

public class HaloDeviceResult implements Serializable {
    public String country;

    public String networkType;

    public String networkIp;

    public long point;

    public String packageName;

    public long serverTime;

    public String serverCountry;

    @Override
    public String toString() {
        // String fields are quoted and numbers are not. serverCountry is not part of the output.
        return "HaloDeviceResult{" +
                "country='" + country + '\'' +
                ", networkType='" + networkType + '\'' +
                ", networkIp='" + networkIp + '\'' +
                ", point=" + point +
                ", packageName='" + packageName + '\'' +
                ", serverTime=" + serverTime +
                '}';
    }
}
