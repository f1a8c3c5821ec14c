// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing). The real
// client only talks to the Play Store app, which no machine here has, so this plays the Play side:
// it answers unpaid. Setup succeeds, the purchases query is empty, product details come from
// billing-products.json beside this file (on the class path), and a purchase flow ends
// USER_CANCELED. Every answer is delivered on the main looper, as Play does.
// Only a test's own call changes that (static, one Play account per process):
//   BillingClient.testOwnPurchase(productId)   the account owns an acknowledged subscription
//   BillingClient.testNextPurchaseSucceeds()   the next purchase flow buys the product (not yet acknowledged)
//   BillingClient.testSetupFails()             setup answers BILLING_UNAVAILABLE until testReset()
//   BillingClient.testReset()                  back to unpaid
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    private static final List<Purchase> ownedPurchases = new ArrayList<>();
    private static boolean nextPurchaseSucceeds;
    private static boolean setupFails;
    private static int orderCount;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static synchronized void testOwnPurchase(String productId) {
        ownedPurchases.add(newPurchase(productId, true));
    }

    public static synchronized void testNextPurchaseSucceeds() {
        nextPurchaseSucceeds = true;
    }

    public static synchronized void testSetupFails() {
        setupFails = true;
    }

    public static synchronized void testReset() {
        ownedPurchases.clear();
        nextPurchaseSucceeds = false;
        setupFails = false;
    }

    private static Purchase newPurchase(String productId, boolean acknowledged) {
        orderCount++;
        return new Purchase(productId, "GPA.0000-0000-" + orderCount, UUID.randomUUID().toString(),
                System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED, true, acknowledged);
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            boolean fails;
            synchronized (BillingClient.class) {
                fails = setupFails;
            }
            ready = !fails;
            listener.onBillingSetupFinished(fails
                    ? result(BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.")
                    : result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected."), new ArrayList<>());
                return;
            }
            List<Purchase> purchases;
            synchronized (BillingClient.class) {
                purchases = ProductType.SUBS.equals(params.productType) ? new ArrayList<>(ownedPurchases) : new ArrayList<>();
            }
            listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
        });
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected."), new ArrayList<>());
                return;
            }
            List<ProductDetails> found = new ArrayList<>();
            try {
                for (ProductDetails details : loadProducts()) {
                    for (QueryProductDetailsParams.Product product : params.productList) {
                        if (details.productId.equals(product.productId) && details.productType.equals(product.productType)) {
                            found.add(details);
                        }
                    }
                }
            } catch (Exception e) {
                listener.onProductDetailsResponse(result(BillingResponseCode.ERROR, e.toString()), new ArrayList<>());
                return;
            }
            listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found);
        });
    }

    /**
     * Returns at once; the outcome reaches the PurchasesUpdatedListener on the main looper.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
        }
        if (params.productDetailsParamsList.isEmpty() || params.productDetailsParamsList.get(0).productDetails == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No product details given.");
        }
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        mainHandler.post(() -> {
            BillingResult answer;
            List<Purchase> purchases = null;
            synchronized (BillingClient.class) {
                boolean owned = false;
                for (Purchase purchase : ownedPurchases) {
                    owned |= purchase.getProducts().contains(productId);
                }
                if (owned) {
                    answer = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
                } else if (nextPurchaseSucceeds) {
                    nextPurchaseSucceeds = false;
                    Purchase purchase = newPurchase(productId, false);
                    ownedPurchases.add(purchase);
                    purchases = Collections.singletonList(purchase);
                    answer = result(BillingResponseCode.OK, "");
                } else {
                    answer = result(BillingResponseCode.USER_CANCELED, "User canceled.");
                }
            }
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(answer, purchases);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(() -> {
            if (!ready) {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected."));
                return;
            }
            int code = BillingResponseCode.ITEM_NOT_OWNED;
            synchronized (BillingClient.class) {
                for (int i = 0; i < ownedPurchases.size(); i++) {
                    if (ownedPurchases.get(i).getPurchaseToken().equals(params.purchaseToken)) {
                        ownedPurchases.set(i, ownedPurchases.get(i).acknowledgedCopy());
                        code = BillingResponseCode.OK;
                    }
                }
            }
            listener.onAcknowledgePurchaseResponse(result(code, code == BillingResponseCode.OK ? "" : "Purchase not found."));
        });
    }

    /**
     * Reads billing-products.json: a list of {productId, productType, description,
     * offers: [{offerToken, phases: [{billingPeriod, formattedPrice, priceAmountMicros, priceCurrencyCode}]}]}.
     */
    private static List<ProductDetails> loadProducts() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = BillingClient.class.getResourceAsStream("billing-products.json")) {
            if (in == null) {
                throw new IllegalStateException("billing-products.json is not on the class path");
            }
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray products = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        List<ProductDetails> list = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
            JSONArray offerArray = product.getJSONArray("offers");
            for (int j = 0; j < offerArray.length(); j++) {
                JSONObject offer = offerArray.getJSONObject(j);
                List<ProductDetails.PricingPhase> phases = new ArrayList<>();
                JSONArray phaseArray = offer.getJSONArray("phases");
                for (int k = 0; k < phaseArray.length(); k++) {
                    JSONObject phase = phaseArray.getJSONObject(k);
                    phases.add(new ProductDetails.PricingPhase(phase.getString("billingPeriod"), phase.getString("formattedPrice"),
                            phase.getLong("priceAmountMicros"), phase.getString("priceCurrencyCode")));
                }
                offers.add(new ProductDetails.SubscriptionOfferDetails(offer.getString("offerToken"), new ProductDetails.PricingPhases(phases)));
            }
            list.add(new ProductDetails(product.getString("productId"), product.getString("productType"),
                    product.getString("description"), offers));
        }
        return list;
    }
}
