package app.ads;

import android.content.Context;

import adbase.AdBaseManager;
import adbase.RewardedCallback;
import admodel.AdSession;

/**
 * Keeps a single shared instance.
 */
public class AdManager extends AdBaseManager {

    private static AdManager instance;

    public static AdManager getInstance() {
        // Created lazily on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    private AdManager() {
        super();
        state.set(2);
    }

    public boolean shouldShow(AdSession session, RewardedCallback rewardedCallback) {
        // Always false, whatever session or callback is passed.
        return false;
    }

    @Override
    public void onInit(Context context, AdSession session) {
    }
}
