package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.fenrivel.hulovpn.ui.AdLoadingActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.android.gms.ads.MobileAds;
import com.ironsource.mediationsdk.IronSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.ads.AdSession;
import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;

/**
 * A free user outside the priority countries when no ad network fills: every screen that waits
 * for an ad goes on when its wait runs out or the load fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class NoAdTest {
    @BeforeClass
    public static void start() {
        AppDriver.startBackend(AppDriver.dataOnFreePorts());
        // the VL server waits ad_vl_wait_time_second, not the general wait
        System.setProperty("hulovpn.rc.ad_wait_time_second", "60");
        System.setProperty("hulovpn.rc.ad_vl_wait_time_second", "2");
        System.setProperty("hulovpn.rc.ad_req_fail_gap", "1");
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    @Test
    public void withoutAdsEachWaitEndsAndTheFlowGoesOn() {
        MobileAds.failLoads = true;
        IronSource.failLoads = true;
        // launch: the splash's wait for the welcome ad ends and the main screen opens
        MainActivity main = AppDriver.launchMainController().get();
        assertEquals(3, unit(4).status);
        assertEquals(0, AdManager.getInstance().adShownCount.get());

        // the ad-loading screen closes as soon as its load fails, long before its 4.5 s wait
        // past ad_req_fail_gap (1 s), so the units are asked for again
        AppDriver.waitFor(() -> false, 1100);
        // nothing in the app opens this screen; it waits for an ad only while the welcome-ad flag is
        // up, as at start or after the cooldown
        AdManager.getInstance().outOfAdShowTime.set(true);
        AdLoadingActivity loading = Robolectric.buildActivity(AdLoadingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(loading.isFinishing());

        // connected to the VL server: "waiting for ad" until its wait runs out, then the report
        for (HaloServer server : ServerListManager.getInstance().serverList) {
            if ("VL".equals(server.serverProtocol)) {
                AppDriver.listen(server);
            }
        }
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the servers that do not answer are tried first, each through the VPN screen
        HaloServer connected;
        do {
            connected = (HaloServer) AppDriver.answerVpnPrompt(true).getIntent().getSerializableExtra("org.strongswan.android.VPN_SERVER");
        } while (!"VL".equals(connected.serverProtocol));
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 10, 10000));
        assertEquals(main.getString(R.string.main_tips_waiting_ad), ((TextView) main.findViewById(R.id.tvTips)).getText().toString());
        ReportActivity report = AppDriver.waitStarted(ReportActivity.class, 10000);
        assertNotNull(report);
        assertEquals(6, report.getIntent().getIntExtra("state", 0));

        // disconnect: no ad, so the VPN goes down and the report opens at once
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 6, 2000));
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        report = AppDriver.waitStarted(ReportActivity.class, 100);
        assertNotNull(report);
        assertEquals(4, report.getIntent().getIntExtra("state", 0));
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 4, 5000));
        assertEquals(0, AdManager.getInstance().adShownCount.get());
    }

    private static AdSession unit(int adType) {
        for (Object session : RemoteConfigManager.getInstance().admobAds) {
            if (((AdSession) session).adType == adType) {
                return (AdSession) session;
            }
        }
        throw new AssertionError("no unit of type " + adType);
    }
}
