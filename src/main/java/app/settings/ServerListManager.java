/*
 * Keeps one shared store of device details, settings flags and the VPN server list, and runs the
 * flow that fills it. loadServers shows the stored list first and then refreshes it quietly in the
 * background. fetchServers makes the device request until a server time is known, then
 * fetchServerList downloads and caches the list and passes it to processServerList.
 * processServerList rebuilds serverList and the city-type titles, and getNextServer walks the
 * selected title's usable servers in order. On failure the code falls back to the stored cache or
 * the built-in default list, and auth, payment and forbidden replies are posted on the EventBus.
 */
package app.settings;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.ui.model.ConnectResult;
import com.fenrivel.hulovpn.ui.model.FirebaseServerResult;
import com.fenrivel.hulovpn.ui.model.HaloDeviceResult;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import com.fenrivel.hulovpn.ui.model.HaloServerShort;
import com.fenrivel.hulovpn.ui.model.HaloServerTitle;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.util.AnalyticsLogger;
import app.util.CryptoUtils;
import app.util.DeviceInfo;
import app.util.DomainUtils;
import app.util.ExpiryParser;
import app.util.RandomUtils;
import app.util.ServerCache;
import app.util.ServerCountryCache;

import billing.account.AccountUtils;

import callback.ApiCallback;

import app.api.ApiClient;

import events.AuthErrorEvent;
import events.ForbiddenEvent;
import events.PaymentRequiredEvent;
import events.ServerListRefreshEvent;

import org.greenrobot.eventbus.EventBus;

import app.log.AppLog;

import org.strongswan.android.utils.SignUtils;

import response.ApiResponse;

import app.prefs.impl.ContextInitializer;
import app.prefs.impl.MmkvSettingsStore;

public class ServerListManager {
    /**
     * Private, so the only instance is the one getInstance creates.
     */
    private ServerListManager() {}

    private Context context;
    /**
     * Server time from the last good device response. It stays 0 until then, and fetchServers
     * treats 0 as meaning the device request still has to run.
     */
    public long deviceTimeMillis;
    /**
     * Local clock reading taken when deviceTimeMillis was stored. getElapsedTime measures forward
     * from it.
     */
    public long deviceTimeStamp;

    private static ServerListManager instance;

    /**
     * Creates the instance on first call. The methods below reach shared state both through this
     * and through getInstance, which return the same object once it exists.
     */
    public static ServerListManager getInstance() {
        if (instance == null) {
            instance = new ServerListManager();
        }
        return instance;
    }


    /**
     * Set by processServerList each time a list is applied. refreshIfStale compares its age with
     * the configured cache duration.
     */
    public long lastListFetchTime;
    public int screenWidth;
    public int screenHeight;
    public float screenRatio;
    public String deviceModel;
    public String systemInfo;
    public ConnectResult connectResult;

    public String locale = "en-GB";
    public String deviceId = "";
    public String appVersionName = "";
    public String appVersionCode = "";
    public String deviceCountry = "";
    public String simCountry = "";
    public String serverCountry = "";
    /**
     * hasServers treats 1 as not ready. A type 1 list refresh is not applied while the state is 1,
     * 5, 6, 7, 9 or 10.
     */
    public int serverState = 1;
    /**
     * Set to 100 when the device request fails with HTTP 401.
     */
    public int accountStatus = 1;
    public AtomicBoolean loading = new AtomicBoolean(false);
    public AtomicBoolean inForeground = new AtomicBoolean(false);
    public AtomicBoolean connecting = new AtomicBoolean(false);
    public AtomicInteger connectedStage = new AtomicInteger(0);
    public AtomicLong requestStartTime = new AtomicLong(0L);
    public AtomicInteger requestCount = new AtomicInteger(0);
    public AtomicBoolean serverListReady = new AtomicBoolean(true);
    public AtomicLong lastUpdateTime = new AtomicLong(0L);

    public HashSet<String> cachedIds = new HashSet<>();
    // IPs of the servers that failed to connect; the next ping and grouping leave them out
    public HashSet<String> failedIps = new HashSet<>();
    public HaloServer lastServer = null;


