// Stand-in for Google Mobile Ads (com.google.android.gms.ads.appopen.AppOpenAd), which no registry
// serves. See FullScreenAdStandIn for what load and show report.
package com.google.android.gms.ads.appopen;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;
import com.google.android.gms.ads.LoadAdError;

public abstract class AppOpenAd extends FullScreenAdStandIn {

    private AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback loadCallback) {
        deliver(new AppOpenAd(adUnitId) { }, loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad);
    }

    public abstract static class AppOpenAdLoadCallback {
        public void onAdLoaded(AppOpenAd appOpenAd) {
        }

        public void onAdFailedToLoad(LoadAdError loadAdError) {
        }
    }
}
