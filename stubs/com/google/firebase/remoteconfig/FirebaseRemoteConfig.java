/*
 * Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), a remote service that
 * no Maven registry serves. There is no server: the config keeps the defaults it is given, and
 * fetch and activate complete successfully without changing any value.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's remote config: values come from the defaults only.
 */
public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.configSettings = settings;
    }

    /**
     * Replaces the defaults with the given ones.
     */
    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.clear();
        this.defaults.putAll(defaults);
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /**
     * A fetch that succeeds at once and brings no new values.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /**
     * Nothing fetched differs from the active values, so activating changes nothing.
     */
    public boolean activateFetched() {
        // Always true, where the real config gives false when there was nothing fetched to
        // activate.
        return true;
    }

    /**
     * The default for the key read as a boolean; false when there is none.
     */
    public boolean getBoolean(String key) {
        Object value = defaults.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "true", in any case, counts; the real config also reads 1, t, yes, y and on as
        // true.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
