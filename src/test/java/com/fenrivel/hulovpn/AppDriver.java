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
        waitFor(() -> ServerListManager.getInstance().serverState == 2, 20000);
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
}
