/*
 * Holds one product's sku and purchase state; BillingHelper builds these with state 0, and
 * Inventory keys them by sku.
 */
package com.lordavia.videomp3converter.billing;

/**
 * One purchase of a product; state 0 means purchased.
 */
public class Purchase {
    private String sku;
    private int purchaseState;

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
