package app.ads.unity;

import app.ads.AdSession;

/**
 * A Unity interstitial unit. The app carries no Unity SDK, so AdLoader never loads one.
 */
public class UnityInterAd extends AdSession {

    public UnityInterAd() {
        label = "unity";
        mediation = 2;
    }
}
