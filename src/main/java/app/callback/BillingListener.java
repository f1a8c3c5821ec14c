package app.callback;

import app.billing.BillingState;

/**
 * Told by the billing lifecycle how a pending purchase can go on.
 */
public interface BillingListener {

    // Product details are loaded, so the purchase can be launched.
    void onReady(BillingState data);

    void onQueryFailed(BillingState data);

    void onServiceUnavailable(BillingState data);

    void onSetupFailed(BillingState data);
}
