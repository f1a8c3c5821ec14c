/*
 * Robolectric tests of the ad rules against the test backend. The tests drive AdManager's close
 * time and country lists directly, and AdLoader's loading and showing. They read the show and
 * click histories, which prefs keep as timestamps joined by '#'. Ad status is checked by rendering
 * an AdStatusAdapter row for a single session. Load results arrive only when the main looper is
 * idled, so each test idles it where it needs finished loads.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.ui.adview.BannerFullAdView;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.model.Placement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import ads.AdLoader;
import ads.RewardedCallback;
import ads.rewarded.RewardedVideoListener;
import adsdk.AdInitCallback;
import app.ads.AdSession;
import app.ads.ironsource.IronSourceRewardedAd;
import app.core.AdRecords;
import app.prefs.impl.ContextInitializer;
import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;
import app.ui.adapter.AdStatusAdapter;

/**
 * The rules the ads rest on: the cooldown, the country gates, the show and click caps and the
 * status table of an ad session; the skip on the full-width banner.
 */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    @BeforeClass
    public static void start() {
        // Backend first, then the caps as system properties: show cap 2 and click cap 3, which the
        // cap test relies on.
        AppDriver.startBackend(null);
        System.setProperty("hulovpn.rc.ad_show_cap", "2");
        System.setProperty("hulovpn.rc.ad_click_cap", "3");
    }

    @Test
    public void cooldownCountsFromTheLastAdClose() {
        AdManager ads = AdManager.getInstance();
        long now = System.currentTimeMillis();
        // Last close 30 s ago: a 30 s cooldown is over, a 40 s one is not.
        ads.lastCloseTime.set(now - 30_000);
        assertTrue(ads.isCooldownOver(30));
        assertFalse(ads.isCooldownPassed(40));
        // returning to the app: ad_active_interval_target, 60 s by default
        assertFalse(ads.isCooldownSatisfied());
        // 61 s since the close is past the 60 s default, so the return check passes.
        ads.lastCloseTime.set(now - 61_000);
        assertTrue(ads.isCooldownSatisfied());
    }

    @Test
    public void countryGates() {
        // Idles first so posted startup work has run before getCountryCode is read.
        shadowOf(Looper.getMainLooper()).idle();
        ServerListManager servers = ServerListManager.getInstance();
        AdManager ads = AdManager.getInstance();
        String country = servers.getCountryCode();
        // a priority country
        ads.allowedCountries.add(country);
        assertTrue(servers.isCountryAllowed());
        assertFalse(servers.isExcludedCountry());
        assertFalse(servers.isRestrictedCountry());
        // an excluded country is local, not allowed; restricted wins over excluded and allowed
        ads.excludedCountries.add(country);
        assertTrue(servers.isExcludedCountry());
        assertFalse(servers.isCountryAllowed());
        ads.restrictedCountries.add(country);
        assertFalse(servers.isExcludedCountry());
        assertTrue(servers.isRestrictedCountry());
        // an empty allowed list allows every country
        ads.allowedCountries.clear();
        assertTrue(servers.isCountryAllowed());
    }

    @Test
    public void showCapStopsAdsForADayAndClicksKeepTheNewestUpToTheirCap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Loads ads so one is ready before shows are counted.
        loadAds(activity);
        // ad_show_cap 2 is raised to the least cap, 4
        for (int i = 0; i < 3; i++) {
            // Three recorded shows; the showAd below is the fourth and reaches the cap of 4.
            AdRecords.recordAdShow();
        }
        assertTrue(AdLoader.getInstance().showAd(activity, new RewardedCallback() { }, "test"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdLoader.getInstance().isAdReady());
        // With four shows on record the cap is hit, so a ready ad is refused.
        assertFalse(AdLoader.getInstance().showAd(activity, new RewardedCallback() { }, "test"));
        ContextInitializer prefs = new ContextInitializer(activity);
        // The record holds one timestamp per show, joined by '#'.
        assertEquals(4, prefs.getString("ad_show_record").split("#").length);
        // 25 hours back, just past a day: once all four entries are this old, the cap frees up
        // again.
        long dayAgo = System.currentTimeMillis() - 25 * 3600_000L;
        prefs.putString("ad_show_record", String.join("#", Collections.nCopies(4, String.valueOf(dayAgo))));
        assertTrue(AdLoader.getInstance().showAd(activity, new RewardedCallback() { }, "test"));

        // Drives the listener for the first configured IronSource session directly, without going
        // through the SDK.
        RewardedVideoListener bridge = new RewardedVideoListener((IronSourceRewardedAd) RemoteConfigManager.getInstance().ironSourceAds.get(0));
        // Four clicks against a cap of 3, so one entry has to go.
        for (int i = 0; i < 4; i++) {
            bridge.onAdClicked(new Placement("test"), new AdInfo());
        }
        String[] clicks = prefs.getString("ad_click_record").split("#");
        assertEquals(3, clicks.length);
        // Newest first: the first timestamp is never older than the third.
        assertTrue(Long.parseLong(clicks[0]) >= Long.parseLong(clicks[2]));
    }

    @Test
    public void sessionStatusFollowsLoadAndShowAndTheTestListShowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSession interstitial = (AdSession) RemoteConfigManager.getInstance().admobAds.get(0);
        AdSession video = (AdSession) RemoteConfigManager.getInstance().ironSourceAds.get(0);
        AdSession nativeAd = (AdSession) RemoteConfigManager.getInstance().admobAds.get(2);
        // Checks that the session used as nativeAd has adType 1 before its row is read.
        assertEquals(1, nativeAd.adType);
        // Requests loads without idling, so rows are read while loads are still pending.
        loadAdsWithoutIdle(activity);
        // Before idling, the row shows its in-progress status text.
        assertEquals("加载中", row(activity, interstitial));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("加载成功", row(activity, interstitial));
        // The failed video row adds the code and message from tvFailure after a space, here 509
        // and the no-fill text.
        assertEquals("加载失败 509:No ads to show", row(activity, video));
        assertEquals("未加载", row(activity, nativeAd));
        AdLoader.getInstance().showAd(activity, new RewardedCallback() { }, "test");
        shadowOf(Looper.getMainLooper()).idle();
        // A show sets status 5, which the row renders with the same text as a session never
        // loaded.
        assertEquals(5, interstitial.status);
        assertEquals("未加载", row(activity, interstitial));
    }

    @Test
    public void skipOnTheFullWidthBannerClosesItsScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with a null attribute set; tapping the skip view must finish the hosting activity.
        BannerFullAdView banner = new BannerFullAdView(activity, null);
        banner.findViewById(R.id.tvSkipAd).performClick();
        assertTrue(activity.isFinishing());
    }

    private static void loadAds(Activity activity) {
        loadAdsWithoutIdle(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the SDK as the app does and asks for every unit; the IronSource video never fills.
     */
    private static void loadAdsWithoutIdle(Activity activity) {
        // Makes IronSource loads fail, so the video session ends in its failed state.
        IronSource.failLoads = true;
        // The callbacks are left empty; the idle after it lets init finish before loadAd asks for
        // the units.
        AdLoader.getInstance().initSdk(false, new AdInitCallback() {
            @Override
            public void onInitSuccess(String source, String result) {
            }

            @Override
            public void onInitFailed(String result) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        AdLoader.getInstance().loadAd();
    }

    /**
     * The status text of the session's row in the test ad list, and its failure text if shown.
     */
    private static String row(Context context, AdSession session) {
        // A fresh adapter holding only this session, bound at position 0 as the list would bind
        // it.
        AdStatusAdapter adapter = new AdStatusAdapter(context);
        adapter.setItems(Collections.singletonList(session));
        RecyclerView.ViewHolder holder = adapter.createDataViewHolder(new FrameLayout(context), 0);
        adapter.bindDataItem(holder, 0);
        // The failure text counts only while visible, e.g. status plus " 509:No ads to show".
        TextView failure = holder.itemView.findViewById(R.id.tvFailure);
        String status = ((TextView) holder.itemView.findViewById(R.id.tvStatus)).getText().toString();
        return failure.getVisibility() == View.VISIBLE ? status + " " + failure.getText() : status;
    }
}
