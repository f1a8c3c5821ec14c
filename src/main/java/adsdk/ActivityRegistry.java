package adsdk;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The activity in front, held weakly for the ad SDKs that need one (IronSource's init and resume
 * do).
 */
public class ActivityRegistry {
    private static ActivityRegistry instance;
    private WeakReference<Activity> current = new WeakReference<>(null);

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public void register(Activity activity) {
        current = new WeakReference<>(activity);
    }
}
