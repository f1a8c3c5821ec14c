/*
 * Lazily created, synchronized singleton of the shared ad-session base, adding nothing of its own.
 */
package nativead;

import adbase.AdBaseManager;

/**
 * The native sessions, filled by AdLoader.
 */
public class NativeManager extends AdBaseManager {
    private static NativeManager instance;

    public static synchronized NativeManager getInstance() {
        if (instance == null) {
            instance = new NativeManager();
        }
        return instance;
    }
}
