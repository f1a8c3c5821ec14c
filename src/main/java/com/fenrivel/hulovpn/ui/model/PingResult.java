package com.fenrivel.hulovpn.ui.model;

import java.io.Serializable;
import java.util.List;

/**
 * Holds servers in two lists: those whose ping succeeded and those whose ping failed.
 */
public class PingResult implements Serializable {

    public List<HaloServer> pingSuccessList;

    public List<HaloServer> pingFailList;
}
