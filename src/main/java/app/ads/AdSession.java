package app.ads;

import ads.RewardedCallback;
import app.ads.admob.GeneralInterAd;
import app.ads.ironsource.IronSourceRewardedAd;
import app.ads.max.MaxInterAd;
import app.ads.unity.UnityInterAd;

/**
 * One ad unit of one network and its state. RemoteConfigManager builds these from the remote ad
 * lists; AdLoader loads and shows them.
 */
public class AdSession {
    public String name;
    // network name shown in the test ad list
    public String label;
    // higher loads and shows first
    public int priority;
    // 0 banner, 1 native, 2 interstitial, 3 reward, 4 app open
    public int adType;
    public String adUnitId;
    // 1 loading, 2 loaded, 3 load failed, 5 closed or show failed, anything else not loaded
    public int status;
    public long loadingTime;
    public long readyTime;
    public long loadFailTime;
    public String errorMessage;
    // where the ad is shown, e.g. "homeToConnect"
    public String tag;
    public int level;
    // 0 admob, 2 unity, 3 ironsource
    public int mediation;
    public String platform;
    // paid-event revenue
    public double value;
    public String currency;
    public int precisionType;
    // the callback of the show in progress
    public RewardedCallback adListener;

    public GeneralInterAd getAdmobAd() {
        return this instanceof GeneralInterAd ? (GeneralInterAd) this : null;
    }

    public UnityInterAd getUnityAd() {
        return this instanceof UnityInterAd ? (UnityInterAd) this : null;
    }

    public MaxInterAd getMaxAd() {
        return this instanceof MaxInterAd ? (MaxInterAd) this : null;
    }

    public IronSourceRewardedAd getIronSourceAd() {
        return this instanceof IronSourceRewardedAd ? (IronSourceRewardedAd) this : null;
    }

    @Override
    public String toString() {
        return name + " " + adUnitId + " status:" + status;
    }
}
