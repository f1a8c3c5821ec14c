/*
 * Holds a fetched list of full server records with a source code, an update time and a client key.
 */
package com.fenrivel.hulovpn.ui.model;

import java.util.List;

public class FirebaseServerResult {

    public List<HaloServer> haloServers;
    public int serverListSource;
    public String updateTime;
    public String clientKey;

}
