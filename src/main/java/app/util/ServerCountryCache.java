/*
 * Stores and reads the selected server's country code under one key in the default MMKV instance;
 * reading returns an empty string when nothing was stored.
 */
package app.util;

import com.tencent.mmkv.MMKV;

public abstract class ServerCountryCache {
    public static String getServerCountryCode() {
        return MMKV.defaultMMKV().getString("settings_server_country_code", "");
    }

    public static void setServerCountryCode(String str) {
        MMKV.defaultMMKV().putString("settings_server_country_code", str);
    }
}
