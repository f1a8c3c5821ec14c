package org.strongswan.android.utils;

import java.util.Collections;
import java.util.Set;

/**
 * Apps that can't be chosen for the per-app VPN: the app itself.
 */
public class AppFilterUtils {
    public static final Set<String> forbidApps = Collections.singleton("com.fenrivel.hulovpn");
}
