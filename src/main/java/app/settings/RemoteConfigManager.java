/*
 * Reads settings from FirebaseRemoteConfig or ConfigCache, substitutes fixed defaults when a value
 * is missing or not positive, and pushes the results into shared state. loadAll applies them in
 * order: server URLs into DnsPresets, then a day-based choice of server host that can overwrite
 * the first, then per-network ad lists rebuilt only when the stored copy of a remote string
 * differs, then DNS host and path. onConfigLoaded copies three country sets into AdManager and
 * starts the server-list load, recording its outcome in ServerListManager.serverState.
 */
package app.settings;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenrivel.hulovpn.SwanApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ads.AdSession;
import app.ads.admob.GeneralInterAd;
import app.ads.ironsource.IronSourceRewardedAd;
import app.ads.max.MaxInterAd;
import app.ads.unity.UnityInterAd;
import app.cache.ConfigCache;
import events.RefreshStateEvent;
import org.greenrobot.eventbus.EventBus;
import com.fenrivel.hulovpn.ui.model.HaloServer;
import app.log.AppLog;
import app.net.DnsPresets;
import app.prefs.PreferenceEditor;
import app.prefs.impl.MmkvSettingsStore;
import app.util.TextHelper;

public class RemoteConfigManager {

	public int maxAdCount = 10;
	// admob 广告（插屏、原生、开屏）
	public List admobAds = new ArrayList();
	// max 插屏广告
	public List maxAds = new ArrayList();
	// unity 插屏广告
	public List unityAds = new ArrayList();
	// ironSource 插屏广告
	public List ironSourceAds = new ArrayList();
	public List pendingAds = new ArrayList();



	private static RemoteConfigManager instance;
	private RemoteConfigManager(){}

	/**
	 * Turns a comma-separated list of ad unit ids into interstitial sessions (adType 2) for
	 * network index 0 to 3. Earlier ids rank higher: priority counts down from the number of parts
	 * and each network adds its own last digit, so "a,b,c" on network 1 gives 35, 25 and 15. Empty
	 * parts are skipped but still use a slot, so "a,,b" gives a 3 and b 1.
	 */
	private  List parseAdConfigs(String configString, int network) {
		List adsList = new ArrayList<>();
		if (!TextUtils.isEmpty(configString)) {
			String[] adStrings = configString.split(",");
			for (int index = 0; index < adStrings.length; index++) {
				String adString = adStrings[index];
				if (!TextUtils.isEmpty(adString)) {
					int priority = adStrings.length - index;
					// Any network other than 0 to 3 keeps this GeneralInterAd, with name and
					// priority left as AdSession sets them.
					AdSession ad = new GeneralInterAd();
					if (network == 0) {
						ad = new GeneralInterAd();
						ad.name = "admob插屏广告-" + priority;
						ad.priority = priority * 10 + 9;
					} else if (network == 1) {
						ad = new MaxInterAd();
						ad.name = "max插屏广告-" + priority;
						ad.priority = priority * 10 + 5;
					} else if (network == 2) {
						ad = new UnityInterAd();
						ad.name = "unity插屏广告-" + priority;
						ad.priority = priority * 10 + 8;
					}else if (network == 3){
						ad = new IronSourceRewardedAd();
						ad.name = "ironsource插屏广告-" + priority;
						ad.priority = priority * 10 + 7;
					}
					ad.adType = 2;
					ad.adUnitId = adString;
					adsList.add(ad);
				}
			}
		}
		return adsList;
	}
	public static RemoteConfigManager getInstance() {
		if (instance==null){
			instance = new RemoteConfigManager();
		}
		return instance;
	}

