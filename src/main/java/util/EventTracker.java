package util;

import android.content.Context;
import android.os.Bundle;

import app.util.AnalyticsLogger;

public abstract class EventTracker {
    /**
     * Sends one analytics event with its value under "value".
     */
    public static void track(Context context, String event, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("value", value);
        AnalyticsLogger.logEventWithDomain(event, bundle);
    }
}
