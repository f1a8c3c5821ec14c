// Stand-in for the app's own backend (device check, server list, purchase report), which can't be
// had here. A small HTTP server on 127.0.0.1 that answers from its data (servers.json beside this
// class, or a file or object given to it): it checks the request sign, encrypts each server's
// password and short id with the request's nonce the way app.util.CryptoUtils decrypts them,
// returns the key from which SignUtils.getDData gives the nonce back, and answers 401/402/403 for
// the device ids its data lists under "blocked". The app reaches it through remote config
// server_host_url (DnsPresets.serverHost), e.g. -Dhulovpn.rc.server_host_url=http://127.0.0.1:8765/
//
//   java backend.BackendServer <port> <data file>        e.g. 8765 stubs/backend/servers.json
//   BackendServer.start(port[, data]) / BackendServer.stop()  from a test (port 0: any free port)
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer {
    // The app's sign salt (app.util.SignUtils2) and the key of its stored values (SignUtils)
    private static final String SIGN_SALT = "YOUR_SIGN_SALT";
    private static final String DATA_KEY = "fenrivel-hulovpn";
    // A sign is taken when it matches a time this close to the server's own clock
    private static final long SIGN_WINDOW_MS = 120000L;

    private static BackendServer running;

    private final HttpServer server;
    private final JsonObject data;
    /** Purchases reported by the app, in order of arrival. */
    public final List<JsonObject> purchases = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        System.out.println("backend stand-in on " + start(Integer.parseInt(args[0]), data).getUrl());
    }

    public static BackendServer start(int port) throws IOException {
        return start(port, null);
    }

    /** Starts on 127.0.0.1; null data means the servers.json on the class path. */
    public static synchronized BackendServer start(int port, JsonObject data) throws IOException {
        stop();
        if (data == null) {
            try (InputStream in = BackendServer.class.getResourceAsStream("servers.json")) {
                data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        running = new BackendServer(port, data);
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    private BackendServer(int port, JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/device", this::device);
        server.createContext("/api/servers", this::servers);
        server.createContext("/api/purchase", this::purchase);
        server.start();
    }

    /** The base URL the app is pointed at, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void device(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (refuseBlocked(exchange, form)) {
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("country", text("country"));
        result.addProperty("networkType", "wifi");
        result.addProperty("networkIp", exchange.getRemoteAddress().getAddress().getHostAddress());
        result.addProperty("point", 0);
        result.addProperty("packageName", "com.fenrivel.hulovpn");
        result.addProperty("serverTime", System.currentTimeMillis());
        result.addProperty("serverCountry", text("serverCountry"));
        reply(exchange, 200, "", "", result);
    }

    /**
     * The list with p and ssid encrypted with the nonce; key is the nonce in the app's stored form.
     */
    private void servers(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        if (refuseBlocked(exchange, form)) {
            return;
        }
        String nonce = form.getOrDefault("nonce", "");
        if (nonce.length() != 16) {
            reply(exchange, 400, "bad nonce", "", null);
            return;
        }
        if (!signValid(form.getOrDefault("sign", ""))) {
            reply(exchange, 400, "bad sign", "", null);
            return;
        }
        try {
            JsonArray list = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("servers")) {
                JsonObject item = element.getAsJsonObject().deepCopy();
                for (String field : new String[]{"p", "ssid"}) {
                    if (item.has(field) && !item.get(field).getAsString().isEmpty()) {
                        item.addProperty(field, encrypt(item.get(field).getAsString(), nonce));
                    }
                }
                list.add(item);
            }
            reply(exchange, 200, "", encrypt(nonce, DATA_KEY), list);
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e), "", null);
        }
    }

    private void purchase(HttpExchange exchange) throws IOException {
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject purchase = JsonParser.parseReader(reader).getAsJsonObject();
            synchronized (purchases) {
                purchases.add(purchase);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "bad purchase", "", null);
            return;
        }
        reply(exchange, 200, "", "", null);
    }

    /** A device id listed under "blocked" gets that entry's code, detail and key (the 403 link). */
    private boolean refuseBlocked(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonArray blocked = data.getAsJsonArray("blocked");
        String deviceId = form.getOrDefault("deviceId", "");
        for (int i = 0; blocked != null && i < blocked.size(); i++) {
            JsonObject block = blocked.get(i).getAsJsonObject();
            if (deviceId.equals(block.get("deviceId").getAsString())) {
                reply(exchange, block.get("code").getAsInt(), block.get("detail").getAsString(),
                        block.has("key") ? block.get("key").getAsString() : "", null);
                return true;
            }
        }
        return false;
    }

    /** The app signs "time=<estimated server ms>" salted on both sides, as an MD5 hex string. */
    private static boolean signValid(String sign) {
        long now = System.currentTimeMillis();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            for (long time = now - SIGN_WINDOW_MS; time <= now + SIGN_WINDOW_MS; time++) {
                byte[] digest = md5.digest((SIGN_SALT + "time=" + time + SIGN_SALT).getBytes(StandardCharsets.UTF_8));
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) {
                    hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
                }
                if (hex.toString().equals(sign)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /** AES-128/ECB/PKCS5 with a 16-character key, Base64 without line breaks. */
    static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    private String text(String name) {
        return data.has(name) ? data.get(name).getAsString() : "";
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** The envelope {"code","detail","key","data"}; the HTTP status is the code. */
    private static void reply(HttpExchange exchange, int code, String detail, String key, JsonElement result) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("detail", detail);
        envelope.addProperty("key", key);
        envelope.add("data", result);
        byte[] body = new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
