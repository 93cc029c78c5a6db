/*
 * Only writes page and event calls to the Android log, unlike Umeng's SDK, which records and
 * uploads them.
 */
package com.umeng.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK, which is not rebuilt here: pages and events go to the log
 * only.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Activity activity) {
        Log.d(TAG, "resume " + activity.getClass().getSimpleName());
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "pause " + activity.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(Context context, String event, String param) {
        Log.i(TAG, event + " " + param);
    }

    public static void onEvent(Context context, String event, Map<String, String> params) {
        Log.i(TAG, event + " " + params);
    }

    public static void onEventValue(Context context, String event, Map<String, String> params, int value) {
        Log.i(TAG, event + " " + params + " " + value);
    }
}
