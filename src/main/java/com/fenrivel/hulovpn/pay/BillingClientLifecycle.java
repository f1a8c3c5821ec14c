/*
 * Wraps the Google Play Billing client in a lifecycle-driven singleton that connects to Play,
 * loads subscription products and reconciles the user's subscription state. ON_CREATE builds the
 * client, loads a currency table and connects; a successful setup queries product details and
 * existing subscription purchases, and purchases made through launchPurchase come back through
 * purchasesUpdatedListener. Product details fill two LiveData fields and a SubscriptionInfo handed
 * to AdManager, while purchase results are acknowledged, reported through ApiClient, saved with
 * AccountUtils and announced on EventBus. Progress is reported two ways: postState posts a
 * BillingState to billingStatus, and dispatchStatus stores one in billingState and forwards
 * selected codes to a single BillingListener. create must run before any other method, because
 * every one of them uses billingClient, which destroy sets back to null.
 */
package com.fenrivel.hulovpn.pay;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.reflect.TypeToken;
import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.ui.model.CurrencyInfo;
import com.fenrivel.hulovpn.ui.model.SubscriptionInfo;

import billing.account.AccountUtils;

import app.log.AppLog;

import app.callback.BillingListener;
import billing.MutableStatusLiveData;

import app.billing.BillingState;
import app.billing.PurchaseInfo;
import app.billing.VipCancelEvent;

import org.greenrobot.eventbus.EventBus;

import app.prefs.impl.ContextInitializer;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.settings.AdManager;
import app.settings.ServerListManager;

import app.util.AnalyticsLogger;
import app.util.DeviceInfo;
import app.util.ExpiryParser;
import app.util.JsonUtils;
import app.util.ToastUtils;

import app.api.ApiClient;

/**
 * Observes the lifecycle and, when created, creates and connects the [BillingClient].
 * The class is a singleton.
 * <p>
 * It queries the subscription products and existing purchases from Google Play,
 * acknowledges new purchases and launches the billing flow for a product.
 */
public class BillingClientLifecycle implements LifecycleObserver {
    /**
     * Tag shared by every AppLog and Log call in this class.
     */
    private static final String TAG = "BillingLifecycle";

    /**
     * The BillingClient, created in ON_CREATE and released in ON_DESTROY.
     */
    private BillingClient billingClient;

    /**
     * The application context used by the BillingClient and for resources.
     */
    private Application application;

    /**
     * Purchases are observable. This list is updated when the Billing Library
     * detects new or existing purchases.
     */
    public MutableLiveData purchasesLiveData = new MutableLiveData();


    /**
     * ProductDetails for all known products.
     */
    public MutableLiveData productDetailsMap = new MutableLiveData();
    /**
     * Holds the product list exactly as Play returned it, while productDetailsMap holds the same
     * products keyed by product id for lookups in launchPurchase and buildSubscriptionInfo.
     */
    public MutableLiveData productDetailsList = new MutableLiveData();
    /**
     * Every state built by postState goes here. The int codes are shared with dispatchStatus, for
     * example 1 connecting, 5 products ready, 7 purchases processed and 17 purchase update.
     */
    public MutableStatusLiveData<BillingState> billingStatus = new MutableStatusLiveData<>();
    public MutableStatusLiveData loadingState = new MutableStatusLiveData();
    /**
     * Last state built by dispatchStatus, returned by getBillingState. It is separate from the
     * value posted to billingStatus, so the two can hold different codes at the same moment.
     */
    private BillingState billingState = new BillingState();
    /**
     * Set to true only after a setup result of OK, and back to false when the service disconnects.
     */
    public boolean connected = false;
    /**
     * Public flag read only when choosing analytics events: restore events when it is true, in-app
     * purchase events when it is false. Nothing in this class sets it.
     */
    public boolean restoreMode = false;
    /**
     * Maps a currency code to a CurrencyInfo from the asset loaded in create. It is read only by
     * buildSubscriptionInfo, to place a symbol next to the yearly plan's monthly price.
     */
    private HashMap currencyInfoMap = new HashMap();
    // Static list of the subscription product SKU IDs
    private static final List<String> productIds = Collections.unmodifiableList(
            new ArrayList<String>() {
                {
                    // Every id is queried as a SUBS product in this order. Only one_month_v2 and
                    // one_year_v2 are read back by buildSubscriptionInfo, and only one_year_v2 is
                    // preferred when choosing a purchase.
                    add("one_month_v2");
                    add("one_year_v2");

                    add("test_offer");
                    add("test_first_year");

                    add("monthly"); // 月订阅
                    add("one_year"); // 年订阅
                }
            });

    /**
     * Double-checked locking. Only the Application passed on the first call is kept, and arguments
     * on later calls are ignored.
     */
    public static BillingClientLifecycle getInstance(final Application application) {
        if (instance == null) {
            synchronized (BillingClientLifecycle.class) {
                if (instance == null) {
                    // The second null check inside the lock stops two threads that both passed the
                    // outer check from building two instances.
                    instance = new BillingClientLifecycle(application);
                }
            }
        }
        return instance;
    }

