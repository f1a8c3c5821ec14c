package ads;

import app.ads.AdSession;

/**
 * Hears one ad's load and show events. Every method is optional. The ad bridges report a show as
 * opened, then closed or show failed, as RewardedVideoListener does; opened also counts as shown,
 * closed as dismissed and a failed show as failed.
 */
public abstract class RewardedCallback {

    public void onAdReady() {
    }

    public void onAdLoaded() {
    }

    public void onAdLoadFailed(AdSession session) {
    }

    public void onAdOpened() {
        onAdShown();
    }

    public void onAdShown() {
    }

    public void onAdShown(AdSession session) {
    }

    public void onAdShowFailed(AdSession session) {
        onAdFailed(session);
    }

    public void onAdFailed(AdSession session) {
    }

    public void onAdClicked() {
    }

    public void onAdClosed(AdSession session) {
        onAdDismissed(session);
    }

    public void onAdDismissed(AdSession session) {
    }
}
