package com.google.firebase.a;

import com.google.android.gms.c.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the remote config singleton, under the names its caller uses. There is no config
 * server: values live in memory, a fetch completes at once and successfully, and activating it
 * changes nothing.
 */
public class a_2 {
    private static final a_2 instance = new a_2();
    private final Map<String, String> values = new HashMap<>();
    private e settings;

    /** Returns the singleton. */
    public static a_2 a() {
        return instance;
    }

    /** Sets the config settings. */
    public void a(e settings) {
        this.settings = settings;
    }

    /** Sets defaults from an xml resource; there are none to read here. */
    public void a(int xmlResId) {
    }

    /** Fetches with the given cache expiry in seconds. */
    public b<Void> a(long cacheExpirationSeconds) {
        return new b<Void>(true);
    }

    /** Activates the fetched values. */
    public boolean b() {
        return true;
    }

    /** Returns a value, "" when absent. */
    public String a(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }
}
