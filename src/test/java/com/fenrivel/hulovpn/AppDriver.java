package com.fenrivel.hulovpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.SplashActivity;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.strongswan.android.logic.VpnStateService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.settings.ServerListManager;
import backend.BackendServer;

/**
 * Runs the app under Robolectric as Android would: the backend stand-in on 127.0.0.1 reached
 * through the remote-config setting, the launcher activity, the activities it starts, and the
 * VPN service bound when asked for.
 */
public final class AppDriver {
    public static BackendServer backend;

    private AppDriver() {
    }

    /**
     * Starts the backend stand-in and points the app's remote config at it; call it before the
     * Application is created (from a test class's static block).
     */
    public static BackendServer startBackend(JsonObject data) {
        try {
            backend = BackendServer.start(0, data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("hulovpn.rc.server_host_url", backend.getUrl());
        System.setProperty("hulovpn.rc.server_host_url_multi", backend.getUrl() + "," + backend.getUrl());
        return backend;
    }

    /**
     * Runs the main looper (moving its clock on) while background work goes on, until the
     * condition holds or the time is up.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * Hands the VPN service's binder to whoever binds it, as Android does.
     */
    public static VpnStateService bindVpnService() {
        Application app = RuntimeEnvironment.getApplication();
        VpnStateService service = Robolectric.setupService(VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class), service.onBind(null));
        return service;
    }

    /**
     * Creates the activity that the app started last (null when it started none).
     */
    public static <T extends Activity> T startNext(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                ActivityController<T> controller = Robolectric.buildActivity(type, intent);
                return controller.setup().get();
            }
        }
        return null;
    }

    /**
     * Launches the app from its launcher and follows it to the main screen with the server list
     * loaded.
     */
    public static MainActivity launchToMain() {
        bindVpnService();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).peekNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()), 20000);
        MainActivity main = startNext(MainActivity.class);
        waitFor(() -> ServerListManager.getInstance().hasServers(), 20000);
        return main;
    }

    /**
     * The texts of the visible TextViews under a view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Destroys every activity the app still tracks, as the end of its process would, so that the
     * next test of the same class can start the app from its launcher again (call it in @After).
     * The main looper's queue is run first: Robolectric drops it between tests, and a dropped
     * LiveData.postValue would leave the app's singletons' LiveData never posting again.
     */
    public static void destroyActivities() {
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            Activity activity;
            try {
                activity = app.core.ActivityTracker.getInstance().top();
            } catch (RuntimeException empty) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            if (!activity.isDestroyed()) {
                org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
            }
            app.core.ActivityTracker.getInstance().remove(activity);
        }
    }

    private static final List<Intent> started = new ArrayList<>();
    private static final List<java.net.ServerSocket> listening = new ArrayList<>();

    /**
     * Waits until the app has started an activity of this type and creates the latest such start
     * (null when none comes within the time); starts of other types stay for later calls.
     */
    public static <T extends Activity> T waitStarted(Class<T> type, long timeoutMs) {
        ActivityController<T> controller = waitStartedController(type, timeoutMs);
        return controller == null ? null : controller.get();
    }

    /**
     * Opens the VPN profile screen the app started and answers the system's VPN permission prompt
     * as the user would; once granted, Android asks no more.
     */
    public static com.fenrivel.hulovpn.ui.VpnProfileControlActivity answerVpnPrompt(boolean grant) {
        com.fenrivel.hulovpn.ui.VpnProfileControlActivity screen =
                waitStarted(com.fenrivel.hulovpn.ui.VpnProfileControlActivity.class, 15000);
        // the system prompt is the start for a result; plain starts are listed there too
        final org.robolectric.shadows.ShadowActivity.IntentForResult[] found = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            for (org.robolectric.shadows.ShadowActivity.IntentForResult next; found[0] == null
                    && (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
                found[0] = next.requestCode >= 0 ? next : null;
            }
            return found[0] != null || screen.isFinishing();
        }, 3000);
        org.robolectric.shadows.ShadowActivity.IntentForResult prompt = found[0];
        if (prompt != null) {
            shadowOf(screen).receiveResult(prompt.intent, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            if (grant) {
                org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
            }
        }
        return screen;
    }

    /**
     * Makes a server answer the VPN engine stand-in: listens on its port at its own IP and at
     * 127.0.0.1 (localhost).
     */
    public static void listen(com.fenrivel.hulovpn.ui.model.HaloServer server) {
        for (String address : new String[]{"127.0.0.1", server.serverIp}) {
            try {
                listening.add(new java.net.ServerSocket(server.serverPort, 50, java.net.InetAddress.getByName(address)));
            } catch (java.io.IOException alreadyListening) {
                // the same address twice
            }
        }
    }

    /**
     * The bundled backend data with each server moved to a port that is free now, so that runs
     * side by side never reach each other's servers, and reached at its own IP as its domain (the
     * app tells servers apart by domain).
     */
    public static JsonObject dataOnFreePorts() {
        try (java.io.Reader reader = new java.io.InputStreamReader(BackendServer.class.getResourceAsStream("servers.json"),
                java.nio.charset.StandardCharsets.UTF_8)) {
            JsonObject data = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
            for (com.google.gson.JsonElement server : data.getAsJsonArray("servers")) {
                try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                    server.getAsJsonObject().addProperty("sp", socket.getLocalPort());
                    server.getAsJsonObject().addProperty("sd", server.getAsJsonObject().get("sip").getAsString());
                }
            }
            return data;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes every port opened by listen. */
    public static void closePorts() {
        for (java.net.ServerSocket socket : listening) {
            try {
                socket.close();
            } catch (java.io.IOException ignored) {
            }
        }
        listening.clear();
    }

    /**
     * waitStarted, keeping the activity's controller so that a test can move it through its
     * lifecycle (to the background and back).
     */
    public static <T extends Activity> ActivityController<T> waitStartedController(Class<T> type, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(intent);
            }
            for (Intent intent : started) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        }, timeoutMs);
        started.removeIf(intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()));
        return found[0] == null ? null : Robolectric.buildActivity(type, found[0]).setup();
    }

    /**
     * Launches the app from its launcher and returns the main screen's controller once the splash
     * has finished (and is destroyed, as Android would) and the server list has loaded.
     */
    public static ActivityController<MainActivity> launchMainController() {
        bindVpnService();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> splash.get().isFinishing(), 20000);
        ActivityController<MainActivity> main = waitStartedController(MainActivity.class, 1000);
        splash.pause().stop().destroy();
        waitFor(() -> ServerListManager.getInstance().hasServers(), 20000);
        return main;
    }

    /**
     * The backend on free ports, AdMob loads failing and one-second ad waits: a connect goes on
     * to its report without an interstitial. Returns the backend's data.
     */
    public static JsonObject startBackendWithoutAdMob() {
        JsonObject data = dataOnFreePorts();
        startBackend(data);
        com.google.android.gms.ads.MobileAds.failLoads = true;
        System.setProperty("hulovpn.rc.ad_wait_time_second", "1");
        System.setProperty("hulovpn.rc.ad_vl_wait_time_second", "1");
        return data;
    }

    /**
     * Runs the main looper ten steps (half a second of its clock), however slow the machine.
     */
    public static void settle() {
        int[] steps = {0};
        waitFor(() -> ++steps[0] >= 10, 10000);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
