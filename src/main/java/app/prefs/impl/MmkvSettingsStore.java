package app.prefs.impl;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import app.prefs.PreferenceEditor;

/**
 * The "settings_*" preferences, kept in the default MMKV instance (MMKV.initialize must have run).
 */
public class MmkvSettingsStore implements PreferenceEditor {

    private final MMKV mmkv;

    public MmkvSettingsStore(Context context) {
        mmkv = MMKV.defaultMMKV();
    }

    @Override
    public String getString(String key) {
        return mmkv.getString(key, "");
    }

    @Override
    public void putString(String key, String value) {
        mmkv.putString(key, value);
    }

    @Override
    public int getInt(String key) {
        return mmkv.getInt(key, 0);
    }

    @Override
    public void putInt(String key, int value) {
        mmkv.putInt(key, value);
    }

    @Override
    public void putLong(String key, long value) {
        mmkv.putLong(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return mmkv.getBoolean(key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        mmkv.putBoolean(key, value);
    }

    // MMKV keeps every put at once, so there is nothing left to write.
    @Override
    public void commit() {
    }

    @Override
    public void apply() {
    }
}
