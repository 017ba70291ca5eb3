package com.lordavia.videomp3converter.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the store holds for this app, by sku.
 */
public class Inventory {
    private Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // A second purchase with the same sku replaces the first.
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null when the sku was not bought.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
