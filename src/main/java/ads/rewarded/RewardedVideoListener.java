/*
 * Receives LevelPlay rewarded-video events for one IronSourceRewardedAd. Each event is copied into
 * that ad's fields and then passed on to two optional listeners: the callback from setCallback,
 * and the ad's own adListener. Load events set status, timestamps and error details. A close and a
 * failed show both end the show: they count it, drop adListener, clear the shared
 * ServerListManager loading flag and start a cooldown.
 */
package ads.rewarded;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoManualListener;

import app.ads.ironsource.IronSourceRewardedAd;
import app.core.AdRecords;
import app.settings.AdManager;
import app.settings.ServerListManager;
import app.util.AnalyticsLogger;
import ads.RewardedCallback;
import org.greenrobot.eventbus.EventBus;
import events.CooldownEvent;
import app.log.AppLog;

public class RewardedVideoListener implements LevelPlayRewardedVideoManualListener {
    public IronSourceRewardedAd ad;
    public RewardedCallback callback;

    public RewardedVideoListener(IronSourceRewardedAd ad) {
        this.ad = ad;
    }

    /**
     * Until this is set, callback is null; each forward checks for null, so earlier events reach
     * only ad.adListener.
     */
    public void setCallback(RewardedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdReady(AdInfo adInfo) {
        AppLog.log("AdManager", "onRewardedVideoAdReady " + ad.toString());
        ad.adInfo = adInfo;
        ad.status = 2;
        ad.readyTime = System.currentTimeMillis();
        if (callback != null) {
            callback.onAdReady();
        }
        if (ad.adListener != null) {
            ad.adListener.onAdReady();
        }
        // The callback hears onAdReady and then onAdLoaded, with the ad's own listener told in
        // between, so one ready event reaches it twice under two names.
        if (callback != null) {
            callback.onAdLoaded();
        }
        AnalyticsLogger.logAdLoadSuccess(ad);
    }

    @Override
    public void onAdLoadFailed(IronSourceError error) {
        ad.status = 3;
        ad.loadFailTime = System.currentTimeMillis();
        // Joined as code, colon and message, so code 1 with message X gives "1:X". The same text
        // goes to errorMessage and to analytics.
        String message = error.getErrorCode() + ":" + error.getErrorMessage();
        ad.errorMessage = message;
        ad.error = error;
        if (callback != null) {
            callback.onAdLoadFailed(ad);
        }
        if (ad.adListener != null) {
            ad.adListener.onAdLoadFailed(ad);
        }
        AnalyticsLogger.logAdLoadFail(ad, message);
        AppLog.log("AdManager", error.getErrorCode() + " message:" + error.getErrorMessage() + " " + ad.toString());
    }

    @Override
    public void onAdOpened(AdInfo adInfo) {
        AppLog.log("AdManager", "onRewardedVideoAdOpened " + ad.toString());
        if (callback != null) {
            callback.onAdOpened();
        }
        if (ad.adListener != null) {
            ad.adListener.onAdOpened();
        }
        AnalyticsLogger.logAdShow(ad);
    }

    @Override
    public void onAdShowFailed(IronSourceError adError, AdInfo adInfo) {
        AppLog.log("AdManager", "onRewardedVideoAdShowFailed " + ad.toString() + " adError" + adError.getErrorMessage());
        ad.error = adError;
        // A failed show still raises showCount and gets the same status as a close, so both ways
        // of ending a show leave the ad alike.
        ad.showCount++;
        ad.status = 5;
        String message = adError.getErrorCode() + ":" + adError.getErrorMessage();
        AnalyticsLogger.logAdShowFail(ad, message);
        if (callback != null) {
            callback.onAdShowFailed(ad);
        }
        if (ad.adListener != null) {
            ad.adListener.onAdShowFailed(ad);
        }
        // Cleared only after forwarding, so the current listener still hears the failure but no
        // later event for this ad reaches it; callback is kept.
        ad.adListener = null;
        ServerListManager.getInstance().loading.set(false);
        recordCooldown();
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo) {
        AppLog.log("AdManager", "onRewardedVideoAdClicked " + ad.toString());
        if (callback != null) {
            callback.onAdClicked();
        }
        if (ad.adListener != null) {
            ad.adListener.onAdClicked();
        }
        AdRecords.recordAdClick();
        AnalyticsLogger.logAdClick(ad);
    }

    /**
     * The reward is only logged, so neither listener learns of it from this event.
     */
    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo) {
        AppLog.log("AdManager", "onRewardedVideoAdRewarded " + ad.toString());
    }

    @Override
    public void onAdClosed(AdInfo adInfo) {
        AppLog.log("AdManager", "onRewardedVideoAdClosed " + ad.toString());
        if (callback != null) {
            callback.onAdClosed(ad);
        }
        if (ad.adListener != null) {
            ad.adListener.onAdClosed(ad);
        }
        // Unlike the show-failure path, both listeners are told before the loading flag, showCount
        // and status change.
        ServerListManager.getInstance().loading.set(false);
        ad.showCount++;
        ad.status = 5;
        ad.adListener = null;
        recordCooldown();
    }

    /**
     * Stamps the close time into AdManager.lastCloseTime and posts a CooldownEvent built with 30
     * to the default EventBus. Both show-ending paths call this.
     */
    private void recordCooldown() {
        AppLog.log(RewardedVideoListener.class.getSimpleName(), "广告关闭，记录冷却时间");
        // 毫秒戳，表示广告关闭的时间
        AdManager.getInstance().lastCloseTime.set(System.currentTimeMillis());
        EventBus.getDefault().post(new CooldownEvent(30));
    }
}
