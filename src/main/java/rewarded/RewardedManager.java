/*
 * Synchronized, lazily built singleton over the ad-session base, with no members of its own.
 */
package rewarded;

import adbase.AdBaseManager;

/**
 * The rewarded sessions, filled by AdLoader.
 */
public class RewardedManager extends AdBaseManager {
    private static RewardedManager instance;

    public static synchronized RewardedManager getInstance() {
        if (instance == null) {
            instance = new RewardedManager();
        }
        return instance;
    }
}
