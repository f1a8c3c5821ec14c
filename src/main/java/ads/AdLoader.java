package ads;

import android.app.Activity;
import android.content.Context;

import com.fenrivel.hulovpn.SwanApplication;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ironsource.mediationsdk.IronSource;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ads.rewarded.RewardedVideoListener;
import adsdk.ActivityRegistry;
import adsdk.AdInitCallback;
import adsdk.AdmobManager;
import adsdk.InitCallback;
import adunit.AdUnitManager;
import app.ads.AdSession;
import app.ads.admob.GeneralInterAd;
import app.ads.ironsource.IronSourceRewardedAd;
import app.core.AdRecords;
import app.log.AppLog;
import app.prefs.impl.ContextInitializer;
import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;
import app.util.AnalyticsLogger;
import events.AdmobShowEvent;
import events.CooldownEvent;
import interstitial.InterstitialManager;
import nativead.NativeManager;
import rewarded.RewardedManager;

/**
 * The ad pool and the one place ads are loaded and shown. The sessions are RemoteConfigManager's
 * ad lists, highest priority first. AdMob interstitial (adType 2) and app-open (adType 4) units
 * load through the Mobile Ads SDK, IronSource units as LevelPlay manual rewarded videos through
 * RewardedVideoListener. The app carries no Unity or Max SDK and loads no native ads, so those
 * units stay unloaded. A show reports to its callback as opened, then closed or show failed.
 */
public class AdLoader {
    private static final String TAG = "AdLoader";
    private static AdLoader instance;

    public static synchronized AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    private AdLoader() {
    }

    public AtomicBoolean connectedFlag = new AtomicBoolean(false);
    private final List<AdLoadListener> listeners = new CopyOnWriteArrayList<>();
    private RewardedVideoListener rewardedVideoListener;

