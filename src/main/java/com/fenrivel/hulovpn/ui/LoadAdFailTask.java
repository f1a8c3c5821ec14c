/*
 * Runs on mainHandler after a failed ad SDK init. It still loads with loadAdNow, then goes on to
 * the interstitial-or-report step.
 */
package com.fenrivel.hulovpn.ui;

import app.log.AppLog;

import ads.AdLoader;

class LoadAdFailTask implements Runnable {
    final LoadAdCallback callback;

    LoadAdFailTask(LoadAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppLog.log("Session", "mainHandler loadAdView");
        AdLoader.getInstance().loadAdNow();
        MainActivity.showAdThenReportFrom(this.callback.activity, this.callback.server);
    }
}
