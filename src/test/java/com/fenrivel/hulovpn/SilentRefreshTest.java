/*
 * Drives the app to a main screen with its server list loaded, then ages every row of swan_cache2
 * by six days so the five-day freshness check fails, and appends a sixth server to the backend's
 * data. A connect follows (confirm dialog, VPN prompt), and once the report screen starts the test
 * expects the list to be fetched again. The static data object comes from the backend start and is
 * edited in place, so the final count of six holds only if the next fetch answers from it.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.settings.ServerListManager;
import app.util.ServerCache;
import db.AppDatabase;

/**
 * The server list's silent refresh: after a connection report the list is fetched again when the cache is
 * older than five days.
 */
@RunWith(RobolectricTestRunner.class)
public class SilentRefreshTest {
    /**
     * The backend's JSON, kept so the test can add to its "servers" array after the first load.
     */
    private static JsonObject data;

    @BeforeClass
    public static void startBackend() throws Exception {
        data = AppDriver.startBackendWithoutAdMob();
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    @Test
    public void listIsFetchedAgainAfterTheReportWhenTheCacheIsOlderThanFiveDays() {
        MainActivity main = ServerListLoadTest.launchLoaded();
        ServerListManager manager = ServerListManager.getInstance();
        for (HaloServer server : manager.serverList) {
            AppDriver.listen(server);
        }
        // Subtracts 6 × 86400000 = 518400000 ms from each cached row's time, so every entry is
        // older than the 432000000 ms (5 × 86400000) limit used below.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE swan_cache2 SET time = time - ?", new Object[]{6 * 86400000L});
        // Confirms the precondition: with a five-day limit, no cache counts as fresh.
        assertNull(ServerCache.getFreshCache(432000000L));
        // A deep copy, so the first server's entry stays as it was; only the copy's sip changes,
        // giving a distinct sixth server.
        JsonObject added = data.getAsJsonArray("servers").get(0).getAsJsonObject().deepCopy();
        added.addProperty("sip", "127.0.0.7");
        data.getAsJsonArray("servers").add(added);

        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.answerVpnPrompt(true);
        // The report screen must open within 15000 ms, since the refresh is expected only after
        // the report.
        assertNotNull(AppDriver.waitStarted(ReportActivity.class, 15000));

        // Advances the paused main looper ten seconds so work posted with a delay after the report
        // gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Six is the five servers from the first load plus the copy added above.
        assertTrue(AppDriver.waitFor(() -> manager.serverList.size() == 6, 5000));
        // The refetch also rewrote the cache, so it now passes the same five-day check that failed
        // before.
        assertNotNull(ServerCache.getFreshCache(432000000L));
    }
}
