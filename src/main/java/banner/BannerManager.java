/*
 * Keeps one banner manager, made on first use; getInstance is synchronized so two threads can't
 * each create one.
 */
package banner;

import adbase.AdBaseManager;

/**
 * The banner sessions, filled by AdLoader.
 */
public class BannerManager extends AdBaseManager {
    private static BannerManager instance;

    public static synchronized BannerManager getInstance() {
        if (instance == null) {
            instance = new BannerManager();
        }
        return instance;
    }
}
