/*
 * Runs when the user confirms a disconnect in the connected dialog. Paid plans disconnect and open
 * the disconnect report (state 4) at once. Other users first try a disconnect ad, whose listener
 * does both steps; when no ad is shown, both run directly.
 */
package com.fenrivel.hulovpn.ui;

import com.fenrivel.hulovpn.ui.model.HaloServer;

import app.settings.ServerListManager;

import ads.AdLoader;

import app.log.AppLog;

import org.strongswan.android.logic.VpnStateService;

class DisconnectRunnable implements Runnable {
    final MainActivity activity;
    final HaloServer server;

    DisconnectRunnable(MainActivity activity, HaloServer server) {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public void run() {
        if (ServerListManager.getInstance().isPaidPlan()) {
            AppLog.log("MainActivity", "vip用户，断开无需广告");

            MainActivity.disconnectFrom(activity);
            MainActivity.showReportFrom(activity, server, 4);
        } else {
            // vpnStarted is set before the ad, so on the next resume checkAdCooldown skips loading
            // another ad.
            ServerListManager.getInstance().vpnStarted = true;
            boolean isSuccess = AdLoader.getInstance().showAd(activity, new DisconnectAdListener(this), "homeToDisconnect");
            // showAd returning false means no listener call will follow, so the disconnect and the
            // report must run here.
            if (!isSuccess) {
                AppLog.log("MainActivity", "断开，但是没有广告");
                AppLog.log("MainActivity", "swVpnServiceRunning: " + VpnStateService.swVpnServiceRunning.get() + " rayVpnServiceRunning: " + VpnStateService.rayVpnServiceRunning.get());
                MainActivity.disconnectFrom(activity);
                MainActivity.showReportFrom(activity, server, 4);
            }
        }
    }
}
