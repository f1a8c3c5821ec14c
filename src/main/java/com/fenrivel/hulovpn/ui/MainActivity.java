/*
 * Main screen of a VPN client. It binds the VPN state service through VpnManager and turns its
 * state callbacks and event-bus events into UI. It runs the connect and disconnect flows on state
 * shared in the ServerListManager singleton. A tap fetches or pings servers, takes the next queued
 * server and starts the service; syncVpnState maps each service state to a serverState number that
 * updateStatusView renders. The first CONNECTED of a connection either opens the report directly
 * for paid plans, or initializes ads and shows or waits for an interstitial before ReportActivity
 * opens. Delayed ad and report steps run on mainHandler, so a reset or destroy drops them.
 */
package com.fenrivel.hulovpn.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.fenrivel.hulovpn.R;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.base.BaseActivity;
import com.fenrivel.hulovpn.pay.BillingClientLifecycle;
import com.fenrivel.hulovpn.ui.model.ConnectResult;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;
import com.fenrivel.hulovpn.ui.model.SmartServer;
import com.fenrivel.hulovpn.views.ConfirmDialog;
import com.fenrivel.hulovpn.views.ProgressWheel;
import com.fenrivel.hulovpn.views.ProtocolDialog;
import com.fenrivel.hulovpn.views.SpreadView;

import org.greenrobot.eventbus.Subscribe;

import timer.CostTimer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import app.util.AnalyticsLogger;
import util.BackPressHelper;
import app.util.DialogUtils;
import app.util.ExpiryParser;
import util.LinkUtils;
import util.ScreenUtils;
import app.util.ServerCache;
import app.util.ToastUtils;

import events.AdmobShowEvent;
import events.AuthErrorEvent;
import events.BackFromReportEvent;
import events.CooldownEvent;
import events.ForbiddenEvent;
import events.RefreshStateEvent;
import events.ServerListRefreshEvent;
import events.VpnDisconnectEvent;

import app.settings.AdManager;
import app.settings.RemoteConfigManager;
import app.settings.ServerListManager;

import core.NetworkInfo;
import app.core.ServerPinger;
import app.core.SilentRequester;

import app.core.ActivityTracker;

import ads.AdLoader;
import ads.RewardedCallback;

import adsdk.AdmobManager;

import app.log.AppLog;

import app.ads.AdSession;

import image.ImageLoader;

import app.billing.PurchaseInfo;
import app.billing.VipCancelEvent;

import app.net.DnsPresets;

import app.prefs.impl.ContextInitializer;

import vpn.VpnManager;

import utils.ColorUtils;

import org.greenrobot.eventbus.ThreadMode;
import org.strongswan.android.logic.VpnStateService;

public class MainActivity extends BaseActivity implements VpnStateService.VpnStateListener {
    /**
     * Holds the first-connection flag, protocol acceptance, the connect and disconnect timestamps
     * and the disconnect counter; it must exist before refreshState runs in initViews.
     */
    private ContextInitializer preferences;
    /**
     * Owns the service binding. getService() stays null until binding completes, which is why most
     * callers check it first.
     */
    private VpnManager vpnManager;

    private ImageView moreButton;
    private ProgressWheel loadingWheel;

    private BillingClientLifecycle billingLifecycle;
    private View tipsLayout;
    private TextView tipsText;
    /**
     * True between onStart and onStop; onServiceBound syncs the UI with the service only while it
     * is true.
     */
    private boolean isStarted = false;

    /**
     * Failure records keyed by serverDomain. Entries are only added or updated, so a domain's
     * connectCount keeps growing across attempts for the life of this activity.
     */
    private HashMap<String, ConnectResult> connectResults = new HashMap<>();
    /**
     * Built on the main thread as a field initializer, so its posts run there. Ad polling, the
     * delayed report step and SDK init results all go through it, and
     * removeCallbacksAndMessages(null) drops them together.
     */
    private MainHandler mainHandler = new MainHandler();
    /**
     * Reset and rescheduled after each connect ad outcome or report. It is only reset on
     * disconnect and destroy.
     */
    private SilentRequester silentRequester;

    /**
     * Binds the VPN service before anything else. The service listener is only registered later,
     * from onServiceBound. refreshState and updateBanner touch views, so the views looked up in
     * findViews must already be bound.
     */
    @Override
    protected void initViews() {
        Context context = getApplicationContext();

        // vpnListener is a field initializer, so it is already set when passed here.
        vpnManager = new VpnManager(context, vpnListener);
        vpnManager.bind();

        // As a lifecycle observer, the billing client follows this activity's lifecycle events.
        billingLifecycle = BillingClientLifecycle.getInstance(getApplication());
        getLifecycle().addObserver(billingLifecycle);

        preferences = new ContextInitializer(this.activity);
        costTimer = new CostTimer();

        // updateStatusView reads these colors, so they must be resolved before refreshState below.
        colorWhite = ColorUtils.getColor(this, R.color.white);
        colorRed = ColorUtils.getColor(this, R.color.common_red_color);
        colorYellow = ColorUtils.getColor(this, R.color.common_yellow_color);

        silentRequester = new SilentRequester();

        refreshState();
        // inForeground is true here and in onResume, false in onPause.
        // When it is false, reports are parked in lastServer and not opened.
        ServerListManager.getInstance().inForeground.set(true);

        // This runs the consent request and shows the consent form if
        // required. Failures are logged and never block startup.
        requestConsent();
        // Returns early until the ad SDK reports init state 2; an AdmobShowEvent calls it again
        // later.
        updateBanner();

    }

    @Override
    protected void findViews() {
        statusText = findViewById(R.id.tvStatus);
        loadingWheel = findViewById(R.id.pwLoading);
        moreButton = findViewById(R.id.ivMore);
        titleText = findViewById(R.id.tvTitle);
        costTimeText = findViewById(R.id.tvCostTime);
        connectTypeText = findViewById(R.id.tvConnectType);
        connectButton = findViewById(R.id.ivConnect);
        connectLayout = findViewById(R.id.layoutConnect);
        countryFlag = findViewById(R.id.ivCountryFlag);
        serverNameText = findViewById(R.id.tvServerName);
        serverLayout = findViewById(R.id.layoutServer);
        tapLayout = findViewById(R.id.layoutTap);
        spreadView = findViewById(R.id.spreadView);
        adLayout = findViewById(R.id.layoutAd);
        tipsLayout = findViewById(R.id.layoutTips);
        tipsText = findViewById(R.id.tvTips);
        pingListScroll = findViewById(R.id.svPingList);
        pingListText = findViewById(R.id.tvPingList);
        vipButton = this.findViewById(R.id.ivVip);

        // The VIP button shows for every user; a tap opens PaymentActivity.
        vipButton.setVisibility(View.VISIBLE);

        // 测试显示
        if (SwanApplication.getInstance().isTestMode()) {
            // The ping diagnostics panel is only visible in test mode; updatePingList fills it
            // only in test mode as well.
            pingListScroll.setVisibility(View.VISIBLE);
        } else {
            pingListScroll.setVisibility(View.GONE);
        }

        // 初始化标题
        updateTitle();
    }

    @Override
    protected void initClickListeners() {
        // Every clickable view shares clickListener, which dispatches on the view id; five of
        // these views all trigger the connect action.
        moreButton.setOnClickListener(clickListener);
        connectButton.setOnClickListener(clickListener);
        loadingWheel.setOnClickListener(clickListener);
        connectLayout.setOnClickListener(clickListener);
        statusText.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        tapLayout.setOnClickListener(clickListener);
        costTimeText.setOnClickListener(clickListener);
        serverLayout.setOnClickListener(clickListener);
        vipButton.setOnClickListener(clickListener);
    }

