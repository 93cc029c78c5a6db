/*
 * Holds the base URLs for the API and stats services in static fields and builds full request URLs
 * from them. loadApiConfig overwrites the built-in bases with values from an online config JSON,
 * so it must run before getUrl for those values to take effect. If the config is empty, the
 * built-in bases stay in use. getApiBase picks the default or backup base, and getUrl appends a
 * fixed path for each ApiRequest.
 */
package net.meldemex.app.vpn.server;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import net.meldemex.lib.analytics.Analytics;

public class ApiEndpoints {
    private static String defaultApi = "https://u.api.example";
    /**
     * Selects backupApi over defaultApi in getApiBase; loadApiConfig resets it to false whenever a
     * config value is present.
     */
    private static boolean useBackup = false;
    private static String backupApi = "https://z.api.example";
    private static String fallbackApi = "http://203.0.113.10:81";
    private static String statApi = "https://stat.api.example";

    public static void loadApiConfig(Context context){
        String value = Analytics.getOnlineConfigParam("api_server_v3");
        if(!TextUtils.isEmpty(value)){
            useBackup = false;
            try {
                JSONObject config = new JSONObject(value);
                if(config.has("default")){
                    defaultApi = config.getString("default");
                }
                if(config.has("backup")){
                    backupApi = config.getString("backup");
                }
                if(config.has("stat")){
                    statApi = config.getString("stat");
                }
                // A key equal to the device's country code is applied after the generic "default"
                // key, so the country entry wins when both exist.
                String country = VpnUtils.getCountryCode(context);
                if(config.has(country)){
                    defaultApi = config.getString(country);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    public static String getApiBase(){
        return useBackup ? backupApi : defaultApi;
    }

    public static String getStatBase(){
        return statApi;
    }

    public static String getUrl(ApiRequest request){
        switch (request){
            case USER_GET_INFO:return getApiBase() + "/client/get_info";
            case USER_SET_INFO:return getApiBase() + "/client/set_info";
            case USER_ACTIVATE:return getApiBase() + "/client/activate";
            case USER_GET_ACCOUNT:return getApiBase() + "/client/get_account";
            case USER_GET_SERVERS:{
                return getApiBase() + "/client/get_servers" + "?data=" + "%7B%22min%22%3A2015010100%2C%22max%22%3A2017020100%7D";
            }
            case USER_PURCHASE:return getApiBase() + "/client/purchase";
            case USER_FEEDBACK:return getApiBase() + "/client/feedback";
            case USER_REPLY:return getApiBase() + "/client/reply";
            case STAT_LAUNCH:return getStatBase() + "/stat/user_launch";
            case STAT_PING:return getStatBase() + "/stat/server_ping";
            case STAT_USER:return getStatBase() + "/stat/user_usage";
            default:return getApiBase();
        }
    }

    public enum ApiRequest{
        USER_ACTIVATE,
        USER_GET_ACCOUNT,
        USER_GET_INFO,
        USER_SET_INFO,
        USER_GET_SERVERS,
        USER_PURCHASE,
        USER_FEEDBACK,
        USER_REPLY,
        STAT_LAUNCH,
        STAT_PING,
        STAT_USER,
    }
}