	// -------------------服务器地址相关
	public Set<String> getPriorityCountries() {
		//本地缓存数据
		String host = ConfigCache.getPriorityCountries();
		// Only null triggers the default list; an empty cached string yields a set holding one
		// empty string.
		if (host == null) {
			host = "SA,AE,QA,OM,KW,BH,US,GB,KR,TW,RU,UA";
		}
		Set<String> countries = new HashSet<>();
		String[] countryArray = host.split(",");
		for (int i = 0; i < countryArray.length; i++) {
			countries.add(countryArray[i].toUpperCase());
		}
		return countries;
	}
	//服务器数量
	public int getServerCount(){
		return ConfigCache.getServerCount();
	}
	public String getServerHostUrl() {
		String string = FirebaseRemoteConfig.getInstance().getString("server_host_url");

		if (TextUtils.isEmpty(string)) {
			string = "https://alpha.example";
		}
		return string;
	}
	public String getServerHostUrlMulti() {
		return FirebaseRemoteConfig.getInstance().getString("server_host_url_multi");
	}
	// 随机DNS域名
	public List<String> getRandomDnsHost(){
		//缓存中的数据
		String host = ConfigCache.getDnsHosts();
		// An empty cache gives an empty list; otherwise the result holds one host chosen at random
		// from the comma-separated cache value.
		if (TextUtils.isEmpty(host)) {
			return new ArrayList();
		}
		List<String> hosts = Arrays.asList(host.split(","));
		if (hosts.size()==0){
			hosts = Arrays.asList("8.8.8.8,8.8.4.4,1.1.1.1,1.0.0.1,223.5.5.5,223.6.6.6,8.26.56.26,8.20.247.20,9.9.9.9,149.112.112.112,208.67.222.222,208.67.220.220".split(","));
		}
		// Arrays.asList is fixed-size but supports set, so shuffle works in place; subList returns
		// a view of at most one entry.
		Collections.shuffle(hosts);
		//返回一个随机的域名
		return hosts.subList(0, Math.min(1, hosts.size()));
	}

	public String getServerRemoteUrl() {
		String string = FirebaseRemoteConfig.getInstance().getString("server_remote_url");
		if (TextUtils.isEmpty(string)) {
			string = "http://config.echo.example";
		}
		return string;
	}

	// VPN广告的国家
	public String getVpnAdCountry(){
		return FirebaseRemoteConfig.getInstance().getString("vpn_ad_country");
	}

	//VPN 连接广告的国家
	public Set getVpnConnectedAdCountries(){
		//存储的本地数据
		String countries = ConfigCache.getVpnConnectedAdCountry();
		// The cached value wins; the remote key is read only when the cache is empty.
		if (TextUtils.isEmpty(countries)){
			countries =  FirebaseRemoteConfig.getInstance().getString("vpn_connected_ad_country");
		}
		SwanApplication.getInstance().isTestMode();
		Set countrySet = new HashSet<>();
		String[] countryArray = countries.split(",");
		for (int index = 0; index < countryArray.length; ++index){
			countrySet.add(countryArray[index].toUpperCase());
		}
		return countrySet;
	}
	//使用vl缓存的国家
	public  String getVlCacheCountry() {
		//缓存数据
		String useCacheCountry = ConfigCache.getVlCacheCountry();
		if (TextUtils.isEmpty(useCacheCountry)) {
			useCacheCountry = FirebaseRemoteConfig.getInstance()
					.getString("use_vl_cache_country");
		}
		return useCacheCountry;
	}

	// 广告等待时间（秒）
	public long getAdWaitTimeSecond(){
		long timeSecond = FirebaseRemoteConfig.getInstance().getLong("ad_wait_time_second");
		// FirebaseRemoteConfig.getLong yields 0 for an unset key, so unset, zero and negative
		// values all become 20 seconds.
		if (timeSecond>0){
			return timeSecond;
		} else {
			return 20L;
		}
	}

	// VL广告等待时间（秒）
	public long getAdVlWaitTimeSecond(){
		long timeSecond = FirebaseRemoteConfig.getInstance().getLong("ad_vl_wait_time_second");
		if (timeSecond>0){
			return timeSecond;
		} else {
			return 30L;
		}
	}

	//服务器节点缓存时长
	public long getServerNodesCacheDuration(){
		long time = FirebaseRemoteConfig.getInstance().getLong("server_nodes_cache_duration");
		// 86400 seconds is one day, used when the key is unset or not positive.
		return time <= 0 ? 86400L :time;
	}
	// Firebase配置的智能服务器数量
	public long getSmartServerCount(){
		long count = FirebaseRemoteConfig.getInstance().getLong("smart_server_count");
		return count <= 0L ? 10L : count;
	}
	// 服务器周期  默认为7
	public int getServerCycle(){
		int cycle = (int)FirebaseRemoteConfig.getInstance().getLong("server_cycle");
		// Only exactly 0 becomes 7; a negative cycle is returned as is, and chooseServerHost then
		// leaves the host unchanged because it needs cycle > 0.
		if (cycle==0){
			return 7;
		} else {
			return cycle;
		}
	}

	/**
	 * 获取DNS 服务器 域名
	 */
	public String getDnsHost(){
		String host = FirebaseRemoteConfig.getInstance().getString("dns_host");
		if (TextUtils.isEmpty(host)) {
			host = "https://doh.dns.sb";
		}
		return host;
	}

