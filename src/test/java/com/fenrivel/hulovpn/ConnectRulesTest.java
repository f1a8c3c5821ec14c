/*
 * Checks two things under Robolectric: that the JSON proxy config built from one server record
 * carries that server's protocol, address, port, user id and stream settings, and that the
 * elapsed-time text counts from a stored connected time. server() fills a HaloServer with fixed
 * values in which only a few fields vary. proxy() builds the config, checks that each DNS server
 * is routed through the proxy outbound, and returns that outbound. vnext() unwraps its single
 * server entry. The timer test writes the connected time into preferences before starting the
 * timer, then drains the main looper so the callback has run before the assertion.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.belvetec.ang.dto.ConfigResult;
import com.belvetec.ang.handler.V2rayConfigManager;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import app.prefs.impl.ContextInitializer;
import timer.CostTimer;

/**
 * Rules the connect rests on: the v2ray config built for a server, and the elapsed-time text.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectRulesTest {
    /**
     * Domain, IP, port, path and user id are the same for every case, so the protocol, network,
     * security and use-IP arguments are the only things that make one built config differ from
     * another.
     */
    private static HaloServer server(String protocol, String net, String security, int useIp) {
        HaloServer server = new HaloServer();
        server.serverProtocol = protocol;
        server.rayNet = net;
        server.raySslSecurity = security;
        server.rayUseIp = useIp;
        server.serverDomain = "node.example";
        server.serverIp = "203.0.113.7";
        server.serverPort = 8443;
        server.rayPath = "/ray";
        server.decryptPassword = "b831381d-6324-4d53-ad4f-8cda48b30811";
        return server;
    }

    /** The proxy outbound of the JSON config built for the server, checking its DNS on the way. */
    private static JsonObject proxy(HaloServer server) {
        Context context = RuntimeEnvironment.getApplication();
        // The result of createConfig is passed back in as the base for getV2rayConfig, and its
        // status must be true before the content is parsed as a JSON object.
        ConfigResult result = V2rayConfigManager.INSTANCE.getV2rayConfig(context, server, V2rayConfigManager.INSTANCE.createConfig(server));
        assertTrue(result.getStatus());
        JsonObject config = JsonParser.parseString(result.getContent()).getAsJsonObject();
        // every DNS server it asks is reached through the proxy
        Set<String> dns = new HashSet<>();
        // Each entry under dns.servers must be an object with an "address" string, or
        // getAsJsonObject/getAsString throws; repeated addresses collapse in the set.
        for (JsonElement entry : config.getAsJsonObject("dns").getAsJsonArray("servers")) {
            dns.add(entry.getAsJsonObject().get("address").getAsString());
        }
        // routed turns true once any rule whose outboundTag is "proxy" lists one of the DNS
        // addresses in its "ip" array; without the has("ip") check the loop would iterate a null
        // array. Every rule must carry an outboundTag.
        boolean routed = false;
        for (JsonElement rule : config.getAsJsonObject("routing").getAsJsonArray("rules")) {
            JsonObject r = rule.getAsJsonObject();
            if ("proxy".equals(r.get("outboundTag").getAsString()) && r.has("ip")) {
                for (JsonElement ip : r.getAsJsonArray("ip")) {
                    routed |= dns.contains(ip.getAsString());
                }
            }
        }
        assertFalse(dns.isEmpty());
        assertTrue(routed);
        // The proxy outbound is expected at index 0 of outbounds; a different order fails the tag
        // assertion.
        JsonObject outbound = config.getAsJsonArray("outbounds").get(0).getAsJsonObject();
        assertEquals("proxy", outbound.get("tag").getAsString());
        return outbound;
    }

    private static JsonObject vnext(JsonObject outbound) {
        JsonArray vnext = outbound.getAsJsonObject("settings").getAsJsonArray("vnext");
        // Exactly one vnext entry is required, so get(0) is the only server the outbound targets.
        assertEquals(1, vnext.size());
        return vnext.get(0).getAsJsonObject();
    }

    @Test
    public void v2rayConfigCarriesTheServer() {
        // VL over websocket: the domain, port and user id, the path and Host header
        JsonObject vl = proxy(server("VL", "ws", "tls", 0));
        assertEquals("vless", vl.get("protocol").getAsString());
        assertEquals("node.example", vnext(vl).get("address").getAsString());
        assertEquals(8443, vnext(vl).get("port").getAsInt());
        JsonObject user = vnext(vl).getAsJsonArray("users").get(0).getAsJsonObject();
        assertEquals("b831381d-6324-4d53-ad4f-8cda48b30811", user.get("id").getAsString());
        // With serverFlow left unset, the flow key is still written, as an empty string.
        assertEquals("", user.get("flow").getAsString());
        JsonObject stream = vl.getAsJsonObject("streamSettings");
        assertEquals("ws", stream.get("network").getAsString());
        assertEquals("tls", stream.get("security").getAsString());
        assertEquals("/ray", stream.getAsJsonObject("wsSettings").get("path").getAsString());
        assertEquals("node.example", stream.getAsJsonObject("wsSettings").getAsJsonObject("headers").get("Host").getAsString());

        // VL-R: reached at its IP, vision flow (udp443 variant), reality with its SNI, key and short id
        HaloServer reality = server("VL-R", "tcp", "reality", 1);
        reality.serverSni = "sni.example";
        reality.rayPubkey = "SbVKOEMjK0sIlbwg4akyBg5mL5KZwwB-ed4eEE7YnRc";
        reality.decryptShortId = "6ba85179e30d4fc2";
        reality.serverFlow = "udp443";
        JsonObject vlr = proxy(reality);
        assertEquals("203.0.113.7", vnext(vlr).get("address").getAsString());
        assertEquals("xtls-rprx-vision-udp443", vnext(vlr).getAsJsonArray("users").get(0).getAsJsonObject().get("flow").getAsString());
        JsonObject realityStream = vlr.getAsJsonObject("streamSettings");
        assertEquals("reality", realityStream.get("security").getAsString());
        JsonObject settings = realityStream.getAsJsonObject("realitySettings");
        assertEquals("sni.example", settings.get("serverName").getAsString());
        assertEquals(reality.rayPubkey, settings.get("publicKey").getAsString());
        assertEquals("6ba85179e30d4fc2", settings.get("shortId").getAsString());

        // VM: vmess over tcp at its domain
        JsonObject vm = proxy(server("VM", "tcp", "", 0));
        assertEquals("vmess", vm.get("protocol").getAsString());
        assertEquals("node.example", vnext(vm).get("address").getAsString());
        assertEquals("tcp", vm.getAsJsonObject("streamSettings").get("network").getAsString());
    }

    @Test
    public void elapsedTimeCountsFromTheConnectedTime() {
        Context context = RuntimeEnvironment.getApplication();
        // 3,661,000 ms is 3661 s, which is 1 h 1 min 1 s, so the text should read about 01:01:01.
        new ContextInitializer(context).putLong("connected_time", System.currentTimeMillis() - 3_661_000L);
        // A one-element array lets the lambda store the text it receives.
        String[] shown = new String[1];
        new CostTimer().start(context, (cost, text) -> shown[0] = text);
        // Idling runs the posted tick so shown[0] is set before the check; the prefix "01:01:0"
        // leaves the last second digit open in case time passes before the tick.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown[0], shown[0].startsWith("01:01:0"));
    }
}
