package app.util;

import android.text.TextUtils;

/**
 * The registrable part of a host name: "cdn.a.example.com" → "example.com". IP addresses and
 * single labels stay as they are.
 */
public class DomainUtils {
    public static String getDomain(String host) {
        if (TextUtils.isEmpty(host) || host.matches("[0-9.]+") || host.contains(":")) {
            return host == null ? "" : host;
        }
        String[] labels = host.split("\\.");
        if (labels.length <= 2) {
            return host;
        }
        return labels[labels.length - 2] + "." + labels[labels.length - 1];
    }
}
