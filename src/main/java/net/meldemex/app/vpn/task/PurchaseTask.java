/*
 * Sends a batch of Google Play purchases to the purchase endpoint on a worker thread, tagged with
 * the current device id and the given account, and reports the result through PurchaseCallback.
 * The Handler is created in the constructor, so the task must be built on a thread with a Looper,
 * and both callback methods run on that thread. When VpnState.currentUser is null, run() returns
 * without calling either callback.
 */
package net.meldemex.app.vpn.task;

import android.os.Handler;

import java.io.IOException;
import java.util.List;

import net.meldemex.app.vpn.server.ApiEndpoints;
import net.meldemex.app.vpn.server.VpnState;
import net.meldemex.lib.billing.google.util.Purchase;
import net.meldemex.lib.net.HttpsClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseTask extends Thread {


    private List<Purchase> items;

    private String devAccount;

    private PurchaseCallback callback;

    private Handler handler;

    public PurchaseTask(List<Purchase> items, String devAccount, PurchaseCallback callback) {
        this.items = items;
        this.devAccount = devAccount;
        this.callback = callback;
        this.handler = new Handler();
    }

    @Override
    public void run() {
        if (VpnState.currentUser != null) {
            try {
                JSONArray itemsJsonList = new JSONArray();
                for (Purchase item : items) {
                    // Each purchase's raw JSON string is parsed again so the items go out as
                    // nested objects rather than as strings.
                    itemsJsonList.put(new JSONObject(item.getJson()));
                }
                JSONObject purchase = new JSONObject();
                purchase.put("dev_id", VpnState.currentUser.deviceId);
                purchase.put("dev_acc", devAccount);
                purchase.put("dev_type", "android");
                purchase.put("payment_type", "google_play");
                purchase.put("items", itemsJsonList);
                HttpsClient client = HttpsClient.getInstance();
                String url = ApiEndpoints.getUrl(ApiEndpoints.ApiRequest.USER_PURCHASE);
                String result = client.postJson(url, purchase);
                final JSONObject json = new JSONObject(result);
                // A reply with an error key is turned into an exception, so it goes through the
                // same catch as network and parse failures and onError receives the server's
                // message.
                if (json.has("error")) {
                    throw new IOException(json.getString("error"));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(items, json);
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
                // Copied to a final local for the posted Runnable; it may be null when the
                // exception has no message.
                final String error = t.getMessage();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(error);
                    }
                });
            }
        }
    }

    public interface PurchaseCallback {
        void onSuccess(List<Purchase> items, JSONObject result);

        void onError(String error);
    }
}
