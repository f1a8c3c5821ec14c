package adsdk;

import java.util.concurrent.atomic.AtomicInteger;

import adbase.AdBaseManager;

/**
 * AdMob's init state. initState is the base state: 2 once the Mobile Ads SDK is initialised.
 */
public class AdmobManager extends AdBaseManager {
    private static AdmobManager instance;
    public final AtomicInteger initState = state;

    public static synchronized AdmobManager getInstance() {
        if (instance == null) {
            instance = new AdmobManager();
        }
        return instance;
    }
}
