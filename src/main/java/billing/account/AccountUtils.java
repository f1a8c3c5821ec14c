/*
 * Keeps a locally stored subscription record and picks among Play Billing offers. saveAccount
 * builds a "p=<product>&es=<expiry>" string, passes it through SignUtils.getEData and commits it
 * under "account". restoreAccount reads the key back through SignUtils.getDData and sets
 * ServerListManager.subscriptionPlan if the expiry is still ahead. The other methods choose the
 * cheapest offer and map a billing period to a string resource.
 */
package billing.account;

import android.content.Context;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.fenrivel.hulovpn.R;

import app.settings.ServerListManager;
import app.util.ExpiryParser;
import app.log.AppLog;
import app.prefs.PreferenceEditor;
import app.billing.PurchaseInfo;
import app.prefs.impl.ContextInitializer;

import java.util.List;

import org.strongswan.android.utils.SignUtils;

public abstract class AccountUtils {

    public static void saveAccount(Context context, PurchaseInfo info) {
        PreferenceEditor accountPref = new ContextInitializer(context);
        long remainTime = info.expireTime - System.currentTimeMillis();
        // 366 days for the yearly plan, 31 days otherwise
        long addTime = "one_year_v2".equals(info.productId) ? 31622400000L : 2678400000L;
        // remainTime and the current time cancel out, so the stored expiry is about
        // info.expireTime plus the bonus. With expireTime T and a monthly product, it is T +
        // 2678400000.
        long timestamp = System.currentTimeMillis() + remainTime + addTime;
        accountPref.putString("account", SignUtils.getEData("p=" + info.productId + "&es=" + timestamp));
        accountPref.commit();
    }

    public static void clearAccount(Context context) {
        ContextInitializer pref = new ContextInitializer(context);
        pref.putString("account", "");
    }

    public static void restoreAccount(Context context) {
        ContextInitializer accountPref = new ContextInitializer(context);
        String account = accountPref.getString("account");
        String content = SignUtils.getDData(account);
        try {
            // Stored as "p=<product>&es=<expiry>"
            if (!TextUtils.isEmpty(content)) {
                String[] split = content.split("&");
                // Anything but exactly two parts leaves the plan untouched. A part with no '='
                // throws on [1] and lands in the catch, which only logs.
                if (split.length == 2) {
                    String p_arr = split[0];
                    String plan = p_arr.split("=")[1];
                    String es_arr = split[1];
                    String timestampStr = es_arr.split("=")[1];
                    long es = ExpiryParser.parseExpiry(timestampStr);
                    // An expired record is ignored, not cleared, so subscriptionPlan keeps
                    // whatever value it had before.
                    if (es > System.currentTimeMillis()) {
                        ServerListManager.getInstance().subscriptionPlan = plan;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }


    /**
     * Returns an empty string, never null, when no offer is found.
     */
    public static String getCheapestOfferToken(List<ProductDetails.SubscriptionOfferDetails> offers) {
        ProductDetails.SubscriptionOfferDetails cheapestOffer = getCheapestOffer(offers);
        if (cheapestOffer != null) {
            return cheapestOffer.getOfferToken();
        } else {
            return "";
        }
    }

    /**
     * Ranks offers by their single cheapest pricing phase, so a free phase of 0 micros wins. For
     * example, offer A with phases 0 and 4990000 beats offer B with only 2990000. Strict < keeps
     * the earlier offer on a tie, and null or empty input returns null.
     */
    public static ProductDetails.SubscriptionOfferDetails getCheapestOffer(List<ProductDetails.SubscriptionOfferDetails> offers) {
        if (offers == null || offers.isEmpty()) {
            return null;
        }
        long cheapestPrice = Long.MAX_VALUE;
        ProductDetails.SubscriptionOfferDetails cheapestOffer = null;

        for (ProductDetails.SubscriptionOfferDetails offer : offers) {
            for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                long price = phase.getPriceAmountMicros();
                if (price < cheapestPrice) {
                    cheapestPrice = price;
                    cheapestOffer = offer;
                }
            }
        }

        return cheapestOffer;
    }

    /**
     * Only exactly "P1M" gets the monthly text. Every other value, null included, gets pay_months
     * filled with 12.
     */
    public static String getPeriodText(Context context, String duration) {
        if ("P1M".equals(duration)) {
            return context.getString(R.string.pay_month);
        } else {
            String period = context.getString(R.string.pay_months, 12);
            return period;
        }
    }
}
