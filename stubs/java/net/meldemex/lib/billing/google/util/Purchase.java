package net.meldemex.lib.billing.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a store purchase: the purchase JSON the store signs, and its order id.
 */
public class Purchase {
    private final String json;
    private final String orderId;

    /**
     * The helper's constructor also takes the item type and signature.
     */
    public Purchase(String json) throws JSONException {
        this.json = json;
        this.orderId = new JSONObject(json).optString("orderId");
    }

    public String getOrderId() {
        return orderId;
    }

    public String getJson() {
        return json;
    }
}
