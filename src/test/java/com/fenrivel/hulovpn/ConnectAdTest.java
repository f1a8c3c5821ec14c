package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenrivel.hulovpn.ui.AdLoadingActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.ads.AdSession;
import app.ads.ironsource.IronSourceRewardedAd;
import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;
import events.CooldownEvent;

/**
 * A free user in a priority country whose ads fill: an interstitial after connecting, one on the
 * ad-loading screen and, the AdMob units used up, the IronSource video on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectAdTest {
    public static class Cooldowns {
        final List<CooldownEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(CooldownEvent event) {
            events.add(event);
        }
    }

    @BeforeClass
    public static void start() {
        AppDriver.startBackend(AppDriver.dataOnFreePorts());
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    @Test
    public void adsAfterConnectOnTheLoadingScreenAndOnDisconnect() {
        MainActivity main = AppDriver.launchMainController().get();
        Cooldowns cooldowns = new Cooldowns();
        EventBus.getDefault().register(cooldowns);
        for (HaloServer server : ServerListManager.getInstance().serverList) {
            AppDriver.listen(server);
        }

        // connected: the SDK starts, the interstitial shows and its close opens the report
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.answerVpnPrompt(true);
        ReportActivity report = AppDriver.waitStarted(ReportActivity.class, 20000);
        assertNotNull(report);
        assertEquals(6, report.getIntent().getIntExtra("state", 0));
        List<AdSession> admob = RemoteConfigManager.getInstance().admobAds;
        assertEquals(5, admob.get(0).status);
        assertEquals("homeToConnect", admob.get(0).tag);

        // the ad-loading screen shows the next interstitial and closes
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 6, 2000));
        // nothing in the app opens this screen; it waits for an ad only while the welcome-ad flag is
        // up, as at start or after the cooldown
        AdManager.getInstance().outOfAdShowTime.set(true);
        AdLoadingActivity loading = Robolectric.buildActivity(AdLoadingActivity.class).setup().get();
        assertTrue(AppDriver.waitFor(loading::isFinishing, 5000));
        assertEquals(5, admob.get(1).status);

        // disconnect: the IronSource video shows through RewardedVideoListener, then the VPN goes
        // down and the report opens as disconnected
        IronSourceRewardedAd video = (IronSourceRewardedAd) RemoteConfigManager.getInstance().ironSourceAds.get(0);
        assertEquals(2, video.status);
        main.findViewById(R.id.ivConnect).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().endsWith(main.getString(R.string.dialog_ad_hint)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        long shown = System.currentTimeMillis();
        report = AppDriver.waitStarted(ReportActivity.class, 5000);
        assertNotNull(report);
        assertEquals(4, report.getIntent().getIntExtra("state", 0));
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 4, 5000));
        assertEquals(5, video.status);
        assertEquals(1, video.showCount);
        assertEquals("homeToDisconnect", video.tag);
        assertTrue(AdManager.getInstance().lastAdCloseTime.get() >= shown);
        assertEquals(3, cooldowns.events.size());
        assertEquals(3, AdManager.getInstance().adShownCount.get());
    }
}
