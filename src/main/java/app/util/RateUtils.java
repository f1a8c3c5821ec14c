/*
 * Sends the user to rate the app. The in-app rating screen opens while the "rate_have_rated"
 * preference is false or unset. Once it is true, the store listing opens through the market
 * scheme, or through the web address when no app handles that scheme.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrivel.hulovpn.ui.RateActivity;

import app.prefs.impl.ContextInitializer;

/**
 * Rating: the app's own rating screen until the user has rated, then the store page.
 */
public abstract class RateUtils {

    public static void rateApp(Context context) {
        // A missing key reads as false here, so a new install always sees the in-app screen first.
        if (!new ContextInitializer(context).getBoolean("rate_have_rated", false)) {
            RateActivity.start(context);
            return;
        }
        String packageName = context.getPackageName();
        try {
            openUri(context, "market://details?id=" + packageName);
        } catch (ActivityNotFoundException e) {
            openUri(context, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    private static void openUri(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
