package ads;

/**
 * Banner controller of BannerFullAdView. Nothing asks it to load a banner, so it holds none.
 */
public class AdController {

    /**
     * Called when the view is detached. There is no loaded banner to let go of.
     */
    public void release() {
    }

    public interface AdListener {
    }
}
