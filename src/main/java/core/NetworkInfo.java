package core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * One line about the active network, for the test-mode panel: type, state and whether a VPN
 * carries it.
 */
public class NetworkInfo {

    public static String describe(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null) {
            return "network: none";
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        boolean vpn = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        return "network: " + info.getTypeName() + " " + info.getState() + " vpn:" + vpn;
    }
}
