package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.fenrivel.hulovpn.ui.PaymentActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.core.ServerPinger;
import app.settings.ServerListManager;
import app.util.ServerCache;

/**
 * The ranking a connect rests on (ServerPinger.pingServers → GroupingTask): ping results, connect
 * records, weights, failed servers and VIP filtering, with a smart count of 2; a paid user's VIP
 * servers.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    @BeforeClass
    public static void startBackend() {
        JsonObject data = AppDriver.dataOnFreePorts();
        String common = "\"st\":\"free\",\"rn\":\"tcp\",\"rss\":\"tls\",\"sp\":1,\"cw\":0,\"p\":\"b831381d-6324-4d53-ad4f-8cda48b30811\",\"ssid\":\"\"";
        for (String server : new String[]{
                "{\"sn\":\"Paris 1\",\"sip\":\"127.0.0.7\",\"sd\":\"127.0.0.7\",\"scc\":\"FR\",\"scity\":\"Paris\",\"pt\":\"VM\",\"rui\":1,\"vw\":2," + common + "}",
                "{\"sn\":\"Paris 2\",\"sip\":\"127.0.0.8\",\"sd\":\"127.0.0.8\",\"scc\":\"FR\",\"scity\":\"Paris\",\"pt\":\"VM\",\"rui\":1,\"vw\":9," + common + "}",
                "{\"sn\":\"Lima 1\",\"sip\":\"127.0.0.9\",\"sd\":\"lima.invalid\",\"scc\":\"PE\",\"scity\":\"Lima\",\"pt\":\"IKEv1/IKEv2\",\"rui\":0,\"vw\":5," + common + "}"}) {
            data.getAsJsonArray("servers").add(JsonParser.parseString(server));
        }
        AppDriver.startBackend(data);
        System.setProperty("hulovpn.rc.smart_server_count", "2");
        System.setProperty("hulovpn.rc.priority_success_ratio", "1");
    }

    private static HaloServer named(String name) {
        for (HaloServer server : ServerListManager.getInstance().serverList) {
            if (name.equals(server.serverName)) {
                return server;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void ranksByRecordsPingAndWeightLeavingOutVipForFreeUsers() {
        ServerListManager servers = ServerListManager.getInstance();
        assertTrue(AppDriver.waitFor(() -> servers.serverState == 2, 20000));
        HaloServer frankfurt = named("Frankfurt 1");
        HaloServer newYork1 = named("New York 1");
        HaloServer newYork2 = named("New York 2");
        ServerCache.recordServerResult(frankfurt.serverIp, System.currentTimeMillis(), 0L);
        ServerCache.recordServerResult(newYork1.serverIp, 0L, System.currentTimeMillis());
        servers.failedIps.add(newYork2.serverIp);

        boolean[] grouped = {false};
        ServerPinger.pingServers(servers.serverList, true, new ServerListManager.ServerListCallback() {
            @Override
            public void onSuccess(List<HaloServer> list) {
                grouped[0] = true;
            }

            @Override
            public void onError(String message) {
            }
        });
        assertTrue(AppDriver.waitFor(() -> grouped[0], 10000));

        // the marks: records from the cache, ping results (a domain that never resolves fails)
        assertEquals(1, frankfurt.connectRecord);
        assertEquals(-1, newYork1.connectRecord);
        assertEquals(-1, newYork1.pingResult2);
        assertNotEquals(2, named("Lima 1").pingResult2);
        assertEquals(2, named("Paris 1").pingResult2);
        assertEquals(2, servers.maxRetries);

        // smart pool: the connected-before server and one ping success (smart count 2), topped
        // up to five with the unanswered, then the failed ones; no VIP server for a free user
        List<HaloServer> pool = servers.currentTitle.usefulHaloServers;
        assertEquals(0, servers.currentTitle.connectType);
        assertEquals(5, pool.size());
        List<HaloServer> chosen = new ArrayList<>(pool.subList(0, 2));
        assertTrue(chosen.remove(frankfurt));
        assertTrue(Arrays.asList(named("Paris 1"), named("Paris 2")).contains(chosen.get(0)));
        assertEquals(named("Lima 1"), pool.get(2));
        assertEquals(new HashSet<>(Arrays.asList(newYork1, newYork2)), new HashSet<>(pool.subList(3, 5)));
        for (HaloServer server : pool) {
            assertFalse(server.isVipServer());
        }

        // a location ranks its servers by weight and leaves out those failed in this session;
        // locations follow by ping successes, the smart group first
        assertEquals(Arrays.asList(named("Paris 2"), named("Paris 1")), servers.serverTitles.get("Paris-free").usefulHaloServers);
        assertEquals(Arrays.asList(newYork1), servers.serverTitles.get("New York-free").usefulHaloServers);
        assertEquals(Arrays.asList("smart", "Paris-free", "Frankfurt-free", "Tokyo-vip", "London-vip", "New York-free", "Lima-free"),
                new ArrayList<>(servers.serverTitles.keySet()));

        // a paid user whose one ping success is a VIP server: it is in the smart pool once, the
        // pool topped up to five with other servers
        AppDriver.launchToMain().findViewById(R.id.ivVip).performClick();
        PaymentActivity pay = AppDriver.startNext(PaymentActivity.class);
        AppDriver.settle();
        BillingClient.testNextPurchaseSucceeds();
        pay.findViewById(R.id.tvPayYear).performClick();
        assertTrue(AppDriver.waitFor(servers::isPaidPlan, 5000));
        for (HaloServer server : servers.serverList) {
            server.connectRecord = 0;
            server.pingResult2 = "Tokyo VIP 1".equals(server.serverName) ? 2 : 0;
        }
        ServerPinger.groupAndSortServers(true);
        pool = servers.currentTitle.usefulHaloServers;
        assertTrue(pool.contains(named("Tokyo VIP 1")));
        assertEquals(5, new HashSet<>(pool).size());
        assertEquals(5, pool.size());
    }
}
