/*
 * Settings screen showing the app version, language, account type and the apps chosen in
 * AppSelectionManager. Its rows open sharing, rating, the terms and policy pages, language choice,
 * email feedback, payment, purchase restore, app selection and the consent form. The setup hooks
 * rely on an order: initLayout before findViews, and findViews before initViews and
 * initClickListeners. The selected-app strip is redrawn through two paths. One is a manager
 * listener, added in initViews and removed in onDestroy. The other is an EventBus subscription for
 * AppSelectionEvent.
 */
package com.fenrivel.hulovpn.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.ui.model.SelectedApplicationItem;
import com.fenrivel.hulovpn.views.coverimage.CoverView;

import util.EventTracker;
import app.util.RateUtils;
import app.util.AnalyticsLogger;
import app.util.LanguageUtils;
import app.util.ToastUtils;

import app.settings.AppSelectionManager;
import app.settings.ServerListManager;

import app.log.AppLog;

import org.greenrobot.eventbus.Subscribe;

import events.AppSelectionEvent;
import adapter.AppSelectorAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class AboutActivity extends BaseActivity {
    private TextView versionText;
    private TextView languageText;
    private TextView accountText;
    private View shareLayout;
    private View rateLayout;
    private View serviceLayout;
    private View policyLayout;
    private View languageLayout;
    private View emailLayout;
    private View gdprLayout;
    private View accountLayout;
    private View restoreLayout;
    private TextView appSelectorStatusText;
    private View appSelectorLayout;
    private CoverView appSelectorView;

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        // versionText is only set here, so findViews must already have looked it up.
        versionText.setText(getString(R.string.about_version, ServerListManager.getInstance().appVersionName));
        // Adapter for the cover view: each item is treated as a SelectedApplicationItem, and only
        // its icon drawable is shown.
        appSelectorAdapter = new AppSelectorAdapter() {
            @Override
            public void bindItem(Context context, ImageView imageView, Object item) {
                bindIcon(context, imageView, (SelectedApplicationItem) item);
            }

            public void bindIcon(Context context, ImageView imageView, SelectedApplicationItem info) {
                imageView.setImageDrawable(info.icon);
            }
        };
        appSelectorView.setAdapter(appSelectorAdapter);
        // Paired with removeListener in onDestroy so the manager stops calling into this screen
        // once it is destroyed.
        AppSelectionManager.getInstance().addListener(dataChangeListener);
        refreshAppSelector();
        updateAccountText();
        // Hidden first so the consent row appears only when the check below allows it.
        gdprLayout.setVisibility(View.GONE);
        // The row is already hidden by the line above, so for an allowed country this branch only
        // logs.
        if (ServerListManager.getInstance().isCountryAllowed()) {
            gdprLayout.setVisibility(View.GONE);
            AppLog.log("showGDPR", "isVpnConnectedCountry");
        }
        else {
            ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
            // The row is shown only when the consent SDK reports an available form. The visibility
            // change is posted to the row's queue, so it applies on a later UI pass.
            if (consentInformation.isConsentFormAvailable()) {
                gdprLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        gdprLayout.setVisibility(View.VISIBLE);
                    }
                });
            }
            else {
                AppLog.log("showGDPR", "当前国家无需gdpr");
            }
        }
    }

    @Override
    protected void initClickListeners() {
        // These listeners assume findViews has already looked up every layout.
        shareLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        serviceLayout.setOnClickListener(this);
        policyLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        appSelectorLayout.setOnClickListener(this);
        emailLayout.setOnClickListener(this);
        restoreLayout.setOnClickListener(this);
        accountLayout.setOnClickListener(this);
        gdprLayout.setOnClickListener(this);
    }

    @Override
    protected void findViews() {
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so these
        // two lines must stay in this order.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // A click on the toolbar's navigation button closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setTitle(getString(R.string.title_settings));
        versionText = (TextView) findViewById(R.id.tvVersion);
        languageText = (TextView) findViewById(R.id.tvLanguage);
        accountText = (TextView) findViewById(R.id.tvAccount);
        accountLayout = findViewById(R.id.layoutAccount);
        restoreLayout = findViewById(R.id.layoutRestore);
        shareLayout = findViewById(R.id.layoutShare);
        rateLayout = findViewById(R.id.layoutRate);
        serviceLayout = findViewById(R.id.layoutService);
        policyLayout = findViewById(R.id.layoutPolicy);
        languageLayout = findViewById(R.id.layoutLanguage);
        emailLayout = findViewById(R.id.layoutEmail);
        gdprLayout = findViewById(R.id.layoutGdpr);
        appSelectorStatusText = (TextView) findViewById(R.id.tvAppSelectorStatus);
        appSelectorLayout = findViewById(R.id.layoutAppSelector);
        appSelectorView = (CoverView) findViewById(R.id.cvAppSelector);
        // Account and restore rows are forced visible whatever the layout declares.
        accountLayout.setVisibility(View.VISIBLE);
        restoreLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initLayout() {
        // Inflates the layout. The findViewById calls in findViews return null until this has
        // run.
        setContentView(R.layout.activity_about);
    }

    /**
     * Seven slots for click uptimes, all zero until seven clicks have been recorded.
     */
    private long[] clickTimes = new long[7];

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutShare:
                // Plain-text share of a localized message, offered through the system chooser.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.about_share_content));
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.about_share_with_friend)));
                break;
            case R.id.layoutRate:
                RateUtils.rateApp(activity);
                break;
            case R.id.layoutService:
                // The terms and policy pages are bundled HTML assets shown in WebViewActivity
                // under a localized title.
                WebViewActivity.startWebView(activity, getString(R.string.protocol_service), "file:///android_asset/halo/TermsOfService.html");
                break;
            case R.id.layoutPolicy:
                WebViewActivity.startWebView(activity, getString(R.string.protocol_policy), "file:///android_asset/halo/PrivacyPolicy.html");
                break;
            case R.id.layoutLanguage:
                LanguageActivity.start(activity);
                break;
            case R.id.layoutEmail:
                // If startActivity finds no activity for the intent, a long toast is shown instead
                // of the exception propagating.
                try {
                    EventTracker.track(activity, "email", "support@mail.example");
                    Intent email = new Intent(Intent.ACTION_SENDTO);
                    email.setData(Uri.parse("mailto:"));
                    // The SEND intent carries the address (also as CC), subject and an empty body.
                    // The mailto selector set below restricts matching to apps that handle mailto
                    // links.
                    Intent data = new Intent(Intent.ACTION_SEND);
                    String address = "support@mail.example";
                    String[] addresses = new String[]{address};
                    data.putExtra(Intent.EXTRA_EMAIL, addresses);
                    data.putExtra(Intent.EXTRA_CC, addresses);
                    // Joins app name, version, device country, device id and the feedback label
                    // with hyphens, e.g. Name-1.2-US-abc-Feedback, so each message identifies the
                    // sender's build and device.
                    String subject = getString(R.string.app_name) + "-" + ServerListManager.getInstance().appVersionName + "-" + ServerListManager.getInstance().deviceCountry + "-" + ServerListManager.getInstance().deviceId + "-" + getString(R.string.about_feedback);
                    data.putExtra(Intent.EXTRA_SUBJECT, subject);
                    data.putExtra(Intent.EXTRA_TEXT, "");
                    data.setSelector(email);
                    startActivity(Intent.createChooser(data, "Send Email"));
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showLongToast(getString(R.string.about_email_not_exist));
                }
                break;
            case R.id.layoutAccount:
                PaymentActivity.start(activity);
                break;
            case R.id.layoutRestore:
                // Free users start the restore flow, and the attempt is logged to analytics. Paid
                // users only get a confirmation toast.
                if (!ServerListManager.getInstance().isPaidPlan()) {
                    PaymentActivity.startRestore(activity, true);
                    AnalyticsLogger.logRestorePurchase();
                }
                else {
                    ToastUtils.showLongToast(getString(R.string.pay_comfirm_success));
                }
                break;
            case R.id.layoutAppSelector:
                AppSelectorActivity.start(activity);
                break;
            case R.id.tvVersion:
                // keeps the uptimes of the last seven clicks on the version text
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                long firstClickTime = clickTimes[0];
                SystemClock.uptimeMillis();
                break;
            case R.id.layoutGdpr:
                showGdprForm();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches addListener in initViews.
        AppSelectionManager.getInstance().removeListener(dataChangeListener);
    }

    /**
     * EventBus delivers any posted object here on the main thread; only AppSelectionEvent triggers
     * a redraw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof AppSelectionEvent) {
            refreshAppSelector();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume rather than once, so a language picked in LanguageActivity shows
        // when the user comes back.
        languageText.setText(getString(R.string.about_langauge, LanguageUtils.getLanguageName(ServerListManager.getInstance().locale)));
    }

    /**
     * Rebuilds the strip from AppSelectionManager. A selectHandle of 0 hides it. Otherwise the
     * apps whose packageName is in selectedPackages are shown in apps order. E.g. apps A, B, C
     * with only C selected shows just C's icon, and an empty selection hides the strip. The row
     * itself is always left visible.
     */
    public void refreshAppSelector() {
        List<SelectedApplicationItem> selectApps = new ArrayList<>();
        int handle = AppSelectionManager.getInstance().selectHandle;
        if (handle != 0) {
            // Unchecked cast: apps must hold SelectedApplicationItem elements, or the loop throws
            // ClassCastException.
            for (SelectedApplicationItem item : (List<SelectedApplicationItem>) AppSelectionManager.getInstance().apps) {
                if (AppSelectionManager.getInstance().selectedPackages.contains(item.packageName)) {
                    selectApps.add(item);
                }
            }
            if (selectApps.size() > 0) {
                appSelectorView.removeAllViews();
                appSelectorView.setData(selectApps);
                appSelectorView.setVisibility(View.VISIBLE);
            }
            else {
                appSelectorView.setVisibility(View.GONE);
            }
        }
        else {
            appSelectorView.setVisibility(View.GONE);
        }
        appSelectorLayout.setVisibility(View.VISIBLE);
    }

    private AppSelectorAdapter appSelectorAdapter;

    /**
     * Posting to appSelectorView runs the refresh on the UI thread, whichever thread onChanged is
     * called from.
     */
    private AppSelectionManager.AppListListener dataChangeListener = new AppSelectionManager.AppListListener() {
        @Override
        public void onChanged() {
            appSelectorView.post(new Runnable() {
                @Override
                public void run() {
                    refreshAppSelector();
                }
            });
        }
    };

    /**
     * Loads the consent form on each tap and shows it once loaded. Load failures and dismissal
     * errors are only logged; the user sees nothing.
     */
    public void showGdprForm() {
        UserMessagingPlatform.loadConsentForm(activity, new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                consentForm.show(activity, new ConsentForm.OnConsentFormDismissedListener() {

                    @Override
                    public void onConsentFormDismissed(FormError error) {
                        // error is null when the form was dismissed without a problem
                        if (error != null) {
                            AppLog.log("showGDPR", "onConsentFormDismissed: " + error.getErrorCode() + "--->" + error.getMessage());
                        }
                    }
                });
            }
        }, new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
            @Override
            public void onConsentFormLoadFailure(FormError error) {
                AppLog.log("showGDPR", "presentForm requestConsentInfoUpdate--->" + String.format("%s: %s", error.getErrorCode(), error.getMessage()));
            }
        });
    }

    /**
     * Called only from initViews in this class, so the label reflects the plan at screen creation,
     * not later changes.
     */
    public void updateAccountText() {
        if (ServerListManager.getInstance().isPaidPlan()) {
            accountText.setText(getString(R.string.pay_premium_account));
        }
        else {
            accountText.setText(getString(R.string.pay_free_account));
        }
    }
}