    /**
     * volatile, so a thread that sees a non-null value in the unsynchronized check also sees the
     * fully constructed object.
     */
    private static volatile BillingClientLifecycle instance = null;

    /**
     * Private constructor, called only by getInstance.
     */
    private BillingClientLifecycle(final Application application) {
        // Only stores the context; the BillingClient is not built until create runs on ON_CREATE.
        this.application = application;
    }

    /**
     * ON_CREATE is called at the appropriate time to create the BillingClient.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void create() {
        AppLog.log(TAG, "ON_CREATE");
        // purchasesUpdatedListener is bound here, so every result of a later launchBillingFlow
        // arrives in that listener and not at the caller.
        billingClient = BillingClient.newBuilder(application).setListener(purchasesUpdatedListener)
                .enablePendingPurchases().build();
        // Parses the currency-format asset into a map keyed by currency code. A null parse result
        // is replaced with an empty map so that buildSubscriptionInfo can call containsKey without
        // a null check.
        String content = DeviceInfo.readAsset(application, "currency-format.json");
        currencyInfoMap = (HashMap) JsonUtils.fromJsonType(content, new TypeToken<HashMap<String, CurrencyInfo>>() {
        }.getType());
        if (null == currencyInfoMap) {
            currencyInfoMap = new HashMap();
        }
        // Must come after billingClient is assigned, because startConnection calls isReady on it.
        startConnection();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        AppLog.log(TAG, "ON_DESTROY");
        // Returns early if create never ran or destroy already ran, so a second ON_DESTROY does
        // nothing.
        if (null == billingClient) return;
        try {
            AppLog.log(TAG, "Destroy billingClient, endConnection()");
            // Errors from endConnection are only logged. The finally block nulls the client either
            // way, so create has to run again before any other method here can be used.
            billingClient.endConnection();
        } catch (Exception e) {
            AppLog.log(TAG, "destroy() ignored error" + e.getMessage());
        } finally {
            // 避免其他地方调用这个 client
            billingClient = null;
        }

    }

    /**
     * Builds a BillingState with all four fields and posts it with postValue, which may be called
     * from any thread. If several posts happen before the main thread runs, LiveData delivers only
     * the last, so observers can miss intermediate codes.
     */
    private void postState(int code, int subCode, String text, String detail) {
        BillingState billingState = BillingState.builder().code(code).subCode(subCode).text(text).detail(detail).build();
        billingStatus.postValue(billingState);
    }

    /**
     * Shortcut for a state with no sub-code and an empty title.
     */
    private void postSimpleState(int code, String detail) {
        postState(code, 0, "", detail);
    }

    /**
     * Shortcut for a state with no sub-code but a user-facing title.
     */
    private void postTitledState(int code, String text, String detail) {
        postState(code, 0, text, detail);
    }

