package com.flurry.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK, which is not rebuilt here: sessions and events go to the
 * log only.
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    /**
     * The flag is only stored; every call here logs regardless, while Flurry's flag switches its
     * SDK's own logging.
     */
    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init");
    }

    public static void onStartSession(Activity activity) {
        Log.d(TAG, "start session " + activity.getClass().getSimpleName());
    }

    public static void onEndSession(Activity activity) {
        Log.d(TAG, "end session " + activity.getClass().getSimpleName());
    }

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }
}
