/*
 * A lazily created singleton whose inherited primaryAds list AdLoader clears and refills on every
 * load pass.
 */
package adunit;

import adbase.AdBaseManager;

/**
 * The app-open sessions, filled by AdLoader.
 */
public class AdUnitManager extends AdBaseManager {
    private static AdUnitManager instance;

    public static synchronized AdUnitManager getInstance() {
        if (instance == null) {
            instance = new AdUnitManager();
        }
        return instance;
    }
}
