// Stand-in for Google Play Billing (com.android.billingclient:billing), which talks only to the Play
// Store app; see BillingClient.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
