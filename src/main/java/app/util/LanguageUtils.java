/*
 * Chooses and applies the app's display language as a language-country tag such as "fr-FR".
 * initLanguage reads the stored tag, or on first run derives one from the device locale through
 * localeMap and stores it. It then calls setLocale, which splits the tag with getLanguage and
 * getCountry and pushes the resulting Locale into the JVM default and the context's resources. The
 * chosen tag is also copied into ServerListManager's locale field, and getLanguageName turns a tag
 * into a label for display.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import app.settings.ServerListManager;
import app.prefs.PreferenceEditor;
import app.prefs.impl.ContextInitializer;
import app.prefs.impl.MmkvSettingsStore;
import app.log.AppLog;

import java.util.HashMap;
import java.util.Locale;

public abstract class LanguageUtils {
    /**
     * Maps a bare system language code to the tag the app uses for it; only these nine languages
     * are picked automatically, and initLanguage falls back to en-GB for everything else.
     */
    private static HashMap localeMap = new HashMap();

    static {
        localeMap.put("en", "en-GB");
        localeMap.put("es", "es-ES");
        localeMap.put("fr", "fr-FR");
        localeMap.put("de", "de-DE");
        localeMap.put("ar", "ar-AR");
        localeMap.put("fa", "fa-IR");
        localeMap.put("my", "my-MM");
        localeMap.put("hi", "hi-IN");
        localeMap.put("ja", "ja-JP");
    }

    /**
     * Returns a display label for a stored tag; empty, null or unrecognised tags give "English",
     * and "en-IN" gives "India" rather than a language name.
     */
    public static String getLanguageName(String str) {
        if (TextUtils.isEmpty(str)) {
            return "English";
        }
        if ("en-GB".equals(str)) {
            return "English";
        }
        if ("es-ES".equals(str)) {
            return "Español";
        }
        if ("fr-FR".equals(str)) {
            return "Français";
        }
        if ("de-DE".equals(str)) {
            return "Deutsch";
        }
        if ("ja-JP".equals(str)) {
            return "日本語";
        }
        if ("ar-AR".equals(str)) {
            return "\u0627\u0644\u0644\u063a\u0629 \u0627\u0644\u0639\u0631\u0628\u064a\u0629";
        }
        if ("en-IN".equals(str)) {
            return "India";
        }
        if ("hi-IN".equals(str)) {
            return "\u0939\u093f\u0928\u094d\u0926\u0940";
        }
        if ("ru-RU".equals(str)) {
            return "\u0440\u0443\u0441\u0441\u043a\u0438\u0439";
        }
        if ("fa-IR".equals(str)) {
            return "\u0641\u0627\u0631\u0633\u06cc";
        }
        return "my-MM".equals(str) ? "\u1019\u103c\u1014\u103a\u1019\u102c" : "English";
    }

    public static void initLanguage(Context context) {
        PreferenceEditor defPrefs = new MmkvSettingsStore(context);
        String current = defPrefs.getString("settings_language_country");
        new ContextInitializer(context);
        String systemLanguage = Locale.getDefault().getLanguage();
        String language = systemLanguage + "-" + Locale.getDefault().getCountry();
        AppLog.debug("LanguageUtils", "=====current:" + current + "=====system:" + language);
        // First run: "en-IN" is kept whole because localeMap would turn "en" into "en-GB";
        // otherwise the bare language is looked up, e.g. a device on fr-CA gives "fr" and so
        // "fr-FR", while a device on pt-BR gives "en-GB".
        if (TextUtils.isEmpty(current)) {
            if ("en-IN".equals(language)) {
                current = language;
            } else if (localeMap.containsKey(systemLanguage)) {
                current = (String) localeMap.get(systemLanguage);
            } else {
                current = "en-GB";
            }
            defPrefs.putString("settings_language_country", current);
            setLocale(context, current);
        } else if (!current.equals(language)) {
            setLocale(context, current);
        }
        ServerListManager.getInstance().locale = current;
    }

    /**
     * str must be non-null, since getLanguage and getCountry run outside the try; failures while
     * building or applying the Locale are only reported, which leaves the previous configuration
     * in place.
     */
    public static void setLocale(Context context, String str) {
        String language = getLanguage(str);
        String country = getCountry(str);
        AppLog.debug("LanguageUtils", "=====set:" + language + "-" + country);
        try {
            Locale locale = new Locale(language, country);
            Locale.setDefault(locale);
            Configuration configuration = new Configuration();
            configuration.locale = locale;
            context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Takes everything after the first '-', so "es-ES" gives "ES"; a tag without '-' gives "GB".
     */
    public static String getCountry(String str) {
        return str.contains("-") ? str.substring(str.indexOf("-") + 1) : "GB";
    }

    /**
     * Takes everything before the first '-'; without one it gives English's code, so "pt" becomes
     * en-GB once paired with getCountry.
     */
    public static String getLanguage(String str) {
        return str.contains("-") ? str.substring(0, str.indexOf("-")) : Locale.ENGLISH.getLanguage();
    }
}
