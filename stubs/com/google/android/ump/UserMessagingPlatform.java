// Stand-in for Google's User Messaging Platform (com.google.android.ump.UserMessagingPlatform),
// which no registry serves. Results come through the listeners on the main looper. A form loads
// only while ConsentInformation.formAvailable is set.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {
    private static final ConsentInformation consentInformation = new ConsentInformation();

    public static ConsentInformation getConsentInformation(Context context) {
        return consentInformation;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener successListener,
                                       OnConsentFormLoadFailureListener failureListener) {
        final boolean available = ConsentInformation.formAvailable;
        post(() -> {
            if (available) {
                successListener.onConsentFormLoadSuccess(new ConsentForm(consentInformation));
            } else {
                failureListener.onConsentFormLoadFailure(new FormError(1, "No available form can be built."));
            }
        });
    }

    /**
     * Shows the form only when consent is required and not yet obtained; otherwise reports
     * dismissed at once without error.
     */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (consentInformation.consentStatus != ConsentInformation.REQUIRED) {
            post(() -> listener.onConsentFormDismissed(null));
            return;
        }
        loadConsentForm(activity, form -> form.show(activity, listener), listener::onConsentFormDismissed);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}