	public String getDnsServerPath(){
		String path = FirebaseRemoteConfig.getInstance().getString("dns_server_path");
		if (TextUtils.isEmpty(path)) {
			path = "dns-query?ct=application/dns-json";
		}
		return path;
	}

	// DNS端口
	public int getDnsPort(){
		// Integer division of the cached value by 7, e.g. 7371 gives 1053 and 13 gives 1; any
		// result of 0 or below uses 1053.
		int port = ConfigCache.getDnsPortValue() / 7;
		if (port<=0) {
			port = 1053;
		}
		return port;
	}
	// 是否禁用普通广告请求
	public boolean isNormalAdDisabled(){
		return FirebaseRemoteConfig.getInstance().getBoolean("disable_load_normal_ad");
	}
	// 是否禁用心跳动画
	public boolean isHeartAnimDisabled(){
		return FirebaseRemoteConfig.getInstance().getBoolean("disable_heart_anim");
	}

	public Set getCountryCodes(){
		//获取缓存数据countryCodes
		String countryCodes = ConfigCache.getCountryCodes();
		// A null cache becomes "", which splits to one empty part, so the set then holds a single
		// empty string.
		if (countryCodes == null) {
			countryCodes = "";
		}
		Set countrySet = new HashSet<>();
		String[] countryArray = countryCodes.split(",");
		for (int index = 0; index < countryArray.length; ++index){
			countrySet.add(countryArray[index].toUpperCase());
		}
		return countrySet;
	}
	//选的一个随机的服务器地址
	public String getRandomServerIp() {
		//缓存数据
		String ips = ConfigCache.getServerIps();
		// An empty cache uses one fixed address. If every part is empty, e.g. ",", split returns
		// no elements and the raw string is returned; otherwise a random part is picked by
		// shuffling.
		if (TextUtils.isEmpty(ips)) {
			ips = "203.0.113.10";
		}
		if (!TextUtils.isEmpty(ips)) {
			List<String> hosts = Arrays.asList(ips.split(","));
			if (hosts.size()>0){
				Collections.shuffle(hosts);
				return hosts.get(0);
			}
		}
		return ips;
	}
	public String getRandomHost(){
		//获取缓存数据fixDomain
		String host = ConfigCache.getFixDomains();
		// A null cache becomes "" and is returned unchanged; otherwise one comma-separated entry
		// is picked at random, and "," alone is returned as is.
		if (host == null) {
			host = "";
		}
		if (!TextUtils.isEmpty(host)) {
			List<String> hosts = Arrays.asList(host.split(","));
			if (hosts.size()>0){
				Collections.shuffle(hosts);
				return hosts.get(0);
			}
		}
		return host;
	}
	// 优先节点的成功率
	public double getPrioritySuccessRatio(){
		double ratio = FirebaseRemoteConfig.getInstance().getDouble("priority_success_ratio");
		// Unset or non-positive ratios use 0.3.
		return ratio <= 0 ? 0.3 : ratio;
	}

