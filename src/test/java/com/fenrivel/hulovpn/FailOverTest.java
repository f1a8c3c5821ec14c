package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.ServerGroupActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.ironsource.mediationsdk.IronSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

import app.settings.ServerListManager;

/**
 * Fail over from the power button, as a free user: the failing server is marked and
 * the next one tried up to the retry limit, then the retry dialogs of connect types 0 and 1.
 */
@RunWith(RobolectricTestRunner.class)
public class FailOverTest {
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackendWithoutAdMob();
        IronSource.failLoads = true;
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    private static HaloServer asked(boolean grant) {
        return (HaloServer) AppDriver.answerVpnPrompt(grant).getIntent().getSerializableExtra("org.strongswan.android.VPN_SERVER");
    }

    /** The row at this position of a list screen, scrolled into view. */
    static View rowAt(android.app.Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.rvList);
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row of a list screen showing this title. */
    static View row(android.app.Activity list, String title) {
        RecyclerView rows = list.findViewById(R.id.rvList);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (AppDriver.texts(rowAt(list, i)).contains(title)) {
                return rowAt(list, i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void triesTheNextServerThenOffersRetryOrTheServerList() {
        MainActivity main = AppDriver.launchToMain();
        ServerListManager servers = ServerListManager.getInstance();

        // every port closed: the three free servers are tried, each marked failed, then Retry only
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Set<String> tried = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            tried.add(asked(true).serverIp);
        }
        assertNull(AppDriver.waitStarted(com.fenrivel.hulovpn.ui.VpnProfileControlActivity.class, 1000));
        assertEquals(3, tried.size());
        assertEquals(tried, servers.failedIps);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_reconnect_api), shadowOf(retry).getMessage());
        assertEquals(View.GONE, retry.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(4, servers.serverState);

        // Retry reloads the list (the location row opens nothing meanwhile) and connects again:
        // the first server fails, the next one connects
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        while (servers.serverState != 1 && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the Retry click has run, no further
        }
        assertEquals(1, servers.serverState);
        main.findViewById(R.id.layoutServer).performClick();
        assertNull(AppDriver.waitStarted(ServerGroupActivity.class, 300));
        HaloServer first = asked(true);
        for (HaloServer server : servers.serverList) {
            if (!server.serverIp.equals(first.serverIp)) {
                AppDriver.listen(server);
            }
        }
        HaloServer next = asked(true);
        assertNotEquals(first.serverIp, next.serverIp);
        assertTrue(servers.failedIps.contains(first.serverIp));
        assertNotNull(AppDriver.waitStarted(ReportActivity.class, 15000));
        assertTrue(AppDriver.waitFor(() -> servers.serverState == 6, 2000));

        // connect type 1: every server of the chosen location fails: server list or retry
        AppDriver.closePorts();
        main.findViewById(R.id.layoutServer).performClick();
        ServerGroupActivity groups = AppDriver.waitStarted(ServerGroupActivity.class, 2000);
        row(groups, "US - New York").performClick();
        assertEquals(1, servers.connectType);
        for (int i = 0; i < servers.currentTitle.haloServers.size(); i++) {
            asked(true);
        }
        assertTrue(AppDriver.waitFor(() -> servers.serverState == 4, 5000));
        AlertDialog queueEnd = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_queue_end), shadowOf(queueEnd).getMessage());
        assertEquals(main.getString(R.string.dialog_retry), queueEnd.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        queueEnd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(AppDriver.waitStarted(ServerGroupActivity.class, 2000));
    }
}
