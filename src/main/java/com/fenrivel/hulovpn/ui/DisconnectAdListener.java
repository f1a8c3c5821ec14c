/*
 * Listens for the outcome of the disconnect ad. Whether the ad is shown, dismissed or fails, it
 * disconnects the VPN through the parent's activity and then posts the disconnect report with the
 * ad session, so every outcome ends the same way.
 */
package com.fenrivel.hulovpn.ui;

import ads.RewardedCallback;

import app.ads.AdSession;

class DisconnectAdListener extends RewardedCallback {
    final DisconnectRunnable parent;

    DisconnectAdListener(DisconnectRunnable parent) {
        this.parent = parent;
    }

    @Override
    public void onAdShown(AdSession session) {
        // The disconnect starts first; the report runs later from a mainHandler post.
        MainActivity.disconnectFrom(parent.activity);
        MainActivity.reportAfterAd(parent.activity, session, parent.server);
    }

    @Override
    public void onAdDismissed(AdSession session) {
        MainActivity.disconnectFrom(parent.activity);
        MainActivity.reportAfterAd(parent.activity, session, parent.server);
    }

    @Override
    public void onAdFailed(AdSession session) {
        MainActivity.disconnectFrom(parent.activity);
        MainActivity.reportAfterAd(parent.activity, session, parent.server);
    }
}
