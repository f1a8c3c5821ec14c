// Stand-in for Google Mobile Ads (com.google.android.gms.ads.MobileAds), which no registry serves.
// Init, loads and shows report through their listeners on the main looper; no ad is fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    // Test switch: loads (banner, interstitial, app open) report onAdFailedToLoad.
    public static boolean failLoads = false;

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final AdapterStatus status = new AdapterStatus() {
            @Override
            public State getInitializationState() {
                return State.READY;
            }

            @Override
            public String getDescription() {
                return "Ready";
            }
        };
        final Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), status);
        post(() -> listener.onInitializationComplete(() -> map));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
