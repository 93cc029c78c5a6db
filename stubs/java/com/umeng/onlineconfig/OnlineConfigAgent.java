package com.umeng.onlineconfig;

import android.content.Context;

/**
 * Stand-in for the Umeng online config SDK. There is no config server to fetch from: the params are
 * the strings stored in the app's shared preferences file "online_config", which is the setting a
 * run or a test uses (api_server_v3 points the API at this machine).
 */
public class OnlineConfigAgent {
    private static final OnlineConfigAgent instance = new OnlineConfigAgent();

    public static OnlineConfigAgent getInstance() {
        return instance;
    }

    public void updateOnlineConfig(Context context) {
        // Nothing to fetch; getConfigParams reads the stored params each time.
    }

    public String getConfigParams(Context context, String key) {
        return context.getSharedPreferences("online_config", Context.MODE_PRIVATE).getString(key, "");
    }
}
