package app.prefs;

/**
 * A key-value store of the app's settings. Every put is kept at once.
 */
public interface PreferenceEditor {

    // "" when the key is absent
    String getString(String key);

    void putString(String key, String value);

    // 0 when the key is absent
    int getInt(String key);

    void putInt(String key, int value);

    void putLong(String key, long value);

    boolean getBoolean(String key, boolean defValue);

    void putBoolean(String key, boolean value);

    void commit();

    void apply();

    default boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    default boolean getFlag(String key) {
        return getBoolean(key, false);
    }
}
