package com.fenrivel.hulovpn.ui;

import adsdk.AdInitCallback;

import app.log.AppLog;

import com.fenrivel.hulovpn.ui.model.HaloServer;

/**
 * Path for other countries, which loads with loadAdNow. A failure goes on as a success does.
 */
class LoadAdCallback implements AdInitCallback {
    final MainActivity activity;
    final HaloServer server;

    LoadAdCallback(MainActivity activity, HaloServer server) {
        this.activity = activity;
        this.server = server;
    }

    @Override
    public void onInitSuccess(String source, String result) {
        MainActivity.getMainHandler(this.activity).post(new LoadAdSuccessTask(this));
    }

    @Override
    public void onInitFailed(String result) {
        AppLog.log("Session", "广告sdk初始化失败" + result);
        MainActivity.getMainHandler(this.activity).post(new LoadAdFailTask(this));
    }
}
