package adbase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.ads.AdSession;

/**
 * Base of the ad managers: an init state (2 = initialised) and the sessions of one ad format,
 * primary (AdMob) and secondary (other networks).
 */
public class AdBaseManager {
    public final AtomicInteger state = new AtomicInteger(0);
    public List primaryAds = new ArrayList();
    public List secondaryAds = new ArrayList();

    public AdBaseManager() {
    }

    public void onInit(Context context, AdSession session) {
    }
}
