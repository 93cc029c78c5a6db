package net.meldemex.lib.billing.google.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the store inventory: item details by SKU and the purchases owned.
 */
public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final List<Purchase> purchases = new ArrayList<>();

    public SkuDetails getSkuDetails(String sku) {
        return skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(purchases);
    }
}