    /**
     * Random 16-character string made in init. It is sent with the list request and is also the
     * key used to decrypt servers from a fresh API response.
     */
    private String nonce = "";
    public List<HaloServer> serverList = new ArrayList<>();
    public Map<String, HaloServerTitle> serverTitles = new LinkedHashMap<>();
    private HaloServer currentServer = null;
    public HaloServer connectingServer = null;
    public HaloServerTitle currentTitle = null;
    /**
     * Index of the next server getNextServer returns from currentTitle. A title switch and every
     * list reload set it back to 0.
     */
    public int serverIndex = 0;
    public int listSource = 0;
    /**
     * 1 when a server with a positive id was chosen through setConnectionMode, otherwise 0.
     * Picking a title copies that title's own value in here.
     */
    public int connectType = 0;
    public boolean vpnStarted = false;
    public boolean serverSwitching = false;
    public boolean allowVpn = false;   //允许使用vpn
    public int maxRetries = 3;
    public boolean useFallback = false;
    /**
     * Failed type 0 requests, persisted under settings_api_fail_count. At 3 or more, loadServers
     * skips the network and applies the stored list directly. Any successful list fetch other than
     * type 2 sets it back to 0.
     */
    public int apiFailCount = 0;
    public boolean failOnApiError = false;
    public boolean cacheEnabled = true;
    public boolean autoConnect = true;
    public boolean usePingSuccesses = true;
    public boolean useAllOtherServers = true;
    public boolean useNewForceServers = true;
    public boolean useNewAllOtherServers = true;
    public String subscriptionPlan = "";
    public AtomicBoolean subscribed = new AtomicBoolean(false);
    /**
     * processServerList only ever adds to this set, so domains from earlier lists remain after a
     * reload.
     */
    public Set<String> websocketDomains = new HashSet<>();
    public HaloServerTitle fallbackTitle = null;
    // Connection flow state kept for MainActivity: the first connect pings before grouping
    public AtomicBoolean needPing = new AtomicBoolean(true);
    public AtomicBoolean interstitialShown = new AtomicBoolean(false);
    public AtomicBoolean pendingAd = new AtomicBoolean(false);
    public AtomicInteger connectAttempts = new AtomicInteger(0);
    public AtomicLong adWaitStart = new AtomicLong(0L);
    public HaloServer pendingConnection = null;
    public boolean connectFailed = false;



    /**
     * Must run before any loading call, because it sets the context, the nonce and the persisted
     * flags that the request methods read. The screen ratio is width over height; for example,
     * 1080 by 2400 gives 0.45.
     */
    public void init(Context appContext) {
        this.context = appContext;
        this.screenWidth = appContext.getResources().getDisplayMetrics().widthPixels;
        this.screenHeight = appContext.getResources().getDisplayMetrics().heightPixels;
        this.screenRatio = (float)this.screenWidth / this.screenHeight;
        this.appVersionName = DeviceInfo.getAppVersionName(appContext);
        this.appVersionCode = String.valueOf(DeviceInfo.getAppVersionCode(appContext));
        this.deviceId = String.valueOf(DeviceInfo.getDeviceId(appContext));
        this.systemInfo = DeviceInfo.getSystemInfo();
        // Joins the manufacturer, the app version, the name of the Build.VERSION_CODES field at
        // index SDK_INT, the release string and the system info, separated by single spaces.
        this.deviceModel = Build.MANUFACTURER + " " + DeviceInfo.getAppVersionName(appContext) + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName() + " " + Build.VERSION.RELEASE + " " + this.systemInfo;
        this.nonce = RandomUtils.randomString(16);
        this.deviceCountry = DeviceInfo.getDeviceCountry(this.context);
        this.simCountry = DeviceInfo.getSimCountry();
        this.serverCountry = ServerCountryCache.getServerCountryCode();
        MmkvSettingsStore mmkvSettingsStore = new MmkvSettingsStore(this.context);
        // When a key is absent, allow-VPN defaults to false and the cache flag defaults to true.
        allowVpn = mmkvSettingsStore.getBoolean("settings_allow_use_vpn", false);
        apiFailCount = mmkvSettingsStore.getInt("settings_api_fail_count");
        failOnApiError = mmkvSettingsStore.getFlag("settings_api_to_fail");
        cacheEnabled = mmkvSettingsStore.getBoolean("settings_open_cache", true);
        AccountUtils.restoreAccount(this.context);
        RemoteConfigManager.getInstance().loadAll();
        AnalyticsLogger.logAppLaunch();

    }

