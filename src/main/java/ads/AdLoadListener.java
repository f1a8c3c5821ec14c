package ads;

/**
 * Hears AdLoader as a whole. Every method is optional.
 */
public abstract class AdLoadListener {

    // an ad has loaded
    public void onAdLoaded() {
    }

    // a load ended and no ad is loaded or loading
    public void onAdFailed() {
    }

    // a shown ad was closed or failed to show
    public void onAdFinished() {
    }
}
