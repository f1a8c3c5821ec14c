/*
 * Posted after a failed ad SDK init. It still loads with loadAdAfterInit and goes on to the
 * interstitial or the report.
 */
package com.fenrivel.hulovpn.ui;

import ads.AdLoader;

class SdkInitFailTask implements Runnable {
    final SdkInitCallback callback;

    SdkInitFailTask(SdkInitCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        AdLoader.getInstance().loadAdAfterInit();
        MainActivity.showAdThenReportFrom(this.callback.activity, this.callback.server);
    }
}
