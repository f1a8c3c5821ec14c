// Stand-in for Google Mobile Ads (com.google.android.gms.ads.interstitial.InterstitialAd), which no
// registry serves. See FullScreenAdStandIn for what load and show report.
package com.google.android.gms.ads.interstitial;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdStandIn;

public abstract class InterstitialAd extends FullScreenAdStandIn {

    private InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        deliver(new InterstitialAd(adUnitId) { }, loadCallback::onAdLoaded, loadCallback::onAdFailedToLoad);
    }
}
