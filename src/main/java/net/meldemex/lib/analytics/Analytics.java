/*
 * Static facade that sets up Firebase Analytics and Remote Config, optionally Flurry and Umeng
 * online config, and sends every logged event to Umeng, Flurry and Firebase. initialize must run
 * first, because it stores the application context and the Firebase instances that every other
 * method uses; calling them earlier throws NullPointerException. Flurry receives events only after
 * initFlurry has stored a non-empty key, while Umeng and Firebase are always called. Event names
 * pass through stripStatPrefix before reaching Firebase, so an event can carry a shorter name
 * there than in the other two services.
 */
package net.meldemex.lib.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.umeng.analytics.MobclickAgent;
import com.umeng.onlineconfig.OnlineConfigAgent;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Analytics {

    /**
     * Set by initialize and passed to Flurry and Umeng online config; volatile so a write on one
     * thread is visible to reads on others.
     */
    private static volatile Context appContext;
    /**
     * Non-empty only after initFlurry; both Flurry logging helpers check it and skip Flurry
     * entirely while it is empty.
     */
    private static volatile String apiKey;
    private static FirebaseRemoteConfig remoteConfig;

    private static FirebaseAnalytics firebaseAnalytics;

    public static void initialize(final Context context){
        appContext = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        remoteConfig.setConfigSettings(configSettings);
    }

    public static void setRemoteConfigDefaults(int remoteConfigXml) {
        // Takes an XML resource id; getString returns these defaults for each key until fetched
        // values are activated.
        remoteConfig.setDefaults(remoteConfigXml);
    }

    public static void fetchRemoteConfig() {
        // 7200 is the cache expiration in seconds, so a cached fetch result younger than two hours
        // is reused instead of contacting the server.
        remoteConfig.fetch(7200L)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Fetched values stay inactive until activateFetched runs, so after a
                        // failed fetch the previous or default values remain in use.
                        remoteConfig.activateFetched();
                    }
            }
        });
    }

    public static JSONObject getRemoteConfigJson(String key) {
        JSONObject result = null;
        // After printing the stack trace, the method returns null when the stored string is not a
        // JSON object, so callers must check for null.
        try {
            result = new JSONObject(remoteConfig.getString(key));

        }catch(Throwable t) {
            t.printStackTrace();
        }
        return  result;
    }

    public static void initFlurry(String key){
        apiKey = key;
        FlurryAgent.setLogEnabled(false);
        // Uses the context stored by initialize, so this call only works after initialize.
        FlurryAgent.init(appContext, key);
    }

    public static void refreshOnlineConfig(){
        OnlineConfigAgent.getInstance().updateOnlineConfig(appContext);
    }

    public static String getOnlineConfigParam(String key){
        // Returns whatever Umeng online config currently holds for the key, which depends on an
        // earlier refreshOnlineConfig having completed.
        return OnlineConfigAgent.getInstance().getConfigParams(appContext,key);
    }

    public static void startFlurrySession(Activity activity) {
        FlurryAgent.onStartSession(activity);
    }

    public static void endFlurrySession(Activity activity) {
        FlurryAgent.onEndSession(activity);
    }

    public static void resumePage(Activity activity) {
        MobclickAgent.onResume(activity);
    }

    public static void pausePage(Activity activity) {
        MobclickAgent.onPause(activity);
    }

    public static void logEvent(Context context, String event) {
        MobclickAgent.onEvent(context, event);
        // Skipped unless initFlurry ran, while Firebase below receives a null value under the key
        // "params".
        logFlurryEvent(event, null);
        logFirebaseEvent(event, null);
    }

    public static void logEventWithParam(Context context, String event, String param) {
        MobclickAgent.onEvent(context, event, param);
        // Flurry gets the parameter under the key "param" and Firebase under "params"; an empty
        // param makes Flurry log the bare event.
        logFlurryEvent(event, param);
        logFirebaseEvent(event, param);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        MobclickAgent.onEvent(context, event, params);
        logFlurryEventWithParams(event, params);
        logFirebaseEventWithParams(event, params);
    }

    public static void logEventWithValue(Context context, String event, String paramName, String paramValue, long value) {
        // Wraps the single pair in a fresh map, so the "value" entry added downstream never
        // changes the caller's data.
        Map<String, String> params = new HashMap<>();
        params.put(paramName, paramValue);
        logEventWithParamsAndValue(context, event, params, value );
    }

    public static void logEventWithParamsAndValue(Context context, String event, Map<String, String> params, long value) {
        // Umeng receives the value cast to int, so longs outside the int range wrap, for example
        // 2147483648 becomes -2147483648.
        MobclickAgent.onEventValue(context, event, params, (int)value);
        // Writes into the caller's map: a caller-supplied "value" key is overwritten, and the map
        // still holds the entry after the call.
        params.put("value", String.valueOf(value));
        logFlurryEventWithParams(event, params);
        logFirebaseEventWithParams(event, params);
    }

    private static void logFlurryEvent(String event, String param) {
        if(!TextUtils.isEmpty(apiKey)) {
            if(TextUtils.isEmpty(param)) {
                FlurryAgent.logEvent(event);
            }else {
                Map<String, String> params = new HashMap<>();
                params.put("param", param);
                FlurryAgent.logEvent(event, params);
            }
        }
    }

    private static void logFlurryEventWithParams(String event, Map<String, String> params) {
        if(!TextUtils.isEmpty(apiKey)) {
            FlurryAgent.logEvent(event, params);
        }
    }

    // "stat_a_b_c_name" events are sent to Firebase without their first four parts
    private static String stripStatPrefix(String eventName) {
        // Example: "stat_a_b_c_d_e" splits into six parts, parts 4 and 5 are "d" and "e", and the
        // result is "d_e"; "stat_a_b" has only three parts and is returned unchanged.
        if(eventName.startsWith("stat_") ) {
            String[] parts = eventName.split("_");
            if(parts.length >= 5) {
                String[] valuesToJoin = Arrays.copyOfRange(parts, 4, parts.length);
                return TextUtils.join("_", valuesToJoin);
            }
        }
        return eventName;
    }

    private static void logFirebaseEvent(String event, String param) {
        Bundle bundle = new Bundle();
        // Bundle.putString accepts null, so logEvent still sends a "params" key, with no value.
        bundle.putString("params", param);
        firebaseAnalytics.logEvent(stripStatPrefix(event), bundle);
    }

    private static void logFirebaseEventWithParams(String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        // Every map entry becomes a string extra, so the map must be non-null here.
        for (String key:params.keySet()) {
            bundle.putString(key, params.get(key));
        }
        firebaseAnalytics.logEvent(stripStatPrefix(event), bundle);
    }

}