    /**
     * Hears the IronSource bridge, as the AdMob callbacks below are heard.
     */
    private final RewardedCallback ironSourceCallback = new RewardedCallback() {
        @Override
        public void onAdLoaded() {
            for (AdLoadListener listener : listeners) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdLoadFailed(AdSession session) {
            onLoadEnded();
        }

        @Override
        public void onAdClosed(AdSession session) {
            if (session.adListener == null) {
                onShowEnded();
            }
        }

        @Override
        public void onAdShowFailed(AdSession session) {
            if (session.adListener == null) {
                onShowEnded();
            }
        }
    };

    public void addListener(AdLoadListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AdLoadListener listener) {
        listeners.remove(listener);
    }

    public void bindActivity(Activity activity) {
        ActivityRegistry.getInstance().register(activity);
    }

    public void resumeAds(Activity activity) {
        ActivityRegistry.getInstance().register(activity);
    }

    public boolean isSdkInitialized() {
        return AdmobManager.getInstance().initState.get() == 2;
    }

    public boolean isAllInitSuccess() {
        return isSdkInitialized();
    }

    public void init(boolean firstInitDone, InitCallback callback) {
        initSdk(firstInitDone, callback);
    }

    /**
     * Initialises the Mobile Ads SDK. On success AdMob's initState becomes 2, the banner is asked
     * for and "first_init_sdk_v7" is stored the first time.
     */
    public void initSdk(boolean firstInitDone, AdInitCallback callback) {
        AppLog.log(TAG, "initSdk, inited before: " + firstInitDone);
        AnalyticsLogger.logAdSdkInit("admob");
        MobileAds.initialize(SwanApplication.getAppContext(), status -> {
            AdapterStatus adapterStatus = status.getAdapterStatusMap().get(MobileAds.class.getName());
            if (adapterStatus == null || adapterStatus.getInitializationState() != AdapterStatus.State.READY) {
                callback.onInitFailed(adapterStatus == null ? "no status" : adapterStatus.getDescription());
                return;
            }
            AdmobManager.getInstance().initState.set(2);
            if (!firstInitDone) {
                new ContextInitializer(SwanApplication.getAppContext()).putBoolean("first_init_sdk_v7", true);
            }
            AnalyticsLogger.logAdSdkInitSuccess("admob");
            EventBus.getDefault().post(new AdmobShowEvent());
            callback.onInitSuccess("admob", adapterStatus.getDescription());
        });
    }

    public void loadAd() {
        load();
    }

    public void preload() {
        load();
    }

    public void loadAdNow() {
        load();
    }

    public void loadAdAfterInit() {
        load();
    }

    /**
     * Requests every loadable unit that is not loading or loaded, once the SDK is up, for free
     * users, while the 24 h show cap allows. A failed unit waits ad_req_fail_gap seconds and a
     * unit that loaded waits ad_req_succ_gap seconds before it is requested again.
     */
    private void load() {
        List<AdSession> sessions = sessions();
        fillManagers(sessions);
        Context context = SwanApplication.getAppContext();
        if (!isSdkInitialized() || ServerListManager.getInstance().isPaidPlan()
                || AdRecords.isAdFetchBlocked(context) || AdRecords.isAdShowLimitReached(context)) {
            return;
        }
        long now = System.currentTimeMillis();
        long failGap = RemoteConfigManager.getInstance().getAdReqFailGap() * 1000L;
        long successGap = RemoteConfigManager.getInstance().getAdReqSuccGap() * 1000L;
        for (AdSession session : sessions) {
            if (session.status == 1 || session.status == 2 || !isLoadable(session)) {
                continue;
            }
            if ((session.status == 3 && now - session.loadFailTime < failGap) || now - session.readyTime < successGap) {
                continue;
            }
            request(session);
        }
    }

    /**
     * AdMob interstitial and app-open units, and one IronSource unit at a time (the SDK has one
     * rewarded video).
     */
    private boolean isLoadable(AdSession session) {
        if (session instanceof GeneralInterAd) {
            return session.adType == 2 || session.adType == 4;
        }
        if (session instanceof IronSourceRewardedAd) {
            return rewardedVideoListener == null || (rewardedVideoListener.ad.status != 1 && rewardedVideoListener.ad.status != 2);
        }
        return false;
    }

    private void request(AdSession session) {
        session.status = 1;
        session.loadingTime = System.currentTimeMillis();
        AnalyticsLogger.logAdLoad(session);
        if (session instanceof IronSourceRewardedAd) {
            IronSourceRewardedAd ad = (IronSourceRewardedAd) session;
            ad.placementName = ad.adUnitId;
            rewardedVideoListener = new RewardedVideoListener(ad);
            rewardedVideoListener.setCallback(ironSourceCallback);
            IronSource.setLevelPlayRewardedVideoManualListener(rewardedVideoListener);
            IronSource.loadRewardedVideo();
            return;
        }
        GeneralInterAd ad = (GeneralInterAd) session;
        Context context = SwanApplication.getAppContext();
        if (ad.adType == 4) {
            AppOpenAd.load(context, ad.adUnitId, new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd appOpenAd) {
                    appOpenAd.setFullScreenContentCallback(showCallback(ad));
                    ad.fullScreenAd = appOpenAd;
                    onAdmobLoaded(ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    onAdmobLoadFailed(ad, error);
                }
            });
        } else {
            InterstitialAd.load(context, ad.adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    interstitialAd.setFullScreenContentCallback(showCallback(ad));
                    ad.interstitialAd = interstitialAd;
                    onAdmobLoaded(ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    onAdmobLoadFailed(ad, error);
                }
            });
        }
    }

    private void onAdmobLoaded(GeneralInterAd ad) {
        ad.status = 2;
        ad.readyTime = System.currentTimeMillis();
        AnalyticsLogger.logAdLoadSuccess(ad);
        for (AdLoadListener listener : listeners) {
            listener.onAdLoaded();
        }
    }

    private void onAdmobLoadFailed(GeneralInterAd ad, LoadAdError error) {
        ad.status = 3;
        ad.loadFailTime = System.currentTimeMillis();
        ad.errorMessage = error.getCode() + ":" + error.getMessage();
        AnalyticsLogger.logAdLoadFail(ad, ad.errorMessage);
        onLoadEnded();
    }

    /**
     * Listeners hear onAdFailed only when no unit is loaded or still loading.
     */
    private void onLoadEnded() {
        for (AdSession session : sessions()) {
            if (session.status == 1 || session.status == 2) {
                return;
            }
        }
        for (AdLoadListener listener : listeners) {
            listener.onAdFailed();
        }
    }

    /**
     * Only for a show that has no callback of its own: the splash hears both, and would open the
     * main screen twice.
     */
    private void onShowEnded() {
        for (AdLoadListener listener : listeners) {
            listener.onAdFinished();
        }
    }

    /**
     * Reports an AdMob show as RewardedVideoListener reports an IronSource one, and ends it the
     * same way: status 5, the close time stamped and a CooldownEvent posted.
     */
    private FullScreenContentCallback showCallback(GeneralInterAd ad) {
        return new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                AnalyticsLogger.logAdShow(ad);
                if (ad.adListener != null) {
                    ad.adListener.onAdOpened();
                }
            }

            @Override
            public void onAdClicked() {
                AdRecords.recordAdClick();
                AnalyticsLogger.logAdClick(ad);
                if (ad.adListener != null) {
                    ad.adListener.onAdClicked();
                }
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                RewardedCallback listener = endShow(ad);
                if (listener != null) {
                    listener.onAdClosed(ad);
                } else {
                    onShowEnded();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                ad.errorMessage = error.getCode() + ":" + error.getMessage();
                AnalyticsLogger.logAdShowFail(ad, ad.errorMessage);
                RewardedCallback listener = endShow(ad);
                if (listener != null) {
                    listener.onAdShowFailed(ad);
                } else {
                    onShowEnded();
                }
            }
        };
    }

    private RewardedCallback endShow(GeneralInterAd ad) {
        RewardedCallback listener = ad.adListener;
        ad.adListener = null;
        ad.status = 5;
        AdManager.getInstance().lastCloseTime.set(System.currentTimeMillis());
        EventBus.getDefault().post(new CooldownEvent(30));
        return listener;
    }

    public boolean isAdReady() {
        return readySession(2) != null;
    }

    public boolean showAd(Activity activity, RewardedCallback callback, String placement) {
        return show(activity, callback, placement, 2);
    }

    public boolean showAd(Activity activity, RewardedCallback callback) {
        return show(activity, callback, null, 2);
    }

    /**
     * The splash's ad is the app-open unit.
     */
    public boolean showWelcomeAd(Activity activity, RewardedCallback callback) {
        return show(activity, callback, null, 4);
    }

    /**
     * Shows the highest-priority loaded unit of the type. False when none is loaded or the 24 h
     * show cap is reached; the callback then hears nothing.
     */
    private boolean show(Activity activity, RewardedCallback callback, String placement, int adType) {
        AdSession session = readySession(adType);
        if (session == null || AdRecords.isAdShowLimitReached(SwanApplication.getAppContext())) {
            return false;
        }
        session.tag = placement;
        session.adListener = callback;
        AdRecords.recordAdShow();
        AdManager.getInstance().adShownCount.incrementAndGet();
        if (session instanceof IronSourceRewardedAd) {
            IronSource.showRewardedVideo(((IronSourceRewardedAd) session).placementName);
        } else if (adType == 4) {
            ((GeneralInterAd) session).fullScreenAd.show(activity);
        } else {
            ((GeneralInterAd) session).interstitialAd.show(activity);
        }
        return true;
    }

    private AdSession readySession(int adType) {
        for (AdSession session : sessions()) {
            if (session.status == 2 && session.adType == adType) {
                return session;
            }
        }
        return null;
    }

    /**
     * All remote ad units, highest priority first.
     */
    private List<AdSession> sessions() {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        List<AdSession> sessions = new ArrayList<>();
        sessions.addAll(config.admobAds);
        sessions.addAll(config.ironSourceAds);
        sessions.addAll(config.unityAds);
        sessions.addAll(config.maxAds);
        sessions.sort((a, b) -> b.priority - a.priority);
        return sessions;
    }

    /**
     * Sorts the units into the format managers for the test ad list: AdMob interstitials first
     * and Unity/Max second under interstitial, IronSource under rewarded, native and app-open
     * units under their own.
     */
    private void fillManagers(List<AdSession> sessions) {
        InterstitialManager.getInstance().primaryAds.clear();
        InterstitialManager.getInstance().secondaryAds.clear();
        RewardedManager.getInstance().primaryAds.clear();
        NativeManager.getInstance().primaryAds.clear();
        AdUnitManager.getInstance().primaryAds.clear();
        for (AdSession session : sessions) {
            if (session instanceof IronSourceRewardedAd) {
                RewardedManager.getInstance().primaryAds.add(session);
            } else if (session.adType == 1) {
                NativeManager.getInstance().primaryAds.add(session);
            } else if (session.adType == 4) {
                AdUnitManager.getInstance().primaryAds.add(session);
            } else if (session instanceof GeneralInterAd) {
                InterstitialManager.getInstance().primaryAds.add(session);
            } else {
                InterstitialManager.getInstance().secondaryAds.add(session);
            }
        }
    }
}
