package app.ads.ironsource;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;

import app.ads.AdSession;

/**
 * An IronSource unit, loaded and shown as a LevelPlay manual rewarded video. RewardedVideoListener
 * writes its state.
 */
public class IronSourceRewardedAd extends AdSession {
    public AdInfo adInfo;
    public IronSourceError error;
    public int showCount;
    // the unit id from the remote list, used as the placement when showing
    public String placementName;

    public IronSourceRewardedAd() {
        label = "ironsource";
        mediation = 3;
    }
}
