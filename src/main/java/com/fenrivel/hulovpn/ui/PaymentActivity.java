/*
 * Shows the monthly and yearly subscription offers and runs purchase and restore through the
 * BillingClientLifecycle returned by getInstance. initViews copies the restore flag from the
 * launch intent onto that object and fills prices from AdManager's cached SubscriptionInfo. It
 * then observes two LiveData streams: purchase lists, whose entries are each reported through
 * ApiClient, and BillingState codes, which open or close the progress dialog and show warnings.
 * Offer clicks go to purchase, which either launches the billing flow at once or parks a
 * BillingListener until billing is ready. Results arrive through an EventBus subscriber, and
 * onDestroy clears restore mode on the billing object.
 */
package com.fenrivel.hulovpn.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.pay.BillingClientLifecycle;
import com.fenrivel.hulovpn.ui.model.SubscriptionInfo;

import app.settings.AdManager;
import app.settings.ServerListManager;

import app.util.AnalyticsLogger;
import app.util.DialogUtils;
import app.util.ToastUtils;

import app.log.AppLog;

import app.callback.BillingListener;

import app.billing.BillingState;
import app.billing.PurchaseInfo;
import app.billing.VipCancelEvent;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.api.ApiClient;

/**
 * Des: 支付页面
 */
public class PaymentActivity extends BaseActivity {

    private static final String TAG = "PaymentActivity";

    private TextView payMonthView;
    private TextView payYearView;
    private TextView monthDescView;
    private TextView yearDescView;
    private TextView payStatusView;
    private TextView restoreView;
    private TextView useAdsView;
    private TextView titleView;

    /**
     * Set from the launch extra, or by a Restore tap while connected. When true, status code 2
     * triggers a purchase query and a PurchaseInfo event shows a success dialog before closing.
     */
    private boolean restorePurchase;
    private BillingClientLifecycle billingLifecycle;


    public static void start(Context context) {
        Intent starter = new Intent(context, PaymentActivity.class);
        context.startActivity(starter);
    }

    /**
     * Passing true makes initViews show the progress dialog and start the restore query without
     * waiting for a tap.
     */
    public static void startRestore(Context context, boolean restore) {
        Intent starter = new Intent(context, PaymentActivity.class);
        starter.putExtra("tag_restore_purchase", restore);
        context.startActivity(starter);
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        // Views set up in findViews are used below (useAdsView, payStatusView), so
        // findViews must already have run or this throws NullPointerException.
        restorePurchase = intent.getBooleanExtra("tag_restore_purchase", false);
        billingLifecycle = BillingClientLifecycle.getInstance(getApplication());
        // Mirrors the local flag onto the billing object; onDestroy sets it back to false.
        billingLifecycle.restoreMode = restorePurchase;
        // Cached info fills the labels straight away; the refreshPrices call at the end of
        // initViews overwrites them from the current product details.
        showSubscriptionInfo(AdManager.getInstance().subscriptionInfo);
        // Each purchase in a non-null list is reported separately with a null callback; a null
        // list is ignored.
        billingLifecycle.loadingState.observe(this, new Observer<List<PurchaseInfo>>() {
            @Override
            public void onChanged(List<PurchaseInfo> result) {
                if (result != null) {
                    for (PurchaseInfo purchaseData : result) {
                        ApiClient.reportPurchase(activity, purchaseData, null);
                    }
                }
            }
        });
        if (ServerListManager.getInstance().isPaidPlan()) {
            useAdsView.setText(getString(R.string.pay_use_with_vip));
        } else {
            useAdsView.setText(getString(R.string.pay_use_with_ads));
        }

        if (SwanApplication.getInstance().isTestMode()) {
            payStatusView.setVisibility(View.VISIBLE);
        }

        // In restore mode with a live connection the query starts now. Otherwise a connection is
        // started unless the code is 1, and the query is issued later when the status observer
        // sees code 2.
        if (restorePurchase) {
            dialogHelper.showDialog();
            if (billingLifecycle.connected) {
                billingLifecycle.queryPurchases();
            } else if (billingLifecycle.getBillingState().code != 1) {
                billingLifecycle.startConnection();
            }
        } else {
            syncBillingState();
        }

        // The raw Observer casts every value to BillingState. In test mode each detail string is
        // appended on a new line, so the status label becomes a running log.
        billingLifecycle.billingStatus.observe(this, new Observer() {
            @Override
            public void onChanged(Object o) {
                BillingState data = (BillingState) o;
                if (SwanApplication.getInstance().isTestMode()) {
                    payStatusView.setText(payStatusView.getText().toString() + "\n" + data.detail);
                }
                switch (data.code) {
                    case 2: {
                        if (restorePurchase) {
                            billingLifecycle.queryPurchases();
                        }
                        break;
                    }
                    case 3: {
                        if (restorePurchase) {
                            dialogHelper.dismissDialog();
                            DialogUtils.showDialog(activity, getString(R.string.dialog_warn), getString(R.string.pay_google_unavailable), getString(R.string.dialog_ok), null);
                        }
                        break;
                    }
                    case 5: {
                        // 刷新价格显示
                        refreshPrices();
                        break;
                    }
                    // These codes only close the progress dialog and show no message.
                    case 9:
                    case 15:
                    case 103:
                    case 104:
                    case 105:
                    case 106:
                    case 107: {
                        dialogHelper.dismissDialog();
                        break;
                    }
                    // Code 10 shows its text twice: as a dialog, which is skipped once the
                    // activity is destroyed, and as a long toast.
                    case 10: {
                        dialogHelper.dismissDialog();
                        if (!isDestroyed()) {
                            DialogUtils.showDialog(activity, getString(R.string.dialog_warn), data.text, getString(R.string.dialog_ok), null);
                        }
                        ToastUtils.showLongToast(data.text);
                        break;
                    }
                    case 11: {
                        dialogHelper.showDialog();
                        break;
                    }
                    // The code is put before the message; for example code 14 with text "x" is
                    // shown as "14:x".
                    case 14:
                    case 16: {
                        dialogHelper.dismissDialog();
                        DialogUtils.showDialog(activity, getString(R.string.dialog_warn), data.code + ":" + data.text, getString(R.string.dialog_ok), null);
                        break;
                    }
                    // These codes close the progress dialog and show their text only as a toast.
                    case 100:
                    case 101:
                    case 102: {
                        dialogHelper.dismissDialog();
                        ToastUtils.showLongToast(data.text);
                        break;
                    }
                }
            }
        });
        // Runs after both observers are attached, so the labels reflect whatever product details
        // are already loaded.
        refreshPrices();
    }

