/*
 * Builds Firebase Analytics event bundles for VPN connection, API, ping, ad and purchase stages
 * and sends them through a few shared senders. Most log methods fill a Bundle with their own
 * parameters and pass it to logEventWithDomain, logVpnEvent, logPayEvent or logEventWithDebug,
 * which add common fields (domain source, connecting-server details, device id and timestamp)
 * before calling logEvent. Shared state is read at send time from ServerListManager and
 * AdManager.getConfig(), plus one lazily created FirebaseAnalytics instance. The ad-session events
 * for load, load result, show, show result, paid and click each send a broad vpn_ad_* event and,
 * for sessions that pass a filter, a narrower app_ad_* event.
 */
package app.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrivel.hulovpn.SwanApplication;
import com.fenrivel.hulovpn.ui.model.HaloServer;

import app.ads.AdSession;
import app.api.ApiRequest;
import app.log.AppLog;
import app.settings.AdManager;
import app.settings.ServerListManager;

/**
 * Abstract with only static members, so it is used as a namespace and never instantiated directly.
 */
public abstract class AnalyticsLogger {
    /**
     * Cached instance created by getAnalytics on first use; read it through getAnalytics, since it
     * stays null until then.
     */
    private static FirebaseAnalytics analytics;

    /**
     * The event carries only the domain_source field added by logEventWithDomain.
     */
    public static void logApiDataFinish(int type) {
        Bundle params = new Bundle();
        logEventWithDomain("api_data_finish", params);
    }

    /**
     * Domain-only event: logEventWithDomain adds domain_source and nothing else.
     */
    public static void logSilentRequestSuccess() {
        logEventWithDomain("vpn_api_silent_request_success", new Bundle());
    }

    public static void logApiDeviceFail(String error_msg) {
        Bundle params = new Bundle();
        params.putString("msg", error_msg);
        logEventWithDomain("api_device_fail", params);
    }

    /**
     * VPN-stage events go through logVpnEvent, so even with an empty bundle they carry
     * connecting-server fields when a server is set, plus domain_source.
     */
    public static void logClickConnect() {
        logVpnEvent("vpn_click_connect", new Bundle());
    }

    public static void logApiDeviceRequest() {
        Bundle params = new Bundle();
        logEventWithDomain("api_device_request", params);
    }

    public static void logConnect() {
        logVpnEvent("vpn_connect", new Bundle());
    }

    public static void logApiDeviceSuccess() {
        logEventWithDomain("api_device_success", new Bundle());
    }

    /**
     * The code becomes part of the event name rather than a parameter, e.g. code 3 logs
     * vpn_connect_failed_3, so each code shows up as a separate event.
     */
    public static void logConnectFailedCode(int code) {
        Bundle params = new Bundle();
        logVpnEvent("vpn_connect_failed_" + code, params);
    }

    public static void logApiDnsRequestFail() {
        Bundle params = new Bundle();
        logEventWithDomain("api_dns_request_fail", params);
    }

    /**
     * The error string goes under the key error, alongside the server fields that logVpnEvent
     * adds.
     */
    public static void logConnectFailed(String openVpnErrorCode) {
        Bundle params = new Bundle();
        params.putString("error", openVpnErrorCode);
        logVpnEvent("vpn_connect_failed", params);
    }

    public static void logApiFinalCache() {
        Bundle params = new Bundle();
        logEventWithDomain("api_final_cache", params);
    }

    public static void logConnectInitConfigFailed(String error_msg) {
        Bundle params = new Bundle();
        params.putString("error", error_msg);
        logVpnEvent("vpn_connect_init_config_failed", params);
    }

    public static void logApiFirebaseCache() {
        logEventWithDomain("api_firebase_cache", new Bundle());
    }

    public static void logConnectSuccess() {
        logVpnEvent("vpn_connect_success", new Bundle());
    }

    public static void logApiFirstRequest() {
        logEventWithDomain("api_first_request", new Bundle());
    }

