// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentForm), which no
// registry serves. A show opens nothing: the user is taken to have answered, so consent counts as
// obtained and the form reports dismissed without error.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    private final ConsentInformation consentInformation;

    ConsentForm(ConsentInformation consentInformation) {
        this.consentInformation = consentInformation;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        UserMessagingPlatform.post(() -> {
            consentInformation.consentStatus = ConsentInformation.OBTAINED;
            listener.onConsentFormDismissed(null);
        });
    }

    public interface OnConsentFormDismissedListener {
        // null when the form was dismissed without a problem
        void onConsentFormDismissed(FormError formError);
    }
}
