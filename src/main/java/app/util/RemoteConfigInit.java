/*
 * Sets up Firebase Remote Config at startup and pushes its values into RemoteConfigManager.
 * initRemoteConfig initializes Firebase, registers the XML defaults and default settings, starts
 * fetchAndActivate, and calls applyRemoteConfig when that task completes; applyRemoteConfig can
 * also be called directly to reapply the current values.
 */
package app.util;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.fenrivel.hulovpn.R;

import app.log.AppLog;
import app.settings.RemoteConfigManager;

public abstract class RemoteConfigInit {
    public static void initRemoteConfig(Context context) {
        try {
            FirebaseApp.initializeApp(context);
            final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Defaults come from the bundled XML resource and fill any key the fetched config
            // lacks.
            firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
            FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(firebaseRemoteConfigSettings);
            Task<Boolean> fetchFinished = firebaseRemoteConfig.fetchAndActivate();
            // applyRemoteConfig runs whether the fetch succeeds or fails, so the defaults or the last
            // activated values are applied even when offline.
            fetchFinished.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    AppLog.log("FireBaseRemoteConfig", task.toString());
                }
                // 刷新状态
                applyRemoteConfig();
            });
        } catch (Exception error) {
            // Any exception during setup is logged and swallowed; if it is thrown before the
            // listener is attached, applyRemoteConfig does not run from here.
            AppLog.logError(error);
        }
    }

    public static void applyRemoteConfig() {
        // 更新配置
        RemoteConfigManager.getInstance().updateServerConfig();
        RemoteConfigManager.getInstance().updateServerHosts();
        RemoteConfigManager.getInstance().updateAdConfig();
        RemoteConfigManager.getInstance().updateDnsConfig();

        // Called last, after the four update steps, so it runs with every section already updated.
        RemoteConfigManager.getInstance().onConfigLoaded();
    }
}
