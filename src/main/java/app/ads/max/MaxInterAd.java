package app.ads.max;

import app.ads.AdSession;

/**
 * A Max interstitial unit. The app carries no Max SDK, so AdLoader never loads one.
 */
public class MaxInterAd extends AdSession {

    public MaxInterAd() {
        label = "max";
    }
}
