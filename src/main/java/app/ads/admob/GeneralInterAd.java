package app.ads.admob;

import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import app.ads.AdSession;

/**
 * An AdMob unit: interstitial (adType 2), native (1) or app open (4). Holds the loaded ad.
 */
public class GeneralInterAd extends AdSession {
    public InterstitialAd interstitialAd;
    public RewardedAd rewardedAd;
    public AppOpenAd fullScreenAd;

    public GeneralInterAd() {
        label = "admob";
        mediation = 0;
    }
}