	//广告配置相关----------------------------
	//ad_interstitial_list（插页广告列表）	admob的广告id
	//ad_native_list（原生广告列表）			原生广告的id
	//admob_app_open（开屏广告列表）			开屏广告id
	//ad_max_interstitial_list（max插屏广告列表）
	//ad_unity_interstitial_list（unity插屏广告列表）
	//ad_is_interstitial_list（is插屏广告列表）
	public void updateAdConfig() {
		//本地偏好
		PreferenceEditor pref = new MmkvSettingsStore(SwanApplication.getAppContext());

		// Each local setting holds the remote string last applied for that key, so comparing it
		// with the current remote value tells whether that network's list must be rebuilt.
		String localInterstitialAdConfig = pref.getString("settings_interstitial_ad");
		String localNativeAdConfig = pref.getString("settings_native_ad");
		String localAdmobAppOpenAdConfig = pref.getString("settings_admob_app_open_ad");
		String localMaxAdConfig = pref.getString("settings_max_interstitial_ad");
		String localUnityAdConfig = pref.getString("settings_unity_interstitial_ad");
		String localIsAdConfig = pref.getString("settings_is_interstitial_ad");

		String remoteInterstitialAdConfig = FirebaseRemoteConfig.getInstance().getString("ad_interstitial_list");
		String remoteNativeAdConfig = FirebaseRemoteConfig.getInstance().getString("ad_native_list");
		String remoteAdmobAppOpenAdConfig = FirebaseRemoteConfig.getInstance().getString("admob_app_open");
		String remoteMaxAdConfig = FirebaseRemoteConfig.getInstance().getString("ad_max_interstitial_list");
		String remoteUnityConfig = FirebaseRemoteConfig.getInstance().getString("ad_unity_interstitial_list");
		String remoteISAdConfig = FirebaseRemoteConfig.getInstance().getString("ad_is_interstitial_list");
		// chartboost 配置读取后不使用
		FirebaseRemoteConfig.getInstance().getString("ad_chartboost_interstitial_list");

		// The three admob keys act as one group: a change in any of them rebuilds interstitial,
		// native and app-open entries together. Both sides pass through TextHelper.normalize
		// before equals.
		if (!TextHelper.normalize(localInterstitialAdConfig).equals(TextHelper.normalize(remoteInterstitialAdConfig))
				|| !TextHelper.normalize(localNativeAdConfig).equals(TextHelper.normalize(remoteNativeAdConfig))
				|| !TextHelper.normalize(localAdmobAppOpenAdConfig).equals(TextHelper.normalize(remoteAdmobAppOpenAdConfig))){

			// 远程admob广告
			AppLog.debug(RemoteConfigManager.class.getSimpleName(), "admob广告远程更新");
			List adList = new ArrayList();

			// 解析远程admob
			String remoteAdString = remoteInterstitialAdConfig;
			if (!TextUtils.isEmpty(remoteAdString)) {
				// parseAdConfigs returns a new list, and native and app-open entries are appended
				// to it afterwards.
				adList = parseAdConfigs(remoteAdString, 0);
			}

			// 解析远程原生
			remoteAdString = remoteNativeAdConfig;
			if (!TextUtils.isEmpty(remoteAdString)) {
				String[] adStrings = remoteAdString.split(",");
				for (int index = 0; index < adStrings.length; index++) {
					String adString = adStrings[index];
					if (TextUtils.isEmpty(adString)) continue;
					// Native entries (adType 1) use the same countdown as parseAdConfigs with last
					// digit 9, e.g. two ids give 29 and 19.
					int priority = adStrings.length - index;
					AdSession ad = new GeneralInterAd();
					ad.adType = 1;
					ad.name = "原生广告-" + priority;
					ad.adUnitId = adString;
					ad.priority = priority * 10 + 9;
					adList.add(ad);
				}
			}

			// 解析远程开屏广告
			if (!TextUtils.isEmpty(remoteAdmobAppOpenAdConfig)) {
				AdSession ad = new GeneralInterAd();
				ad.adType = 4;
				ad.name = "开屏广告-" + 1;
				ad.adUnitId = remoteAdmobAppOpenAdConfig;
				// The single app-open entry (adType 4) has fixed priority 19, the same as a lone
				// interstitial id or the last native id.
				ad.priority = 19;
				adList.add(ad);
			}

			// An empty rebuilt list leaves the previous in-memory list in place, yet the remote
			// strings are still stored below, so the next call finds no difference and does not
			// rebuild.
			if (adList.size() > 0) {
				RemoteConfigManager.getInstance().admobAds = adList;
			}
			pref.putString("settings_interstitial_ad", remoteInterstitialAdConfig);
			pref.putString("settings_native_ad", remoteNativeAdConfig);
			pref.putString("settings_admob_app_open_ad", remoteAdmobAppOpenAdConfig);
		}
		//ad_max_interstitial_list（max插屏广告列表）
		if (!TextHelper.normalize(localMaxAdConfig).equals(TextHelper.normalize(remoteMaxAdConfig))) {
			AppLog.debug(RemoteConfigManager.class.getSimpleName(), "max广告远程更新");
			List adList = new ArrayList();

			// 解析远程max
			if (!TextUtils.isEmpty(remoteMaxAdConfig)) {
				adList = parseAdConfigs(remoteMaxAdConfig, 1);
			}

			if (adList.size() > 0) {
				RemoteConfigManager.getInstance().maxAds = adList;
			}
			pref.putString("settings_max_interstitial_ad", remoteMaxAdConfig);
		}
		//ad_unity_interstitial_list（unity插屏广告列表）
		if (!TextHelper.normalize(localUnityAdConfig).equals(TextHelper.normalize(remoteUnityConfig))){
			AppLog.debug(RemoteConfigManager.class.getSimpleName(), "unity广告远程更新");
			List adList = new ArrayList();

			// 解析远程unity
			if (!TextUtils.isEmpty(remoteUnityConfig)) {
				adList = parseAdConfigs(remoteUnityConfig, 2);
			}

			if (adList.size() > 0) {
				RemoteConfigManager.getInstance().unityAds = adList;
			}
			pref.putString("settings_unity_interstitial_ad", remoteUnityConfig);
		}
		//ad_is_interstitial_list（is插屏广告列表）
		if (!TextHelper.normalize(localIsAdConfig).equals(TextHelper.normalize(remoteISAdConfig))){
			AppLog.debug(RemoteConfigManager.class.getSimpleName(), "ironsource广告远程更新");
			List adList = new ArrayList();

			// 解析远程ironsource
			if (!TextUtils.isEmpty(remoteISAdConfig)) {
				adList = parseAdConfigs(remoteISAdConfig, 3);
			}

			if (adList.size() > 0) {
				RemoteConfigManager.getInstance().ironSourceAds = adList;
			}
			pref.putString("settings_is_interstitial_ad", remoteISAdConfig);
		}
	}

