/*
 * Receives the ad SDK init result on the allowed-country connect path. It hands the result to the
 * main thread by posting a task on the activity's mainHandler, so a reset or destroy can drop it.
 */
package com.fenrivel.hulovpn.ui;

import adsdk.AdInitCallback;

import app.log.AppLog;

import com.fenrivel.hulovpn.ui.model.HaloServer;

class SdkInitCallback implements AdInitCallback {
    final MainActivity activity;
    final HaloServer server;

    SdkInitCallback(MainActivity activity, HaloServer server) {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public void onInitSuccess(String source, String result) {
        AppLog.log(MainActivity.class.getSimpleName(), "目标国家，连接成功后onInitializationComplete回调");
        MainActivity.getMainHandler(this.activity).post(new SdkInitSuccessTask(this));
    }

    @Override
    public void onInitFailed(String result) {
        AppLog.log("Session", "广告sdk初始化失败" + result);
        // A failure goes on to the interstitial or the report, as a success does.
        MainActivity.getMainHandler(this.activity).post(new SdkInitFailTask(this));
    }
}
