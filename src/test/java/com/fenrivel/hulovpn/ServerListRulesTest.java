/*
 * Robolectric tests of the rules behind the server-list load, run against a local backend that
 * AppDriver starts once per class from the JSON in data. Tests change that JSON in place (blocked
 * devices, the server array), and the following requests answer from it, so each change is undone
 * in a finally block. Most tests first call settle so that the app's own start-up load is
 * finished. quiet and count tell when requests have ended by matching the analytics events the app
 * logs. Because the manager is a singleton, any field a test sets must be put back for the tests
 * after it.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenrivel.hulovpn.db.model.ServerRecordBean;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.HaloServerShort;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.strongswan.android.utils.SignUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.core.ServerPinger;
import app.core.SilentRequester;
import app.settings.ServerListManager;
import app.util.CryptoUtils;
import app.util.ServerCache;
import callback.ApiCallback;
import db.AppDatabase;
import events.PaymentRequiredEvent;
import response.ApiResponse;

/**
 * The rules the server-list load rests on: sign, nonce and key; titles; connect records; fallback order; the
 * silent refresh's retries; the reload on resume.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListRulesTest {
    /**
     * Backend data shared by every test in the class; edits made here show up in the backend's
     * next answers.
     */
    private static JsonObject data;

    @BeforeClass
    public static void startBackend() throws Exception {
        data = ServerListLoadTest.backendData();
        AppDriver.startBackend(data);
        // A list cache duration of 1, which the resume test needs so that a list about two seconds
        // old counts as stale.
        System.setProperty("hulovpn.rc.server_nodes_cache_duration", "1");
    }

    /** No device check or list request of the app is waiting for its answer. */
    private static boolean quiet() {
        // Every request the app starts logs a request event and later exactly one success or fail
        // event, so equal counts mean no answer is still pending.
        return count("api_device_request") == count("api_device_success") + count("api_device_fail")
                && count("api_server_request") == count("api_server_success") + count("api_server_fail");
    }

    /** Lets the app's own first load at start finish. */
    private static ServerListManager settle() {
        // Waits up to 20 s for the manager's serverState to equal 2 with no device check or list
        // request still open.
        AppDriver.waitFor(() -> ServerListManager.getInstance().serverState == 2 && quiet(), 20000);
        return ServerListManager.getInstance();
    }

    /**
     * Counts every matching event logged since start; counts grow across tests, so callers compare
     * against a count taken earlier.
     */
    private static int count(String event) {
        int count = 0;
        for (FirebaseAnalytics.LoggedEvent logged : FirebaseAnalytics.getLoggedEvents()) {
            count += logged.name.equals(event) ? 1 : 0;
        }
        return count;
    }

    /** The backend answers this device with that code (0: as usual). */
    private static void answerDevice(int code) {
        // Builds a one-entry "blocked" array with this device's id, the code and the detail
        // "refused <code>"; code 0 stores an empty array instead, which unblocks the device.
        JsonArray blocked = new JsonArray();
        JsonObject entry = new JsonObject();
        entry.addProperty("deviceId", ServerListManager.getInstance().deviceId);
        entry.addProperty("code", code);
        entry.addProperty("detail", "refused " + code);
        blocked.add(entry);
        data.add("blocked", code == 0 ? new JsonArray() : blocked);
    }

    /**
     * Records a direct ApiClient answer: response is set on success and on failure, so a non-null
     * response means done, while data stays null on failure.
     */
    private static class Result implements ApiCallback<List<HaloServerShort>> {
        List<HaloServerShort> data;
        ApiResponse response;

        public void onStart(ApiResponse response) {
        }

        public void onSuccess(List<HaloServerShort> data, ApiResponse response) {
            this.data = data;
            this.response = response;
        }

        public void onFailure(ApiResponse response, Throwable throwable) {
            this.response = response;
        }
    }

    /** A normal request as MainActivity makes it; returns how often it reported a list. */
    private static int[] fetch(ServerListManager manager) {
        // The one-element array is a counter the callback can change; it is returned before the
        // asynchronous load ends, so callers poll it.
        int[] loaded = {0};
        manager.fetchServers(0, 0, false, true, false, new ServerListManager.ServerListCallback() {
            public void onSuccess(List<HaloServer> servers) {
                loaded[0]++;
            }

            public void onError(String message) {
            }
        });
        return loaded;
    }

    public static class PaymentWatcher {
        public PaymentRequiredEvent event;

        @Subscribe
        public void onEvent(PaymentRequiredEvent event) {
            this.event = event;
        }
    }

    @Test
    public void backendTakesOnlyAValidSignAndEncryptsWithTheNonce() throws Exception {
        settle();
        String nonce = "n0nceForThisTest";
        Result refused = new Result();
        Result answered = new Result();
        // A sign built from the fixed string "12345" rather than the current time is expected to
        // be refused.
        ApiClient.requestServers(RuntimeEnvironment.getApplication(), "", nonce, SignUtils.getSign("12345"), refused);
        ApiClient.requestServers(RuntimeEnvironment.getApplication(), "", nonce,
                SignUtils.getSign(String.valueOf(System.currentTimeMillis())), answered);
        assertTrue(AppDriver.waitFor(() -> refused.response != null && answered.response != null, 10000));

        assertEquals(400, refused.response.code);
        assertNull(refused.data);
        // The key in the answer, passed through getDData, must give back the nonce this request
        // sent.
        assertEquals(nonce, SignUtils.getDData(answered.response.key));
        Map<String, String> plain = ServerListLoadTest.plainPasswords();
        for (HaloServerShort server : answered.data) {
            // Each password in the answer must decrypt with the nonce to the plain password that
            // plainPasswords lists for that server address.
            assertEquals(plain.get(server.sip), CryptoUtils.decrypt(server.p, nonce));
        }
    }

    @Test
    public void titlesGroupByCityAndTypeAndTheSmartTitleHoldsFreeServersUnlessPaid() {
        ServerListManager manager = ServerListManager.getInstance();
        // Clearing the current title lets the grouping below pick one; the assertSame later checks
        // that it picks the smart title.
        manager.currentTitle = null;
        manager.loadFromCache(ServerCache.getDefaultCache(), true, false, null);
        assertEquals(Arrays.asList("smart", "New York-free", "Frankfurt-free", "London-vip"),
                new ArrayList<>(manager.serverTitles.keySet()));
        // Loading from the cache builds the titles, but the smart title stays empty until
        // groupAndSortServers fills it.
        assertTrue(manager.serverTitles.get("smart").haloServers.isEmpty());

        ServerPinger.groupAndSortServers(true);
        HaloServerTitle smart = manager.serverTitles.get("smart");
        assertEquals("smart", manager.serverTitles.keySet().iterator().next());
        assertEquals(2, smart.haloServers.size());
        assertEquals(2, smart.usefulHaloServers.size());
        for (HaloServer server : smart.usefulHaloServers) {
            assertEquals("free", server.serverType);
        }
        assertSame(smart, manager.currentTitle);

        // A paid plan makes the smart title take the vip server as well, 3 servers instead of 2;
        // the finally block puts the empty plan back on the shared singleton.
        manager.subscriptionPlan = "one_month_v2";
        try {
            ServerPinger.groupAndSortServers(true);
            assertEquals(3, manager.serverTitles.get("smart").haloServers.size());
            assertEquals(3, manager.serverTitles.get("smart").usefulHaloServers.size());
        } finally {
            manager.subscriptionPlan = "";
        }
    }

    private static List<String> ips(List<ServerRecordBean> records) {
        List<String> ips = new ArrayList<>();
        for (ServerRecordBean record : records) {
            ips.add(record.serverAddress);
        }
        return ips;
    }

    @Test
    public void serverCacheKeepsTheLatestOutcomeOfEachIp() {
        // As the assertions read them, a nonzero second argument records a connect and a nonzero
        // third argument a failure, each with its time.
        ServerCache.recordServerResult("127.0.1.1", 1000, 0);
        ServerCache.recordServerResult("127.0.1.2", 0, 2000);
        ServerCache.recordServerResult("127.0.1.1", 0, 3000);
        assertEquals(Arrays.asList(), ips(ServerCache.getConnectedRecords(10)));
        assertEquals(Arrays.asList("127.0.1.1", "127.0.1.2"), ips(ServerCache.getFailedRecords(10)));

        ServerCache.recordServerResult("127.0.1.2", 4000, 0);
        assertEquals(Arrays.asList("127.0.1.2"), ips(ServerCache.getConnectedRecords(10)));
        assertEquals(Arrays.asList("127.0.1.1"), ips(ServerCache.getFailedRecords(1)));
    }

    @Test
    public void failedRequestFallsBackToTheCacheThenTheBundledListAndAnEmptyAnswerSavesNothing() throws Exception {
        ServerListManager manager = settle();
        Map<String, String> plain = ServerListLoadTest.plainPasswords();
        // A 500 at the device check makes the load fall back to local lists.
        answerDevice(500);
        try {
            // no cache: the list that ships with the app
            AppDatabase.getInstance(RuntimeEnvironment.getApplication()).cacheDao().deleteByType(ServerCache.cacheKey);
            int[] bundled = fetch(manager);
            assertTrue(AppDriver.waitFor(() -> bundled[0] > 0, 10000));
            // With the cache table emptied, the list shipped with the app is used, which is source
            // 3.
            assertEquals(3, manager.listSource);

            // a cache: its list, opened with the key stored beside it
            List<HaloServer> servers = ServerCache.getDefaultCache().haloServers;
            for (HaloServer server : servers) {
                // Passwords are stored encrypted with the cache key, and the key is saved beside
                // them through getEData, so the load must decode the key before it can decrypt.
                server.password = CryptoUtils.encrypt(plain.get(server.serverIp), "cacheKeyForTest!");
            }
            ServerCache.save(ServerCache.cacheKey, SignUtils.getEData("cacheKeyForTest!"), servers);
            int[] cached = fetch(manager);
            assertTrue(AppDriver.waitFor(() -> cached[0] > 0, 10000));
            assertEquals(4, manager.listSource);
            for (HaloServer server : manager.serverList) {
                assertEquals(plain.get(server.serverIp), server.decryptPassword);
            }

            // 402 at the device check (made again by a new process): only the payment event
            answerDevice(402);
            // Zeroing deviceTimeMillis makes this fetch run the device check again, so it meets
            // the 402.
            manager.deviceTimeMillis = 0;
            PaymentWatcher watcher = new PaymentWatcher();
            EventBus.getDefault().register(watcher);
            int[] unpaid = fetch(manager);
            assertTrue(AppDriver.waitFor(() -> watcher.event != null, 10000));
            EventBus.getDefault().unregister(watcher);
            assertEquals("refused 402", watcher.event.detail);
            // A 402 only posts the payment event; the callback never reports a list.
            assertEquals(0, unpaid[0]);

            // an empty list: the cache stays shown and stored as it was
            answerDevice(0);
            data.add("servers", new JsonArray());
            // The cache's update time is taken first so the test can show that the empty answer
            // did not save over it.
            String saved = ServerCache.getCache().updateTime;
            int[] empty = fetch(manager);
            assertTrue(AppDriver.waitFor(() -> empty[0] > 0, 10000));
            assertEquals(4, manager.listSource);
            assertEquals(3, manager.serverList.size());
            assertEquals(saved, ServerCache.getCache().updateTime);
        } finally {
            // Takes a fresh copy of the backend's server array to put back the one this test
            // emptied.
            data.add("servers", ServerListLoadTest.backendData().get("servers"));
            answerDevice(0);
        }
    }

    @Test
    public void silentRefreshAsksOnlyForACacheOlderThanFiveDaysAndRetriesTwice() {
        settle();
        String attempt = "vpn_api_silent_request";
        int before = count(attempt);
        SilentRequester requester = new SilentRequester();
        requester.scheduleRequest();
        // The cache is still fresh after the start-up load, so 11 s of main-looper time brings no
        // silent request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(before, count(attempt));

        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase()
                .execSQL("UPDATE swan_cache2 SET time = time - ?", new Object[]{6 * 86400000L});
        answerDevice(500);
        int refusedBefore = refusals();
        try {
            // Resetting the requester before it is scheduled again is what lets the run start over
            // with the backdated cache.
            requester.reset();
            requester.scheduleRequest();
            long[] waits = {10, 10, 60, 600};
            for (int i = 0; i < waits.length; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(waits[i]));
                // Waits of 10, 10, 60 and 600 s (10, 20, 80 and 680 s in total) must give 1, 2, 3
                // and still 3 attempts: the first try and two retries, with none after that.
                int attempts = Math.min(i + 1, 3);
                assertEquals(before + attempts, count(attempt));
                // the refused answer has come back (and its retry is set) once the app logs it
                assertTrue(AppDriver.waitFor(() -> refusals() == refusedBefore + attempts, 10000));
            }
        } finally {
            answerDevice(0);
        }
    }

    /**
     * Counts the manager's log lines that end in " error", one for each refused answer that has
     * been handled.
     */
    private static int refusals() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServerListManager")) {
            count += item.msg.endsWith(" error") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void resumeReloadsTheListOnceItIsOlderThanTheCacheDuration() throws Exception {
        ServerListManager manager = settle();
        // The VPN service is bound before MainActivity is built; the main screen is then left to
        // finish its own requests.
        AppDriver.bindVpnService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        AppDriver.waitFor(ServerListRulesTest::quiet, 10000);
        // A copy of the first server with a new address makes a reload show up as one more entry
        // in the list.
        JsonObject added = data.getAsJsonArray("servers").get(0).getAsJsonObject().deepCopy();
        added.addProperty("sip", "127.0.0.7");
        data.getAsJsonArray("servers").add(added);
        try {
            // older than the 1 s set, counted in whole seconds
            Thread.sleep(Math.max(0, 2100 - (System.currentTimeMillis() - manager.lastListFetchTime)));
            main.pause().resume();
            assertTrue(AppDriver.waitFor(() -> manager.serverList.size() == 6, 10000));

            int requests = count("api_server_request");
            // Resuming again right after the reload must send no list request, since the list is
            // now fresh.
            main.pause().resume();
            // A condition that is never true, so this call simply waits the full 500 ms.
            AppDriver.waitFor(() -> false, 500);
            assertEquals(requests, count("api_server_request"));
        } finally {
            data.add("servers", ServerListLoadTest.backendData().get("servers"));
        }
    }
}