	public void updateDnsConfig(){

		String dnsHost = getDnsHost();
		String dnsServerPath = getDnsServerPath();

		if (!TextUtils.isEmpty(dnsHost) && !TextUtils.isEmpty(dnsServerPath)) {
			// Host and path are replaced together and only when both are non-empty; the getters
			// already substitute defaults for empty keys.
			DnsPresets.dnsHost = dnsHost;
			DnsPresets.dnsServerPath = dnsServerPath;
		}
	}
	public void updateServerHosts() {
		// Picks two host names to alternate between and records their source in
		// AdManager.hostSource: "dns" when the cache splits into at least two, "remote" from the
		// multi-host key, or "local" for the built-in four.
		int serverCycle = getInstance().getServerCycle();

		AdManager.getInstance().hostSource = "local";

		String remoteUrls_multi = RemoteConfigManager.getInstance().getServerHostUrlMulti();
		//本地缓存的域名
		List<String> hosts = ConfigCache.splitHosts(ConfigCache.getServerHosts());

		//检查可用的域名地址
		if (hosts.size() < 2) {
			if (!TextUtils.isEmpty(remoteUrls_multi)) {
				hosts = ConfigCache.splitHosts(remoteUrls_multi);
				AdManager.getInstance().hostSource = "remote";
			} else {
				hosts = ConfigCache.splitHosts("alpha.example,bravo.example,charlie.example,delta.example");
				AdManager.getInstance().hostSource = "local";
			}
		}else {
			AdManager.getInstance().hostSource = "dns";
		}
		// With four or more hosts, the first pair serves devices whose country code occurs in
		// getVlCacheCountry and the rest use the third and fourth. The test is String.contains on
		// the raw setting, so "SA,AE" matches code "AE".
		if (hosts.size() >= 4) {

			//检查国家
			String useCacheCountry = getInstance().getVlCacheCountry();
			String countryCode = ServerListManager.getInstance().getCountryCode();
			if (useCacheCountry.contains(countryCode)) {
				AppLog.debug(RemoteConfigManager.class.getSimpleName(), "伊朗dns 4域名多周期");
					//前两个域名按周期切换
				chooseServerHost(serverCycle, ConfigCache.toUrl(hosts.get(0)), ConfigCache.toUrl(hosts.get(1)));
			} else {
				AppLog.debug(RemoteConfigManager.class.getSimpleName(), "非伊朗dns 4域名多周期");
					//使用第三、第四个域名
				chooseServerHost(serverCycle, ConfigCache.toUrl(hosts.get(2)), ConfigCache.toUrl(hosts.get(3)));
			}
		} else if (hosts.size() >= 2) {
			AppLog.debug(RemoteConfigManager.class.getSimpleName(), "全球dns 2域名多周期");
			chooseServerHost(serverCycle, ConfigCache.toUrl(hosts.get(0)), ConfigCache.toUrl(hosts.get(1)));
		} else {
			AppLog.debug(RemoteConfigManager.class.getSimpleName(), "默认的远程域名周期");
			// Fewer than two hosts, e.g. a one-entry remote list, fall back to the same fixed URL
			// for both halves of the cycle.
			chooseServerHost(serverCycle, "https://alpha.example", "https://alpha.example");
		}
	}
	/**
	 * Writes DnsPresets.serverHost only when both hosts are non-empty and cycle is positive;
	 * otherwise the earlier value, such as the one set by updateServerConfig, stays.
	 */
	public void chooseServerHost(int cycle, String hostA, String hostB) {
		if (!TextUtils.isEmpty(hostA) && !TextUtils.isEmpty(hostB) && cycle > 0) {
			// Parity flips every cycle days, so the two hosts alternate in blocks of that many
			// days.
			int parity = getDayParity(cycle);
			DnsPresets.serverHost = parity==0 ? hostA : hostB;
		}
	}

