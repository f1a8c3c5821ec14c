/*
 * Starts the app with every configured backend host pointing at a closed local port, then checks
 * that the list shipped with the app loads instead: list source 3, three servers, and each
 * password decrypted to the plain one that the backend data gives for its IP.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import app.settings.ServerListManager;

/**
 * The server list when the backend is down at the first start: the list that ships with the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerListFallbackTest {
    /** Points the app's backend setting at a port of this machine where nothing listens. */
    @BeforeClass
    public static void backendDown() throws Exception {
        // Binding port 0 lets the system pick a free loopback port; the socket closes at the end
        // of the try, so nothing listens there afterwards.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        System.setProperty("hulovpn.rc.server_host_url", url);
        // The multi-host list repeats the same dead URL, so every host choice fails.
        System.setProperty("hulovpn.rc.server_host_url_multi", url + "," + url);
    }

    @Test
    public void firstStartWithBackendDownLoadsTheBundledList() throws Exception {
        // launchLoaded waits for servers, which here only the bundled list can supply.
        MainActivity main = ServerListLoadTest.launchLoaded();
        assertEquals(main.getString(R.string.main_server_loading_finish),
                ((TextView) main.findViewById(R.id.tvStatus)).getText().toString());
        ServerListManager manager = ServerListManager.getInstance();
        assertEquals(3, manager.listSource);
        assertEquals(3, manager.serverList.size());
        Map<String, String> plain = ServerListLoadTest.plainPasswords();
        for (HaloServer server : manager.serverList) {
            assertEquals(plain.get(server.serverIp), server.decryptPassword);
        }
    }
}
