/*
 * Gathers facts about the app and the device: version name and code, Android ID, OS release and
 * model, locale country, SIM country, and the text of asset files. The package, ID, SIM and asset
 * lookups return "" or 0 instead of throwing or returning null, so callers can send the values as
 * they are.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fenrivel.hulovpn.SwanApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import app.log.AppLog;

/**
 * Facts about the app and the device that are sent to the backend.
 */
public class DeviceInfo {

    /**
     * Flag 0 asks for no extra package data. Any failure gives null, which the two version getters
     * turn into "" and 0.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static long getAppVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        // getLongVersionCode joins the major and minor version codes into one long.
        return info == null ? 0L : info.getLongVersionCode();
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getSystemInfo() {
        return "Android " + Build.VERSION.RELEASE + " " + Build.MODEL;
    }

    public static String getDeviceCountry(Context context) {
        // The first locale in the configuration is the user's top preferred one, and its country
        // is upper-cased with the US locale, so "us" gives "US".
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getCountry().toUpperCase(Locale.US);
    }

    public static String getSimCountry() {
        // Uses the application context, so callers pass nothing. A missing telephony service or a
        // null SIM ISO gives "".
        TelephonyManager manager = (TelephonyManager) SwanApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String country = manager == null ? null : manager.getSimCountryIso();
        return country == null ? "" : country.toUpperCase(Locale.US);
    }

    /**
     * The text of an asset, or "" when it can't be read.
     */
    public static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 4096 bytes is copied before the next read.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // The error is logged and not thrown again, so an unreadable asset looks to callers
            // the same as an empty one.
            AppLog.error(e);
            return "";
        }
    }
}
