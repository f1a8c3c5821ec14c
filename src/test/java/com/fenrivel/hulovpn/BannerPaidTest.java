/*
 * Follows one user under the de-rDE locale: the home banner shows, a purchase removes it, the
 * return from the background passes the splash without an ad wait, and a connect and a disconnect
 * reach their reports with the first AdMob interstitial left at its earlier status. The backend
 * properties are set once per class, before any test starts the app.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.fenrivel.hulovpn.pay.BillingClientLifecycle;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.SplashActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.android.gms.ads.AdView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.ads.AdSession;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;

/**
 * A user in a country where ads run once connected (vpn_connected_ad_country): the home banner,
 * gone once the user has paid, and no ad of any kind for the paid user after that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class BannerPaidTest {
    @BeforeClass
    public static void start() {
        // Every server gets a free port, so the listeners opened later cannot reach another run's
        // servers, and the backend's URL goes into the remote-config properties.
        AppDriver.startBackend(AppDriver.dataOnFreePorts());
        // DE is the same region as the de-rDE qualifier the test runs under.
        System.setProperty("hulovpn.rc.vpn_connected_ad_country", "DE");
        System.setProperty("hulovpn.rc.ad_active_interval_target", "1");
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    @Test
    public void bannerUntilPaidThenNoAds() {
        // The controller is kept, not just the activity, because the test later pauses, stops,
        // restarts and resumes this same main screen.
        ActivityController<MainActivity> controller = AppDriver.launchMainController();
        MainActivity main = controller.get();
        ViewGroup adLayout = main.findViewById(R.id.layoutAd);
        assertEquals(1, adLayout.getChildCount());
        assertTrue(adLayout.getChildAt(0) instanceof AdView);

        // paid: the banner goes
        BillingClient.testOwnPurchase("one_month_v2");
        // Reading purchases again lets the billing lifecycle see the owned product, and the wait
        // turns the main looper for up to five seconds until the plan counts as paid.
        BillingClientLifecycle.getInstance(main.getApplication()).queryPurchases();
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().isPaidPlan(), 5000));
        // The condition is never true, so this always turns the looper for the full 200 ms, giving
        // work queued after the plan change time to empty the layout.
        AppDriver.waitFor(() -> false, 200);
        assertEquals(0, adLayout.getChildCount());

        // back after the cooldown: the splash opens and goes on without waiting for an ad
        controller.pause().stop();
        // This is another fixed wait of about one second of real time, with each pass also moving
        // the looper clock on 50 ms, before the screen comes back.
        AppDriver.waitFor(() -> false, 1000);
        controller.restart().resume();
        ActivityController<SplashActivity> splash = AppDriver.waitStartedController(SplashActivity.class, 1000);
        assertNotNull(splash);
        // The splash gets only half a second of looper time, so it is finishing by then only if it
        // did not wait for an ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(splash.get().isFinishing());

        // connect and disconnect: the reports open with no interstitial, loaded ones stay unused
        AdSession interstitial = (AdSession) RemoteConfigManager.getInstance().admobAds.get(0);
        assertEquals(2, interstitial.status);
        for (HaloServer server : ServerListManager.getInstance().serverList) {
            AppDriver.listen(server);
        }
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.answerVpnPrompt(true);
        ReportActivity report = AppDriver.waitStarted(ReportActivity.class, 20000);
        assertNotNull(report);
        assertEquals(6, report.getIntent().getIntExtra("state", 0));
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 6, 2000));
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        report = AppDriver.waitStarted(ReportActivity.class, 1000);
        assertEquals(4, report.getIntent().getIntExtra("state", 0));
        assertEquals(2, interstitial.status);
    }
}
