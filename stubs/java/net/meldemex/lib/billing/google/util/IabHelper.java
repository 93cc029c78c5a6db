package net.meldemex.lib.billing.google.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper. There is no store here, so it answers unpaid: setup
 * finishes successfully, the store lists no item and no purchase, and a purchase flow finishes
 * unsuccessful with no purchase. Only a test's own call to addStoreItem or addOwnedPurchase puts
 * items or purchases into it. No key is checked.
 */
public class IabHelper {
    private static final Map<String, SkuDetails> storeItems = new HashMap<>();
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: lists an item in the store. */
    public static void addStoreItem(String sku, SkuDetails details) {
        storeItems.put(sku, details);
    }

    /** For tests only: gives the user a purchase the store reports as owned. */
    public static void addOwnedPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** For tests only: empties the store again. */
    public static void clearStore() {
        storeItems.clear();
        ownedPurchases.clear();
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone && !disposed;
    }

    public void dispose() {
        disposed = true;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) {
        Inventory inventory = new Inventory();
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (storeItems.containsKey(sku)) {
                    inventory.skuMap.put(sku, storeItems.get(sku));
                }
            }
        }
        inventory.purchases.addAll(ownedPurchases);
        return inventory;
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final OnPurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(1, "User canceled."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        ownedPurchases.remove(purchase);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku."));
            }
        });
    }
}
