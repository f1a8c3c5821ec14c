/*
 * Serializable record for one answer entry: its name, a numeric type, a TTL and a data string.
 */
package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;

public class AliyunIpAnswer implements Serializable {

    public int TTL;
    public String name;
    public int type;
    public String data;
}
