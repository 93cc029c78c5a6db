/*
 * Registers the device with the activation endpoint on a background thread when there is no
 * current user or the current user has localExpiry set. The static running flag is set in start()
 * and cleared at the end of run(). activate() catches every Throwable, so the flag is reset
 * whether the request succeeds or fails. On success the parsed UserInfo replaces
 * VpnState.currentUser, is saved, and a broadcast with activateFinishAction() is sent. Either
 * outcome logs an analytics event with the elapsed milliseconds.
 */
package net.meldemex.app.vpn.task;

import android.content.Context;
import android.content.Intent;

import net.meldemex.app.vpn.AppContext;
import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.lib.analytics.Analytics;
import net.meldemex.lib.net.AppUtils;
import net.meldemex.lib.net.HttpsClient;

import org.json.JSONObject;

/**
 * 用户账号未激活时的后台激活任务
 */
public class ActivateTask extends Thread {

    /**
     * Shared by all instances; volatile so the reset made on the worker thread is visible to
     * callers of startIfNeeded.
     */
    private static volatile boolean running = false;

    public static void startIfNeeded() {
        if ((VpnState.currentUser == null || VpnState.currentUser.localExpiry)
                && !running) {
            //账号无本地信息或需要重新激活时，开启后台激活
            new ActivateTask().start();
        }
    }

    public static String activateFinishAction() {
        return AppContext.getInstance().getPackageName() + ".ActivateFinish";
    }

    @Override
    public synchronized void start() {
        // Checked again here because start() can also be called directly, bypassing startIfNeeded.
        if (!running) {
            running = true;
            super.start();
        }
    }

    @Override
    public void run() {
        activate();
        running = false;
    }

    private void activate() {
        Context context = AppContext.getInstance();
        String userCountry = AppUtils.getNetworkCountryIso(context);
        long start = System.currentTimeMillis();
        try {
            JSONObject json = AppUtils.getPhoneInfo(context);
            String vipAccount = AppContext.getPrefs().getString("vip_account", null);
            if (vipAccount != null) {
                json.put("google_account", vipAccount);
            }
            HttpsClient client = HttpsClient.create(30000, 3, "UTF-8");
            String url = ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.USER_ACTIVATE);
            // currentUser changes only after fromJson returns, so a failed request or parse leaves
            // the previous user in place.
            VpnState.currentUser = UserInfo.fromJson(new JSONObject(client.postJson(url, json)));
            UserInfo.saveUserInfo(VpnState.currentUser);
            context.sendBroadcast(new Intent(activateFinishAction()));
            Analytics.logEventWithValue(context, "stat_3_0_0_dev_activate_ok", "country",
                    userCountry, System.currentTimeMillis() - start);
        } catch (Throwable e) {
            Analytics.logEventWithValue(context, "stat_3_0_0_dev_activate_err", "country",
                    userCountry, System.currentTimeMillis() - start);
        }
    }
}
