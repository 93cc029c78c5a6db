package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Remote Config, which is not rebuilt here. There is no config server:
 * values live in memory, a fetch completes successfully, and activating it changes nothing.
 */
public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private final Map<String, String> values = new HashMap<>();
    private FirebaseRemoteConfigSettings settings;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    /** Sets defaults from an xml resource; there are none to read here. */
    public void setDefaults(int xmlResId) {
    }

    /** Fetches with the given cache expiry in seconds. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forResult(null);
    }

    /** Activates the fetched values. */
    public boolean activateFetched() {
        return true;
    }

    /** Returns a value, "" when absent. */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