    /**
     * True when the country is not allowed, when it is excluded, or when no VPN ad country is
     * configured. It is also true when the last connect result is at step 6 for a server whose
     * country code appears inside the configured string. That last test is a substring check on
     * the whole string, not a lookup in a list.
     */
    public boolean canUseVpn() {
        String vpnAdCountry = RemoteConfigManager.getInstance().getVpnAdCountry();
        return !ServerListManager.getInstance().isCountryAllowed() ||
                ServerListManager.getInstance().isExcludedCountry() || TextUtils.isEmpty(vpnAdCountry) ||
                (
                        ServerListManager.getInstance().connectResult != null &&
                                ServerListManager.getInstance().connectResult.connectStep == 6 &&
                                ServerListManager.getInstance().connectResult.server != null &&
                                vpnAdCountry.contains(ServerListManager.getInstance().connectResult.server.serverCountryCode)
                );
    }

    /**
     * Only the two plan ids checked here count as paid. An empty or any other plan returns false.
     */
    public boolean isPaidPlan() {
        return "one_month_v2".equals(this.subscriptionPlan) || "one_year_v2".equals(this.subscriptionPlan);
    }

    /**
     * Removes the restricted codes from AdManager's excludedCountries object itself. Later readers
     * of that set therefore see it without them. The country code is upper-cased before the
     * lookup.
     */
    public boolean isExcludedCountry() {
        Set<String> set = AdManager.getInstance().excludedCountries;
        for (String str : AdManager.getInstance().restrictedCountries) {
            set.remove(str);
        }
        return set.contains(getCountryCode().toUpperCase());
    }

    public boolean isRestrictedCountry() {
        return AdManager.getInstance().restrictedCountries.contains(getCountryCode().toUpperCase());
    }

    /**
     * Needs a non-empty list and a serverState other than 1. A list loaded while the state is
     * still 1 does not count.
     */
    public boolean hasServers() {
        boolean result = false;
        if (this.serverList != null && this.serverList.size() > 0 && getInstance().serverState != 1)
        {
            result = true;
        }
        return result;
    }


