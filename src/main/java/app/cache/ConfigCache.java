package app.cache;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Locally cached configuration values (hosts, countries, DNS), kept in the default MMKV store.
 * An absent value gives null, "" or 0, and RemoteConfigManager's built-in defaults apply.
 */
public class ConfigCache {

    private static String get(String key) {
        return MMKV.defaultMMKV().getString(key, null);
    }

    public static String getPriorityCountries() {
        return get("cache_priority_countries");
    }

    public static int getServerCount() {
        return MMKV.defaultMMKV().getInt("cache_server_count", 0);
    }

    public static String getDnsHosts() {
        return get("cache_dns_hosts");
    }

    public static String getVpnConnectedAdCountry() {
        return get("cache_vpn_connected_ad_country");
    }

    public static String getVlCacheCountry() {
        return get("cache_vl_cache_country");
    }

    public static int getDnsPortValue() {
        return MMKV.defaultMMKV().getInt("cache_dns_port", 0);
    }

    public static String getCountryCodes() {
        return get("cache_country_codes");
    }

    public static String getServerIps() {
        return get("cache_server_ips");
    }

    public static String getFixDomains() {
        return get("cache_fix_domains");
    }

    public static String getServerHosts() {
        return get("cache_server_hosts");
    }

    /**
     * Comma separated hosts; null or "" gives an empty list.
     */
    public static List<String> splitHosts(String hosts) {
        List<String> list = new ArrayList<>();
        if (TextUtils.isEmpty(hosts)) {
            return list;
        }
        for (String host : Arrays.asList(hosts.split(","))) {
            if (!TextUtils.isEmpty(host.trim())) {
                list.add(host.trim());
            }
        }
        return list;
    }

    /**
     * A bare host becomes an https URL; a host given with its scheme stays as it is.
     */
    public static String toUrl(String host) {
        if (host.contains("://")) {
            return host;
        }
        return "https://" + host;
    }
}
