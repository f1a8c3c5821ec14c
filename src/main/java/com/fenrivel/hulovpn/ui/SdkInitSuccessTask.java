/*
 * Posted after a successful ad SDK init on the allowed-country path. It loads with
 * loadAdAfterInit, then shows an interstitial or opens the connect report.
 */
package com.fenrivel.hulovpn.ui;

import app.log.AppLog;

import ads.AdLoader;

class SdkInitSuccessTask implements Runnable {
    final SdkInitCallback callback;

    SdkInitSuccessTask(SdkInitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AppLog.log("Session", "mainHandler hasAllInitSuccess loadAdView");
        AdLoader.getInstance().loadAdAfterInit();
        MainActivity.showAdThenReportFrom(this.callback.activity, this.callback.server);
    }
}
