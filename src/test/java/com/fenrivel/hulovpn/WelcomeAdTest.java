package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.SplashActivity;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.ads.AdSession;
import app.settings.AdManager;
import app.settings.RemoteConfigManager;

/**
 * A free user outside the priority countries: the splash waits for the welcome (app-open) ad at
 * launch and again when the app returns after ad_active_interval_target; consent at start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class WelcomeAdTest {
    @BeforeClass
    public static void start() {
        AppDriver.startBackend(null);
        System.setProperty("hulovpn.rc.ad_active_interval_target", "3");
        System.setProperty("hulovpn.rc.ad_req_succ_gap", "1");
    }

    @Test
    public void welcomeAdAtLaunchAndOnReturnAfterCooldown() {
        ConsentInformation.consentRequired = true;
        ConsentInformation.formAvailable = true;
        AppDriver.bindVpnService();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // the splash holds the main screen back until the ad has shown and closed, then opens it once
        assertTrue(AppDriver.waitFor(() -> splash.get().isFinishing(), 10000));
        assertEquals(1, AdManager.getInstance().adShownCount.get());
        assertEquals(5, appOpenUnit().status);
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        splash.pause().stop().destroy();

        // consent at start: required, so the form showed and ads may be requested
        AppDriver.waitFor(() -> false, 300);
        assertTrue(UserMessagingPlatform.getConsentInformation(main.get()).canRequestAds());

        // back after the cooldown: the splash shows the welcome ad again
        main.pause().stop();
        AppDriver.waitFor(() -> false, 3000);
        main.restart().resume();
        ActivityController<SplashActivity> again = AppDriver.waitStartedController(SplashActivity.class, 1000);
        assertNotNull(again);
        assertTrue(AppDriver.waitFor(() -> again.get().isFinishing(), 10000));
        assertEquals(2, AdManager.getInstance().adShownCount.get());
        again.pause().stop().destroy();

        // back again at once, inside the cooldown of that ad: no splash
        main.pause().stop();
        main.restart().resume();
        assertNull(AppDriver.waitStartedController(SplashActivity.class, 100));
    }

    private static AdSession appOpenUnit() {
        for (Object session : RemoteConfigManager.getInstance().admobAds) {
            if (((AdSession) session).adType == 4) {
                return (AdSession) session;
            }
        }
        throw new AssertionError("no app-open unit in the remote-config defaults");
    }
}
