/*
 * Stores the app's general settings in a private SharedPreferences file. Each put opens its own
 * editor and calls apply, so the new value can be read back at once from memory while the disk
 * write runs in the background. Absent keys read as "", 0 or 0L, and booleans fall back to the
 * default the caller passes.
 */
package app.prefs.impl;

import android.content.Context;
import android.content.SharedPreferences;

import app.prefs.PreferenceEditor;
import app.util.JsonUtils;

/**
 * The app's general preferences, kept in its default SharedPreferences file.
 */
public class ContextInitializer implements PreferenceEditor {

    private final SharedPreferences preferences;

    public ContextInitializer(Context context) {
        // The file name is the package name plus "_preferences", the same name Android uses for an
        // app's default preferences, and MODE_PRIVATE keeps the file to this app.
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    @Override
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    @Override
    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    @Override
    public int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    @Override
    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    // 0 when the key is absent
    public long getLong(String key) {
        return preferences.getLong(key, 0L);
    }

    @Override
    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Writes the pending changes to disk before returning.
     */
    @Override
    public void commit() {
        preferences.edit().commit();
    }

    @Override
    public void apply() {
        preferences.edit().apply();
    }

    /**
     * Keeps the object as JSON under its class's simple name.
     */
    public void apply(Object value) {
        if (value != null) {
            // Nothing is stored for null. The simple class name is the key, so a later object
            // whose class has the same simple name replaces the earlier one.
            putString(value.getClass().getSimpleName(), JsonUtils.toJson(value));
        }
    }
}