    /**
     * Before the first connect, the tap hint replaces the status text. A missing key counts as a
     * first connect, and connectWithPing clears the flag.
     */
    public void updateFirstConnectTip() {
        boolean isFirstConnect = preferences.getBoolean("first_connection", true);
        if (isFirstConnect) {
            tapLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
        } else {
            tapLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main);
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    public static void launchWithFlags(Activity activity, int flags) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(flags);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 disconnects. 102 opens the connected report when the service is bound.
        // 110 only logs whether the result was OK, cancelled or something else.
        if (requestCode == 100) {
            disconnectVpn();
        } else if (requestCode == 102) {
            if (vpnManager.getService() != null) {
                showReport(vpnManager.getService().getServer(), 6);
            }
        } else if (requestCode == 110) {
            if (resultCode == RESULT_OK) {
                AppLog.log(ServerListManager.class.getSimpleName(), "应用内更新成功");
            } else if (resultCode == RESULT_CANCELED) {
                AppLog.log(ServerListManager.class.getSimpleName(), "应用内更新，用户取消");
            } else {
                AppLog.log(ServerListManager.class.getSimpleName(), "应用内更新，遇到错误");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This activity is removed from the service's listeners before the binding is released.
        if (vpnManager.getService() != null) {
            vpnManager.getService().unregisterListener(this);
        }
        vpnManager.unbind();

        if (silentRequester != null) {
            silentRequester.reset();
        }

        // Drops queued ad polling, the delayed report step and SDK init tasks, which would
        // otherwise touch a destroyed screen.
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        AdManager.getInstance().release();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object e) {
        if (e instanceof SmartServer) {
            // SmartServer events are ignored by this screen.
            return;
        }

        if (e instanceof HaloServerTitle) {
            // A location was chosen. The display is refreshed, then the reconnect runs right away
            // if the protocol was already accepted, or later from the dialog's accept action.
            resetConnectingState();
            updateServerDisplay();
            updatePingList();

            // 协议处理
            boolean protocolHandled = ensureProtocolAccepted(new Runnable() {
                @Override
                public void run() {
                    resetConnection();
                }
            });

            if (protocolHandled) {
                resetConnection();
            }
        } else if (e instanceof HaloServer) {
            // A single server was picked in the server list: connect to that server itself.
            HaloServer server = (HaloServer) e;
            // A VIP server needs a paid plan, as a VIP location does: the payment screen, nothing selected.
            if (server.isVipServer() && !ServerListManager.getInstance().isPaidPlan()) {
                PaymentActivity.start(activity);
                return;
            }
            // The picked server becomes the current one before connecting, so handleConnectError
            // treats its failures as current-server failures.
            ServerListManager.getInstance().setCurrentServer(server);
            updateServerDisplay();
            Runnable connect = new Runnable() {
                @Override
                public void run() {
                    // The accept action may run later from the dialog, so the service check is
                    // made inside it.
                    if (vpnManager.getService() != null) {
                        connectServer(server);
                    }
                }
            };
            if (ensureProtocolAccepted(connect)) {
                connect.run();
            }
        } else if (e instanceof VpnDisconnectEvent) {
            // Forces state 4 and marks the service DISABLED without waiting for a service
            // callback.
            setConnectState(4);
            if (vpnManager.getService() != null) {
                vpnManager.getService().setState(VpnStateService.State.DISABLED);
            }

            updateServerDisplay();
            updateStatusView();
        } else if (e instanceof RefreshStateEvent) {
            refreshState();
        } else if (e instanceof ServerListRefreshEvent) {
            // A silent list refresh only shows a toast, and only in test mode.
            if (SwanApplication.getInstance().isTestMode()) {
                ToastUtils.showShortToast("首页：静默刷新");
            }
        } else if (e instanceof AuthErrorEvent) {
            refreshState();
            showCountryLimitDialog();
        } else if (e instanceof ForbiddenEvent) {
            // Shows the server-supplied message; confirming opens the link and closes every
            // activity.
            ForbiddenEvent forbiddenEvent = (ForbiddenEvent) e;
            showErrorDialog(forbiddenEvent.detail, forbiddenEvent.link);
        } else if (e instanceof PurchaseInfo) {
            // Both a purchase and a cancellation refresh the title. The banner is removed only if
            // a paid plan is now active.
            updateTitle();

            if (ServerListManager.getInstance().isPaidPlan()) {
                adLayout.removeAllViews();
            }
        } else if (e instanceof VipCancelEvent) {
            updateTitle();

            if (ServerListManager.getInstance().isPaidPlan()) {
                adLayout.removeAllViews();
            }
        } else if (e instanceof BackFromReportEvent) {
            AppLog.log("MainActivity", "BackFromReport");
        } else if (e instanceof AdmobShowEvent) {
            AppLog.log("MainActivity", "IsAdmobShow");
            // The ad SDK is ready now, so the banner can be loaded.
            updateBanner();
        } else if (e instanceof CooldownEvent) {
            AppLog.log("MainActivity", "RequestAdView");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. All activities finish only when BackPressHelper says to exit,
        // so back never finishes this screen alone.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BackPressHelper.shouldExit(this)) {
                ActivityTracker.getInstance().finishAll();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ServerListManager.getInstance().inForeground.set(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When already connected (state 6), the timer is restarted if it is hidden, and the status
        // view is redrawn if the wheel is showing.
        if (ServerListManager.getInstance().serverState == 6) {
            // 倒计时是否丢失
            if (costTimeText.getVisibility() != View.VISIBLE) {
                AppLog.log(MainActivity.class.getSimpleName(), "VPN_CONNECTED 倒计时修复");

                costTimer.start(this, costTimeListener);
                costTimeText.setVisibility(View.VISIBLE);
            }

            if (loadingWheel.getVisibility() == View.VISIBLE) {
                AppLog.log(MainActivity.class.getSimpleName(), "VPN_CONNECTED 修复");

                updateStatusView();
            }
        }

        AdLoader.getInstance().resumeAds(this);

        // May send the user to the splash screen or open a report parked in lastServer.
        onResumeChecks();

        // Resumes the timer paused in onStop.
        if (costTimer != null) {
            costTimer.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;

        // Logged on every start, not only on the first launch.
        AnalyticsLogger.logOpenMainPage();
    }

    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;

        if (costTimer != null) {
            costTimer.pause();
        }
    }

    /**
     * Service listener callback; all handling is in syncVpnState.
     */
    @Override
    public void stateChanged() {
        syncVpnState();
    }

    public void syncVpnState() {
        // Without a server list, no state is mapped and nothing is updated.
        if (!ServerListManager.getInstance().hasServers()) {
            return;
        }

        // Reached only from stateChanged or from onServiceBound after its null check, so the
        // service is bound here.
        long vpnConnectionID = vpnManager.getService().getConnectionID();
        VpnStateService.ErrorState error = vpnManager.getService().getErrorState();
        HaloServer server = vpnManager.getService().getServer();

        String serverDesc = "";
        if (server != null) {
            serverDesc = " " + server.serverDomain + " " + server.serverProtocol;
        }

        AppLog.log("connectionID", "connectionID: " + vpnConnectionID + " vpnConnectIndex:" + ServerListManager.getInstance().serverIndex + " serverDomain: " + serverDesc);

        // 有错误时，断开连接
        if (handleConnectError(server, vpnConnectionID, error)) {
            return;
        }

        VpnStateService.State vpnState = vpnManager.getService().getState();

        AppLog.log(MainActivity.class.getSimpleName(), vpnState.name());

        switch (vpnState) {
            case DISCONNECTING:
                // Disconnecting: state 7, the timer is hidden and the disconnect time is saved.
                setConnectState(7);
                costTimeText.setVisibility(View.INVISIBLE);
                preferences.putLong("disconnect_time", System.currentTimeMillis());

                break;
            case CONNECTED:
                // connectedStage 2 means prepareReport already ran. Only the connected UI and the
                // timer are restored; the first-connect work is not repeated.
                if (ServerListManager.getInstance().connectedStage.get() == 2) {
                    resetConnectingState();
                    updateServerDisplay();

                    updateServerInfo(server);
                    setConnectState(6);
                    costTimeText.setVisibility(View.VISIBLE);

                    costTimer.start(this, costTimeListener);
                    break;
                }

                // 特殊处理 首次连接成功
                if (ServerListManager.getInstance().connectedStage.get() == 0) {
                    // 是否可以处理连接成功事件
                    boolean canConnected = ServerListManager.getInstance().updateConnectStep(server, 6);
                    // connectedStage 0 marks the first CONNECTED since connectServer. When
                    // updateConnectStep refuses it, the stage stays 0, so a later callback can
                    // take this branch again.
                    if (!canConnected) {
                        break;
                    }

                    if (AdManager.getInstance().adShownCount.get() > 0) {
                        AdManager.getInstance().adShownCount.set(0);
                    }

                    // 已经处理过了
                    ServerListManager.getInstance().connectedStage.set(1);
                    // Stage 1 was just set, so later CONNECTED callbacks skip both branches until
                    // prepareReport sets 2; they only reach updateStatusView.
                    preferences.putLong("connected_time", System.currentTimeMillis());
                    ServerListManager.getInstance().requestCount.set(0);

                    // updateStatusView also sets connectedFlag in state 6 and clears it in state
                    // 4.
                    AdLoader.getInstance().connectedFlag.set(true);

                    AdManager.getInstance().onVpnConnected();

                    // Paid plans skip ads. The report opens at once, or is parked in lastServer
                    // for onResumeChecks when in the background.
                    if (ServerListManager.getInstance().isPaidPlan()) {
                        AppLog.log("MainActivity", "vip用户，连接成功直接去报告页");

                        // vip重置
                        if (silentRequester != null) {
                            silentRequester.reset();
                            silentRequester.scheduleRequest();
                        }

                        prepareReport();

                        if (ServerListManager.getInstance().inForeground.get()) {
                            showReport(server, 6);
                        } else {
                            AppLog.log(MainActivity.class.getSimpleName(), "显示报告，但不在前台，等待进入页面恢复");
                            ServerListManager.getInstance().lastServer = server;
                        }
                    } else if (ServerListManager.getInstance().isCountryAllowed()) {
                        // The allowed-country path loads with loadAdAfterInit and gets the init
                        // result through SdkInitCallback; the other path below uses loadAdNow and
                        // LoadAdCallback. The first-init flag is read fresh each time, and while
                        // it is false, state 9 shows the SDK-initializing tip.
                        boolean firstInitDone = new ContextInitializer(SwanApplication.getAppContext()).getFlag("first_init_sdk_v7");

                        if (AdLoader.getInstance().isSdkInitialized()) {
                            AppLog.log("Session", "广告sdk初始化全部完成");

                            AdLoader.getInstance().loadAdAfterInit();
                            showInterstitialThenReport(server);
                        } else {
                            if (!firstInitDone) {
                                // 显示初始化中
                                setConnectState(9);
                                updateStatusView();
                            }

                            AppLog.log(MainActivity.class.getSimpleName(), "目标国家，连接成功后初始化广告");
                            AdLoader.getInstance().initSdk(firstInitDone, new SdkInitCallback(this, server));
                        }
                    } else {
                        AppLog.log(MainActivity.class.getSimpleName(), "非目标国家，连接后展示广告");

                        if (AdLoader.getInstance().isSdkInitialized()) {
                            AppLog.log("Session", "广告sdk初始化全部完成");

                            AdLoader.getInstance().loadAdNow();
                            showInterstitialThenReport(server);
                        } else {
                            boolean firstInitDone = new ContextInitializer(SwanApplication.getAppContext()).getFlag("first_init_sdk_v7");
                            if (!firstInitDone) {
                                // 显示初始化中
                                setConnectState(9);
                                updateStatusView();
                            }

                            AppLog.log(MainActivity.class.getSimpleName(), "非目标国家，没有初始化完成，在走一次初始化流程");

                            AdLoader.getInstance().initSdk(firstInitDone, new LoadAdCallback(this, server));
                        }
                    }

                    // Stores a success time for this IP; handleConnectError records a failure by
                    // passing the two times the other way round.
                    if (server != null) {
                        ServerCache.recordServerResult(server.serverIp, System.currentTimeMillis(), 0L);
                    }
                    AnalyticsLogger.logConnectSuccess();
                }

                break;
            case CONNECTING:
                // Connecting: state 5 and the start time are set, and the server name is redrawn
                // with its connecting suffix.
                setConnectState(5);
                preferences.putLong("start_connect_time", System.currentTimeMillis());

                // 特殊处理 开始连接
                resetConnectingState();

                updateServerDisplay();
                updateServerInfo(server);

                break;
            case DISABLED:
                // Disabled: state 4 is set, the timer is hidden and the disconnect time is saved,
                // even when updateConnectStep refuses the step.
                setConnectState(4);
                costTimeText.setVisibility(View.INVISIBLE);
                preferences.putLong("disconnect_time", System.currentTimeMillis());

                // 是否可以处理断开连接事件
                boolean canDisconnected = ServerListManager.getInstance().updateConnectStep(server, 4);
                if (canDisconnected) {
                    String disconnectCountText = preferences.getString("disconnect_success_time_v2");
                    // The counter is stored as a decimal string: a parsed count of 3 is written
                    // back as "4".
                    int disconnectCount = ExpiryParser.parseCount(disconnectCountText);
                    disconnectCount++;

                    preferences.putString("disconnect_success_time_v2", "" + disconnectCount);

                    if (silentRequester != null) {
                        silentRequester.reset();
                    }

                    // vpnStarted is cleared only for an accepted disconnect step, after which
                    // checkAdCooldown may load a new ad on resume.
                    ServerListManager.getInstance().vpnStarted = false;
                }

                updateServerDisplay();

                break;
            default:
                break;
        }
        // Runs for every state, including the stage-1 break and unknown states.
        updateStatusView();
    }

    private boolean handleConnectError(HaloServer server, long vpnConnectionID, VpnStateService.ErrorState error) {
        // Acts only on a real error with a known server; otherwise it returns false and
        // syncVpnState handles the state as usual.
        if (error != VpnStateService.ErrorState.NO_ERROR && server != null) {
            // Example: country "Japan", city "Tokyo" and name "JP-3" give "Japan - Tokyo(JP-3)"; a
            // name equal to the country adds nothing.
            String serverTitle = server.serverCountry + " - " + server.serverCity;
            if (server.serverCountry != null && server.serverName != null && !server.serverCountry.equals(server.serverName)) {
                serverTitle += "(" + server.serverName + ")";
            }

            ConnectResult result = null;
            if (connectResults.containsKey(server.serverDomain)) {
                result = connectResults.get(server.serverDomain);
            }
            if (result == null) {
                result = new ConnectResult();
                connectResults.put(server.serverDomain, result);
            }
            result.server = server;
            result.error = error;
            // Counts every error callback for this domain, so the threshold below counts repeats
            // of the same server.
            result.connectCount++;

            String errorText = getString(R.string.error_format, getString(vpnManager.getService().getErrorText()));
            AppLog.log(MainActivity.class.getSimpleName(), serverTitle + " connect count: " + result.connectCount + ", " + errorText);
            AnalyticsLogger.logConnectFailed(error.name());

            // 非VL协议的服务器多次出现通用或解析错误时，不再切换下一个服务器，而是提示错误
            boolean tryNextServer;
            // Example: a non-VL server fails with LOOKUP_FAILED. At count 1 it moves on; at count
            // 2 it stops with the dialog. VL protocols and every other error always move on.
            if (!"VL".equals(server.serverProtocol) && !"VL-X".equals(server.serverProtocol)
                    && !"VL-R".equals(server.serverProtocol)
                    && (error == VpnStateService.ErrorState.GENERIC_ERROR || error == VpnStateService.ErrorState.LOOKUP_FAILED)
                    && result.connectCount >= 2) {
                tryNextServer = false;
            } else {
                tryNextServer = true;
            }

            // The server is marked failed so that onNoServerAvailable can tell when the whole
            // location is used up. pingResult2 -1 shows in the test ping list as its own case.
            if (tryNextServer) {
                ServerListManager.getInstance().failedIps.add(server.serverIp);
                server.pingResult2 = -1;
                ServerCache.recordServerResult(server.serverIp, 0L, System.currentTimeMillis());
            }

            // Errors from a server other than the current one are only recorded, and false is
            // returned for them.
            if (ServerListManager.getInstance().getCurrentServer() != null
                    && server.serverDomain.equals(ServerListManager.getInstance().getCurrentServer().serverDomain)) {
                AnalyticsLogger.logCurrentServerError(error.name());
                AnalyticsLogger.logConnectIndex(ServerListManager.getInstance().serverIndex);

                if (tryNextServer) {
                    HaloServer nextServer = ServerListManager.getInstance().getNextServer();
                    // requestCount is incremented before the check. With maxRetries 3, the first
                    // two failures connect the next server and the third gives up.
                    int retries = ServerListManager.getInstance().requestCount.addAndGet(1);
                    if (nextServer != null && retries < ServerListManager.getInstance().maxRetries) {
                        connectServer(nextServer);
                    } else {
                        // Giving up: the flags are set, the disconnect starts and the no-server
                        // dialog is shown.
                        ServerListManager.getInstance().vpnStarted = true;
                        ServerListManager.getInstance().connectFailed = true;
                        if (vpnManager.getService() != null) {
                            vpnManager.getService().startDisconnect();
                        }
                        onNoServerAvailable();
                    }
                    AppLog.log(MainActivity.class.getSimpleName(), serverTitle + " fail,connectNextServer");
                    // Returns false even after switching, so syncVpnState still applies this
                    // callback's state.
                    return false;
                }

                // OK does nothing and Cancel has no action, so the dialog only informs; the
                // disconnect below runs either way.
                ConfirmDialog dialog = new ConfirmDialog(activity);
                dialog.setContent(serverTitle, errorText, getString(R.string.dialog_ok),
                        getString(R.string.dialog_cancel), new Runnable() {
                            @Override
                            public void run() {
                            }
                        }, null);
                dialog.show();

                // Setting vpnStarted before disconnecting makes the next checkAdCooldown skip
                // loading an ad.
                ServerListManager.getInstance().vpnStarted = true;
                disconnectVpn();
                return true;
            }
        }
        return false;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ivConnect:
                case R.id.layoutConnect:
                case R.id.tvStatus:
                case R.id.layoutTap:
                case R.id.pwLoading:
                    // Each connect target logs the click. It then stops on a country limit,
                    // retries the full fetch after an API failure (state 3), or toggles the
                    // connection once the protocol is accepted.
                    AnalyticsLogger.logClickConnect();

                    // 限制地区
                    if (ServerListManager.getInstance().accountStatus == 100) {
                        showCountryLimitDialog();
                        return;
                    }

                    if (ServerListManager.getInstance().serverState == 3) {
                        startConnectFlow();
                        return;
                    }

                    // 弹框
                    boolean protocolHandled = ensureProtocolAccepted(new Runnable() {
                        @Override
                        public void run() {
                            toggleConnection();
                            AnalyticsLogger.logAccept();
                        }
                    });

                    if (protocolHandled) {
                        toggleConnection();
                    }

                    break;
                case R.id.layoutServer:
                    // 限制地区
                    if (ServerListManager.getInstance().accountStatus == 100) {
                        showCountryLimitDialog();
                        return;
                    }

                    // The server list opens only once servers are loaded.
                    if (ServerListManager.getInstance().hasServers()) {
                        ServerGroupActivity.start(MainActivity.this.activity);
                    }
                    break;
                case R.id.ivMore:
                    AboutActivity.start(MainActivity.this.activity);
                    break;
                case R.id.ivVip:
                    PaymentActivity.start(MainActivity.this.activity);
                    break;
                case R.id.tvCostTime:
                    // The timer opens the connected report only in state 6 with a bound service.
                    if (ServerListManager.getInstance().serverState == 6 &&
                            vpnManager.getService() != null) {
                        HaloServer server = vpnManager.getService().getServer();
                        ReportActivity.start(activity, server, ServerListManager.getInstance().serverState);
                    }
                    break;
                case R.id.tvTitle:
                    // In test mode only, the title opens the ad test screen.
                    if (SwanApplication.getInstance().isTestMode()) {
                        AdViewActivity.start(activity);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private CostTimer costTimer;
    /**
     * Each tick writes the formatted elapsed time; start is called again every time the connected
     * UI is restored.
     */
    private CostTimer.TickListener costTimeListener = new CostTimer.TickListener() {
        @Override
        public void onTick(long cost, String date) {
            costTimeText.setText(date);
        }
    };

    private VpnManager.Listener vpnListener = new VpnManager.Listener() {
        @Override
        public void onServiceBound() {
            // 状态监听
            if (vpnManager.getService() != null) {
                // Unregistering first keeps a rebind from adding this activity twice; the sync
                // below runs only between onStart and onStop.
                vpnManager.getService().unregisterListener(MainActivity.this);
                vpnManager.getService().registerListener(MainActivity.this);
                if (isStarted) {
                    syncVpnState();
                }
            }
        }

        @Override
        public void onServiceUnbound() {

        }
    };

    /**
     * handleMessage only calls through to Handler; the class is used for posts and their
     * cancellation.
     */
    static class MainHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
        }
    }

    /**
     * Empty body: refreshState calls it on accountStatus 100 and then returns.
     */
    public void onCountryLimit() {
    }

    /**
     * Clears interstitialShown so one interstitial may show for the new connection. Pending ad polling
     * and delayed report steps are dropped before connecting again.
     */
    private void resetConnection() {
        // 重置
        ServerListManager.getInstance().interstitialShown.set(false);
        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }

        beginConnect();

        AnalyticsLogger.logConnect();
    }

    /**
     * Paid plans get " VIP" appended to the app name.
     */
    private void updateTitle() {
        if (ServerListManager.getInstance().isPaidPlan()) {
            String title = getString(R.string.app_name);
            title += " VIP";
            titleText.setText(title);
        } else {
            titleText.setText(getString(R.string.app_name));
        }
    }

    /**
     * Views bound in findViews and read by updateStatusView, updateServerInfo and the click
     * handler.
     */
    private SpreadView spreadView;

    private ImageView connectButton;
    private ImageView vipButton;
    private TextView titleText;
    private TextView statusText;
    private TextView costTimeText;
    private TextView connectTypeText;
    private View connectLayout;
    private View tapLayout;
    private ImageView countryFlag;
    private TextView serverNameText;
    private View serverLayout;
    private LinearLayout adLayout;
    private ScrollView pingListScroll;
    private TextView pingListText;

    /**
     * Resolved in initViews for updateStatusView: white by default, yellow once servers load, red
     * for the API failure and the country limit.
     */
    private int colorWhite;
    private int colorRed;
    private int colorYellow;

    private void updateServerInfo(HaloServer server) {
        HaloServerTitle title = ServerListManager.getInstance().currentTitle;
        int serverIndex = ServerListManager.getInstance().serverIndex;

        // A null server, or one with id 0 or below, leaves the current flag and text unchanged.
        if (server == null || server.id <= 0) {
            return;
        }

        // 国旗
        String flagUrl = "file:///android_asset/flagicons/" + server.serverCountryCode.toUpperCase() + ".png";
        // Image loading is skipped once the activity is destroyed, since posted view callbacks can
        // still reach this method.
        if (!isDestroyed()) {
            ImageLoader.loadAsset(activity, flagUrl, countryFlag);
        }

        String serverName = "";

        // 测试模式
        boolean asTestMode = SwanApplication.getInstance().isTestMode();
        String protocolName = "";
        // Test-mode prefix while connecting or connected: serverIndex 7 with 5 useful servers
        // gives "(3/5)" in connectType 1, or "(3)" otherwise.
        if (asTestMode && title != null && title.usefulHaloServers != null && title.usefulHaloServers.size() > 0) {
            if (ServerListManager.getInstance().serverState == 5 || ServerListManager.getInstance().serverState == 6) {
                if (title.connectType == 1) {
                    serverName += "(" + (serverIndex % title.usefulHaloServers.size() + 1) + "/" + title.usefulHaloServers.size() + ")";
                } else {
                    serverName += "(" + (serverIndex % title.usefulHaloServers.size() + 1) + ")";
                }
            }

            protocolName += " " + server.serverProtocol;
        }

        // 组合
        serverName += server.serverCountryCode + " - ";
        // Example result: "JP - Tokyo", or "(3/5)JP - Tokyo VL" in test mode.
        serverName += server.serverCity + protocolName;

        // 监听国家与实际
        if (ServerListManager.getInstance().serverState == 5 || ServerListManager.getInstance().serverState == 6) {
            // The server name is appended only in states 5 and 6, and only when it differs from
            // the country.
            if (server.serverCountry != null && server.serverName != null && !server.serverCountry.equals(server.serverName)) {
                serverName += "(" + server.serverName + ")";
            }
        }

        serverNameText.setText(serverName);
    }

    /**
     * OK closes every activity, so the app cannot be used past this dialog.
     */
    public void showCountryLimitDialog() {
        String title = activity.getString(R.string.dialog_warn);
        String message = activity.getString(R.string.main_country_limit);
        String buttonText = activity.getString(R.string.dialog_ok);

        DialogUtils.showSingleDialog(activity, title, message, buttonText, new Runnable() {
            @Override
            public void run() {
                ActivityTracker.getInstance().finishAll();
            }
        });
    }

    /**
     * Confirming logs the action, opens the given link, then closes every activity.
     */
    public void showErrorDialog(String message, String link) {
        String title = activity.getString(R.string.dialog_warn);
        String buttonText = activity.getString(R.string.dialog_ok);

        DialogUtils.showSingleDialog(activity, title, message, buttonText, new Runnable() {
            @Override
            public void run() {
                AnalyticsLogger.logForbiddenConfirm();
                LinkUtils.open(MainActivity.this, link);
                ActivityTracker.getInstance().finishAll();
            }
        });
    }

    /**
     * Package-private bridges that let the listener and task classes in this package reach this
     * activity's private members.
     */
    static MainHandler getMainHandler(MainActivity activity) {
        return activity.mainHandler;
    }

    static void showAdThenReportFrom(MainActivity activity, HaloServer server) {
        activity.showInterstitialThenReport(server);
    }

    static void disconnectFrom(MainActivity activity) {
        activity.disconnectVpn();
    }

    static void showReportFrom(MainActivity activity, HaloServer server, int state) {
        activity.showReport(server, state);
    }

    static void reportAfterAd(MainActivity activity, AdSession session, HaloServer server) {
        activity.postReport(session, server);
    }

    private void onResumeChecks() {
        // Foreground is set first, so reports decided after this point open directly rather than
        // being parked.
        ServerListManager.getInstance().inForeground.set(true);
        checkAdCooldown();
        // A forbidden event kept by AdManager is shown again on every resume.
        if (AdManager.getInstance().forbiddenEvent != null) {
            showErrorDialog(AdManager.getInstance().forbiddenEvent.detail, AdManager.getInstance().forbiddenEvent.link);
        }
        ServerListManager.getInstance().refreshIfStale(null);
        updatePingList();
        AppLog.log(MainActivity.class.getSimpleName(), "activityResume");
        // A pending ad opens the splash screen and skips the rest, including the parked report.
        if (ServerListManager.getInstance().pendingAd.get()) {
            AppLog.log(MainActivity.class.getSimpleName(), "有待展示广告");
            SplashActivity.startSplash(activity, true);
            return;
        }
        // An expired cooldown also opens the splash screen but, unlike the pending-ad case, the
        // checks go on.
        if (AdManager.getInstance().cooldownExpired.get()) {
            AppLog.log(MainActivity.class.getSimpleName(), "首页冷却时间超过1分钟");
            SplashActivity.startSplash(activity, true);
        }
        // A report parked in lastServer while in the background opens now with the current
        // serverState; openReport then clears it.
        if (ServerListManager.getInstance().lastServer != null) {
            AppLog.log(MainActivity.class.getSimpleName(), "显示报告，从进入页面恢复");
            showReport(ServerListManager.getInstance().lastServer, ServerListManager.getInstance().serverState);
        }
    }

    /**
     * Polling step for the wait path of showInterstitialThenReport. Every ad outcome opens the
     * connect report through the callbacks.
     */
    private void waitForAdAfterConnect(HaloServer server) {
        boolean adShown;
        // Before the timeout, an ad is shown only when it is ready.
        if (!isAdWaitTimeout() && AdLoader.getInstance().isAdReady()) {
            AppLog.log(MainActivity.class.getSimpleName(), "checkAdAfterConnectSuccess 优先级高的插屏广告");
            adShown = AdLoader.getInstance().showAd(this, new RewardedCallback() {
                @Override
                public void onAdShown(AdSession session) {
                    showReport(server, 6);
                }

                @Override
                public void onAdDismissed(AdSession session) {
                    showReport(server, 6);
                }

                @Override
                public void onAdFailed(AdSession session) {
                    showReport(server, 6);
                }
            }, "homeToConnect");
        } else {
            adShown = false;
        }

        // Once the wait has timed out, showing is tried once more without the readiness check;
        // AdLoader's return value decides the next step.
        if (isAdWaitTimeout()) {
            AppLog.log(MainActivity.class.getSimpleName(), "checkAdAfterConnectSuccess 超时直接返回插屏广告");
            adShown = AdLoader.getInstance().showAd(this, new RewardedCallback() {
                @Override
                public void onAdShown(AdSession session) {
                    showReport(server, 6);
                }

                @Override
                public void onAdDismissed(AdSession session) {
                    showReport(server, 6);
                }

                @Override
                public void onAdFailed(AdSession session) {
                    showReport(server, 6);
                }
            }, "homeToConnect");
        }

        // An ad is on screen: prepareReport restores the connected UI and the interstitial is
        // marked shown, while the callbacks open the report.
        if (adShown) {
            AppLog.log(MainActivity.class.getSimpleName(), "显示广告");
            if (silentRequester != null) {
                silentRequester.reset();
                silentRequester.scheduleRequest();
            }
            prepareReport();
            ServerListManager.getInstance().interstitialShown.set(true);
            AnalyticsLogger.logWaitConnectedAdSuccess();
            return;
        }

        // Timed out without an ad: the report opens now, or is parked in lastServer while in the
        // background.
        if (isAdWaitTimeout()) {
            AppLog.log(MainActivity.class.getSimpleName(), "超过时间");
            prepareReport();
            if (silentRequester != null) {
                silentRequester.reset();
                silentRequester.scheduleRequest();
            }
            if (ServerListManager.getInstance().inForeground.get()) {
                showReport(server, 6);
            } else {
                ServerListManager.getInstance().lastServer = server;
            }
            AnalyticsLogger.logWaitConnectedAdFail();
            return;
        }

        // 每秒重新检查一次，直到广告可用或等待超时
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long waited = System.currentTimeMillis() - ServerListManager.getInstance().adWaitStart.get();
                AppLog.log(MainActivity.class.getSimpleName(), "等待广告" + waited / 1000L);
                // Re-entering through a mainHandler post lets resetConnection or onDestroy stop
                // the polling; with a 5 s wait it runs about five times.
                waitForAdAfterConnect(server);
            }
        }, 1000L);
    }

