// Stand-in for Google Mobile Ads (com.google.android.gms.ads.LoadAdError), which no registry serves.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    // AdRequest.ERROR_CODE_NO_FILL of the real SDK
    static LoadAdError noFill() {
        return new LoadAdError(3, "No fill.", "com.google.android.gms.ads");
    }

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
