// Stand-in for libv2ray's CoreController (the gomobile-built Xray core, not on any registry). No core runs here,
// so measureDelay times one plain HTTP request to the url (no tunnel) and throws when it fails, as the core does.
package libv2ray;

import java.net.HttpURLConnection;
import java.net.URL;

public class CoreController {

    public long measureDelay(String url) throws Exception {
        long start = System.currentTimeMillis();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
        return System.currentTimeMillis() - start;
    }
}