    /**
     * Strips excluded and restricted codes from AdManager's allowedCountries set in place. If
     * nothing is left, every country is allowed. For example, {US, DE} with DE excluded leaves
     * {US}, so only a US code returns true.
     */
    public boolean isCountryAllowed() {
        Set<String> set = AdManager.getInstance().allowedCountries;
        for (String str : AdManager.getInstance().excludedCountries) {
            set.remove(str);
        }
        for (String str : AdManager.getInstance().restrictedCountries) {
            set.remove(str);
        }
        if (set.isEmpty()) {
            return true;
        }
        if (set.contains(getCountryCode().toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * Sets both fields together, so connectingServer follows every getNextServer pick and every
     * reset to null.
     */
    public void setCurrentServer(HaloServer server) {
        this.currentServer = server;
        this.connectingServer = server;
    }

    /**
     * A null server, or one whose id is 0 or less, gives mode 0.
     */
    public void setConnectionMode(HaloServer server) {
        if (server != null && server.id > 0L) {
            this.connectType = 1;
        } else {
            this.connectType = 0;
        }
    }

    /**
     * Uses the non-forced path, so picking the title that is already selected keeps the current
     * server and index.
     */
    public void selectTitle(HaloServerTitle title) {
        selectTitleAndReset(title, false);
    }

    /**
     * Changes nothing when the same title key is picked again, unless force is set. A switch
     * resets the index and clears the current server so getNextServer starts from the first entry.
     */
    public void selectTitleAndReset(HaloServerTitle title, boolean force) {
        if (title != null && (this.currentTitle == null || !title.getKey().equals(this.currentTitle.getKey()) || force)) {
            this.connectType = title.connectType;
            this.currentTitle = title;
            this.serverIndex = 0;
            getInstance().setCurrentServer(null);
        }
    }

    /**
     * Reloads only when a list already exists and its age in whole seconds is above the configured
     * duration. For example, a list fetched 700 s ago with a duration of 600 reloads with
     * decryption on and no payment request.
     */
    public void refreshIfStale(ServerListCallback callback) {
        long ageSeconds = (System.currentTimeMillis() - this.lastListFetchTime) / 1000L;
        if (ageSeconds > RemoteConfigManager.getInstance().getServerNodesCacheDuration() && hasServers()) {
            loadServers(true, false, callback);
        }
    }

    public HaloServer getCurrentServer() {
        return this.currentServer;
    }


    /**
     * Tries the device country first, then the country reported by the device API, then the SIM
     * country. A null result becomes an empty string.
     */
    public String getCountryCode() {
        String str = this.deviceCountry;
        if (TextUtils.isEmpty(str)) {
            if (!TextUtils.isEmpty(this.serverCountry)) {
                str = this.serverCountry;
            } else {
                str = this.simCountry;
            }
        }
        if (str == null) {
            str = "";
        }
        // In test mode the real code is saved under test_country_code and the fixed code MM is
        // returned instead.
        if (SwanApplication.getInstance().isTestMode()) {
            new ContextInitializer(this.context).putString("test_country_code", str);
            str = "MM";
        }
        return str;
    }

    /**
     * Requires serverIndex to be below the size of usefulHaloServers, so the modulo never wraps.
     * With 3 servers, calls return entries 0, 1 and 2 and then null. A null result leaves the
     * current server and the index unchanged until a title switch or a reload resets them.
     */
    public HaloServer getNextServer() {
        HaloServer haloServer = null;
        if (this.currentTitle != null && this.currentTitle.usefulHaloServers != null && this.currentTitle.usefulHaloServers.size() > 0 &&
                this.serverIndex < this.currentTitle.usefulHaloServers.size()) {
            int i = this.serverIndex % this.currentTitle.usefulHaloServers.size();
            if (i >= 0 && i < this.currentTitle.usefulHaloServers.size()) {
                haloServer = this.currentTitle.usefulHaloServers.get(i);
            }
            getInstance().setCurrentServer(haloServer);
            this.serverIndex++;
        }
        return haloServer;
    }

    /**
     * Estimates the server's clock now. For example, a server time of 1,000,000 stored 500 ms ago
     * gives 1,000,500. Before any device response both fields are 0, so the result is the raw
     * local time.
     */
    public long getElapsedTime() {
        return System.currentTimeMillis() - this.deviceTimeStamp + this.deviceTimeMillis;
    }

    /**
     * Returns the smart title's own haloServers list, not a copy. processServerList creates that
     * list empty on every reload and adds to city-type titles only.
     */
    public List getSmartServers() {
        List<HaloServer> smartServers = new ArrayList();
        if (this.serverTitles.containsKey("smart")) {
            HaloServerTitle haloServerTitle = this.serverTitles.get("smart");
            if (haloServerTitle != null) {
                smartServers = haloServerTitle.haloServers;
            }
        }
        return smartServers;
    }

    /**
     * Log label only. Type 1 is logged as a silent request, type 2 as a request made after the VPN
     * connects, and any other type as a normal request.
     */
    private static String requestTypeName(int requestType) {
        return (requestType != 1) ? ((requestType != 2) ? "普通请求" : "vpn连接后请求") : "静默请求";
    }

    /**
     * For type 0, increments and persists the fail count, then loads the stored or default list
     * through fetchServers with source 5. needDecrypt is passed as true there, so an existing
     * in-memory list does not end the call early. Other types just report an error.
     */
    private void handleApiFail(final int requestType, final ServerListCallback callback) {
        AppLog.debug(ServerListManager.class.getSimpleName(), "handleApiFail requestType:" + requestTypeName(requestType));
        if (requestType == 0) {
            new MmkvSettingsStore(this.context).putInt("settings_api_fail_count", ++this.apiFailCount);
            fetchServers(5, requestType, true, true, false, callback);
        } else {
            if (callback != null)
                callback.onError("");
        }
    }

    /**
     * The client key is stored in encoded form and decoded with SignUtils.getDData before it is
     * used to decrypt the cached entries.
     */
    public void loadFromCache(FirebaseServerResult serverResult, final boolean needDecrypt, final boolean requestPayment, final ServerListCallback callback) {
        final String clientKey = SignUtils.getDData(serverResult.clientKey);
        AppLog.debug(ServerListManager.class.getSimpleName(), "读取数据库缓存" + serverResult.haloServers.size() + "条");
        processServerList(serverResult.serverListSource, serverResult.haloServers, clientKey, requestPayment, true, callback);
    }


    /**
     * Replaces all list state in one pass, keeps the callers' server objects, and reports
     * serverList to the callback.
     */
    private void processServerList(int source, List<HaloServer> servers, String clientKey, boolean requestPayment, boolean decrypt, ServerListCallback callback) {
        HaloServerTitle smartTitle;
        // Clearing the titles, the index and failedIps here means no old title, position or
        // failed-server mark carries over to the new list.
        this.serverTitles.clear();
        this.lastListFetchTime = System.currentTimeMillis();
        this.serverIndex = 0;
        this.serverList = new ArrayList<>();
        this.failedIps.clear();
        this.listSource = source;


        smartTitle = new HaloServerTitle();
        smartTitle.connectType = 0;
        smartTitle.haloServers = new ArrayList();
        smartTitle.usefulHaloServers = new ArrayList();
        this.serverTitles.put("smart", smartTitle);
        for (HaloServer haloServer : servers) {
            if (haloServer == null) continue;
            // A decrypt failure is logged and the server is still added, keeping whatever
            // decrypted values it already had. The short id is decrypted only when ExpiryParser
            // accepts it.
            if (decrypt)
                try {
                    haloServer.decryptPassword = CryptoUtils.decrypt(haloServer.password, clientKey);
                    if (ExpiryParser.isValid(haloServer.serverShortId))
                        haloServer.decryptShortId = CryptoUtils.decrypt(haloServer.serverShortId, clientKey);
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            this.serverList.add(haloServer);
            // Servers sharing a city and type share one title. For example, two servers in cityA
            // with type 2 both go under the key cityA-2, and that title takes its country fields
            // from the first one seen.
            String titleKey = haloServer.serverCity + "-" + haloServer.serverType;
            if (this.serverTitles.containsKey(titleKey)) {
                smartTitle = this.serverTitles.get(titleKey);
            } else {
                smartTitle = new HaloServerTitle();
                smartTitle.serverCity = haloServer.serverCity;
                smartTitle.serverCountry = haloServer.serverCountry;
                smartTitle.serverCountryCode = haloServer.serverCountryCode;
                smartTitle.serverType = haloServer.serverType;
                smartTitle.haloServers = new ArrayList();
                smartTitle.usefulHaloServers = new ArrayList();
                this.serverTitles.put(titleKey, smartTitle);
            }
            if (smartTitle != null && smartTitle.haloServers != null)
                smartTitle.haloServers.add(haloServer);
        }
        // Highest combined weight first
        Collections.sort(servers, new Comparator<HaloServer>() {
            @Override
            public int compare(HaloServer first, HaloServer second) {
                // The comparison is second minus first, so larger sums sort first. For example,
                // weights 3+2 against 1+1 give 2-5 = -3, which keeps the heavier one ahead. This
                // reorders the caller's list only; serverList keeps the original order.
                int firstWeight = first.connectionsWeight + first.vpsWeight;
                return second.connectionsWeight + second.vpsWeight - firstWeight;
            }
        });
        // Collect the domains of the websocket servers
        for (HaloServer haloServer : servers) {
            // Only servers that use none of the three IKE protocol names and whose rayNet is ws
            // contribute a domain.
            if (!"IK2".equals(haloServer.serverProtocol) && !"IKEv1/IKEv2".equals(haloServer.serverProtocol) && !"IK3".equals(haloServer.serverProtocol) && "ws".equals(haloServer.rayNet)) {
                this.websocketDomains.add(DomainUtils.getDomain(haloServer.serverDomain));
            }
        }

        // Set before the callback runs, so code called from onSuccess already sees the list as
        // ready.
        this.serverListReady.set(true);
        if (callback != null)
            callback.onSuccess(this.serverList);
        AnalyticsLogger.logApiDataFinish(source);
    }

    /**
     * Needs a prior device response, because the request is signed from getElapsedTime.
     * fetchServers makes sure that happens first.
     */
    public void fetchServerList(final int source, final int requestType, final boolean needDecrypt, final boolean requestPayment, final ServerListCallback callback) {
        // A list already in memory is reused unless decryption is asked for, in which case it is
        // fetched again.
        if (this.serverList != null && this.serverList.size() > 0 && !needDecrypt) {
            if (callback != null)
                callback.onSuccess(this.serverList);
            return;
        }
        if (requestType != 2)
            AnalyticsLogger.logApiServerRequest(); 
        AppLog.debug(ServerListManager.class.getSimpleName(), "getServerList requestType:" + requestTypeName(requestType));
        // The signature covers the estimated server time, and the nonce travels with it. The same
        // nonce later decrypts the reply.
        ApiClient.requestServers(this.context, "", this.nonce, SignUtils.getSign(getElapsedTime() + ""), new ApiCallback<List<HaloServerShort>>() {
            @Override
            public void onStart(ApiResponse response) {}

            @Override
            public void onSuccess(List<HaloServerShort> serverShorts, ApiResponse response) {
                parseServers(serverShorts, response);
            }

            @Override
            public void onFailure(ApiResponse response, Throwable throwable) {
                // For type 0, the stored cache is shown first and a type 1 retry follows; in test
                // mode the cache is ignored. With no cache, handleApiFail takes over. Type 2
                // reports an error and type 1 fails quietly.
                if (requestType == 0) {
                    FirebaseServerResult firebaseServerResult = ServerCache.getCache();
                    if (SwanApplication.getInstance().isTestMode())
                        firebaseServerResult = null;
                    if (firebaseServerResult != null) {
                        ServerListManager.this.loadFromCache(firebaseServerResult, needDecrypt, requestPayment, callback);
                        ServerListManager.this.fetchServers(3, 1, false, needDecrypt, requestPayment, callback);
                    } else {
                        ServerListManager.this.handleApiFail(requestType, callback);
                    }
                } else if (requestType != 1) {
                    if (callback != null)
                        callback.onError("");
                }
                AppLog.debug(ServerListManager.class.getSimpleName(), "getServerList error");
                if (requestType != 2)
                    AnalyticsLogger.logApiServerFail(response.errorMessage);
            }

            // Turns each short record into a server with parseServer. A null reply is treated as
            // an empty list.
            private void parseServers(List<HaloServerShort> serverShorts, ApiResponse response) {

                if (serverShorts == null)
                    serverShorts = new ArrayList();
                AppLog.debug(ServerListManager.class.getSimpleName(), "getServerList success");
                ArrayList<HaloServer> arrayList = new ArrayList();
                Iterator<HaloServerShort> iterator = serverShorts.iterator();
                while (iterator.hasNext())
                    arrayList.add(iterator.next().parseServer());
                if (requestType != 2) {
                    AnalyticsLogger.logApiServerSuccess(arrayList.size());
                } else {
                    AnalyticsLogger.logSilentRequestSuccess();
                }
                // An empty reply is never applied. The stored cache, or the default list if there
                // is none, is loaded instead, and the fail count is left as it is.
                if (arrayList.size() == 0) {
                    FirebaseServerResult cachedResult = ServerCache.getCache();
                    FirebaseServerResult firebaseServerResult = cachedResult;
                    if (cachedResult == null)
                        firebaseServerResult = ServerCache.getDefaultCache();
                    ServerListManager.this.loadFromCache(firebaseServerResult, needDecrypt, requestPayment, callback);
                    return;
                }
                AppLog.debug(ServerListManager.class.getSimpleName(), "保存缓存到数据库");
                // Stored under the reply's key so that later cache loads can decode the client key
                // and decrypt these entries.
                ServerCache.save(ServerCache.cacheKey, response.key, arrayList);
                if (requestType != 1) {
                    ServerListManager.this.processServerList(1, arrayList, ServerListManager.this.nonce, requestPayment, true, callback);
                } else {
                    // A type 1 refresh is applied only when serverState is not one of the busy
                    // values listed. When it is applied, ServerListRefreshEvent is posted so that
                    // views reload. Types 0 and 2 are always applied.
                    switch (ServerListManager.this.serverState) {
                        case 1:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                        case 10:
                            AppLog.debug(ServerListManager.class.getSimpleName(), "接口正在处理数据中，不做刷新，避免混乱");
                            break;
                        default:
                            ServerListManager.this.processServerList(1, arrayList, ServerListManager.this.nonce, requestPayment, true, callback);
                            EventBus.getDefault().post(new ServerListRefreshEvent());
                            AppLog.debug(ServerListManager.class.getSimpleName(), "接口静默刷新");
                            break;
                    }
                }
                // Any non-empty fetch other than type 2 clears the fail count, both in memory and
                // in storage.
                if (requestType != 2 && arrayList.size() > 0) {
                    new MmkvSettingsStore(ServerListManager.this.context).putInt("settings_api_fail_count", 0);
                    ServerListManager.this.apiFailCount = 0;
                }
            }
        });
    }

    /**
     * Uses the stored cache, or the default list when useFallback is set, so the list appears at
     * once. A quiet type 1 refresh then runs with no callback, so its result only updates shared
     * state and events.
     */
    public void loadServers(boolean needDecrypt, boolean requestPayment, final ServerListCallback callback) {
        // 获取静态缓存/固化数据
        FirebaseServerResult cache = ServerCache.getCache();
        if (getInstance().useFallback)
            cache = ServerCache.getDefaultCache();
        // When no cache is available, the first visible result comes from the network. After 3 or
        // more failures it comes from the stored list instead.
        if (cache != null) {
            // In test mode with the cache turned off, the cache is skipped and the network or
            // fallback decision is made as if no cache existed.
            if (SwanApplication.getInstance().isTestMode() && !cacheEnabled) {
                if (apiFailCount >= 3) {
                    fetchServers(3, 0, true, needDecrypt, requestPayment, callback);
                } else {
                    fetchServers(3, 0, false, needDecrypt, requestPayment, callback);
                }
                return;
            }
            // 加载缓存数据（快速显示）,并获取接口数据
            loadFromCache(cache, needDecrypt, requestPayment, new ServerListCallback() {
                @Override
                public void onSuccess(List servers) {
                    if (callback != null)
                        callback.onSuccess(servers);
                    // Starts only after the cached list has been delivered, so the caller sees
                    // data before any network work begins.
                    fetchServers(3, 1, false, needDecrypt, requestPayment, null);
                }

                @Override
                public void onError(String message) {
                    if (callback != null)
                        callback.onError(message);
                }
            });
            return;
        }
        if (apiFailCount >= 3) {
            fetchServers(3, 0, true, needDecrypt, requestPayment, callback);
        } else {
            fetchServers(3, 0, false, needDecrypt, requestPayment, callback);
        }
    }

    /**
     * With forceFallback set, the method never touches the network and applies the stored or
     * default list. Otherwise it runs the device request until a server time is known, then moves
     * on to fetchServerList.
     */
    public void fetchServers(final int source, final int requestType, final boolean forceFallback, final boolean needDecrypt, final boolean requestPayment, final ServerListCallback callback) {
        AnalyticsLogger.logApiFirstRequest();
        // The early return happens only when a list is already loaded and no decryption is asked
        // for. This matches the check in fetchServerList.
        if (forceFallback) {
            // 服务列表已经赋值了
            if (serverList != null && serverList.size() > 0 && !needDecrypt) {
                // 通知加载完毕
                if (callback != null)
                    callback.onSuccess(serverList);
                return;
            }
            AppLog.debug(ServerListManager.class.getSimpleName(), "getDnsData requestType:" + requestTypeName(requestType));
            AppLog.debug(ServerListManager.class.getSimpleName(), "加载固化数据方案");
            FirebaseServerResult cache = ServerCache.getCache();
            if (SwanApplication.getInstance().isTestMode() && !cacheEnabled) {
                cache = null;
            }
            // A missing cache, or one without servers, falls back to the default list. That list
            // is assumed to be non-null, since its fields are read straight away.
            if (cache == null || cache.haloServers == null) {
                cache = ServerCache.getDefaultCache();
                if (!TextUtils.isEmpty(cache.updateTime)) {
                    AnalyticsLogger.logApiFinalCache();
                }
                AnalyticsLogger.logApiFirebaseCache();
            }
            // 内存数据赋值
            String clientKey = SignUtils.getDData(cache.clientKey);
            AppLog.debug(ServerListManager.class.getSimpleName(), "最终过期缓存/固化数据" + cache.haloServers.size() + "条");
            processServerList(cache.serverListSource, cache.haloServers, clientKey, requestPayment, true, callback);
            return;
        }
        if (requestType != 2)
            AnalyticsLogger.logApiDeviceRequest();
        else {
            AnalyticsLogger.logApiSilentRequest();
        }

        // 设备信息已经赋值了
        if (getInstance().deviceTimeMillis != 0L) {
            // A known server time skips the device call, so after the first success only the list
            // request runs.
            if (requestType != 2)
                AnalyticsLogger.logApiDeviceSuccess();
            fetchServerList(source, requestType, needDecrypt, requestPayment, callback);
            return;
        }
        AppLog.debug(ServerListManager.class.getSimpleName(), "getDevice requestType:" + requestTypeName(requestType));
        // The device reply supplies the server time that signs the list request, and may supply a
        // server-side country code.
        ApiClient.requestDevice(this.context, new ApiCallback<HaloDeviceResult>() {
            @Override
            public void onStart(ApiResponse response) {}

            @Override
            public void onSuccess(HaloDeviceResult deviceResult, ApiResponse response) {
                parseDevice(deviceResult, response);
            }

            @Override
            public void onFailure(ApiResponse response, Throwable throwable) {
                int code = response.code;
                // 401, 402 and 403 only post their events; the callback is not called and no cache
                // is loaded. The forbidden event is also kept on AdManager for later readers.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    ServerListManager.getInstance().accountStatus = 100;
                    EventBus.getDefault().post(new AuthErrorEvent(response.detail));
                } else if (code == HttpURLConnection.HTTP_PAYMENT_REQUIRED) {
                    EventBus.getDefault().post(new PaymentRequiredEvent(response.detail));
                } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                    AdManager.getInstance().forbiddenEvent = new ForbiddenEvent(response.detail, response.key);
                    EventBus.getDefault().post(AdManager.getInstance().forbiddenEvent);
                } else if (requestType == 0) {
                    // Other errors follow the same fallback as a failed list request: show the
                    // cache and retry quietly, or count the failure.
                    FirebaseServerResult firebaseServerResult = ServerCache.getCache();
                    if (firebaseServerResult != null) {
                        ServerListManager.this.loadFromCache(firebaseServerResult, needDecrypt, requestPayment, callback);
                        ServerListManager.this.fetchServers(3, 1, false, needDecrypt, requestPayment, callback);
                    } else {
                        ServerListManager.this.handleApiFail(requestType, callback);
                    }
                } else if (requestType != 1) {
                    if (callback != null)
                        callback.onError("");
                }

                AppLog.debug(ServerListManager.class.getSimpleName(), "getDevice error");
                AppLog.debug(ServerListManager.class.getSimpleName(), response.errorMessage);
                if (requestType != 2)
                    AnalyticsLogger.logApiDeviceFail(response.errorMessage);
            }


            // The country code is stored only when it is non-empty and not one of the strings on
            // or off. It then feeds getCountryCode and an analytics user property.
            private void parseDevice(HaloDeviceResult deviceResult, ApiResponse response) {
                if (deviceResult != null &&
                        !TextUtils.isEmpty(deviceResult.serverCountry) &&
                        !"on".equals(deviceResult.serverCountry) &&
                        !"off".equals(deviceResult.serverCountry)) {
                    ServerCountryCache.setServerCountryCode(deviceResult.serverCountry);
                    ServerListManager.getInstance().serverCountry = deviceResult.serverCountry;
                    AnalyticsLogger.getAnalytics().setUserProperty("vpn_server_country", ServerListManager.getInstance().serverCountry);
                }
                // In test mode, failOnApiError sends a successful reply down the error path for
                // types 0 and 1, so the fallback handling can be exercised.
                if (SwanApplication.getInstance().isTestMode() && ServerListManager.this.failOnApiError && requestType != 2) {
                    AppLog.debug(ServerListManager.class.getSimpleName(), "getDevice success， 但是进行拦截走错误处理逻辑");
                    if (requestType == 0) {
                        ServerListManager.this.handleApiFail(requestType, callback);
                    } else if (requestType != 1) {
                        if (callback != null)
                            callback.onError("");
                    }
                    return;

                }

                AppLog.debug(ServerListManager.class.getSimpleName(), "getDevice success");
                // Storing the server time and the local stamp together lets getElapsedTime work
                // out the current server time for signing.
                ServerListManager.getInstance().deviceTimeMillis = deviceResult.serverTime;
                ServerListManager.getInstance().deviceTimeStamp = System.currentTimeMillis();

                if (requestType != 2)
                    AnalyticsLogger.logApiDeviceSuccess();


                fetchServerList(source, requestType, needDecrypt, requestPayment, callback);
            }
        });
    }

    /**
     * Receives the applied list or an error message. Error paths in this class pass an empty
     * message.
     */
    public static interface ServerListCallback {
        void onSuccess(List<HaloServer> servers);

        void onError(String message);
    }

    /**
     * Returns whether the recorded step changed. Step 4 is applied only when a result for the same
     * server domain is already at step 6. For example, step 6 then step 4 for domain d returns
     * true, and a second step 4 returns false. A step 4 for another server creates nothing.
     */
    public boolean updateConnectStep(HaloServer server, int connectStep) {
        boolean changed = true;
        boolean createResult = false;
        if (server == null)
            return false;
        if (connectStep == 4) {
            // Step 4 only follows step 6 of the same server
            if (this.connectResult != null && this.connectResult.server != null && this.connectResult.server.serverDomain.equals(server.serverDomain)) {
                if (this.connectResult.connectStep == 6) {
                    this.connectResult.connectStep = connectStep;
                } else {
                    changed = false;
                }
            } else {
                changed = false;
            }
        } else if (this.connectResult != null && this.connectResult.server != null && this.connectResult.server.serverDomain.equals(server.serverDomain)) {
            // Repeating the same step for the same domain keeps the result and returns false.
            if (this.connectResult.connectStep == connectStep) {
                changed = false;
            }
            this.connectResult.connectStep = connectStep;
        } else {
            createResult = true;
        }
        // Any step other than 4 for a new domain, or with no result yet, replaces connectResult
        // and returns true.
        if (createResult) {
            this.connectResult = new ConnectResult();
            this.connectResult.server = server;
            this.connectResult.connectStep = connectStep;
        }
        return changed;
    }

}
