/*
 * Runs three connect failures in one test, in a fixed order because each step starts from the
 * state the one before left. The steps are the VPN permission refused, three failed attempts
 * ending in a Retry-or-Cancel dialog, and a chosen location whose domain never resolves. The
 * backend data is built inline with seven servers on port 1, and test mode is switched on before
 * the app launches.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.ServerGroupActivity;
import com.fenrivel.hulovpn.ui.VpnProfileControlActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.ServerListManager;

/**
 * The error paths of connecting, in test mode: the VPN permission refused,
 * the retry limit with servers left, and a non-VL server whose address does not resolve twice.
 * Five servers refuse connections; the two "Nowhere" servers have a domain that never resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectErrorTest {
    @BeforeClass
    public static void startBackend() {
        StringBuilder servers = new StringBuilder();
        String[] places = {"DE Berlin", "DE Berlin", "GB Leeds", "JP Osaka", "CN Beijing", "SG Nowhere", "SG Nowhere"};
        for (int i = 0; i < places.length; i++) {
            // The country code is the first two characters of the place, and the city is
            // everything after the space.
            servers.append(i == 0 ? "" : ",").append("{\"sn\":\"S").append(i).append("\",\"sip\":\"127.0.0.").append(11 + i)
                    .append("\",\"scc\":\"").append(places[i], 0, 2).append("\",\"scity\":\"").append(places[i].substring(3))
                    .append("\",\"sd\":\"").append(i < 5 ? "localhost" : "nowhere.invalid")
                    .append("\",\"sp\":1,\"st\":\"free\",\"pt\":\"IKEv1/IKEv2\",\"rn\":\"tcp\",\"rss\":\"\",\"rui\":0,\"vw\":5,\"cw\":5,\"p\":\"s\",\"ssid\":\"\"}");
        }
        JsonObject data = JsonParser.parseString("{\"country\":\"US\",\"serverCountry\":\"\",\"servers\":[" + servers + "],\"blocked\":[]}")
                .getAsJsonObject();
        AppDriver.startBackend(data);
        SwanApplication.setTestMode(true);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void refusedPermissionRetryLimitAndLookupError() {
        MainActivity main = AppDriver.launchToMain();
        ServerListManager servers = ServerListManager.getInstance();
        assertEquals(View.VISIBLE, main.findViewById(R.id.svPingList).getVisibility());
        // The ping/DNS panel is visible and already shows DNS results right after launch.
        assertTrue(text(main, R.id.tvPingList).contains("dns:"));

        // the VPN permission refused: the not-supported dialog, nothing connects
        main.findViewById(R.id.ivConnect).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VpnProfileControlActivity screen = AppDriver.answerVpnPrompt(false);
        // The not-supported dialog is a DialogFragment tagged Dialog on the profile screen, and
        // the wait gives it up to a second to be added.
        AppDriver.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag("Dialog") != null, 1000);
        Dialog notSupported = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog();
        assertTrue(notSupported.isShowing());
        assertTrue(AppDriver.texts(notSupported.getWindow().getDecorView())
                .contains(main.getString(R.string.vpn_not_supported_no_permission)));
        ((androidx.appcompat.app.AlertDialog) notSupported).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor(screen::isFinishing, 1000);
        assertTrue(screen.isFinishing());
        assertEquals(4, servers.serverState);
        assertEquals(main.getString(R.string.main_server_loading_finish), text(main, R.id.tvStatus));
        // the ping/DNS panel lists the ranked servers of the smart group
        for (HaloServer server : servers.currentTitle.usefulHaloServers) {
            // Each entry reads country - city - name, for example DE - Berlin - S0.
            assertTrue(text(main, R.id.tvPingList).contains(server.serverCountryCode + " - " + server.serverCity + " - " + server.serverName));
        }

        // five servers in the smart pool, all refusing: three attempts, then Retry or Cancel
        main.findViewById(R.id.ivConnect).performClick();
        // Granting once also clears the prepare result, so the next two calls find no prompt and
        // only wait for the profile screen. Each call stands for one connect attempt.
        AppDriver.answerVpnPrompt(true);
        assertEquals(5, servers.serverState);
        // The server line must look like (1)DE - Berlin IKEv1/IKEv2(S0), and the actual text is
        // the assertion message when it does not.
        assertTrue(text(main, R.id.tvServerName), text(main, R.id.tvServerName).matches("\\(\\d\\)[A-Z]{2} - \\w+ IKEv1/IKEv2\\(S\\d\\)"));
        AppDriver.answerVpnPrompt(true);
        AppDriver.answerVpnPrompt(true);
        // After the third attempt, no profile screen starts again within a second, and three
        // failed IPs are recorded.
        assertNull(AppDriver.waitStarted(VpnProfileControlActivity.class, 1000));
        assertEquals(3, servers.failedIps.size());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_reconnect_api), shadowOf(retry).getMessage());
        // Cancel is pressed. After 200 ms of looper time, the ping flag must be set and the
        // request count must be 0.
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.waitFor(() -> false, 200);
        assertTrue(servers.needPing.get());
        assertEquals(0, servers.requestCount.get());

        // the Nowhere location: its address fails to resolve twice: the error dialog, disconnected
        main.findViewById(R.id.layoutServer).performClick();
        ServerGroupActivity groups = AppDriver.waitStarted(ServerGroupActivity.class, 2000);
        // FailOverTest.row finds the group row labelled SG - Nowhere, and picking it starts a
        // connect to that location.
        FailOverTest.row(groups, "SG - Nowhere").performClick();
        AppDriver.answerVpnPrompt(true);
        // Two prompts are answered, one for each lookup of nowhere.invalid, and the error dialog's
        // title then names the location.
        AppDriver.answerVpnPrompt(true);
        assertTrue(AppDriver.waitFor(() -> servers.serverState == 4, 5000));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.error_format, main.getString(R.string.error_lookup_failed)), shadowOf(error).getMessage());
        assertTrue(shadowOf(error).getTitle().toString().contains("Nowhere"));
        // No third attempt follows the second lookup failure.
        assertNull(AppDriver.waitStarted(VpnProfileControlActivity.class, 1000));
    }
}
