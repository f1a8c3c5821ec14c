// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentInformation), which
// no registry serves. No server is asked: the test switches below decide what an update finds.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    // Test switches: the user's region needs consent; a consent form is available; the info update
    // fails.
    public static boolean consentRequired = false;
    public static boolean formAvailable = false;
    public static boolean failUpdate = false;

    // ConsentStatus values of the real SDK
    static final int UNKNOWN = 0;
    static final int NOT_REQUIRED = 1;
    static final int REQUIRED = 2;
    static final int OBTAINED = 3;

    int consentStatus = UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener successListener,
                                         OnConsentInfoUpdateFailureListener failureListener) {
        final boolean fail = failUpdate;
        UserMessagingPlatform.post(() -> {
            if (fail) {
                failureListener.onConsentInfoUpdateFailure(new FormError(2, "Error making request."));
                return;
            }
            if (consentStatus != OBTAINED) {
                consentStatus = consentRequired ? REQUIRED : NOT_REQUIRED;
            }
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return consentStatus == NOT_REQUIRED || consentStatus == OBTAINED;
    }

    public boolean isConsentFormAvailable() {
        return formAvailable;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
