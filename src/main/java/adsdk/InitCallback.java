package adsdk;

/**
 * AdInitCallback as SplashActivity writes it, with the failure named onInitFail.
 */
public interface InitCallback extends AdInitCallback {
    void onInitFail(String msg);

    @Override
    default void onInitFailed(String result) {
        onInitFail(result);
    }
}
