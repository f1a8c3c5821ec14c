/*
 * Runs on mainHandler after the ad SDK init succeeds on the loadAdNow path. It loads an ad, then
 * shows an interstitial or opens the connect report.
 */
package com.fenrivel.hulovpn.ui;

import app.log.AppLog;

import ads.AdLoader;

class LoadAdSuccessTask implements Runnable {
    final LoadAdCallback callback;

    LoadAdSuccessTask(LoadAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppLog.log("Session", "mainHandler hasAllInitSuccess loadAdView");
        AdLoader.getInstance().loadAdNow();
        MainActivity.showAdThenReportFrom(this.callback.activity, this.callback.server);
    }
}