    /**
     * The abnormal-disconnect reason goes under error, with the fields of the server being
     * connected at send time.
     */
    public static void logDisconnectAbnormal(String error_msg) {
        Bundle params = new Bundle();
        params.putString("error", error_msg);
        logVpnEvent("vpn_disconnect_abnormal", params);
    }

    /**
     * Counts are stored as strings via concatenation, e.g. 10 total, 7 success and 3 fail become
     * "10", "7" and "3".
     */
    public static void logApiPingFinish(int totalPings, int successPings, int failPings) {
        Bundle params = new Bundle();
        params.putString("totalPing", totalPings + "");
        params.putString("successCount", successPings + "");
        params.putString("failCount", failPings + "");
        logEventWithDomain("api_ping_finish", params);
    }

    public static void logGetReady() {
        logVpnEvent("vpn_get_ready", new Bundle());
    }

    /**
     * Despite the vpn_ prefix, this goes through logEventWithDomain, so no server fields are
     * added.
     */
    public static void logRequestRemote() {
        Bundle params = new Bundle();
        logEventWithDomain("vpn_request_remote", params);
    }

    public static void logQueueConnect() {
        logVpnEvent("vpn_queue_connect", new Bundle());
    }

    public static void logRequestRemoteSuccess() {
        Bundle params = new Bundle();
        logEventWithDomain("vpn_request_remote_success", params);
    }

    public static void logWaitConnectedAd() {
        logVpnEvent("vpn_wait_connected_ad", new Bundle());
    }

    /**
     * Records the host and path of an outgoing request; logVpnEvent then adds server and domain
     * fields.
     */
    public static void logRequest(String address, String requestPath, ApiRequest request) {
        Bundle params = new Bundle();
        params.putString("request_host", address);
        params.putString("request_path", requestPath);
        logVpnEvent("vpn_request", params);
    }

    public static void logWaitConnectedAdFail() {
        logVpnEvent("vpn_wait_connected_ad_fail", new Bundle());
    }

    /**
     * The cost time arrives already formatted as a string and is stored as given under
     * request_cost_time.
     */
    public static void logRequestSuccess(String address, String request_path, String time, ApiRequest request) {
        Bundle params = new Bundle();
        params.putString("request_host", address);
        params.putString("request_path", request_path);
        params.putString("request_cost_time", time);
        logVpnEvent("vpn_request_success", params);
    }

    public static void logWaitConnectedAdSuccess() {
        logVpnEvent("vpn_wait_connected_ad_success", new Bundle());
    }

    /**
     * API failure text goes under msg, not error_msg as in the ad and pay events.
     */
    public static void logApiServerFail(String msg) {
        Bundle params = new Bundle();
        params.putString("msg", msg);
        logEventWithDomain("api_server_fail", params);
    }

    public static void logApiServerRequest() {
        Bundle params = new Bundle();
        logEventWithDomain("api_server_request", params);
    }

    /**
     * Server list size is stored as a string, e.g. 25 becomes "25".
     */
    public static void logApiServerSuccess(int size) {
        Bundle params = new Bundle();
        params.putString("server_size", size + "");
        logEventWithDomain("api_server_success", params);
    }

    /**
     * Chooses the reported country by priority: a non-empty SIM country wins with source sim,
     * otherwise a non-empty device country with source lang. Example: SIM empty and device "de"
     * give user_country "de" and country_source "lang"; if both are empty, both fields are empty
     * strings. The raw SIM and device values are sent as well, so the choice can be checked.
     */
    public static void logAppLaunch() {
        Bundle params = new Bundle();
        String country = "", source = "";
        String simCountry = ServerListManager.getInstance().simCountry;
        String deviceCountry = ServerListManager.getInstance().deviceCountry;
        if (!TextUtils.isEmpty(simCountry)) {
            country = simCountry;
            source = "sim";
        } else if (!TextUtils.isEmpty(deviceCountry)) {
            country = deviceCountry;
            source = "lang";
        }
        params.putString("user_country", country);
        params.putString("country_source", source);
        params.putString("sim_country", simCountry);
        params.putString("device_country", deviceCountry);
        logEventWithDomain("vpn_app_launch", params);
    }