	public void updateServerConfig() {

		// getServerHostUrl never returns empty because of its default, so serverHost is set on
		// every call; loadAll runs updateServerHosts next, which may replace it.
		String url = getInstance().getServerHostUrl();
		if (!TextUtils.isEmpty(url)) {
			DnsPresets.serverHost = url;
		}

		String remoteUrl = getInstance().getServerRemoteUrl();
		if (!TextUtils.isEmpty(remoteUrl)) {
			DnsPresets.serverRemoteUrl = remoteUrl;
		}
	}
	public int getDayParity(int cycle) {
		Calendar calendar = Calendar.getInstance();
		// Days are counted from the epoch in UTC milliseconds, so blocks change at UTC midnight.
		// Example: day 20000 with cycle 7 gives 20000 / 7 = 2857, which is odd, so parity is 1 and
		// hostB is chosen.
		long daysSinceEpoch = calendar.getTimeInMillis() / DateUtils.DAY_IN_MILLIS;
		return (int)(daysSinceEpoch / (cycle==0? 7: cycle)) % 2;
	}

	public void loadAll() {
		updateServerConfig();
		updateServerHosts();
		updateAdConfig();
		updateDnsConfig();
	}

	public void onConfigLoaded() {
		// Each set is copied into a new HashSet before being handed to AdManager.
		AdManager.getInstance().allowedCountries = new HashSet<>(getPriorityCountries());
		AdManager.getInstance().restrictedCountries = new HashSet<>(getVpnConnectedAdCountries());
		AdManager.getInstance().excludedCountries = new HashSet<>(getCountryCodes());
		// The first server-list load of the app; MainActivity redraws on RefreshStateEvent.
		ServerListManager.getInstance().loadServers(true, false, new ServerListManager.ServerListCallback() {
			@Override
			public void onSuccess(List<HaloServer> servers) {
				// 2 marks a successful load and 3 a failed one; both outcomes post the same event.
				ServerListManager.getInstance().serverState = 2;
				EventBus.getDefault().post(new RefreshStateEvent());
			}

			@Override
			public void onError(String message) {
				ServerListManager.getInstance().serverState = 3;
				EventBus.getDefault().post(new RefreshStateEvent());
			}
		});
	}


	public String getFixCache() {
		return FirebaseRemoteConfig.getInstance().getString("fix_cache");
	}

	public String getFixCacheVl(){
		return FirebaseRemoteConfig.getInstance().getString("fix_cache_vl");
	}
	// 广告展示上限，最小为4
	public long getAdShowCap(){
		long cap = FirebaseRemoteConfig.getInstance().getLong("ad_show_cap");
		// Positive caps below 4 are raised to 4 (2 becomes 4, 10 stays 10); unset or non-positive
		// gives 30.
		if (cap > 0) {
			if (cap > 4) {
				return cap;
			}
			return 4;
		} else {
			return 30L;
		}
	}
	// 广告点击上限
	public long getAdClickCap(){
		long cap = FirebaseRemoteConfig.getInstance().getLong("ad_click_cap");
		return cap > 0 ? cap : 20;
	}
	// 全部广告加载的最小间隔
	public long getAdReqAllGap(){
		long gap = FirebaseRemoteConfig.getInstance().getLong("ad_req_all_gap");
		return gap > 0 ? gap : 30;
	}

	// 当次广告请求失败的最小间隔
	public long getAdReqFailGap() {
		long gap = FirebaseRemoteConfig.getInstance().getLong("ad_req_fail_gap");
		return gap > 0 ? gap : 30;
	}

	// 当次广告请求成功的最小间隔
	public long getAdReqSuccGap(){
		long gap = FirebaseRemoteConfig.getInstance().getLong("ad_req_succ_gap");
		return gap > 0 ? gap : 30;
	}

	public long getAdActiveInterval() {
		long interval = FirebaseRemoteConfig.getInstance().getLong("ad_active_interval_target");
		if (interval<=0){
			interval = 60;
		}
		// Test mode overrides any configured or default value with 10.
		if (SwanApplication.getInstance().isTestMode()){
			return 10;
		}
		return interval;
	}
}
