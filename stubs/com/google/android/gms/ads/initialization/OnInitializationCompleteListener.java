// Stand-in for Google Mobile Ads (com.google.android.gms.ads.initialization), which no registry serves.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
