// Stand-in for IronSource / LevelPlay (com.ironsource.mediationsdk.IronSource), which no public
// registry serves. Manual rewarded video only: a load and a show report through the registered
// LevelPlayRewardedVideoManualListener on the main looper; no ad is fetched and a show opens
// nothing. The app loads no IronSource interstitial, so none is ever ready.
package com.ironsource.mediationsdk;

import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

public class IronSource {
    // Test switch: loads report onAdLoadFailed.
    public static boolean failLoads = false;

    private static LevelPlayRewardedVideoManualListener rewardedVideoListener;
    private static AdInfo rewardedVideo;

    public static void setLevelPlayRewardedVideoManualListener(LevelPlayRewardedVideoManualListener listener) {
        rewardedVideoListener = listener;
    }

    public static void loadRewardedVideo() {
        final LevelPlayRewardedVideoManualListener listener = rewardedVideoListener;
        final boolean fail = failLoads;
        post(() -> {
            if (listener == null) {
                return;
            }
            if (fail) {
                rewardedVideo = null;
                listener.onAdLoadFailed(new IronSourceError(509, "No ads to show"));
            } else {
                rewardedVideo = new AdInfo();
                listener.onAdReady(rewardedVideo);
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideo != null;
    }

    /**
     * Uses up the loaded video: reports opened, rewarded and closed, or show failed when none is
     * loaded.
     */
    public static void showRewardedVideo(String placementName) {
        final LevelPlayRewardedVideoManualListener listener = rewardedVideoListener;
        final AdInfo adInfo = rewardedVideo;
        final boolean fail = adInfo == null;
        rewardedVideo = null;
        post(() -> {
            if (listener == null) {
                return;
            }
            if (fail) {
                listener.onAdShowFailed(new IronSourceError(509, "No ads to show"), adInfo);
                return;
            }
            listener.onAdOpened(adInfo);
            listener.onAdRewarded(new Placement(placementName), adInfo);
            listener.onAdClosed(adInfo);
        });
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void showInterstitial(String placementName) {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
