/*
 * Carries the outcome of one connection attempt: the server, a strongSwan error state, a step
 * number and an attempt count.
 */
package com.fenrivel.hulovpn.ui.model;

import org.strongswan.android.logic.VpnStateService;

public class ConnectResult {

    public HaloServer server;

    public VpnStateService.ErrorState error;

    public int connectStep;

    public int connectCount;

    /**
     * Returns an empty string, not null, when no server is set.
     */
    public String getServerDomain() {
        return server != null ? server.serverDomain : "";
    }
}
