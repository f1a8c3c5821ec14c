// Stand-in for Google Play Billing (com.android.billingclient:billing), which talks only to the Play
// Store app; see BillingClient.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    private final boolean autoRenewing;
    private final boolean acknowledged;

    Purchase(String productId, String orderId, String purchaseToken, long purchaseTime, int purchaseState,
             boolean autoRenewing, boolean acknowledged) {
        this.productId = productId;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
        this.autoRenewing = autoRenewing;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledgedCopy() {
        return new Purchase(productId, orderId, purchaseToken, purchaseTime, purchaseState, autoRenewing, true);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public List<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(productId));
    }

    public List<String> getProducts() {
        return getSkus();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getQuantity() {
        return 1;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "Purchase. Json: {\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseTime\":"
                + purchaseTime + ",\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"" + purchaseToken
                + "\",\"autoRenewing\":" + autoRenewing + ",\"acknowledged\":" + acknowledged + "}";
    }
}
