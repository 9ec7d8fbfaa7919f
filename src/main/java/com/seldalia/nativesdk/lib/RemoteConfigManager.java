/*
 * Loads Firebase Remote Config values for an activity and hands them out as a string map. The
 * constructor initialises Firebase, applies a minimum fetch interval read from a string resource
 * and registers XML defaults. fetchConfig then either returns the static cache at once or fetches,
 * activates and copies every value into a new map. The cache is shared by all instances and set
 * only by a successful fetch.
 */
package com.seldalia.nativesdk.lib;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.seldalia.nativesdk.R;
import com.seldalia.nativesdk.utils.Util;

import java.util.HashMap;
import java.util.Map;

public final class RemoteConfigManager {

    public final Activity activity;
    public final FirebaseRemoteConfig remoteConfig;
    public static HashMap<String, String> cachedConfig;


    public interface ConfigCallback {
        void onConfigLoaded(Map<String, String> configs);
    }

    public RemoteConfigManager(Activity activity) {
        this.activity = activity;

        FirebaseApp.initializeApp(activity);

        remoteConfig = FirebaseRemoteConfig.getInstance();

        String configFetchIntervalStr = activity.getString(
                R.string.remote_config_second);
        // Zero keeps the SDK's default interval; only a parsed value from 1 to 86400 seconds (one
        // day) is used, and an unparsable string is printed and ignored.
        int configFetchInterval = 0;
        if (!TextUtils.isEmpty(configFetchIntervalStr)) {
            try {
                int parsedInterval = Integer.parseInt(configFetchIntervalStr);
                if (parsedInterval > 0 && parsedInterval <= 24 * 3600) {
                    configFetchInterval = parsedInterval;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        if (configFetchInterval > 0) {
            settingsBuilder.setMinimumFetchIntervalInSeconds(configFetchInterval);
        }
        remoteConfig.setConfigSettingsAsync(settingsBuilder.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public final void fetchConfig(ConfigCallback callback) {

        // A cached map answers immediately without touching Firebase; a null callback skips this
        // and forces a fresh fetch that only refreshes the cache.
        if (cachedConfig != null && callback != null) {
            callback.onConfigLoaded(cachedConfig);
            return;
        }

        if (remoteConfig == null || !Util.isLive(activity)) {
            return;
        }

        // The listener is registered against the activity, so its completion is tied to that
        // activity's lifecycle.
        remoteConfig.fetchAndActivate().addOnCompleteListener(activity, (task) -> {
            onFetchComplete(callback, task);
        });
    }

    private void onFetchComplete(ConfigCallback callback, Task task) {
        boolean updated;

        HashMap<String, String> configs = new HashMap<>();

        if (task.isSuccessful()) {

            // fetchAndActivate yields true when this call activated newly fetched values; the
            // values copied below are the active ones either way, defaults included.
            updated = (Boolean) task.getResult();

            for (Map.Entry<String, FirebaseRemoteConfigValue> entry : this.remoteConfig.getAll().entrySet()) {
                configs.put(entry.getKey(), entry.getValue().asString());
            }

            cachedConfig = configs;

            Util.log("RemoteConfig updated: " + updated);

        } else {

            Util.log("RemoteConfig Fetch failed");
        }

        // After a failed fetch configs is still empty, so the callback gets an empty map while any
        // earlier cache is kept.
        if (callback != null) {
            callback.onConfigLoaded(configs);
        }
    }
}
