package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.ServerListManager;

/**
 * Connect, the report screen and disconnect, from the power button
 * on the main screen, as a free user whose ad after connecting does not load.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackendWithoutAdMob();
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsReportsAndDisconnects() {
        MainActivity main = AppDriver.launchToMain();
        for (HaloServer server : ServerListManager.getInstance().serverList) {
            AppDriver.listen(server);
        }

        // first tap: the protocol dialog; accepting it pings and asks for the VPN permission
        main.findViewById(R.id.ivConnect).performClick();
        AlertDialog protocol = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.protocol_dialog_content), shadowOf(protocol).getMessage());
        protocol.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HaloServer server = (HaloServer) AppDriver.answerVpnPrompt(true).getIntent()
                .getSerializableExtra("org.strongswan.android.VPN_SERVER");
        assertEquals(2, server.pingResult2);
        assertEquals(main.getString(R.string.main_connecting), text(main, R.id.tvStatus));

        // connected once the ad wait has run out: the timer ticks and the report opens as connected
        ReportActivity report = AppDriver.waitStarted(ReportActivity.class, 15000);
        assertNotNull(report);
        assertTrue(AppDriver.texts(report.getWindow().getDecorView()).contains(main.getString(R.string.main_connected)));
        AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 6, 2000);
        assertEquals(main.getString(R.string.main_connected), text(main, R.id.tvStatus));
        assertEquals(server.serverCountryCode + " - " + server.serverCity, text(main, R.id.tvServerName));
        String elapsed = text(main, R.id.tvCostTime);
        assertTrue(elapsed, elapsed.matches("00:00:0\\d"));
        AppDriver.waitFor(() -> !text(main, R.id.tvCostTime).equals(elapsed), 3000);
        assertNotEquals(elapsed, text(main, R.id.tvCostTime));
        assertEquals(View.VISIBLE, main.findViewById(R.id.tvCostTime).getVisibility());

        // leaving the report returns to the main screen; the timer opens it again
        report.onBackPressed();
        assertTrue(report.isFinishing());
        main.findViewById(R.id.tvCostTime).performClick();
        report = AppDriver.waitStarted(ReportActivity.class, 2000);
        assertTrue(AppDriver.texts(report.getWindow().getDecorView()).contains(main.getString(R.string.main_connected)));

        // a tap while connected asks to confirm (the protocol dialog never comes again); OK disconnects
        main.findViewById(R.id.ivConnect).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith(main.getString(R.string.dialog_vpn_disconnect_hint)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        report = AppDriver.waitStarted(ReportActivity.class, 5000);
        assertTrue(AppDriver.texts(report.getWindow().getDecorView()).contains(main.getString(R.string.report_disconnected)));
        AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 4, 5000);
        assertEquals(main.getString(R.string.main_server_loading_finish), text(main, R.id.tvStatus));
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.tvCostTime).getVisibility());
    }
}
