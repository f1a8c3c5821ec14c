package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.TextView;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.SplashActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.utils.SignUtils;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.ServerListManager;
import app.util.CryptoUtils;
import app.util.ServerCache;
import db.AppDatabase;

/**
 * The server list from the backend: loaded at start, decrypted, grouped into titles and
 * saved in the Room cache; and the rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListLoadTest {
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackend(null);
    }

    /** The backend stand-in's bundled data (servers.json). */
    static JsonObject backendData() throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                ServerListLoadTest.class.getResourceAsStream("/backend/servers.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** The plain password of each server in the backend's data, by IP. */
    static Map<String, String> plainPasswords() throws Exception {
        Map<String, String> plain = new HashMap<>();
        for (JsonElement server : backendData().getAsJsonArray("servers")) {
            plain.put(server.getAsJsonObject().get("sip").getAsString(), server.getAsJsonObject().get("p").getAsString());
        }
        return plain;
    }

    /** Makes the backend answer this app's device as it answers the data's entry of that id. */
    static void blockThisDevice(JsonObject data, String entryId) {
        JsonArray blocked = data.getAsJsonArray("blocked");
        for (int i = 0; i < blocked.size(); i++) {
            if (entryId.equals(blocked.get(i).getAsJsonObject().get("deviceId").getAsString())) {
                JsonObject entry = blocked.get(i).getAsJsonObject().deepCopy();
                entry.addProperty("deviceId", ServerListManager.getInstance().deviceId);
                blocked.add(entry);
                return;
            }
        }
    }

    /** The launcher, followed to the main screen without waiting for the list. */
    static MainActivity openMain() {
        AppDriver.bindVpnService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppDriver.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
        return AppDriver.startNext(MainActivity.class);
    }

    /**
     * openMain, then the list loaded (state 2, or 4 when the VPN service binds after the list
     * is in: the same "loaded" on screen).
     */
    static MainActivity launchLoaded() {
        MainActivity main = openMain();
        AppDriver.waitFor(() -> ServerListManager.getInstance().hasServers(), 20000);
        return main;
    }

    @Test
    public void startLoadsDecryptsGroupsAndCachesTheList() throws Exception {
        MainActivity main = launchLoaded();
        assertEquals(main.getString(R.string.main_server_loading_finish),
                ((TextView) main.findViewById(R.id.tvStatus)).getText().toString());
        ServerListManager manager = ServerListManager.getInstance();
        assertEquals(1, manager.listSource);
        assertEquals(Arrays.asList("smart", "New York-free", "Frankfurt-free", "Tokyo-vip", "London-vip"),
                new ArrayList<>(manager.serverTitles.keySet()));
        assertEquals(2, manager.serverTitles.get("New York-free").haloServers.size());
        Map<String, String> plain = plainPasswords();
        assertEquals(plain.size(), manager.serverList.size());
        for (HaloServer server : manager.serverList) {
            assertEquals(plain.get(server.serverIp), server.decryptPassword);
        }
        assertEquals("6ba85179e30d4fc2", manager.serverTitles.get("Tokyo-vip").haloServers.get(0).decryptShortId);

        // One row in swan_cache2: the list as received, with the key from which the nonce comes back
        try (Cursor cursor = AppDatabase.getInstance(RuntimeEnvironment.getApplication()).query(
                "SELECT key, data FROM swan_cache2 WHERE type = ?", new Object[]{ServerCache.cacheKey})) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            String nonce = SignUtils.getDData(cursor.getString(0));
            assertEquals(16, nonce.length());
            List<HaloServer> stored = new Gson().fromJson(cursor.getString(1), new TypeToken<List<HaloServer>>() {}.getType());
            assertEquals(plain.size(), stored.size());
            for (HaloServer server : stored) {
                assertEquals(plain.get(server.serverIp), CryptoUtils.decrypt(server.password, nonce));
            }
        }
    }
}