    public static void logAppForceUpdate() {
        logEventWithDomain("app_force_update", new Bundle());
    }

    /**
     * Maps a mediation code to the name used in ad bundles: 0, 2 and 3 have names, and any other
     * value, e.g. 1, yields an empty string.
     */
    public static String mediationName(int mediation) {
        switch (mediation) {
            case 3:
                return "ironsource";
            case 2:
                return "unity";
            case 0:
                return "admob";
            default:
                return "";
        }
    }

    /**
     * Maps an ad type code to its bundle name; unlisted codes, including 1 and negatives, fall to
     * native. Type 2 (interstitial) is the only type the app_ad_* tracking methods accept.
     */
    public static String adTypeName(int type) {
        switch (type) {
            case 0:
                return "banner";
            case 2:
                return "interstitial";
            case 3:
                return "reward";
            case 4:
                return "appopen";
            case 6:
                return "bannerDialog";
            case 5:
                return "bannerReport";
            default:
                return "native";
        }
    }

    /**
     * Creates the FirebaseAnalytics instance from the application context on the first call and
     * reuses the cached one after that; every sender goes through here.
     */
    public static FirebaseAnalytics getAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(SwanApplication.getAppContext());
        }
        return analytics;
    }

    /**
     * Sets user properties from the current ServerListManager values, so they reflect those values
     * only as of this call.
     */
    public static void updateUserProperties() {
        getAnalytics().setUserProperty("vpn_user_country", ServerListManager.getInstance().simCountry);
        getAnalytics().setUserProperty("vpn_server_country", ServerListManager.getInstance().serverCountry);
    }

    /**
     * Adds domain_source to the caller's bundle in place, then logs it, so the bundle passed in is
     * changed.
     */
    public static void logEventWithDomain(String eventName, Bundle bundle) {
        putDomainSource(bundle);
        getAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Sends the event without domain or server fields; in test mode it also writes the event name
     * and bundle contents to AppLog.
     */
    public static void logEventWithDebug(String eventName, Bundle bundle) {
        getAnalytics().logEvent(eventName, bundle);
        if (SwanApplication.getInstance().isTestMode()) {
            AppLog.log(AnalyticsLogger.class.getSimpleName(), eventName + " bundle:" + bundle.toString());
        }
    }

    /**
     * Purchase events skip domain and server fields and instead get the device id, SIM country and
     * the send time in milliseconds as a decimal string.
     */
    public static void logPayEvent(String eventName, Bundle bundle) {
        bundle.putString("device_id", ServerListManager.getInstance().deviceId);
        bundle.putString("user_country", ServerListManager.getInstance().simCountry);
        bundle.putString("event_timestamp", System.currentTimeMillis() + "");
        getAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Adds connecting-server fields, then domain_source; both are read at send time, so the event
     * reflects the server being connected when it is logged, not when the caller built the bundle.
     */
    public static void logVpnEvent(String eventName, Bundle bundle) {
        putServerInfo(bundle);
        putDomainSource(bundle);
        getAnalytics().logEvent(eventName, bundle);
    }

    /**
     * Logs the narrow app_ad_click first, then the broad vpn_ad_click with ad fields, so a
     * qualifying session's click is counted in both events.
     */
    public static void logAdClick(AdSession session) {
        logAdClickTracking(session);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        logVpnEvent("vpn_ad_click", bundle);
    }

    /**
     * Writes the message as a Crashlytics log line and also records it as a non-fatal exception,
     * so it appears in the report with a stack trace taken at this point.
     */
    public static void logCrash(String msg) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(msg);
        crashlytics.recordException(new RuntimeException(msg));
    }

    /**
     * Filters down to one slice of ad traffic before logging app_ad_click with only server address
     * fields and the ad tag.
     */
    public static void logAdClickTracking(AdSession session) {
        // 广告点击埋点
        if (session.adType != 2) {
            return;
        }
        // The name must contain admob and start with vpn, e.g. vpn_admob_inter passes while
        // main_admob or vpn_unity fail; the session and its name must be non-null, or this throws.
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        logEventWithDebug("app_ad_click", bundle);
    }

    public static void logOpenMainPage() {
        logEventWithDomain("open_main_page", new Bundle());
    }

    /**
     * The error text goes to both events under error_msg; the tracking call runs first and returns
     * early for sessions outside its filter.
     */
    public static void logAdLoadFail(AdSession session, String msg) {
        logAdLoadFailTracking(session, msg);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        bundle.putString("error_msg", msg);
        logVpnEvent("vpn_ad_load_fail", bundle);
    }

    /**
     * Pay events share logPayEvent, so each one carries device_id, user_country and
     * event_timestamp.
     */
    public static void logPayConnectFail(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", msg);
        logPayEvent("vpn_pay_connect_fail", bundle);
    }

    /**
     * Same filter as logAdClickTracking; adds error_msg to the narrow event.
     */
    public static void logAdLoadFailTracking(AdSession session, String msg) {
        if (session.adType != 2) {
            return;
        }
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        bundle.putString("error_msg", msg);
        logEventWithDebug("app_ad_load_fail", bundle);
    }

    /**
     * Also writes the event name to AppLog every time, unlike logEventWithDebug, which does so
     * only in test mode.
     */
    public static void logPayConnectSuccess() {
        Bundle bundle = new Bundle();
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_pay_connect_success");
        logPayEvent("vpn_pay_connect_success", bundle);
    }

    public static void logPayQuerySkuFail(String error) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", error);
        logPayEvent("vpn_pay_query_sku_fail", bundle);
    }

    public static void logAdLoadSuccess(AdSession session) {
        logAdLoadSuccessTracking(session);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        logVpnEvent("vpn_ad_load_success", bundle);
    }

    public static void logPayQuerySkuSuccess() {
        logPayEvent("vpn_pay_query_sku_success", new Bundle());
    }

    /**
     * Same type-2, admob and vpn name filter as the other tracking methods.
     */
    public static void logAdLoadSuccessTracking(AdSession session) {
        if (session.adType != 2) {
            return;
        }
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        logEventWithDebug("app_ad_load_success", bundle);
    }

    public static void logAdLoad(AdSession session) {
        logAdLoadTracking(session);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        logVpnEvent("vpn_ad_load", bundle);
    }

    public static void logPayStartConnect() {
        Bundle bundle = new Bundle();
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_pay_start_connect");
        logPayEvent("vpn_pay_start_connect", bundle);
    }

    public static void logAdLoadTracking(AdSession session) {
        if (session.adType != 2) {
            return;
        }
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        logEventWithDebug("app_ad_load", bundle);
    }

    public static void logPingFinal() {
        logEventWithDomain("vpn_ping_final", new Bundle());
    }

    /**
     * The mediation argument is a free string here, not a code passed through mediationName;
     * ad_platform is a fixed list of the three networks.
     */
    public static void logAdSdkInit(String network) {
        Bundle bundle = new Bundle();
        bundle.putString("mediation", network);
        bundle.putString("ad_platform", "admob,unity,ironsource");
        putServerInfo(bundle);
        logVpnEvent("vpn_ad_sdk_init", bundle);
    }

    public static void logPingFinalSuccess() {
        logEventWithDomain("vpn_ping_final_success", new Bundle());
    }

    public static void logAdSdkInitSuccess(String network) {
        Bundle bundle = new Bundle();
        bundle.putString("mediation", network);
        bundle.putString("ad_platform", "admob,unity,ironsource");
        putServerInfo(bundle);
        logVpnEvent("vpn_ad_sdk_init_success", bundle);
    }

    /**
     * Ping-Google events use logEventWithDomain, so they carry no server fields despite the vpn_
     * prefix; counts and status codes go in as strings.
     */
    public static void logPingGoogleMeasure(int connectCount) {
        Bundle bundle = new Bundle();
        bundle.putString("connect_count", connectCount + "");
        logEventWithDomain("vpn_ping_google_measure", bundle);
    }

    /**
     * Sends a caller-named event with the fixed ad_platform list and server fields;
     * logCustomAdEvent below builds the same bundle.
     */
    public static void logNamedAdEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "admob,unity,ironsource");
        putServerInfo(bundle);
        logVpnEvent(eventName, bundle);
    }

    public static void logPingGoogleMeasureFail(String msg, int connectCount) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", msg);
        bundle.putString("connect_count", connectCount + "");
        logEventWithDomain("vpn_ping_google_measure_fail", bundle);
    }

    public static void logCustomAdEvent(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_platform", "admob,unity,ironsource");
        putServerInfo(bundle);
        logVpnEvent(eventName, bundle);
    }

    public static void logPingGoogleMeasureSuccess(int connectCount) {
        Bundle bundle = new Bundle();
        bundle.putString("connect_count", connectCount + "");
        logEventWithDomain("vpn_ping_google_measure_success", bundle);
    }

    public static void logAdShow(AdSession session) {
        logAdShowTracking(session);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        logVpnEvent("vpn_ad_show", bundle);
    }

    /**
     * The ip argument is stored under request_host and msg under error_msg, matching the keys used
     * by the request and ad events.
     */
    public static void logPingGoogleResult(String ip, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", ip);
        bundle.putString("error_msg", msg);
        logEventWithDomain("vpn_ping_google_result", bundle);
    }

    public static void logAdShowTracking(AdSession session) {
        if (session.adType != 2) {
            return;
        }
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        logEventWithDebug("app_ad_show", bundle);
    }

    public static void logPingGoogleResultAsync(String ip, int connectCount) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", ip);
        bundle.putString("connect_count", connectCount + "");
        logEventWithDomain("vpn_ping_google_result_async", bundle);
    }

    public static void logAdShowFail(AdSession session, String msg) {
        logAdShowFailTracking(session, msg);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        bundle.putString("error_msg", msg);
        logVpnEvent("vpn_ad_show_fail", bundle);
    }

    /**
     * The status code and connect count are both stored as strings.
     */
    public static void logPingGoogleAsyncFail(String ip, int code, int connectCount) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", ip);
        bundle.putString("status_code", code + "");
        bundle.putString("connect_count", connectCount + "");
        logEventWithDomain("vpn_ping_google_async_fail", bundle);
    }

    public static void logAdShowFailTracking(AdSession session, String msg) {
        if (session.adType != 2) {
            return;
        }
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        bundle.putString("error_msg", msg);
        logEventWithDebug("app_ad_show_fail", bundle);
    }

    public static void logPingGoogleAsyncSuccess(String ip, int code, int connectCount) {
        Bundle bundle = new Bundle();
        bundle.putString("request_host", ip);
        bundle.putString("status_code", code + "");
        bundle.putString("connect_count", connectCount + "");
        logEventWithDomain("vpn_ping_google_async_success", bundle);
    }

    /**
     * Carries the page position and ad fields but sends no narrow tracking event; logVpnEvent
     * still adds server fields.
     */
    public static void logAdShowForegroundNot(AdSession session, String tag) {
        Bundle bundle = new Bundle();
        bundle.putString("page_position", tag);
        putAdInfo(bundle, session);
        logVpnEvent("ad_show_foreground_not", bundle);
    }

    /**
     * The product id is written to AppLog and sent with the pay fields from logPayEvent.
     */
    public static void logInAppPurchase(String product_id) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", product_id);
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "purchase:" + product_id);
        logPayEvent("vpn_in_app_purchase", bundle);
    }

    /**
     * Revenue goes under Firebase's standard VALUE and CURRENCY keys as a double and a string;
     * precision_type is an int, unlike most fields here, which are strings.
     */
    public static void logAdShowPaid(AdSession session) {
        logAdShowPaidTracking(session);
        Bundle bundle = new Bundle();
        putServerInfo(bundle);
        putAdInfo(bundle, session);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, session.value);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, session.currency);
        bundle.putInt("precision_type", session.precisionType);

        logVpnEvent("vpn_ad_show_paid", bundle);
    }

    public static void logInAppPurchaseConfirmFail(String product_id, String error_msg) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", product_id);
        bundle.putString("error_msg", error_msg);
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_in_app_purchase_comfirm_fail");
        logPayEvent("vpn_in_app_purchase_comfirm_fail", bundle);
    }

    /**
     * The narrow paid event carries value and currency but not precision_type.
     */
    public static void logAdShowPaidTracking(AdSession session) {
        if (session.adType != 2) {
            return;
        }
        if (!session.name.contains("admob") || !session.name.startsWith("vpn")) {
            return;
        }
        Bundle bundle = new Bundle();
        putServerIpInfo(bundle);
        putAdTag(bundle, session);
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, session.value);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, session.currency);
        logEventWithDebug("app_ad_show_paid", bundle);
    }

    public static void logInAppPurchaseConfirmSuccess(String product_id) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", product_id);
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_in_app_purchase_comfirm_success");
        logPayEvent("vpn_in_app_purchase_comfirm_success", bundle);
    }

    /**
     * Copies ad session details into the bundle, translating the type and mediation codes via
     * adTypeName and mediationName; a null session leaves the bundle unchanged.
     */
    public static void putAdInfo(Bundle bundle, AdSession session) {
        if (session == null) return;
        bundle.putString("ad_type", adTypeName(session.adType));
        // Level is stored as text, e.g. level 1 becomes "1".
        bundle.putString("ad_level", session.level + "");
        bundle.putString("ad_tag", session.tag);
        bundle.putString("ad_name", session.name);
        bundle.putString("ad_id", session.adUnitId);
        bundle.putString("mediation", mediationName(session.mediation));
        // An empty or null platform falls back to the fixed three-network list, so ad_platform is
        // set whenever a session is given.
        if (!TextUtils.isEmpty(session.platform)) {
            bundle.putString("ad_platform", session.platform);
        } else {
            bundle.putString("ad_platform", "admob,unity,ironsource");
        }
    }

    public static void logInAppPurchaseFail(String error_msg) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", error_msg);
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_in_app_purchase_fail");
        logPayEvent("vpn_in_app_purchase_fail", bundle);
    }

    /**
     * Narrow events carry only the tag, not the full putAdInfo set; a null session adds nothing.
     */
    public static void putAdTag(Bundle bundle, AdSession session) {
        if (session == null) return;
        bundle.putString("ad_tag", session.tag);
    }

    public static void logInAppPurchaseSuccess(String product_id) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", product_id);
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_in_app_purchase_success");
        logPayEvent("vpn_in_app_purchase_success", bundle);
    }

    /**
     * The host source comes from AdManager's current config on each call; a null bundle is
     * ignored.
     */
    public static void putDomainSource(Bundle bundle) {
        if (bundle == null) return;
        bundle.putString("domain_source", AdManager.getConfig().hostSource);
    }

    public static void logRestorePurchaseFail(String error_msg) {
        Bundle bundle = new Bundle();
        bundle.putString("error_msg", error_msg);
        logPayEvent("vpn_restore_purchase_fail", bundle);
    }

    /**
     * Fills server fields from ServerListManager.connectingServer; when no server is being
     * connected, only vps_timestamp is set. It changes the given bundle, which must be non-null.
     */
    public static void putServerInfo(Bundle params) {
        params.putString("vps_timestamp", "" + System.currentTimeMillis());
        if (ServerListManager.getInstance().connectingServer != null) {
            HaloServer server = ServerListManager.getInstance().connectingServer;
            // Example: country Japan, city Tokyo and name Tokyo-2 give "Japan - Tokyo(Tokyo-2)".
            // The suffix is skipped when the name equals the country or the country is null, and a
            // null part prints as "null".
            String vpsName = server.serverCountry + " - " + server.serverCity;
            if (server.serverCountry != null && !server.serverCountry.equals(server.serverName)) {
                vpsName += "(" + server.serverName + ")";
            }
            params.putString("vps_name", vpsName);
            // listSource codes 2, 3 and 4 map to remote, fix and server_cache; any other value
            // reports server.
            String listSource = "server";
            if (ServerListManager.getInstance().listSource == 2) {
                listSource = "remote";
            } else if (ServerListManager.getInstance().listSource == 3) {
                listSource = "fix";
            } else if (ServerListManager.getInstance().listSource == 4) {
                listSource = "server_cache";
            }
            params.putString("list_source", listSource);
            params.putString("vps_ip", server.serverIp);
            params.putString("vps_domain", server.serverDomain);
            params.putString("vps_country", server.serverCountryCode);
            params.putString("vps_protocol", server.serverProtocol);
            params.putString("user_country", ServerListManager.getInstance().simCountry);
            // Whatever pingResult2 holds is turned into its string form.
            params.putString("vps_ping_result", server.pingResult2 + "");
            params.putString("vps_ray_net", server.rayNet);

            // bestCfIp is added only when non-empty, so the key may be absent from the event.
            String bestCfIp = AdManager.getConfig().bestCfIp;
            if (!TextUtils.isEmpty(bestCfIp)) {
                params.putString("vps_best_cf_ip", bestCfIp);
            }
        }
    }

    public static void logRestorePurchaseSuccess(String product_id) {
        Bundle bundle = new Bundle();
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_restore_purchase_success");
        logPayEvent("vpn_restore_purchase_success", bundle);
    }

    /**
     * A smaller server field set for the narrow app_ad_* events: addresses, domain and protocol,
     * plus the out IP that putServerInfo does not send. Nothing is added when no server is being
     * connected.
     */
    public static void putServerIpInfo(Bundle params) {
        if (ServerListManager.getInstance().connectingServer != null) {
            HaloServer server = ServerListManager.getInstance().connectingServer;
            params.putString("vps_ip", server.serverIp);
            params.putString("out_ip", server.serverOutIp);
            params.putString("vps_domain", server.serverDomain);
            params.putString("vps_protocol", server.serverProtocol);
        }
    }


    public static void logRestorePurchase() {
        Bundle bundle = new Bundle();
        AppLog.log(AnalyticsLogger.class.getSimpleName(), "vpn_restore_purchase");
        logPayEvent("vpn_restore_purchase", bundle);
    }


    /**
     * Unlike logRequest, remote-list requests go through logEventWithDomain, so no server fields
     * are attached.
     */
    public static void logRequestAllRemote(String url) {
        Bundle params = new Bundle();
        params.putString("request_host", url);
        logEventWithDomain("vpn_request_all_remote", params);
    }

    public static void logAccept() {
        logVpnEvent("vpn_accept", new Bundle());
    }

    public static void logRequestAllRemoteSuccess(String url) {
        Bundle params = new Bundle();
        params.putString("request_host", url);
        logEventWithDomain("vpn_request_all_remote_success", params);
    }

    public static void logApiSilentRequest() {
        Bundle params = new Bundle();
        logEventWithDomain("vpn_api_silent_request", params);
    }

    /**
     * Error text goes under error with server fields, so it can be tied to the server in use.
     */
    public static void logCurrentServerError(String error) {
        Bundle params = new Bundle();
        params.putString("error", error);
        logVpnEvent("vpn_current_server_error", params);
    }

    /**
     * The index is stored as a string, e.g. 0 becomes "0".
     */
    public static void logConnectIndex(int index) {
        Bundle params = new Bundle();
        params.putString("server_index", index + "");
        logVpnEvent("vpn_connect_index", params);
    }

    public static void logForbiddenConfirm() {
        logEventWithDomain("vpn_forbidden_confirm", new Bundle());
    }
}