    /**
     * Returns true only if the protocol was already accepted; otherwise it shows the dialog, whose
     * accept runs onAccept later. Callers run the action themselves only on true, so one call
     * never runs it twice.
     */
    private boolean ensureProtocolAccepted(Runnable onAccept) {
        boolean accepted = preferences.getBoolean("is_accept_protocol", false);
        if (!accepted) {
            ProtocolDialog dialog = new ProtocolDialog(activity);
            dialog.setOnAccept(onAccept);
            dialog.show();
        }
        return accepted;
    }

    /**
     * Compares the time since adWaitStart with the configured wait: with 8 s configured, it turns
     * true once 8000 ms have passed. toggleConnection also uses it to decide whether a connecting
     * tap may cancel.
     */
    private boolean isAdWaitTimeout() {
        HaloServer server = null;
        if (vpnManager.getService() != null) {
            server = vpnManager.getService().getServer();
        }
        long elapsed = System.currentTimeMillis() - ServerListManager.getInstance().adWaitStart.get();
        long waitSeconds = RemoteConfigManager.getInstance().getAdWaitTimeSecond();
        // VL类协议使用单独的等待时长
        if (server != null && ("VL".equals(server.serverProtocol) || "VL-X".equals(server.serverProtocol)
                || "VL-R".equals(server.serverProtocol))) {
            waitSeconds = RemoteConfigManager.getInstance().getAdVlWaitTimeSecond();
        }
        return elapsed >= waitSeconds * 1000L;
    }

