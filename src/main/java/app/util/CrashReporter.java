package app.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Records a caught exception as a non-fatal crash report.
 */
public class CrashReporter {

    public static void report(Exception e) {
        FirebaseCrashlytics.getInstance().recordException(e);
    }
}
