/*
 * Lazily created singleton over the shared ad-session base. setCurrentActivity forwards the given
 * activity to the global ActivityRegistry.
 */
package interstitial;

import android.app.Activity;

import adbase.AdBaseManager;
import adsdk.ActivityRegistry;

/**
 * The interstitial sessions, filled by AdLoader.
 */
public class InterstitialManager extends AdBaseManager {
    private static InterstitialManager instance;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    public void setCurrentActivity(Activity activity) {
        ActivityRegistry.getInstance().register(activity);
    }
}
