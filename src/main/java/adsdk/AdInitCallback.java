/*
 * The two outcomes of SDK start: success with network and description.
 */
package adsdk;

/**
 * Result of AdLoader.initSdk.
 */
public interface AdInitCallback {
    void onInitSuccess(String source, String result);

    void onInitFailed(String result);
}
