/*
 * Drives location choice under Robolectric. It covers the groups screen opened from the location
 * row, the VIP gate before and after paying, and the server list screen, plus an adapter-level
 * check on the fastest row. checked() reads which drawable a row's select icon was created from.
 * connected() grants the VPN prompt, waits for the report screen and state 6, and checks the name
 * shown on the main screen. The main test depends on its order: every server is listened to before
 * connecting, VIP choices are made unpaid before the purchase, and the London index is found
 * before the list screens use it.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.PaymentActivity;
import com.fenrivel.hulovpn.ui.ReportActivity;
import com.fenrivel.hulovpn.ui.ServerGroupActivity;
import com.fenrivel.hulovpn.ui.ServerListActivity;
import com.fenrivel.hulovpn.ui.VpnProfileControlActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.ironsource.mediationsdk.IronSource;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import app.settings.ServerListManager;
import app.ui.adapter.ServerGroupAdapter;

/**
 * Choosing a location and a single server: the groups screen from the location row,
 * the VIP gate before and after paying, and the server list screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The backend is started once for both tests and its ports are closed after the class.
     */
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackendWithoutAdMob();
        IronSource.failLoads = true;
    }

    @AfterClass
    public static void closePorts() {
        AppDriver.closePorts();
    }

    private static boolean checked(View row) {
        // A row counts as checked only when its icon came from ico_circle_check; any other
        // drawable reads as unchecked.
        return shadowOf(((ImageView) row.findViewById(R.id.ivSelect)).getDrawable()).getCreatedFromResId() == R.drawable.ico_circle_check;
    }

    /** Waits for the connection to the server asked for and returns it. */
    private static HaloServer connected(MainActivity main) {
        // The intent extra holds the server the VPN prompt was asked for, so the returned server
        // is the one actually attempted.
        HaloServer server = (HaloServer) AppDriver.answerVpnPrompt(true).getIntent().getSerializableExtra("org.strongswan.android.VPN_SERVER");
        assertNotNull(AppDriver.waitStarted(ReportActivity.class, 10000));
        assertTrue(AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 6, 2000));
        String shown = ((TextView) main.findViewById(R.id.tvServerName)).getText().toString();
        // startsWith is used so text after the city does not fail the check.
        assertTrue(shown, shown.startsWith(server.serverCountryCode + " - " + server.serverCity));
        return server;
    }

    @Test
    public void choosesALocationAVipLocationAndASingleServer() {
        MainActivity main = AppDriver.launchToMain();
        ServerListManager servers = ServerListManager.getInstance();
        // Listening on every server lets each connect attempt in this test succeed.
        for (HaloServer server : servers.serverList) {
            AppDriver.listen(server);
        }

        // the groups: the fastest first (checked), then one row per city and type with its flag
        main.findViewById(R.id.layoutServer).performClick();
        ServerGroupActivity groups = AppDriver.waitStarted(ServerGroupActivity.class, 2000);
        View fastest = FailOverTest.row(groups, main.getString(R.string.main_fastest_server));
        assertTrue(checked(fastest));
        // Each tag is the server count, two spaces, then the type: New York has two free servers,
        // so "2  FREE".
        String[][] rows = {{"US - New York", "2  FREE"}, {"DE - Frankfurt", "1  FREE"}, {"JP - Tokyo", "1  VIP"}, {"GB - London", "1  VIP"}};
        for (String[] expected : rows) {
            View row = FailOverTest.row(groups, expected[0]);
            assertEquals(expected[1], ((TextView) row.findViewById(R.id.tvTag)).getText().toString());
            assertFalse(checked(row));
            // Flags load asynchronously; the wait gives each up to 2 s before the non-null check.
            AppDriver.waitFor(() -> ((ImageView) row.findViewById(R.id.ivCountryFlag)).getDrawable() != null, 2000);
            assertNotNull(((ImageView) row.findViewById(R.id.ivCountryFlag)).getDrawable());
        }

        // a free location: the screen closes and the main screen connects to it
        FailOverTest.row(groups, "DE - Frankfurt").performClick();
        // Picking a free location finishes the groups screen; the positive button of the dialog
        // shown next starts the connect.
        assertTrue(groups.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("DE", connected(main).serverCountryCode);

        // a VIP location while unpaid: the payment screen, nothing selected
        main.findViewById(R.id.layoutServer).performClick();
        groups = AppDriver.waitStarted(ServerGroupActivity.class, 2000);
        // The location just connected to is now the checked row.
        assertTrue(checked(FailOverTest.row(groups, "DE - Frankfurt")));
        FailOverTest.row(groups, "JP - Tokyo").performClick();
        PaymentActivity payment = AppDriver.waitStarted(PaymentActivity.class, 2000);
        assertNotNull(payment);
        // Groups stay open behind the payment screen, and the current title is still Frankfurt
        // because nothing was selected.
        assertFalse(groups.isFinishing());
        assertEquals("Frankfurt", servers.currentTitle.serverCity);

        // a VIP server in the server list while unpaid: the payment screen, no VPN permission asked
        int london = 0;
        // Finds the index of the first GB server; the loop has no bound, so it relies on a GB
        // server being in the list.
        while (!"GB".equals(servers.serverList.get(london).serverCountryCode)) {
            london++;
        }
        FailOverTest.rowAt(Robolectric.buildActivity(ServerListActivity.class).setup().get(), london).performClick();
        assertNotNull(AppDriver.waitStarted(PaymentActivity.class, 2000));
        // No VPN permission screen within 1 s, and the current server stays the German one.
        assertNull(AppDriver.waitStarted(VpnProfileControlActivity.class, 1000));
        assertEquals("DE", servers.getCurrentServer().serverCountryCode);

        // paid: the VIP location is selected and connects
        BillingClient.testNextPurchaseSucceeds();
        payment.findViewById(R.id.tvPayYear).performClick();
        assertTrue(AppDriver.waitFor(servers::isPaidPlan, 3000));
        // The same groups screen is reused, since it did not finish on the unpaid tap.
        FailOverTest.row(groups, "JP - Tokyo").performClick();
        assertTrue(groups.isFinishing());
        assertEquals("JP", connected(main).serverCountryCode);

        // the server list (no screen of the app opens it): one row per server with its flag;
        // the picked server, a VIP one now that the plan is paid, is connected itself
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        for (int i = 0; i < servers.serverList.size(); i++) {
            HaloServer server = servers.serverList.get(i);
            View row = FailOverTest.rowAt(list, i);
            assertEquals(server.serverCountryCode + " - " + server.serverCity, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
            // The tag is the server type in upper case.
            assertEquals(server.serverType.toUpperCase(), ((TextView) row.findViewById(R.id.tvTag)).getText().toString());
            AppDriver.waitFor(() -> ((ImageView) row.findViewById(R.id.ivCountryFlag)).getDrawable() != null, 2000);
            assertNotNull(((ImageView) row.findViewById(R.id.ivCountryFlag)).getDrawable());
        }
        HaloServer chosen = servers.serverList.get(london);
        FailOverTest.rowAt(list, london).performClick();
        assertTrue(list.isFinishing());
        // Compared by IP because one location can hold several servers.
        assertEquals(chosen.serverIp, connected(main).serverIp);
    }

    @Test
    public void theFastestRowOfARecycledLocationRowShowsNoServerNames() {
        ServerListManager servers = ServerListManager.getInstance();
        // Waits up to 20 s for the server list, since this test launches no main screen.
        assertTrue(AppDriver.waitFor(servers::hasServers, 20000));
        // A plain Activity hosts the adapter, so it is tested without any app screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServerGroupAdapter adapter = new ServerGroupAdapter(activity);
        adapter.setShowServerNames(true);
        adapter.setItems(new ArrayList<>(servers.serverTitles.values()));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        TextView names = holder.itemView.findViewById(R.id.tvServerGroup);
        // One holder is bound at position 1, where names show, then rebound at position 0; the
        // fastest row must reset the visibility left over from the location row.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, names.getVisibility());
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, names.getVisibility());
    }
}