    /**
     * A null server means the queue is empty. Resetting connectedStage to 0 enables the one-time
     * handling of the next CONNECTED. After the first attempt, connectAttempts above 1 adds the
     * connecting tip.
     */
    private void connectServer(HaloServer server) {
        if (server == null) {
            onNoServerAvailable();
            return;
        }
        ServerListManager.getInstance().connectedStage.set(0);
        // Clearing vpnStarted lets checkAdCooldown load ads again on resume.
        ServerListManager.getInstance().vpnStarted = false;
        ServerListManager.getInstance().connectAttempts.incrementAndGet();
        logVpnAuthorization();
        updateServerInfo(server);
        // The service's state changes for this attempt come back through stateChanged.
        vpnManager.getService().startVpnService(activity, server);
        AnalyticsLogger.logQueueConnect();
    }

    /**
     * connectedStage 2 makes later CONNECTED callbacks only restore the UI. The switch to state 6
     * comes 400 ms later on mainHandler, so a reset or destroy cancels it.
     */
    private void prepareReport() {
        ServerListManager.getInstance().connectedStage.set(2);
        resetConnectingState();
        updateServerDisplay();
        // Uses the service's server, so the service must be bound here.
        updateServerInfo(vpnManager.getService().getServer());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppLog.log(MainActivity.class.getSimpleName(), "step：" + ServerListManager.getInstance().serverState);
                setConnectState(6);
                AppLog.log(MainActivity.class.getSimpleName(), "after step：" + ServerListManager.getInstance().serverState);
                costTimeText.setVisibility(View.VISIBLE);
                costTimer.start(MainActivity.this, costTimeListener);
                updateStatusView();
            }
        }, 400L);
    }

    /**
     * Used after a ping succeeds: state 5, then the next queued server; a null server leads to
     * onNoServerAvailable.
     */
    private void startConnect() {
        setConnectState(5);
        updateStatusView();
        connectServer(ServerListManager.getInstance().getNextServer());
    }

    /**
     * Posted so it runs on the main thread. adFinished is true only for a session with status 3,
     * and the report opens as a disconnect report (state 4).
     */
    private void postReport(AdSession session, HaloServer server) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean adFinished = session != null && session.status == 3;
                openReport(server, 4, adFinished);
            }
        });
    }

    /**
     * Clears interstitialShown and pendingConnection so the next connect starts fresh. The disconnect
     * time is recorded even when the service is unbound.
     */
    private void disconnectVpn() {
        if (vpnManager.getService() != null) {
            vpnManager.getService().startDisconnect();
        }
        AdManager.getInstance().lastDisconnectTime.set(System.currentTimeMillis());
        ServerListManager.getInstance().interstitialShown.set(false);
        ServerListManager.getInstance().pendingConnection = null;
    }

    private void showReport(HaloServer server, int state) {
        openReport(server, state, false);
    }

    /**
     * Clearing lastServer keeps onResumeChecks from reopening a report that has already opened.
     */
    private void openReport(HaloServer server, int state, boolean adFinished) {
        ReportActivity.open(activity, server, state, adFinished);
        ServerListManager.getInstance().lastServer = null;
    }

    /**
     * Tap action once the protocol is accepted. After an API failure it only refreshes; with no
     * bound service it shows a toast.
     */
    private void toggleConnection() {
        if (ServerListManager.getInstance().serverState == 3) {
            refreshState();
            return;
        }
        if (vpnManager.getService() == null) {
            ToastUtils.showShortToast(getString(R.string.main_vpn_service_null));
            return;
        }
        VpnStateService.State state = vpnManager.getService().getState();
        // Connected: the user is asked before disconnecting. OK runs DisconnectRunnable, and the
        // ad hint shows for allowed, excluded or restricted countries.
        if (state == VpnStateService.State.CONNECTED && ServerListManager.getInstance().serverState == 6) {
            ConfirmDialog dialog = new ConfirmDialog(activity);
            String cancelText = getString(R.string.dialog_cancel);
            String okText = getString(R.string.dialog_ok);
            String hint = getString(R.string.dialog_vpn_disconnect_hint);
            HaloServer server = vpnManager.getService().getServer();
            boolean showAdHint = ServerListManager.getInstance().isCountryAllowed()
                    || ServerListManager.getInstance().isExcludedCountry()
                    || ServerListManager.getInstance().isRestrictedCountry();
            dialog.setContentWithAdHint(getString(R.string.dialog_info), hint, okText, cancelText,
                    new DisconnectRunnable(this, server), null, showAdHint);
            dialog.show();
            return;
        }
        // Connecting: a tap cancels only after the ad wait window from adWaitStart has passed;
        // earlier taps do nothing.
        if (state == VpnStateService.State.CONNECTING) {
            if (isAdWaitTimeout()) {
                ServerListManager.getInstance().vpnStarted = true;
                disconnectVpn();
            }
        } else if (state == VpnStateService.State.DISABLED) {
            // Disabled: connects if servers are loaded. Other service states, such as
            // disconnecting, ignore the tap.
            if (!ServerListManager.getInstance().hasServers()) {
                ToastUtils.showShortToast(getString(R.string.main_uninitialized));
                return;
            }
            beginConnect();
            AnalyticsLogger.logConnect();
        }
    }

    /**
     * interstitialShown set means an interstitial already showed for this connection, so no second one
     * is shown until a reset. Each ad outcome opens the report.
     */
    private void showInterstitialThenReport(HaloServer server) {
        if (ServerListManager.getInstance().interstitialShown.get()) {
            AppLog.log(MainActivity.class.getSimpleName(), "之前展示过插屏广告，不在显示，等下次重置");
        }
        boolean adShown;
        // Shows an ad now only if none showed for this connection and one is ready.
        if (!ServerListManager.getInstance().interstitialShown.get() && AdLoader.getInstance().isAdReady()) {
            AppLog.log(MainActivity.class.getSimpleName(), "尝试获取有没有插屏");
            adShown = AdLoader.getInstance().showAd(this, new RewardedCallback() {
                @Override
                public void onAdShown(AdSession session) {
                    showReport(server, 6);
                    if (silentRequester != null) {
                        silentRequester.reset();
                        silentRequester.scheduleRequest();
                    }
                }

                @Override
                public void onAdDismissed(AdSession session) {
                    showReport(server, 6);
                    if (silentRequester != null) {
                        silentRequester.reset();
                        silentRequester.scheduleRequest();
                    }
                }

                @Override
                public void onAdFailed(AdSession session) {
                    showReport(server, 6);
                    if (silentRequester != null) {
                        silentRequester.reset();
                        silentRequester.scheduleRequest();
                    }
                }
            }, "homeToConnect");
            if (adShown) {
                ServerListManager.getInstance().interstitialShown.set(true);
            }
        } else {
            adShown = false;
        }

        if (!adShown) {
            // No ad yet: if none showed for this connection and a wait is configured, state 10
            // shows the waiting tip and polling starts. adWaitStart set here is what
            // isAdWaitTimeout measures.
            if (!ServerListManager.getInstance().interstitialShown.get() && RemoteConfigManager.getInstance().getAdWaitTimeSecond() > 0L) {
                ServerListManager.getInstance().adWaitStart.set(System.currentTimeMillis());
                if (ServerListManager.getInstance().serverState != 10) {
                    setConnectState(10);
                    updateStatusView();
                }
                waitForAdAfterConnect(server);
                AnalyticsLogger.logWaitConnectedAd();
                return;
            }
            // Either an ad already showed for this connection or no wait is configured, so the
            // report opens right away.
            prepareReport();
            if (ServerListManager.getInstance().inForeground.get()) {
                showReport(server, 6);
            } else {
                ServerListManager.getInstance().lastServer = server;
            }
            if (silentRequester != null) {
                silentRequester.reset();
                silentRequester.scheduleRequest();
            }
        } else {
            // An ad is on screen: the connected UI and timer are restored here, and the callbacks
            // open the report.
            setConnectState(6);
            updateStatusView();
            costTimeText.setVisibility(View.VISIBLE);
            costTimer.start(this, costTimeListener);
            if (silentRequester != null) {
                silentRequester.reset();
                silentRequester.scheduleRequest();
            }
        }
    }

    private void onNoServerAvailable() {
        // 当前列表中的服务器是否都已连接失败
        boolean allFailed = true;
        // With no current title the loop is skipped and allFailed stays true. Example: 3 servers
        // with 2 of their IPs in failedIps gives false.
        if (ServerListManager.getInstance().currentTitle != null) {
            for (HaloServer server : ServerListManager.getInstance().currentTitle.haloServers) {
                if (!ServerListManager.getInstance().failedIps.contains(server.serverIp)) {
                    allFailed = false;
                    break;
                }
            }
        }

        // In connectType 0, every server failing gives a retry-only dialog. Otherwise Cancel also
        // forces a re-ping and resets the retry count.
        if (ServerListManager.getInstance().connectType == 0) {
            // Posted through titleText so the view work runs on the UI thread; state 4 ends the
            // connecting display.
            titleText.post(new Runnable() {
                @Override
                public void run() {
                    ServerListManager.getInstance().serverState = 4;
                    loadingWheel.setVisibility(View.GONE);
                    updateStatusView();
                }
            });
            String message = getString(R.string.main_reconnect_api);
            if (allFailed) {
                DialogUtils.showSingleDialog(activity, getString(R.string.dialog_info), message,
                        getString(R.string.dialog_retry), new Runnable() {
                            @Override
                            public void run() {
                                startConnectFlow();
                            }
                        });
                return;
            }
            DialogUtils.showDoubleDialog(activity, getString(R.string.dialog_info), message,
                    getString(R.string.dialog_retry), getString(R.string.dialog_cancel), new Runnable() {
                        @Override
                        public void run() {
                            startConnectFlow();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            ServerListManager.getInstance().needPing.set(true);
                            ServerListManager.getInstance().requestCount.set(0);
                        }
                    });
            return;
        }

        // Other connect types, with every server failed: the user picks from the server list or
        // retries the whole flow.
        if (allFailed) {
            titleText.post(new Runnable() {
                @Override
                public void run() {
                    ServerListManager.getInstance().serverState = 4;
                    loadingWheel.setVisibility(View.GONE);
                    updateStatusView();
                }
            });
            String message = getString(R.string.dialog_queue_end);
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setContent(getString(R.string.dialog_info), message,
                    getString(R.string.title_server_list), getString(R.string.dialog_retry), new Runnable() {
                        @Override
                        public void run() {
                            ServerGroupActivity.start(MainActivity.this.activity);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            startConnectFlow();
                        }
                    });
            dialog.show();
            return;
        }

        if (ServerListManager.getInstance().connectType == 0) {
            pingAllServers();
            return;
        }
        // Some servers remain untried: the current location is re-pinged and the connect resumes.
        pingCurrentTitle();
    }

    /**
     * Redraws status and ping list. On a country limit it stops there; the first-connect hint is
     * updated only in state 2.
     */
    private void refreshState() {
        updateStatusView();
        updatePingList();
        if (ServerListManager.getInstance().accountStatus == 100) {
            onCountryLimit();
            return;
        }
        if (ServerListManager.getInstance().serverState == 2) {
            updateFirstConnectTip();
        }
    }

    /**
     * State 1 while the current location's servers are pinged; on success the connect resumes on
     * the UI thread.
     */
    private void pingCurrentTitle() {
        setConnectState(1);
        updateStatusView();
        ServerPinger.pingTitleServers(ServerListManager.getInstance().currentTitle, new ServerListManager.ServerListCallback() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onSuccess(List list) {
                titleText.post(new Runnable() {
                    @Override
                    public void run() {
                        // connectFailed is cleared before reconnecting.
                        ServerListManager.getInstance().connectFailed = false;
                        startConnect();
                        updatePingList();
                    }
                });
            }
        });
    }

    /**
     * Like pingCurrentTitle, but pings every server and shows state 8.
     */
    private void pingAllServers() {
        setConnectState(8);
        updateStatusView();
        ServerPinger.pingAll(false, new ServerListManager.ServerListCallback() {
            @Override
            public void onError(String message) {
            }

            @Override
            public void onSuccess(List list) {
                titleText.post(new Runnable() {
                    @Override
                    public void run() {
                        ServerListManager.getInstance().connectFailed = false;
                        startConnect();
                        updatePingList();
                    }
                });
            }
        });
    }

    /**
     * Full restart: a ping is forced, the retry count is reset and the server list is fetched
     * again. A failed fetch gives state 3; success gives state 2 and continues with
     * connectWithPing.
     */
    private void startConnectFlow() {
        ServerListManager.getInstance().needPing.set(true);
        ServerListManager.getInstance().serverState = 1;
        ServerListManager.getInstance().requestCount.set(0);
        loadingWheel.setVisibility(View.VISIBLE);
        loadingWheel.spin();
        connectButton.setImageResource(R.drawable.ico_power_off);
        updateStatusView();
        ServerListManager.getInstance().fetchServers(0, 0, false, true, false,
                new ServerListManager.ServerListCallback() {
                    @Override
                    public void onError(String message) {
                        ServerListManager.getInstance().connectFailed = false;
                        setConnectState(3);
                        // View updates from the fetch callbacks are posted through titleText so
                        // they run on the UI thread.
                        titleText.post(new Runnable() {
                            @Override
                            public void run() {
                                updateStatusView();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(List list) {
                        ServerListManager.getInstance().connectFailed = false;
                        setConnectState(2);
                        titleText.post(new Runnable() {
                            @Override
                            public void run() {
                                updateStatusView();
                            }
                        });
                        connectWithPing();
                    }
                });
    }

    /**
     * After the cooldown an ad is loaded, unless vpnStarted is set, as the disconnect and error
     * paths leave it. Inside the cooldown it only logs the seconds since the last ad closed.
     */
    private void checkAdCooldown() {
        long cooldown = RemoteConfigManager.getInstance().getAdActiveInterval();
        if (AdManager.getInstance().isCooldownOver(cooldown)) {
            if (ServerListManager.getInstance().vpnStarted) {
                AppLog.log(MainActivity.class.getSimpleName(), "从断开广告那边过来，先不拉取");
                return;
            }
            AppLog.log(MainActivity.class.getSimpleName(), "冷却时长已过，加载广告");
            AdLoader.getInstance().loadAdNow();
            return;
        }
        long elapsed = System.currentTimeMillis() - AdManager.getInstance().lastAdCloseTime.get();
        AppLog.log(MainActivity.class.getSimpleName(), "仍在广告close后的冷却时长" + elapsed / 1000L);
    }

    /**
     * Shows the selected server only in connectType 1; otherwise the globe with "best location".
     */
    private void updateServerDisplay() {
        if (ServerListManager.getInstance().connectType == 1 && ServerListManager.getInstance().getCurrentServer() != null) {
            updateServerInfo(ServerListManager.getInstance().getCurrentServer());
            return;
        }
        if (!isDestroyed()) {
            ImageLoader.loadResource(activity, R.drawable.ico_earth, countryFlag);
            serverNameText.setText(R.string.main_best_location);
        }
    }

    /**
     * Only writes the shared state; the screen changes when updateStatusView runs.
     */
    private void setConnectState(int state) {
        ServerListManager.getInstance().serverState = state;
    }

    /**
     * Logging only; nothing here affects the connect.
     */
    private void logVpnAuthorization() {
        if (!ServerListManager.getInstance().allowVpn) {
            AppLog.log(MainActivity.class.getSimpleName(), "vpn未授权");
        }
        if (ServerListManager.getInstance().allowVpn) {
            AppLog.log(MainActivity.class.getSimpleName(),
                    "vpn已授权，允许使用，展示广告次数" + AdManager.getInstance().adShownCount.get());
        }
    }

    /**
     * Paid plans clear the banner. Otherwise it loads only once AdmobManager's initState is 2, and
     * only for restricted or excluded countries.
     */
    private void updateBanner() {
        if (ServerListManager.getInstance().isPaidPlan()) {
            adLayout.removeAllViews();
            return;
        }
        if (AdmobManager.getInstance().initState.get() != 2) {
            AppLog.log("MainActivity", "admob未初始化完成");
            return;
        }
        if (ServerListManager.getInstance().isRestrictedCountry()) {
            AppLog.log(MainActivity.class.getSimpleName(), "非目标国家连接vpn可开启广告，展示banner");
        } else if (!ServerListManager.getInstance().isExcludedCountry()) {
            AppLog.log("MainActivity", "不是本土广告，不展示banner");
            return;
        }
        AppLog.log("MainActivity", "首页banner加载");
        BaseAdView adView = new AdView(this);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                AppLog.log(MainActivity.class.getSimpleName(), "首页banner onAdClicked");
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AppLog.log(MainActivity.class.getSimpleName(), "首页banner onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                AppLog.log(MainActivity.class.getSimpleName(), "首页banner onAdFailedToLoad" + loadAdError.toString());
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                AppLog.log(MainActivity.class.getSimpleName(), "首页banner onAdImpression");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppLog.log(MainActivity.class.getSimpleName(), "首页banner onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                AppLog.log(MainActivity.class.getSimpleName(), "首页banner onAdOpened");
            }
        });
        // Inline adaptive size: full screen width in dp with a maximum height of 60 dp.
        adView.setAdSize(AdSize.getInlineAdaptiveBannerAdSize(ScreenUtils.getScreenWidthDp(this), 60));
        // Test mode uses a different ad unit id.
        adView.setAdUnitId(SwanApplication.getInstance().isTestMode() ? "ca-app-pub-3940256099942544/9214589741"
                : "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        // Clearing first makes a repeated call replace the banner instead of stacking a second
        // one.
        adLayout.removeAllViews();
        adLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Consent is requested with the under-age tag off. On success, the form appears only when
     * required, and its dismiss handler logs any form error and whether ads may be requested.
     */
    private void requestConsent() {
        AppLog.log("showGDPR", "showGdpr");
        ConsentRequestParameters parameters = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false)
                .build();
        UserMessagingPlatform.getConsentInformation(activity).requestConsentInfoUpdate(this, parameters,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(MainActivity.this.activity,
                                new ConsentForm.OnConsentFormDismissedListener() {
                                    @Override
                                    public void onConsentFormDismissed(FormError formError) {
                                        if (formError != null) {
                                            AppLog.log("showGDPR", "loadAndShowError"
                                                    + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                                        }
                                        AppLog.log("showGDPR", "征得同意"
                                                + UserMessagingPlatform.getConsentInformation(MainActivity.this.activity).canRequestAds());
                                    }
                                });
                    }
                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        AppLog.log("showGDPR", "presentForm requestConsentInfoUpdate--->"
                                + String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
                    }
                });
    }

    /**
     * Does nothing without a bound service. From DISABLED it starts the animation and connects 700
     * ms later; from any other state it connects at once.
     */
    private void beginConnect() {
        if (vpnManager.getService() != null) {
            if (vpnManager.getService().getState() == VpnStateService.State.DISABLED) {
                loadingWheel.setProgress(1.0F);
                spreadView.setVisibility(View.VISIBLE);
                spreadView.start();
                connectButton.setImageResource(R.drawable.ico_power_off);
                // This delay is posted on titleText, not mainHandler, so resetConnection's
                // removeCallbacks does not cancel it.
                titleText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectWithPing();
                    }
                }, 700L);
                return;
            }
            connectWithPing();
        }
    }

    /**
     * When a ping is needed, the whole list is pinged first in state 8. Success clears needPing
     * and connects the next server; failure clears it and falls back to state 4 without
     * connecting.
     */
    private void connectWithPing() {
        if (ServerListManager.getInstance().needPing.get()) {
            setConnectState(8);
            updateStatusView();
            ServerPinger.pingServers(ServerListManager.getInstance().serverList, true, new ServerListManager.ServerListCallback() {
                @Override
                public void onError(String message) {
                    ServerListManager.getInstance().needPing.set(false);
                    setConnectState(4);
                    updateStatusView();
                }

                @Override
                public void onSuccess(List list) {
                    titleText.post(new Runnable() {
                        @Override
                        public void run() {
                            ServerListManager.getInstance().needPing.set(false);
                            updatePingList();
                            connectServer(ServerListManager.getInstance().getNextServer());
                        }
                    });
                }
            });
        } else {
            connectServer(ServerListManager.getInstance().getNextServer());
        }
        // Runs right after the ping or connect starts, without waiting for its result, so the
        // first tap always clears the first-connection hint.
        if (preferences.getBoolean("first_connection", true)) {
            preferences.putBoolean("first_connection", false);
            tapLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
        }
    }

    private void resetConnectingState() {
    }

    /**
     * Test-mode diagnostics only: cycle day, DNS and country settings, network info and one line
     * per useful server.
     */
    private void updatePingList() {
        if (SwanApplication.getInstance().isTestMode()) {
            StringBuffer buffer = new StringBuffer();
            int cycleDays = new ContextInitializer(this).getInt("server_cycle");
            // A stored cycle of 0 falls back to 7 days.
            if (cycleDays == 0) {
                cycleDays = 7;
            }
            // 自纪元以来的天数
            int dayIndex = (int) (Calendar.getInstance().getTimeInMillis() / DateUtils.DAY_IN_MILLIS);
            // Example: day 19999 in a 7-day cycle is day 1 (19999 % 7 = 0) of round B, since 19999
            // / 7 = 2857 is odd.
            int dayOfCycle = dayIndex % cycleDays + 1;
            buffer.append("第" + (dayIndex / cycleDays % 2 == 0 ? "A" : "B") + "轮第" + dayOfCycle + "天：");
            buffer.append(DnsPresets.summary());
            buffer.append("\n");
            buffer.append("dns:" + DnsPresets.dnsType + ":" + RemoteConfigManager.getInstance().getDnsHost());
            buffer.append(" 当前国家:" + ServerListManager.getInstance().getCountryCode() + " 不代理:" + AdManager.getInstance().noProxyList
                    + " 非:" + AdManager.getInstance().excludeList);
            if (!TextUtils.isEmpty(AdManager.getInstance().bestCfIp)) {
                buffer.append("  cf ip:" + AdManager.getInstance().bestCfIp);
            }
            buffer.append("\n");
            buffer.append(NetworkInfo.describe(activity));
            buffer.append("\n");
            HaloServerTitle title = ServerListManager.getInstance().currentTitle;
            if (title != null && title.usefulHaloServers != null) {
                for (HaloServer server : title.usefulHaloServers) {
                    String pingText;
                    // Each line shows the ping outcome, vpsWeight, location, connect record and a
                    // mark for servers with QUEUE_HIGH.
                    if (server.pingResult2 == -1) {
                        pingText = "没戏";
                    } else if (server.pingResult2 == HaloServer.PING_SUCCESS) {
                        pingText = "成功";
                    } else {
                        pingText = "失败";
                    }
                    String queueText = server.queueStatus == HaloServer.QUEUE_HIGH ? "挑选" : "";
                    String recordText;
                    if (server.connectRecord == HaloServer.CONNECT_FAIL) {
                        recordText = "连接败";
                    } else if (server.connectRecord == HaloServer.CONNECT_SUCCESS) {
                        recordText = "连接成";
                    } else {
                        recordText = "无记录";
                    }
                    String serverText = server.serverCountryCode + " - " + server.serverCity + " - " + server.serverName;
                    buffer.append(pingText + " " + server.vpsWeight + " " + serverText + "  " + recordText + "-" + queueText);
                    buffer.append("\n");
                }
            }
            pingListText.setText(buffer.toString());
        }
    }

    private void updateStatusView() {
        // The country limit overrides every state with the red limit text.
        if (ServerListManager.getInstance().accountStatus == 100) {
            statusText.setText(R.string.main_country_limit);
            statusText.setTextColor(colorRed);
            loadingWheel.setVisibility(View.GONE);
            connectButton.setImageResource(R.drawable.ico_power_off);
            return;
        }
        // The tip is hidden first, so only state 5 after the first attempt and states 9 and 10
        // show one.
        tipsLayout.setVisibility(View.INVISIBLE);
        switch (ServerListManager.getInstance().serverState) {
            case 2:
                statusText.setText(R.string.main_server_loading_finish);
                statusText.setTextColor(colorYellow);
                loadingWheel.setProgress(1.0F);
                loadingWheel.setVisibility(View.VISIBLE);
                return;
            case 3:
                statusText.setText(R.string.main_api_loading_failure);
                statusText.setTextColor(colorRed);
                loadingWheel.setVisibility(View.GONE);
                return;
            case 4:
                statusText.setText(R.string.main_server_loading_finish);
                statusText.setTextColor(colorWhite);
                loadingWheel.setProgress(1.0F);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_off);
                spreadView.setVisibility(View.GONE);
                spreadView.stop();
                // connectedFlag follows the display: it is cleared in state 4 and set in state 6.
                AdLoader.getInstance().connectedFlag.set(false);
                return;
            case 5:
                statusText.setText(R.string.main_connecting);
                statusText.setTextColor(colorWhite);
                loadingWheel.setProgress(1.0F);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_off);
                spreadView.setVisibility(View.VISIBLE);
                spreadView.start();
                // connectAttempts counts every connectServer call, so the tip appears from the
                // second attempt on.
                if (ServerListManager.getInstance().connectAttempts.get() > 1L) {
                    tipsLayout.setVisibility(View.VISIBLE);
                    tipsText.setText(getString(R.string.main_tips_connecting_vpn));
                }
                return;
            case 6:
                statusText.setText(R.string.main_connected);
                statusText.setTextColor(colorWhite);
                loadingWheel.setProgress(1.0F);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_on);
                spreadView.setVisibility(View.GONE);
                spreadView.stop();
                AdLoader.getInstance().connectedFlag.set(true);
                return;
            case 7:
                statusText.setText(R.string.main_disconnecting);
                statusText.setTextColor(colorWhite);
                loadingWheel.setProgress(1.0F);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_on);
                spreadView.setVisibility(View.VISIBLE);
                spreadView.start();
                return;
            case 8:
                statusText.setText(R.string.main_server_pinging);
                statusText.setTextColor(colorWhite);
                loadingWheel.setProgress(1.0F);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_off);
                spreadView.setVisibility(View.VISIBLE);
                spreadView.start();
                return;
            case 9:
                statusText.setText(R.string.main_connecting);
                statusText.setTextColor(colorWhite);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_off);
                tipsLayout.setVisibility(View.VISIBLE);
                tipsText.setText(getString(R.string.main_tips_initializing_sdk));
                return;
            case 10:
                statusText.setText(R.string.main_connecting);
                statusText.setTextColor(colorWhite);
                loadingWheel.setVisibility(View.VISIBLE);
                connectButton.setImageResource(R.drawable.ico_power_off);
                tipsLayout.setVisibility(View.VISIBLE);
                tipsText.setText(getString(R.string.main_tips_waiting_ad));
                return;
            // States 0 and 1, and any other unlisted value, show the loading text with the wheel.
            default:
                statusText.setText(R.string.main_server_loading);
                statusText.setTextColor(colorWhite);
                loadingWheel.setVisibility(View.VISIBLE);
                return;
        }
    }
}
