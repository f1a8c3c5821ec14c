/*
 * Saves the chosen language-country value, copies it into the server list manager's locale field
 * and applies it to the given context as the locale.
 */
package app.core;

import android.content.Context;

import app.prefs.PreferenceEditor;
import app.prefs.impl.MmkvSettingsStore;
import app.settings.ServerListManager;
import app.util.LanguageUtils;

/**
 * Updates language country preference.
 */
public abstract class LanguageSettings {

    public static void setLanguageCountry(Context context, String languageCountry) {
        PreferenceEditor prefs = new MmkvSettingsStore(context);
        prefs.putString("settings_language_country", languageCountry);
        prefs.apply();
        ServerListManager.getInstance().locale = languageCountry;
        LanguageUtils.setLocale(context, languageCountry);
    }
}
