package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper for a server list. The constructor stores the given list itself, not a
 * copy.
 */
public class HaloServers implements Serializable {

    public List<HaloServer> list;

    public HaloServers(List<HaloServer> list) {
        this.list = list;
    }
}
