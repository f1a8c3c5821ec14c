package app.net;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hosts the app talks to, set from remote config (RemoteConfigManager.loadAll): the backend
 * base URL, the remote server-list URL and the DNS-over-HTTPS host and path.
 */
public class DnsPresets {
    public static String serverHost = "https://alpha.example";
    public static String serverRemoteUrl = "";
    public static String dnsHost = "https://doh.dns.sb";
    public static String dnsServerPath = "dns-query?ct=application/dns-json";
    public static String dnsType = "doh";

    /**
     * The DNS server names taken from the DoH host, first one first; empty when none is set.
     */
    public static List<String> getDnsList() {
        List<String> list = new ArrayList<>();
        String host = TextUtils.isEmpty(dnsHost) ? null : Uri.parse(dnsHost).getHost();
        if (!TextUtils.isEmpty(host)) {
            list.add(host);
        }
        return list;
    }

    public static String summary() {
        return "server:" + serverHost + " remote:" + serverRemoteUrl + " doh:" + dnsHost + "/" + dnsServerPath;
    }
}
