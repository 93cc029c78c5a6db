/*
 * Fetches replies for the current user's login and appends them through VpnUtils.appendReplies, at
 * most about once per ten minutes. The static lastFetchTime is set only after a successful fetch,
 * so a failed run leaves the gate open for the next start().
 */
package net.meldemex.app.vpn.task;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.UserInfo;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.app.vpn.server.VpnUtils;
import net.meldemex.lib.net.HttpsClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyFetchTask extends Thread {

    private static long fetchIntervalMs = 10 * 60 * 1000;

    private static long lastFetchTime = 0;

    @Override
    public synchronized void start() {
        // Inside the interval the thread is never started: a fetch 4 minutes ago gives 240000 <
        // 600000, so run() does not execute.
        if (System.currentTimeMillis() - lastFetchTime >= fetchIntervalMs) {
            super.start();
        }
    }

    @Override
    public void run() {
        UserInfo user = VpnState.currentUser;
        if (user != null) {
            try {
                JSONObject params = new JSONObject();
                params.put("name", user.loginName);
                params.put("password", user.loginPwd);
                String url = ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.USER_REPLY);
                String json = HttpsClient.getInstance().postJson(url, params);
                // optJSONArray yields null when replies is missing or not an array, and that null
                // is passed on unchanged.
                JSONArray array = new JSONObject(json).optJSONArray("replies");
                VpnUtils.appendReplies(array);
                lastFetchTime = System.currentTimeMillis();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
