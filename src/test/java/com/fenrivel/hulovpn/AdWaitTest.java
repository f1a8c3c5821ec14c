package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fenrivel.hulovpn.ui.AdLoadingActivity;
import com.fenrivel.hulovpn.ui.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import ads.AdLoader;
import adsdk.AdInitCallback;
import app.settings.AdManager;

/**
 * The screens that wait for an ad, the ad-loading screen and the splash: one ad for a wait, and
 * none from a screen closed while it waits.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class AdWaitTest {
    @BeforeClass
    public static void start() {
        AppDriver.startBackend(null);
    }

    @Test
    public void oneAdForAWaitAndNoneFromAScreenClosedWhileItWaits() {
        AdManager ads = AdManager.getInstance();
        // the ad-loading screen with the SDK starting 3.2 s into its wait, as the main screen
        // starts it after a connect: no ad at the ends of the first logo runs, then its timer
        // shows the one that came, once
        new Handler(Looper.getMainLooper()).postDelayed(() -> AdLoader.getInstance().initSdk(true, new AdInitCallback() {
            @Override
            public void onInitSuccess(String source, String result) {
                AdLoader.getInstance().loadAdAfterInit();
            }

            @Override
            public void onInitFailed(String result) {
            }
        }), 3200);
        ActivityController<AdLoadingActivity> loading = Robolectric.buildActivity(AdLoadingActivity.class).setup();
        assertTrue(AppDriver.waitFor(loading.get()::isFinishing, 3000));
        AppDriver.settle();
        assertEquals(1, ads.adShownCount.get());
        loading.pause().stop().destroy();

        // closed while it waits, with an ad ready: no ad after
        assertTrue(AdLoader.getInstance().isAdReady());
        ads.outOfAdShowTime.set(true);
        loading = Robolectric.buildActivity(AdLoadingActivity.class);
        destroyIn300ms(loading.get());
        loading.setup();
        AppDriver.settle();
        assertEquals(1, ads.adShownCount.get());

        // the splash closed while it waits for the welcome ad, which is ready: no ad after
        ads.outOfAdShowTime.set(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class);
        destroyIn300ms(splash.get());
        splash.setup();
        AppDriver.settle();
        assertEquals(1, ads.adShownCount.get());
    }

    /**
     * Ends the activity 300 ms from now, inside the logo run that its wait starts, as Android ends
     * a closed screen.
     */
    private static void destroyIn300ms(Activity activity) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity), 300);
    }
}
