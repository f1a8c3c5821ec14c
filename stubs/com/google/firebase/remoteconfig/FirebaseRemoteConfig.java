// Stand-in for Firebase Remote Config (firebase-config is not served here). Defaults come from the
// XML resource given to setDefaultsAsync; the "remote" values that fetchAndActivate activates come
// from this machine's settings instead of Firebase's servers:
//   - a properties file named by the system property  hulovpn.rc.file  (key=value lines), then
//   - each system property  hulovpn.rc.<key>  (wins over the file),
// e.g. -Dhulovpn.rc.server_host_url=http://127.0.0.1:8765/
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    public static final String SETTING_PREFIX = "hulovpn.rc.";
    public static final String SETTING_FILE = "hulovpn.rc.file";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads a <defaultsMap> of <entry><key/><value/></entry> from the XML resource.
     */
    public Task<Void> setDefaultsAsync(int resourceId) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        Map<String, String> read = new HashMap<>();
        try {
            XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "key".equals(parser.getName())) {
                    key = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "value".equals(parser.getName())) {
                    value = parser.nextText();
                } else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
                    if (key != null) {
                        read.put(key, value);
                    }
                    key = null;
                    value = "";
                }
            }
            parser.close();
        } catch (Exception e) {
            source.setException(e);
            return source.getTask();
        }
        synchronized (this) {
            defaults.putAll(read);
        }
        source.setResult(null);
        return source.getTask();
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // The settings are ignored; the SDK applies them, such as the minimum fetch interval.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    /**
     * Activates the values of the settings; the result is true when that changed any value.
     */
    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        Map<String, String> fetched = new HashMap<>();
        String file = System.getProperty(SETTING_FILE);
        if (file != null && !file.isEmpty()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                Properties properties = new Properties();
                properties.load(reader);
                for (String name : properties.stringPropertyNames()) {
                    fetched.put(name, properties.getProperty(name));
                }
            } catch (Exception e) {
                source.setException(e);
                return source.getTask();
            }
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith(SETTING_PREFIX) && !name.equals(SETTING_FILE)) {
                fetched.put(name.substring(SETTING_PREFIX.length()), System.getProperty(name));
            }
        }
        boolean changed;
        synchronized (this) {
            changed = !activated.equals(fetched);
            activated.clear();
            activated.putAll(fetched);
        }
        source.setResult(changed);
        return source.getTask();
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /**
     * Here and in getDouble, an activated value that does not parse gives 0 without trying the
     * default: activated "abc" over default "5" gives 0, where the SDK returns 5.
     */
    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public boolean getBoolean(String key) {
        // Any other value, e.g. "maybe", is false, where the SDK tries the default unless the
        // value matches its false list.
        return getString(key).trim().toLowerCase().matches("1|true|t|yes|y|on");
    }
}
