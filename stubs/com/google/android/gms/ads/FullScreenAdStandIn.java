// Part of the Google Mobile Ads stand-in (no real class of this name): what the full-screen formats
// (InterstitialAd, AppOpenAd) share. A show opens nothing; it reports showed, impression and
// dismissed on the main looper, or a failure when the ad was shown before.
package com.google.android.gms.ads;

import android.app.Activity;

import java.util.function.Consumer;

public abstract class FullScreenAdStandIn {
    // the unit the ad was loaded for
    private final String adUnitId;
    private FullScreenContentCallback callback;
    private boolean shown = false;

    protected FullScreenAdStandIn(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Posts the ad to onLoaded, or a no-fill error to onFailed when MobileAds.failLoads is set.
     */
    protected static <T> void deliver(T ad, Consumer<T> onLoaded, Consumer<LoadAdError> onFailed) {
        final boolean fail = MobileAds.failLoads;
        MobileAds.post(() -> {
            if (fail) {
                onFailed.accept(LoadAdError.noFill());
            } else {
                onLoaded.accept(ad);
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        final AdError error = shown ? new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads") : null;
        shown = true;
        MobileAds.post(() -> {
            if (callback == null) {
                return;
            }
            if (error != null) {
                callback.onAdFailedToShowFullScreenContent(error);
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
