/*
 * Drives the app through Robolectric to check its subscription flow. Each UI test launches to the
 * main screen, opens the payment page from the VIP icon or the settings screen, scripts the next
 * BillingClient answer with its test hooks, clicks a plan or restore, and reads the outcome from
 * the ServerListManager plan and the screen texts. Billing answers, the current plan and test mode
 * live in static state, so endRun resets them after every test. The last tests call AccountUtils
 * and BillingClientLifecycle directly, building ProductDetails offers by reflection to check offer
 * choice, period texts and the yearly per-month price.
 */
package com.fenrivel.hulovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Looper;


import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.fenrivel.hulovpn.pay.BillingClientLifecycle;
import com.fenrivel.hulovpn.ui.AboutActivity;
import com.fenrivel.hulovpn.ui.MainActivity;
import com.fenrivel.hulovpn.ui.PaymentActivity;
import com.fenrivel.hulovpn.ui.model.SubscriptionInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.utils.SignUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.lifecycle.MutableLiveData;

import app.billing.PurchaseInfo;
import app.prefs.impl.ContextInitializer;
import app.settings.ServerListManager;
import app.util.ToastUtils;
import billing.account.AccountUtils;

/**
 * Subscription: plans and prices, buy, restore, entitlement at start and from the saved
 * account, over the Play Billing stand-in, which answers unpaid unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;

    /**
     * An app whose previous run saved a monthly plan bought ten days ago, as AccountUtils stores it.
     */
    public static class SavedAccountApp extends SwanApplication {
        /**
         * Writes the encoded account before super.onCreate, so it is already stored when the
         * application's start-up runs; its es field lies 21 days after the current time.
         */
        @Override
        public void onCreate() {
            new ContextInitializer(this).putString("account",
                    SignUtils.getEData("p=one_month_v2&es=" + (System.currentTimeMillis() + 21 * DAY)));
            super.onCreate();
        }
    }

    /**
     * One backend serves every test of the class; null passes no custom server data.
     */
    @BeforeClass
    public static void startBackend() {
        AppDriver.startBackend(null);
    }

    /**
     * The scripted billing answers, the plan in the ServerListManager singleton and test mode are
     * static, so without this reset a purchase in one test would make the next one start as paid.
     */
    @After
    public void endRun() {
        AppDriver.destroyActivities();
        BillingClient.testReset();
        ServerListManager.getInstance().subscriptionPlan = "";
        SwanApplication.setTestMode(false);
    }

    /**
     * Waits for the server list, then lets pending main-looper work run, so billing results that
     * arrive at start are applied before a test checks them.
     */
    private static MainActivity launch() {
        MainActivity main = ServerListLoadTest.launchLoaded();
        AppDriver.settle();
        return main;
    }

    /**
     * The VIP icon starts PaymentActivity; startNext builds the activity that the click asked for,
     * and settle lets the page finish loading its products.
     */
    private static PaymentActivity openPayment(MainActivity main) {
        main.findViewById(R.id.ivVip).performClick();
        PaymentActivity pay = AppDriver.startNext(PaymentActivity.class);
        AppDriver.settle();
        return pay;
    }

    /**
     * Returns null when no alert dialog has been shown, so a missing dialog fails the equality
     * check instead of throwing.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The worker is a daemon and join waits at most 3 seconds, so a toast call that blocks its
     * thread fails the isAlive check without holding the run open; the toast only shows once the
     * main looper is idled.
     */
    @Test
    public void aToastFromABackgroundThreadShowsAndLetsTheThreadEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Thread worker = new Thread(() -> ToastUtils.showLongToast(context.getString(R.string.pay_purchase_success)));
        worker.setDaemon(true);
        worker.start();
        worker.join(3000);
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.pay_purchase_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Prices come from the product details the billing client returns; the year line's per-month
     * figure is 29.99 / 12 = 2.499..., shown as 2.49, so it is cut to two places rather than
     * rounded.
     */
    @Test
    public void vipButtonShowsBothPlansWithPrices() {
        PaymentActivity pay = openPayment(launch());
        assertEquals("$4.99/month", AppDriver.text(pay, R.id.tvPayMonth));
        assertEquals("All locations, no ads, billed every month", AppDriver.text(pay, R.id.tvMonthDesc));
        assertEquals("$29.99 / 12 months", AppDriver.text(pay, R.id.tvPayYear));
        assertEquals("Best value · only $2.49 a month", AppDriver.text(pay, R.id.tvYearDesc));
        assertEquals(pay.getString(R.string.pay_use_with_ads), AppDriver.text(pay, R.id.tvUseAds));
    }

    /**
     * With test mode on and no successful purchase scripted, the purchase ends with the
     * user-cancel result: the page stays open, the status line ends with that result's message and
     * the plan stays unpaid.
     */
    @Test
    public void buyThatPlayCancelsLeavesUserUnpaid() {
        SwanApplication.setTestMode(true);
        PaymentActivity pay = openPayment(launch());
        pay.findViewById(R.id.tvPayMonth).performClick();
        AppDriver.settle();
        assertFalse(pay.isFinishing());
        // The status text doubles as the failure message, so a wrong result shows what was
        // written.
        assertTrue(AppDriver.text(pay, R.id.tvPayStatus), AppDriver.text(pay, R.id.tvPayStatus).endsWith("购买监听: 用户取消了购买"));
        assertFalse(ServerListManager.getInstance().isPaidPlan());
    }

    @Test
    public void boughtPlanIsReportedAcknowledgedAndMakesUserVip() {
        MainActivity main = launch();
        PaymentActivity pay = openPayment(main);
        // Scripted after the page has loaded, so it is the purchase itself that succeeds.
        BillingClient.testNextPurchaseSucceeds();
        pay.findViewById(R.id.tvPayYear).performClick();
        // The purchase completes asynchronously; waitFor polls for up to 5 seconds until the page
        // closes itself.
        assertTrue(AppDriver.waitFor(pay::isFinishing, 5000));
        assertTrue(ServerListManager.getInstance().isPaidPlan());
        assertEquals(main.getString(R.string.app_name) + " VIP", AppDriver.text(main, R.id.tvTitle));
        // reported to the backend before and after Play's acknowledgement
        assertTrue(AppDriver.waitFor(() -> {
            // The backend appends reports from its own thread, so the list is read under its lock.
            synchronized (AppDriver.backend.purchases) {
                // Passes only once a report for the yearly plan has acknowledged set to true, that
                // is, one sent after acknowledgement.
                return AppDriver.backend.purchases.stream().anyMatch(report -> "one_year_v2".equals(report.get("productId").getAsString())
                        && report.get("acknowledged").getAsBoolean());
            }
        }, 5000));
    }

    /**
     * Opening restore from settings queries owned purchases at once, and with none it toasts the
     * nothing-found text. After a plan is owned, pressing restore again shows a success dialog
     * whose positive button closes the page.
     */
    @Test
    public void restoreFromSettingsFindsNothingThenAnOwnedPlan() {
        MainActivity main = launch();
        main.findViewById(R.id.ivMore).performClick();
        AboutActivity about = AppDriver.startNext(AboutActivity.class);
        about.findViewById(R.id.layoutRestore).performClick();
        PaymentActivity pay = AppDriver.startNext(PaymentActivity.class);
        AppDriver.settle();
        assertEquals(pay.getString(R.string.pay_restore_nothing), ShadowToast.getTextOfLatestToast());
        assertFalse(ServerListManager.getInstance().isPaidPlan());

        BillingClient.testOwnPurchase("one_month_v2");
        pay.findViewById(R.id.tvRestore).performClick();
        AppDriver.settle();
        assertEquals(pay.getString(R.string.pay_restore_purchase_success), latestDialogMessage());
        assertTrue(ServerListManager.getInstance().isPaidPlan());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle();
        assertTrue(pay.isFinishing());
    }

    /**
     * A plan owned before launch is found by the start-up query. Once the user is paid, restore in
     * settings only toasts a confirmation, and the account row opens a payment page with the VIP
     * wording.
     */
    @Test
    public void ownedPlanMakesUserPaidAtStart() {
        BillingClient.testOwnPurchase("one_month_v2");
        MainActivity main = launch();
        assertTrue(ServerListManager.getInstance().isPaidPlan());
        assertEquals(main.getString(R.string.app_name) + " VIP", AppDriver.text(main, R.id.tvTitle));

        main.findViewById(R.id.ivMore).performClick();
        AboutActivity about = AppDriver.startNext(AboutActivity.class);
        assertEquals(about.getString(R.string.pay_premium_account), AppDriver.text(about, R.id.tvAccount));
        about.findViewById(R.id.layoutRestore).performClick();
        assertEquals(about.getString(R.string.pay_comfirm_success), ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.layoutAccount).performClick();
        assertEquals(about.getString(R.string.pay_use_with_vip), AppDriver.text(AppDriver.startNext(PaymentActivity.class), R.id.tvUseAds));
    }

    /**
     * Billing setup fails, so no answer replaces the plan restored from the saved account.
     */
    @Test
    @Config(application = SavedAccountApp.class)
    public void savedAccountKeepsPlanWhilePlayGivesNoAnswer() {
        BillingClient.testSetupFails();
        MainActivity main = launch();
        assertTrue(ServerListManager.getInstance().isPaidPlan());
        assertEquals(main.getString(R.string.app_name) + " VIP", AppDriver.text(main, R.id.tvTitle));
    }

    /**
     * Setup succeeds and reports no owned purchase, which clears the plan from the saved account,
     * so the title loses its VIP suffix.
     */
    @Test
    @Config(application = SavedAccountApp.class)
    public void playsEmptyAnswerOutweighsSavedAccount() {
        MainActivity main = launch();
        assertFalse(ServerListManager.getInstance().isPaidPlan());
        assertEquals(main.getString(R.string.app_name), AppDriver.text(main, R.id.tvTitle));
    }

    /**
     * A click while billing is unavailable shows the unavailable dialog; after the reset, a second
     * click buys the monthly plan even though this page never loaded the products.
     */
    @Test
    public void playUnavailableShowsDialogAndBuyBeforeProductsLoadStillBuys() {
        BillingClient.testSetupFails();
        PaymentActivity pay = openPayment(launch());
        pay.findViewById(R.id.tvPayMonth).performClick();
        AppDriver.settle();
        assertEquals(pay.getString(R.string.pay_google_unavailable), latestDialogMessage());

        BillingClient.testReset();
        BillingClient.testNextPurchaseSucceeds();
        pay.findViewById(R.id.tvPayMonth).performClick();
        assertTrue(AppDriver.waitFor(pay::isFinishing, 5000));
        assertEquals("one_month_v2", ServerListManager.getInstance().subscriptionPlan);
    }

    /**
     * A plan id other than one_month_v2 or one_year_v2 is still stored as the plan, but isPaidPlan
     * is false for it; when both current plans are owned, querying again stores the yearly one.
     */
    @Test
    public void onlyTheTwoCurrentPlansCountAsPaidAndTheYearWins() {
        BillingClient.testOwnPurchase("monthly");
        MainActivity main = launch();
        assertEquals("monthly", ServerListManager.getInstance().subscriptionPlan);
        assertFalse(ServerListManager.getInstance().isPaidPlan());

        BillingClient.testOwnPurchase("one_year_v2");
        BillingClient.testOwnPurchase("one_month_v2");
        // Queries again by hand, since the launch query ran before these purchases were owned.
        BillingClientLifecycle.getInstance(main.getApplication()).queryPurchases();
        AppDriver.settle();
        assertEquals("one_year_v2", ServerListManager.getInstance().subscriptionPlan);
        assertTrue(ServerListManager.getInstance().isPaidPlan());
    }

    /**
     * The boundaries: a monthly account still restores 30 days after its stored time but not 32
     * days after; a yearly one restores at 365 days but not at 367.
     */
    @Test
    public void savedAccountLastsThePlanLengthFromPurchase() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(true, restoredAfter(context, "one_month_v2", 30));
        assertEquals(false, restoredAfter(context, "one_month_v2", 32));
        assertEquals(true, restoredAfter(context, "one_year_v2", 365));
        assertEquals(false, restoredAfter(context, "one_year_v2", 367));
    }

    /**
     * Stores an account whose time lies the given number of days in the past and clears the plan,
     * so only restoreAccount can set it; then reports whether it did. Example: one_month_v2 with
     * 32 gives a time 2,764,800,000 ms ago and returns false.
     */
    private static boolean restoredAfter(Context context, String plan, int days) {
        PurchaseInfo info = new PurchaseInfo();
        info.productId = plan;
        info.expireTime = System.currentTimeMillis() - days * DAY;
        AccountUtils.saveAccount(context, info);
        ServerListManager.getInstance().subscriptionPlan = "";
        AccountUtils.restoreAccount(context);
        return plan.equals(ServerListManager.getInstance().subscriptionPlan);
    }

    /**
     * Prices are in micros, so 29990000 is 29.99. The trial offer wins over base even though its
     * later phase costs more; base, listed first, is kept over an offer of equal price; an offer
     * with no phases gives an empty token.
     */
    @Test
    public void cheapestOfferAndPeriodTexts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProductDetails.SubscriptionOfferDetails base = offer("base", phase("P1Y", 29990000, "USD"));
        ProductDetails.SubscriptionOfferDetails trial = offer("trial", phase("P1M", 0, "USD"), phase("P1Y", 39990000, "USD"));
        ProductDetails.SubscriptionOfferDetails same = offer("same", phase("P1Y", 29990000, "USD"));
        assertEquals("trial", AccountUtils.getCheapestOfferToken(Arrays.asList(base, trial)));
        assertEquals("base", AccountUtils.getCheapestOfferToken(Arrays.asList(base, same)));
        assertEquals("", AccountUtils.getCheapestOfferToken(Collections.singletonList(offer("none"))));
        assertEquals("month", AccountUtils.getPeriodText(context, "P1M"));
        assertEquals("12 months", AccountUtils.getPeriodText(context, "P1Y"));

        BillingClientLifecycle billing = BillingClientLifecycle.getInstance((Application) context);
        billing.create();
        // A yearly price in SAR gives a per-month text with the currency symbol after the amount,
        // while one in CHF falls back to the plain pay_year_desc string.
        assertEquals("Best value · only 2.49ر.س a month", yearDesc(billing, phase("P1Y", 29990000, "SAR")));
        assertEquals(context.getString(R.string.pay_year_desc), yearDesc(billing, phase("P1Y", 29990000, "CHF")));
    }

    /**
     * Wraps one pricing phase in a single-offer yearly product under one_year_v2 and returns the
     * year description that buildSubscriptionInfo derives from it.
     */
    private static String yearDesc(BillingClientLifecycle billing, ProductDetails.PricingPhase phase) throws Exception {
        Map<String, ProductDetails> map = new HashMap<>();
        map.put("one_year_v2", construct(ProductDetails.class, "one_year_v2", "subs", "year", Collections.singletonList(offer("y", phase))));
        MutableLiveData<Map<String, ProductDetails>> data = new MutableLiveData<>(map);
        SubscriptionInfo info = billing.buildSubscriptionInfo(data);
        return info.yearDesc;
    }

    private static ProductDetails.SubscriptionOfferDetails offer(String token, ProductDetails.PricingPhase... phases) throws Exception {
        return construct(ProductDetails.SubscriptionOfferDetails.class, token,
                construct(ProductDetails.PricingPhases.class, Arrays.asList(phases)));
    }

    private static ProductDetails.PricingPhase phase(String period, long micros, String currency) throws Exception {
        return construct(ProductDetails.PricingPhase.class, period, "x", micros, currency);
    }

    /**
     * The billing types have no public constructors (Play builds them); the tests build offers here.
     */
    @SuppressWarnings("unchecked")
    private static <T> T construct(Class<T> type, Object... args) throws Exception {
        // Takes the first declared constructor and makes it callable even though it is not public;
        // the arguments must match its parameters in order and type, or newInstance throws.
        Constructor<?> constructor = type.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        return (T) constructor.newInstance(args);
    }
}
