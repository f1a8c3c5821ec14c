package app.billing;

/**
 * A subscription purchase as the app keeps it: built from a Play purchase, saved to the account
 * preference, posted on the event bus and reported to the backend.
 */
public class PurchaseInfo {

    public String purchaseToken;

    public int purchaseState;

    public int quantity;

    // The product ids of the purchase, joined by ","
    public String productId;

    public String orderId;

    public boolean autoRenewing;

    public boolean acknowledged;

    public long purchaseTime;

    public long expireTime;
}