    /**
     * Moves the billing client forward one step: code 3 reconnects and code 6 queries product
     * details again. Any other code is left as it is. Called on a normal open and from every
     * failure dialog in purchase.
     */
    private void syncBillingState() {
        if (billingLifecycle.getBillingState().code == 3) {
            billingLifecycle.startConnection();
        } else if (billingLifecycle.getBillingState().code == 6) {
            billingLifecycle.querySkuDetails();
        }
    }

    /**
     * Returns true only for codes that reach the default branch, which lets the caller launch the
     * purchase directly. Codes 1, 2 and 4 park the listener and show progress. Codes 3 and 100
     * also start a connection, and code 6 also queries product details. Code 18 shows an
     * unsupported-feature dialog and parks no listener.
     */
    private boolean checkPurchaseState(BillingListener listener) {
        switch (billingLifecycle.getBillingState().code) {
            case 1:
            case 2:
            case 4: {
                billingLifecycle.setListener(listener);
                dialogHelper.showDialog();
                return false;
            }
            case 3:
            case 100: {
                billingLifecycle.setListener(listener);
                billingLifecycle.startConnection();
                dialogHelper.showDialog();
                return false;
            }
            case 6: {
                billingLifecycle.setListener(listener);
                billingLifecycle.querySkuDetails();
                dialogHelper.showDialog();
                return false;
            }
            case 18: {
                DialogUtils.showDialog(activity, getString(R.string.dialog_warn), getString(R.string.pay_feature_not_support), getString(R.string.dialog_ok), null);
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private void purchase(String productId) {
        // Each callback first unregisters this listener from billingLifecycle and only then acts.
        if (checkPurchaseState(new BillingListener() {
            @Override
            public void onReady(BillingState data) {
                AppLog.log(TAG, "envAllReady");
                refreshPrices();
                billingLifecycle.setListener(null);
                billingLifecycle.launchPurchase(PaymentActivity.this, productId);
                AnalyticsLogger.logInAppPurchase(productId);
            }

            @Override
            public void onQueryFailed(BillingState data) {
                AppLog.log(TAG, "queryDetailFail");
                billingLifecycle.setListener(null);
                // The failure callbacks post to payMonthView, so the dialog work runs on the main
                // thread whichever thread the callback comes from.
                payMonthView.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogHelper.dismissDialog();
                        String desc = data.text;
                        // An empty failure text falls back to the purchase-not-exist message.
                        if (TextUtils.isEmpty(desc)) {
                            desc = getString(R.string.pay_purchase_not_exist);
                        }
                        // The Runnable given to the dialog calls syncBillingState, so the next tap
                        // finds a reconnect or details query already under way.
                        DialogUtils.showDialog(activity, getString(R.string.dialog_warn), desc, getString(R.string.dialog_ok), new Runnable() {
                            @Override
                            public void run() {
                                syncBillingState();
                            }
                        });
                    }
                });
            }

            @Override
            public void onServiceUnavailable(BillingState data) {
                billingLifecycle.setListener(null);
                payMonthView.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogHelper.dismissDialog();
                        DialogUtils.showDialog(activity, getString(R.string.dialog_warn), getString(R.string.pay_google_unavailable), getString(R.string.dialog_ok), new Runnable() {
                            @Override
                            public void run() {
                                syncBillingState();
                            }
                        });
                    }
                });
            }

            @Override
            public void onSetupFailed(BillingState data) {
                AppLog.log(TAG, "billSetupFail");
                billingLifecycle.setListener(null);
                payMonthView.post(new Runnable() {
                    @Override
                    public void run() {
                        dialogHelper.dismissDialog();
                        DialogUtils.showDialog(activity, getString(R.string.dialog_warn), getString(R.string.pay_google_unavailable), getString(R.string.dialog_ok), new Runnable() {
                            @Override
                            public void run() {
                                syncBillingState();
                            }
                        });
                    }
                });
            }
        })) {
            // Reached only when checkPurchaseState returned true, so no listener is parked.
            billingLifecycle.launchPurchase(this, productId);
            AnalyticsLogger.logInAppPurchase(productId);
        }
    }

    /**
     * Rebuilds the offer text from the lifecycle's productDetailsMap and applies it through
     * showSubscriptionInfo.
     */
    private void refreshPrices() {
        SubscriptionInfo info = billingLifecycle.buildSubscriptionInfo(billingLifecycle.productDetailsMap);
        showSubscriptionInfo(info);
    }

    /**
     * A null info changes nothing, and an empty field keeps its label's current text. A partial
     * result therefore never blanks a price that is already shown.
     */
    private void showSubscriptionInfo(SubscriptionInfo info) {
        if (info != null) {
            if (!TextUtils.isEmpty(info.monthTitle)) {
                payMonthView.setText(info.monthTitle);
            }
            if (!TextUtils.isEmpty(info.monthDesc)) {
                monthDescView.setText(info.monthDesc);
            }
            if (!TextUtils.isEmpty(info.yearTitle)) {
                payYearView.setText(info.yearTitle);
            }
            if (!TextUtils.isEmpty(info.yearDesc)) {
                yearDescView.setText(info.yearDesc);
            }
        }
    }

    @Override
    protected void initClickListeners() {
        // The title and description views of each offer both lead to onClick, which buys the same
        // product for either one.
        payMonthView.setOnClickListener(this);
        payYearView.setOnClickListener(this);
        monthDescView.setOnClickListener(this);
        yearDescView.setOnClickListener(this);
        restoreView.setOnClickListener(this);
        useAdsView.setOnClickListener(this);
    }

    @Override
    protected void findViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The navigation icon closes the page.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setTitle("");

        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.pay_pro));
        payMonthView = (TextView) findViewById(R.id.tvPayMonth);
        payYearView = (TextView) findViewById(R.id.tvPayYear);
        monthDescView = (TextView) findViewById(R.id.tvMonthDesc);
        yearDescView = (TextView) findViewById(R.id.tvYearDesc);
        payStatusView = (TextView) findViewById(R.id.tvPayStatus);
        restoreView = (TextView) findViewById(R.id.tvRestore);
        useAdsView = (TextView) findViewById(R.id.tvUseAds);
        // setFlags replaces the whole paint flag set, leaving only the underline flag.
        restoreView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        useAdsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_payment);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvMonthDesc:
            case R.id.tvPayMonth: {
                // The product ids are fixed strings; the monthly and yearly views map to separate
                // ids.
                purchase("one_month_v2");
                break;
            }
            case R.id.tvYearDesc:
            case R.id.tvPayYear: {
                purchase("one_year_v2");
                break;
            }
            // Restore runs only for users not on a paid plan; paid users get a confirmation toast
            // instead.
            case R.id.tvRestore: {
                if (!ServerListManager.getInstance().isPaidPlan()) {
                    dialogHelper.showDialog();
                    if (billingLifecycle.connected) {
                        billingLifecycle.queryPurchases();
                        restorePurchase = true;
                    } else if (billingLifecycle.getBillingState().code != 1) {
                        billingLifecycle.startConnection();
                    }
                    AnalyticsLogger.logRestorePurchase();
                } else {
                    ToastUtils.showLongToast(getString(R.string.pay_comfirm_success));
                }
                break;
            }
            case R.id.tvUseAds: {
                finish();
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before initViews assigned the billing
        // object.
        if (billingLifecycle != null) {
            billingLifecycle.restoreMode = false;
        }
        super.onDestroy();
    }

    /**
     * A PurchaseInfo event is treated as success. In restore mode it shows a dialog whose action
     * closes the page; otherwise the page closes at once. A VipCancelEvent closes the progress
     * dialog and, only in restore mode, reports that nothing was found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final Object data) {
        if (data instanceof PurchaseInfo) {
            AppLog.log("onEventMainThread", "PayData");
            if (restorePurchase) {
                dialogHelper.dismissDialog();
                DialogUtils.showDialog(activity, getString(R.string.dialog_info), getString(R.string.pay_restore_purchase_success), getString(R.string.dialog_ok), new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            } else {
                finish();
            }
        } else if (data instanceof VipCancelEvent) {
            AppLog.log("onEventMainThread", "NoPurchase");
            dialogHelper.dismissDialog();
            if (restorePurchase) {
                ToastUtils.showLongToast(getString(R.string.pay_restore_nothing));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the cached info each time the page returns to the foreground, with the same
        // keep-on-empty rules as the first fill.
        showSubscriptionInfo(AdManager.getInstance().subscriptionInfo);
    }
}
