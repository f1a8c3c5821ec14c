package app.settings;

import android.content.Context;

import com.fenrivel.hulovpn.ui.model.SubscriptionInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import adbase.AdBaseManager;
import ads.RewardedCallback;
import app.ads.AdSession;
import app.log.AppLog;
import events.ForbiddenEvent;

/**
 * Keeps a single shared instance.
 */
public class AdManager extends AdBaseManager {

    private static AdManager instance;

    public static AdManager getInstance() {
        // Created lazily on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The shared ad config, read by AnalyticsLogger.
     */
    public static AdManager getConfig() {
        return getInstance();
    }

    private AdManager() {
        super();
        state.set(2);
    }

    // One "show a welcome ad now" flag under two names. True at start; ActivityTracker sets it
    // again on a return after the cooldown, and the splash clears it.
    public final AtomicBoolean outOfAdShowTime = new AtomicBoolean(true);
    public final AtomicBoolean cooldownExpired = outOfAdShowTime;
    public final AtomicBoolean foregroundFlag = new AtomicBoolean(false);
    // ms of the last ad close or failed show
    public final AtomicLong lastAdCloseTime = new AtomicLong(0L);
    public final AtomicLong lastCloseTime = lastAdCloseTime;
    public final AtomicLong lastDisconnectTime = new AtomicLong(0L);
    public final AtomicInteger adShownCount = new AtomicInteger(0);
    public ForbiddenEvent forbiddenEvent;
    public SubscriptionInfo subscriptionInfo;
    // where the server hosts came from: "local", "remote" or "dns"
    public String hostSource;
    public String bestCfIp;
    public String noProxyList = "";
    public String excludeList = "";
    // filled by RemoteConfigManager.onConfigLoaded
    public Set<String> allowedCountries = new HashSet<>();
    public Set<String> excludedCountries = new HashSet<>();
    public Set<String> restrictedCountries = new HashSet<>();

    /**
     * True once the given seconds have passed since the last ad closed.
     */
    public boolean isCooldownOver(long seconds) {
        return System.currentTimeMillis() - lastAdCloseTime.get() >= seconds * 1000L;
    }

    public boolean isCooldownPassed(long seconds) {
        return isCooldownOver(seconds);
    }

    public boolean isCooldownSatisfied() {
        return isCooldownOver(RemoteConfigManager.getInstance().getAdActiveInterval());
    }

    public void onForeground() {
        AppLog.log("AdManager", "onForeground");
    }

    public void onBackground() {
        AppLog.log("AdManager", "onBackground");
    }

    public void onVpnConnected() {
        AppLog.log("AdManager", "onVpnConnected");
    }

    public void release() {
        AppLog.log("AdManager", "release");
    }

    public boolean shouldShow(AdSession session, RewardedCallback rewardedCallback) {
        // Always false, whatever session or callback is passed.
        return false;
    }

    @Override
    public void onInit(Context context, AdSession session) {
    }
}
