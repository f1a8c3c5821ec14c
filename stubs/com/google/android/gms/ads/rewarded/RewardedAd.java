// Stand-in for Google Mobile Ads (com.google.android.gms.ads.rewarded.RewardedAd), which no registry
// serves. The app loads no AdMob rewarded ad, so only the show it calls is declared.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;

import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
