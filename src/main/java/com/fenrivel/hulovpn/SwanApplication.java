package com.fenrivel.hulovpn;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.tencent.mmkv.MMKV;

import java.util.concurrent.TimeUnit;

import app.core.ActivityTracker;
import app.network.TimeoutDns;
import app.settings.AppSelectionManager;
import app.settings.ServerListManager;
import app.util.LanguageUtils;
import app.util.RemoteConfigInit;
import okhttp3.OkHttpClient;

/**
 * The application: holds the shared HTTP client and does the start-up wiring in onCreate.
 */
public class SwanApplication extends Application {
    /**
     * Read from Kotlin as a property, so it stays a public static field.
     */
    public static boolean isDebug = false;

    /**
     * Test mode starts from the system property "hulovpn.testMode"; tests may set it directly.
     */
    private static boolean testMode = Boolean.getBoolean("hulovpn.testMode");

    private static SwanApplication instance;
    private OkHttpClient httpClient;

    public static SwanApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Remote config goes before the server list, because ServerListManager.init reads it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        MMKV.initialize(this);
        RemoteConfigInit.initRemoteConfig(this);
        LanguageUtils.initLanguage(this);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .dns(new TimeoutDns(12, TimeUnit.SECONDS))
                .build();
        ServerListManager.getInstance().init(this);
        AppSelectionManager.getInstance().init(this);

        registerActivityLifecycleCallbacks(new ActivityTracker());
    }
}