    /**
     * Receives the [ProductDetails] requested by [querySkuDetails].
     */
    private ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
        // Handles the result of querySkuDetails. It fills the product LiveData, builds the
        // subscription texts, notifies the listener through dispatchStatus and finally posts one
        // billingStatus state: 5 on success, 6 when the list is empty, 0 on any failure.
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> detailsList) {
            // A null result returns before any state is posted or dispatched.
            if (billingResult == null) {
                AppLog.log(TAG, "onSkuDetailsResponse: null BillingResult");
                return;
            }

            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            String logmsg = responseCode + " " + debugMessage;
            // Starts at 6, the code that stays in place when OK comes back with an empty list. It
            // becomes 5 on success and 0 on every failure or unknown code.
            int state = 6;
            String detail = "";
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    AppLog.log(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                    // An empty list on OK clears both product LiveData fields and reports query
                    // failure (6) to the listener, while analytics still records a query success.
                    if (detailsList.isEmpty()) {
                        // BillingClient 谷歌服务器连接成功，但是查询产品服务失败。
                        dispatchStatus(6, "");
                        productDetailsMap.postValue(Collections.emptyMap());
                        productDetailsList.postValue(Collections.emptyList());
                        AnalyticsLogger.logPayQuerySkuSuccess();
                        AppLog.log(TAG, "onSkuDetailsResponse: Found null SkuDetails. Check to see if the SKUs you requested are correctly published in the Google Play Console.");
                        detail = "Found null SkuDetails";
                    } else {
                        int productCount = 0;
                        // Keyed by product id, so if Play returned the same id twice the later
                        // entry replaces the earlier one.
                        Map<String, ProductDetails> productDetailsHashMap = new HashMap<>();
                        for (ProductDetails productDetail : detailsList) {
                            productDetailsHashMap.put(productDetail.getProductId(), productDetail);
                            AppLog.log(TAG, "productDetail: " + productDetail.toString());
                        }

                        // The list uses postValue, but the map uses setValue so that it is
                        // readable at once by buildSubscriptionInfo on the next line. setValue
                        // must be called on the main thread, which is a precondition for this
                        // callback.
                        productDetailsList.postValue(detailsList);
                        productDetailsMap.setValue(productDetailsHashMap);

                        // buildSubscriptionInfo always returns a new object, so AdManager receives
                        // it each time products load, even when no title could be built.
                        SubscriptionInfo subscriptionInfo = buildSubscriptionInfo(productDetailsMap);
                        if (null != subscriptionInfo) {
                            AdManager.getInstance().subscriptionInfo = subscriptionInfo;
                        }

                        // The same SubscriptionInfo is passed to a ContextInitializer created on
                        // the application context.
                        ContextInitializer contextInitializer = new ContextInitializer(SwanApplication.getAppContext());
                        contextInitializer.apply(subscriptionInfo);
                        state = 5;
                        dispatchStatus(state, "");
                        detail = "拉取到商品" + detailsList.size() + "个";
                        // productCount is the map size, which can be smaller than
                        // detailsList.size() used in the detail text when ids repeat.
                        productCount = productDetailsHashMap.size();
                        AnalyticsLogger.logPayQuerySkuSuccess();
                        AppLog.log(TAG, "onSkuDetailsResponse: Found " + productCount + " SkuDetails");
                    }
                    break;
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    // Every listed failure posts state 0 with the response code and debug message
                    // in the detail text.
                    detail = "拉取失败: " + logmsg;
                    AppLog.log(TAG, "onSkuDetailsResponse: " + logmsg);
                    // USER_CANCELED neither dispatches nor logs analytics; FEATURE_NOT_SUPPORTED
                    // dispatches 18; every other listed code dispatches 6. Both 6 and 18 reach
                    // listener.onQueryFailed.
                    switch (responseCode) {
                        case BillingClient.BillingResponseCode.USER_CANCELED:
                            break;
                        case BillingClient.BillingResponseCode.ERROR:
                            dispatchStatus(6, debugMessage);
                            AnalyticsLogger.logPayQuerySkuFail(logmsg);
                            break;
                        case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                            dispatchStatus(18, debugMessage);
                            AnalyticsLogger.logPayQuerySkuFail(logmsg);
                            break;
                        default:
                            dispatchStatus(6, debugMessage);
                            AnalyticsLogger.logPayQuerySkuFail(logmsg);
                            break;
                    }
                    state = 0;
                    break;
                // Codes not listed above post state 0 with an empty detail and never reach the
                // listener.
                default:
                    state = 0;
                    break;
            }
            // Every non-null result ends with exactly one post to billingStatus, after any
            // listener callback.
            postSimpleState(state, detail);
        }
    };



    private PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener() {
        // Handles queryPurchases. processPurchases runs first, so unacknowledged purchases are
        // reported and acknowledged. The list is then scanned for one already acknowledged
        // subscription, which is persisted; if none is found, the subscription is cleared.
        @Override
        public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
            AppLog.log(TAG, "PurchasesResponseListener list:" + list.size()
                            + " billingResult: " + billingResult.toString());
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            processPurchases(list);
            if (!list.isEmpty()) {
                Purchase tmpPurchase = null;
                for (Purchase purchase : list) {
                    // Eligible entries are acknowledged and PURCHASED, or acknowledged,
                    // auto-renewing and UNSPECIFIED_STATE. The first eligible entry is kept unless
                    // a later one contains one_year_v2. With [one_month_v2, one_year_v2] the
                    // yearly purchase wins; with [one_year_v2, one_month_v2] it is kept.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && purchase.isAcknowledged()) {
                        if (tmpPurchase == null) tmpPurchase = purchase;
                        else if (purchase.getSkus().contains("one_year_v2")) tmpPurchase = purchase;

                    } else if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE && purchase.isAcknowledged() && purchase.isAutoRenewing()) {
                        if (tmpPurchase == null) tmpPurchase = purchase;
                        else if (purchase.getSkus().contains("one_year_v2")) tmpPurchase = purchase;
                    }
                }
                // A purchase that processPurchases is still acknowledging is not eligible here,
                // because its isAcknowledged is false; the acknowledgement callback persists it
                // later.
                if (tmpPurchase != null) {

                    PurchaseInfo pinfo = toPurchaseRecord(tmpPurchase);

                    persistPurchase(pinfo);

                } else {
                    // With no eligible entry the saved account is cleared and VipCancelEvent is
                    // posted, even if the list had unacknowledged purchases.
                    resetSubscription();
                    AppLog.log(TAG, "PurchasesResponseListener noPurchaseHandle");
                    if (restoreMode) {
                        AnalyticsLogger.logRestorePurchaseFail("purchases list 0 size");
                    }
                }


            } else {

                // An empty list is handled the same way as a list without any eligible purchase.
                resetSubscription();
                AppLog.log(TAG, "PurchasesResponseListener noPurchaseHandle");
                if (restoreMode) {
                    AnalyticsLogger.logRestorePurchaseFail("purchases list 0 size");
                }
            }

            // A non-OK code is only logged here, plus restore analytics. The list handling above
            // has already run on whatever list came back.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                AppLog.log(TAG, "PurchasesResponseListener fail: " + responseCode + " " + debugMessage);
                if (restoreMode) {
                    AnalyticsLogger.logRestorePurchaseFail(responseCode + " " + debugMessage);
                }
            }
        }
    };

    /**
     * Copies a Purchase into a PurchaseInfo and returns null for null input. productId joins every
     * SKU with commas: ["one_year_v2"] gives "one_year_v2", two SKUs give "a,b", none gives an
     * empty string. Both purchaseTime and expireTime receive the purchase time.
     */
    private PurchaseInfo toPurchaseRecord(Purchase purchase) {
        if (purchase != null) {
            PurchaseInfo pinfo = new PurchaseInfo();
            pinfo.purchaseToken = purchase.getPurchaseToken();
            pinfo.purchaseState = purchase.getPurchaseState();
            pinfo.quantity = purchase.getQuantity();
            pinfo.productId = purchase.getSkus().size() > 0 ? ExpiryParser.join(purchase.getSkus().iterator(), ",") : ""; // this is the product id
            pinfo.orderId = purchase.getOrderId();
            pinfo.autoRenewing = purchase.isAutoRenewing();
            pinfo.acknowledged = purchase.isAcknowledged();
            pinfo.purchaseTime = purchase.getPurchaseTime();
            pinfo.expireTime = purchase.getPurchaseTime();
            return pinfo;
        }
        return null;
    }

    /**
     * Saves the account, sets the plan to the record's productId and posts the PurchaseInfo on
     * EventBus. serverListReady is set only when the plan goes from empty to set. equals is called
     * on subscriptionPlan, so it must not be null here; resetSubscription leaves it as an empty
     * string.
     */
    private void persistPurchase(PurchaseInfo pinfo) {
        AccountUtils.saveAccount(application, pinfo);

        if (TextUtils.isEmpty(ServerListManager.getInstance().subscriptionPlan)) {
            ServerListManager.getInstance().serverListReady.set(true);
        }

        if (!ServerListManager.getInstance().subscriptionPlan.equals(pinfo.productId)) {
            ServerListManager.getInstance().subscriptionPlan = pinfo.productId;
            EventBus.getDefault().post(pinfo);
        } else {
            ServerListManager.getInstance().subscriptionPlan = pinfo.productId;
            EventBus.getDefault().post(pinfo);
        }
    }

    /**
     * Logs only a count of acknowledged and unacknowledged entries; nothing depends on the result.
     */
    private void logAcknowledgementStatus(List<Purchase> list) {
        int ack_yes = 0;
        int ack_no = 0;
        for (Purchase purchase : list) {
            if (purchase.isAcknowledged()) {
                ack_yes++;
            } else {
                ack_no++;
            }
        }
        AppLog.log(TAG, "logAcknowledgementStatus: acknowledged="
                + ack_yes + " unacknowledged=" + ack_no);
    }

    /**
     * Mirror of persistPurchase. serverListReady is set only when a plan was present before, then
     * the plan becomes an empty string and VipCancelEvent is posted on every call, even if no plan
     * existed.
     */
    private void resetSubscription() {
        AccountUtils.clearAccount(application);
        if (!TextUtils.isEmpty(ServerListManager.getInstance().subscriptionPlan)) {
            ServerListManager.getInstance().serverListReady.set(true);
        }
        ServerListManager.getInstance().subscriptionPlan = "";
        AppLog.log(TAG, "没有订阅，取消vip");
        EventBus.getDefault().post(new VipCancelEvent());
    }

    /**
     * Posts the current purchases, then reports and acknowledges every purchase
     * that is purchased but not yet acknowledged.
     *
     * @param purchaseList the current purchases, may be null.
     */
    private void processPurchases(List<Purchase> purchaseList) {
        // Posts state 7 on every call, including a null list, so a state posted just before it
        // (such as 17 from onPurchasesUpdated) may be replaced before observers see it.
        String detail = "";
        if (null != purchaseList) {
            AppLog.log(TAG, "processPurchases: " + purchaseList.size() + " purchase(s)");
            detail = "processPurchases: 存在购买订单" + purchaseList.size() + "个";
        } else {
            AppLog.log(TAG, "processPurchases: with no purchases");
            detail = "processPurchases: 没有购买订单";
        }
        postSimpleState(7, detail);
        if (null != purchaseList) {
            AppLog.log(TAG, purchaseList.toString());
            // The raw list is published before any acknowledgement, so observers see the
            // pre-acknowledgement flags.
            purchasesLiveData.postValue(purchaseList);

            logAcknowledgementStatus(purchaseList);

            for (Purchase purchase : purchaseList) {

                AppLog.log(TAG, "sendPaymentData: purchase: " + purchase.toString());

                // Only PURCHASED entries that are not yet acknowledged are handled. Acknowledged
                // and non-PURCHASED entries are only logged.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                        && !purchase.isAcknowledged()) {
                    PurchaseInfo pinfo = toPurchaseRecord(purchase);
                    AppLog.log(TAG, "sendPaymentData: purchaseState: " +
                            purchase.getPurchaseState() + " json:" + purchase.toString());
                    // The report goes out before the acknowledgement with acknowledged false. The
                    // acknowledgement callback reports the same purchase again, so each handled
                    // purchase is sent twice.
                    sendPaymentData(pinfo);
                    acknowledgePurchase(purchase);

                    String productIds = "";
                    if (purchase.getSkus().size() > 0) {
                        productIds = ExpiryParser.join(purchase.getSkus().iterator(), ",");
                    }

                    // restoreMode decides whether the success counts as a restore or as a new
                    // in-app purchase.
                    if (restoreMode) {
                        AnalyticsLogger.logRestorePurchaseSuccess(productIds);
                    } else {
                        AnalyticsLogger.logInAppPurchaseSuccess(productIds);
                    }

                }

            }

        }
    }

    /**
     * Sends the record through ApiClient with null as the last argument; this class never looks at
     * the outcome.
     */
    private void sendPaymentData(PurchaseInfo pinfo) {
        ApiClient.reportPurchase(application, pinfo, null);
    }

    /**
     * Stores a state holding only code and text in billingState, then routes it to the listener: 5
     * to onReady, 6 and 18 to onQueryFailed, 100 to onServiceUnavailable, 3 to onSetupFailed.
     * Other codes, such as 1 and 4, are only stored, and nothing is forwarded while the listener
     * is null.
     */
    private void dispatchStatus(int code, String detail) {
        BillingState billingState = BillingState.builder().code(code).text(detail).build();
        this.billingState = billingState;
        switch (code) {
            case 5:
                if (null != listener) {
                    listener.onReady(billingState);
                }
                break;
            case 6:
            case 18:
                if (null != listener) {
                    listener.onQueryFailed(billingState);
                }
                break;
            case 100:
                if (null != listener) {
                    listener.onServiceUnavailable(billingState);
                }
                break;
            case 3:
                if (null != listener) {
                    listener.onSetupFailed(billingState);
                }
                break;
        }
    }

    /**
     * Holds one listener at a time; a new call replaces the previous one, and null turns callbacks
     * off.
     */
    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    private BillingListener listener;

    /**
     * Query Google Play Billing for existing purchases.
     * <p>
     * New purchases will be provided to PurchasesUpdatedListener.
     * You still need to check the Google Play Billing API to know when purchase tokens are removed.
     */
    public void queryPurchases() {
        // A client that is not ready is only logged; the query is still issued, and its result
        // arrives in purchasesResponseListener.
        if (!billingClient.isReady()) {
            AppLog.log(TAG, "queryPurchases: BillingClient is not ready");
        }
        AppLog.log(TAG, "queryPurchases: SUBS");

        // Only subscriptions are queried; one-time products never reach purchasesResponseListener.
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(), purchasesResponseListener);
    }

    /**
     * Query Google Play Billing for SKUs.
     */
    public void querySkuDetails() {
        Log.e(TAG, "querySkuDetails");
        // One SUBS product entry per id in productIds, in list order.
        List<QueryProductDetailsParams.Product> productList = new ArrayList();
        for (String productId : productIds) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
        AppLog.log(TAG, "querySkuDetailsAsync");
        // Code 4 is stored as the current billingState before the async call but is not forwarded
        // to the listener.
        dispatchStatus(4, "");
        billingClient.queryProductDetailsAsync(params, productDetailsListener);
    }

    /**
     * Launch the billing flow.
     * <p>
     * This will launch an external Activity for a result, so it requires an Activity reference.
     * <p>
     * This needs to be called from the UI thread as an external Activity is being launched.
     *
     * @param activity  is an active Activity reference.
     * @param productId the product to purchase.
     */
    public void launchPurchase(AppCompatActivity activity, String productId) {
        // Looks the product up in the map filled by productDetailsListener. If products have not
        // loaded or the id is unknown, the lookup yields null and state 14 is posted.
        ProductDetails productDetails = null;
        if (null != productDetailsMap.getValue()) {
            productDetails = ((Map<String, ProductDetails>) productDetailsMap.getValue()).get(productId);
        }
        if (productDetails != null) {
            postSimpleState(11, "开始购买");

            // AccountUtils picks an offer token from the product's offers. An empty or null token
            // leaves the offer unset, so the builder gets only the product details.
            String offerToken = AccountUtils.getCheapestOfferToken(productDetails.getSubscriptionOfferDetails());
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList();
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails);

            if (!TextUtils.isEmpty(offerToken)) {
                builder.setOfferToken(offerToken);

            }

            productDetailsParamsList.add(
                    builder.build()
            );

            // Build the billing flow params with the list constructed above.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

            // The response code returned by launchBillingFlow is dropped; the purchase outcome
            // arrives in purchasesUpdatedListener.
            launchBillingFlow(activity, billingFlowParams);
        } else {
            // Failure state 14 carries a localized title for the user and the product id in the
            // detail.
            String text = application.getString(R.string.pay_purchase_not_exist);
            String detail = "不存在该商品 " + productId + "，购买失败";
            postTitledState(14, text, detail);
        }
    }

    /**
     * beginConnection
     */
    public void startConnection() {
        // Analytics records a connection attempt on every call, even when the client is already
        // ready and nothing else happens.
        AnalyticsLogger.logPayStartConnect();
        if (!billingClient.isReady()) {
            AppLog.log(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(stateListener);
            // Code 1 is stored in billingState but not forwarded, and state 1 is posted with a
            // detail text and empty title.
            dispatchStatus(1, "");
            postTitledState(1, "", "开始初始化");
        }
    }

    private BillingClientStateListener stateListener = new BillingClientStateListener() {
        // Connection callbacks for startConnection. A disconnect reports state 100, while a setup
        // result reports 2 on OK or 3 otherwise, and only OK starts the product and purchase
        // queries.
        @Override
        public void onBillingServiceDisconnected() {
            // Code 100 goes both to the listener as onServiceUnavailable and to billingStatus. No
            // reconnect is started here; the caller has to call startConnection again.
            int code = 100;
            AppLog.log(TAG, "onBillingServiceDisconnected");
            connected = false;
            dispatchStatus(code, "");
            postState(code, 0, "", "谷歌服务已断开");
        }

        @Override
        public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
            // Starts at 2 for OK. Every other code, named or not, falls to 3, which is also
            // dispatched to listener.onSetupFailed; OK is only posted, not dispatched.
            int code = 2;
            int responseCode = billingResult.getResponseCode();
            String detail;
            String title;
            String logmsg = responseCode + " " + billingResult.getDebugMessage();
            AppLog.log(TAG, "onBillingSetupFinished: " + logmsg);
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    detail = "bill初始化成功";
                    title = "";
                    AnalyticsLogger.logPayConnectSuccess();
                    break;
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                case BillingClient.BillingResponseCode.USER_CANCELED:
                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                case BillingClient.BillingResponseCode.ERROR:
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                default:
                    code = 3;
                    title = "";
                    detail = "bill初始化失败";
                    dispatchStatus(code, "");
                    AnalyticsLogger.logPayConnectFail(logmsg);
                    break;

            }
            // The Play response code goes into subCode so observers can tell failures apart under
            // code 3.
            postState(code, responseCode, title, detail);
            // Products and purchases are queried one after another. Both calls are asynchronous
            // and nothing here waits for one before starting the other.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                connected = true;
                querySkuDetails();
                // Since we're already connected, we can query for purchases.
                queryPurchases();
            }
        }
    };

    /**
     * Returns the last state from dispatchStatus, not the last one posted to billingStatus.
     */
    public BillingState getBillingState() {
        return billingState;
    }

    /**
     * Receives the purchase updates from the Billing Library after a billing flow.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            AppLog.log(TAG, "PurchasesUpdatedListener");
            String detail = "";
            int code = 101;
            int responseCode = billingResult.getResponseCode();
            String debugMessage = billingResult.getDebugMessage();
            String logmsg = responseCode + " " + debugMessage;
            // Default title used by every branch that does not set its own: response code 6 gives
            // "6 " followed by the localized unknown-error text.
            String title = responseCode + " " + application.getString(R.string.pay_purchase_unknown);
            AppLog.log(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
            if (null != purchases) {
                AppLog.log(TAG, "onPurchasesUpdated:purchases " + purchases.toString());
            }
            switch (responseCode) {
                case BillingClient.BillingResponseCode.OK:
                    // A null list on OK still goes to processPurchases, which only posts state 7
                    // and returns.
                    if (null == purchases) {
                        AppLog.log(TAG, "onPurchasesUpdated: null purchase list");
                        detail = "购买监听: 购买列表空";
                        code = 17;
                        postState(code, responseCode, "", detail);
                        processPurchases(null);
                    } else {
                        title = application.getString(R.string.pay_wait);
                        detail = "购买监听: 存在购买数据，进行确认";
                        code = 17;
                        postState(code, responseCode, title, detail);
                        // Acknowledgement, reporting and persistence of new purchases all start
                        // from here.
                        processPurchases(purchases);
                    }
                    break;

                case BillingClient.BillingResponseCode.USER_CANCELED:
                    code = 15;
                    detail = "购买监听: 用户取消了购买";
                    postState(code, responseCode, "", detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: User canceled the purchase");
                    break;

                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                    title = application.getString(R.string.pay_already_own_item);
                    detail = "购买监听: 用户已经购买过";
                    code = 101;
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: The user already owns this item");
                    break;

                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                    title = application.getString(R.string.pay_google_service_disconnection);
                    code = 100;
                    detail = "购买监听: 服务已断开";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: 服务已断开");
                    break;

                case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                // Response 12 is handled exactly like SERVICE_TIMEOUT, with code 102 and the
                // timeout title.
                case 12: // network error
                    title = application.getString(R.string.pay_purchase_timeout);
                    code = 102;
                    detail = "购买监听: 超时";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: 网络超时");
                    break;

                // SERVICE_UNAVAILABLE keeps the default code 101 and the default unknown title, as
                // do ITEM_NOT_OWNED, DEVELOPER_ERROR and the default branch.
                case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                    detail = "购买监听: 网络连接断开";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: 网络连接断开");
                    break;

                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                    code = 101;
                    detail = "购买监听: 请求的商品已不再出售";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: 请求的商品已不再出售");
                    break;

                case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                    code = 101;
                    detail = "购买监听: 所请求的类型不支持 Google Play 结算服务";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: 所请求的类型不支持 Google Play 结算服务");
                    break;

                case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                    detail = "购买监听: 未能消费，因为尚未拥有此商品";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, "onPurchasesUpdated: 未能消费，因为尚未拥有此商品");
                    break;

                case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                    detail = "购买监听: 谷歌配置识别失败";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, String.format("%s",
                            "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys."));
                    break;

                default:
                    detail = "购买监听: API 操作期间出现严重错误";
                    postState(code, responseCode, title, detail);
                    AnalyticsLogger.logInAppPurchaseFail(logmsg);
                    AppLog.log(TAG, String.format("onPurchasesUpdated: API 操作期间出现严重错误"));
                    break;
            }
        }
    };

    /**
     * Reads the product map from the given LiveData and fills monthly and yearly texts. The
     * monthly plan uses the cheapest offer's last P1M phase: phases [P1W free, P1M 4.99] give the
     * formatted price, a slash and the period text for P1M. monthDesc is set whenever an offer
     * exists, even without a P1M phase.
     */
    public SubscriptionInfo buildSubscriptionInfo(MutableLiveData detailsLiveData) {
        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        if (null != detailsLiveData.getValue()) {
            Map<String, ProductDetails> map = (Map<String, ProductDetails>) detailsLiveData.getValue();
            ProductDetails productDetails = null;
            if (map.containsKey("one_month_v2")) {
                productDetails = map.get("one_month_v2");
                if (null != productDetails) {

                    ProductDetails.SubscriptionOfferDetails offer = AccountUtils.getCheapestOffer(productDetails.getSubscriptionOfferDetails());
                    if (null != offer) {
                        int offerLength = 0;
                        ProductDetails.PricingPhase basePhase = null;
                        offerLength = offer.getPricingPhases().getPricingPhaseList().size();
                        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                            if (phase.getBillingPeriod().equals("P1M")) {
                                basePhase = phase;
                            }
                        }

                        if (offerLength > 0) {

                            if (null != basePhase) {
                                String period = AccountUtils.getPeriodText(SwanApplication.getAppContext(), basePhase.getBillingPeriod());
                                subscriptionInfo.monthTitle = basePhase.getFormattedPrice() + "/" + period;
                            }
                        }
                        subscriptionInfo.monthDesc = productDetails.getDescription();
                    }
                }
            }

            // The yearly plan uses the cheapest offer's last P1Y phase. yearDesc starts as the
            // plain year description and is replaced only when the phase's currency code is in
            // currencyInfoMap.
            if (map.containsKey("one_year_v2")) {
                productDetails = map.get("one_year_v2");
                if (null != productDetails) {
                    ProductDetails.SubscriptionOfferDetails offer = AccountUtils.getCheapestOffer(productDetails.getSubscriptionOfferDetails());
                    if (null != offer) {
                        int offerLength = 0;
                        ProductDetails.PricingPhase basePhase = null;
                        String yearSummary = SwanApplication.getAppContext().getString(R.string.pay_year_desc);
                        offerLength = offer.getPricingPhases().getPricingPhaseList().size();
                        for (ProductDetails.PricingPhase phase : offer.getPricingPhases().getPricingPhaseList()) {
                            if (phase.getBillingPeriod().equals("P1Y")) {
                                basePhase = phase;
                            }
                        }

                        if (offerLength > 0) {

                            if (null != basePhase) {
                                subscriptionInfo.yearTitle =
                                        SwanApplication.getAppContext().getString(R.string.pay_year_action_placeholder,
                                                basePhase.getFormattedPrice(), AccountUtils.getPeriodText(SwanApplication.getAppContext(),
                                                        basePhase.getBillingPeriod()));
                                // Monthly price of the yearly plan
                                double monthlyAmount = basePhase.getPriceAmountMicros() / 1e6 / 12;
                                // RoundingMode.DOWN truncates. 59,990,000 micros gives 59.99 / 12
                                // = 4.99916, which is shown as "4.99", never rounded up to "5.00".
                                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                                decimalFormat.setRoundingMode(RoundingMode.DOWN);
                                String monthlyPrice = decimalFormat.format(monthlyAmount);
                                // uniqSymbol is preferred over symbol. With rtl true the grapheme
                                // is appended ("4.99" then the symbol), otherwise it is prepended
                                // ("$4.99"). If the code is present but maps to null, the summary
                                // is still replaced and shows the bare number.
                                if (null != currencyInfoMap && currencyInfoMap.containsKey(basePhase.getPriceCurrencyCode())) {
                                    CurrencyInfo currencyInfo = (CurrencyInfo) currencyInfoMap.get(basePhase.getPriceCurrencyCode());
                                    if (null != currencyInfo) {
                                        CurrencyInfo.Symbol symbol = currencyInfo.uniqSymbol;
                                        if (null == symbol) {
                                            symbol = currencyInfo.symbol;
                                        }
                                        if (symbol.rtl) {
                                            monthlyPrice += symbol.grapheme;
                                        } else {
                                            monthlyPrice = symbol.grapheme + monthlyPrice;
                                        }
                                    }

                                    // Summary is the start text, a middle dot, then the end text
                                    // formatted with the monthly price string built above.
                                    yearSummary = SwanApplication.getAppContext().getString(R.string.pay_year_desc_start)
                                            + " · "
                                            + SwanApplication.getAppContext().getString(R.string.pay_year_desc_end, monthlyPrice);

                                }
                            }
                        }
                        subscriptionInfo.yearDesc = yearSummary;
                    }
                }
            }
        }
        // Never null; fields whose product, offer or phase was missing keep SubscriptionInfo's
        // defaults.
        return subscriptionInfo;
    }

    /**
     * Acknowledge a purchase.
     * <p>
     * https://developer.android.com/google/play/billing/billing_library_overview#acknowledge
     */
    public void acknowledgePurchase(Purchase purchase) {
        // Posts state 8, then acknowledges by purchase token. The callback posts 9 or 10 and
        // reports the purchase in both cases; only success persists it and shows a toast.
        AppLog.log(TAG, "acknowledgePurchase");
        postSimpleState(8, "存在已购买未确认订单，开始确认" + purchase.getProducts());
        String token = purchase.getPurchaseToken();
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(token).build();
        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override

            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                String logmsg = responseCode + " " + debugMessage;
                AppLog.log(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
                String detail;
                String title;
                // The record is built from the Purchase captured before acknowledgement, whose
                // acknowledged flag is still false, so on success the flags are overwritten before
                // persisting.
                PurchaseInfo pinfo = toPurchaseRecord(purchase);
                int code;
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    detail = purchase.getProducts() + "确认购买成功";
                    pinfo.acknowledged = true;// acknowledge state
                    pinfo.purchaseState = Purchase.PurchaseState.PURCHASED;
                    title = "";
                    code = 9;

                    AnalyticsLogger.logInAppPurchaseConfirmSuccess(pinfo.productId);

                    // Persisting here is what activates a newly bought subscription, because
                    // purchasesResponseListener skipped it while it was unacknowledged.
                    persistPurchase(pinfo);

                    ToastUtils.showLongToast(application.getString(R.string.pay_purchase_success));
                } else {
                    title = application.getString(R.string.pay_purchase_failed) + " " + debugMessage;
                    detail = purchase.getSkus() + "确认购买失败 " + debugMessage;
                    code = 10;
                    AnalyticsLogger.logInAppPurchaseConfirmFail(pinfo.productId, logmsg);
                }
                // The state is posted and the purchase reported on both outcomes; on failure the
                // report carries the unacknowledged record.
                postTitledState(code, title, detail);
                // 上报购买
                sendPaymentData(pinfo);
            }
        });
    }

    /**
     * See the full list of Response codes at:
     * https://developer.android.com/reference/com/android/billingclient/api/BillingClient.BillingResponseCode
     */
    public int launchBillingFlow(AppCompatActivity activity, BillingFlowParams params) {
        // A client that is not ready is only logged; launchBillingFlow is still called and its
        // response code is returned.
        if (!billingClient.isReady()) {
            Log.e(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        // The returned code only says whether the flow could start; the purchase outcome arrives
        // later in purchasesUpdatedListener.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.e(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        return responseCode;
    }
}
