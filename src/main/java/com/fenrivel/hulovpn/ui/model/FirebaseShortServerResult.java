/*
 * Holds a list of compact server records, each convertible by parseServer, with an update time and
 * a client key.
 */
package com.fenrivel.hulovpn.ui.model;

import java.util.List;

public class FirebaseShortServerResult {

    public List<HaloServerShort> shortHaloServer;
    public String updateTime;
    public String clientKey;
}
