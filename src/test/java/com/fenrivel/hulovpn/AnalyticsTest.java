/*
 * Drives a full connect from the loaded main screen, then checks the parameters of logged
 * Analytics events and a Crashlytics report. The first server tried fails, which must log
 * vpn_connect_failed. The test then makes every listed server answer, accepts a second prompt, and
 * waits for the success event and the ad load after it. The assertions compare event parameters
 * with ServerListManager's device data and the server that connected.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.ServerListManager;
import app.util.AnalyticsLogger;

/**
 * What the app logs reaches the Analytics stand-in with its parameters, and a crash report
 * reaches Crashlytics.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @BeforeClass
    public static void startBackend() {
        // Started once without AdMob; closePorts releases the ports after the whole class.
        AppDriver.startBackendWithoutAdMob();
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    /** The params of the last event of that name (null when none was logged). */
    private static Bundle last(String name) {
        // Walks the whole log and keeps the latest match, so a repeated event yields its newest
        // params.
        Bundle params = null;
        for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
            params = event.name.equals(name) ? event.params : params;
        }
        return params;
    }

    @Test
    public void eventsCarryDeviceCountryDomainSourceAndServerAndCrashesAreReported() {
        MainActivity main = ServerListLoadTest.launchLoaded();
        ServerListManager manager = ServerListManager.getInstance();
        // Connect, then confirm the dialog shown before connecting.
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the first server tried is down; the next one answers
        HaloServer failed = (HaloServer) AppDriver.answerVpnPrompt(true).getIntent()
                .getSerializableExtra("org.strongswan.android.VPN_SERVER");
        // Up to 15 s for the first server's failure to be logged.
        assertTrue(AppDriver.waitFor(() -> last("vpn_connect_failed") != null, 15000));
        // After that failure, every listed server is made to answer, so the next attempt can
        // connect.
        for (HaloServer server : manager.serverList) {
            AppDriver.listen(server);
        }
        AppDriver.answerVpnPrompt(true);
        // connected, and the ads loading after it
        assertTrue(AppDriver.waitFor(() -> last("vpn_connect_success") != null && last("vpn_ad_load") != null
                && last("vpn_ad_load").getString("vps_ip") != null, 15000));

        // The launch event must carry the device country and both source fields as this backend
        // yields them.
        Bundle launch = last("vpn_app_launch");
        assertEquals(manager.deviceCountry, launch.getString("user_country"));
        assertEquals("lang", launch.getString("country_source"));
        assertEquals("remote", launch.getString("domain_source"));
        Bundle pay = last("vpn_pay_start_connect");
        assertEquals(manager.deviceId, pay.getString("device_id"));
        assertNotNull(pay.getString("event_timestamp"));

        Bundle error = last("vpn_connect_failed");
        // The failure names the server from the first prompt, with the error UNREACHABLE.
        assertEquals(failed.serverIp, error.getString("vps_ip"));
        assertEquals("UNREACHABLE", error.getString("error"));
        // connectingServer is the server that finally connected; the success and ad events must
        // both name it.
        HaloServer server = manager.connectingServer;
        Bundle connected = last("vpn_connect_success");
        assertEquals(server.serverIp, connected.getString("vps_ip"));
        // vps_name is country, " - ", city, then the name in parentheses, e.g. "DE - Berlin(s1)".
        assertEquals(server.serverCountry + " - " + server.serverCity + "(" + server.serverName + ")", connected.getString("vps_name"));
        assertEquals("server", connected.getString("list_source"));
        assertEquals("remote", connected.getString("domain_source"));
        Bundle ad = last("vpn_ad_load");
        assertNotNull(ad.getString("ad_id"));
        assertEquals(server.serverIp, ad.getString("vps_ip"));

        // A logged crash must reach Crashlytics both as a recorded exception with this message and
        // among its log lines.
        AnalyticsLogger.logCrash("report for the test");
        assertEquals("report for the test", FirebaseCrashlytics.getInstance().getRecordedExceptions().get(0).getMessage());
        assertTrue(FirebaseCrashlytics.getInstance().getLogs().contains("report for the test"));
    }
}
