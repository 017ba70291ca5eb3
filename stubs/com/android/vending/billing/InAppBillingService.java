// Stand-in for the store app's in-app billing service (Play billing, reached over IPC as
// com.android.vending.billing.IInAppBillingService), which is not available here. Setup succeeds, the
// store holds no purchase and a purchase flow ends unpaid; only a test's own addPurchase call puts a
// purchase in it.
package com.android.vending.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class InAppBillingService {
    /**
     * Response codes, as the store gives them.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Skus bought, shared by every connection in the process.
     */
    private static final List<String> purchases = new ArrayList<>();

    /**
     * Tests only: the store then holds a purchase of sku.
     */
    public static synchronized void addPurchase(String sku) {
        if (!purchases.contains(sku)) purchases.add(sku);
    }

    /**
     * Tests only: the store then holds no purchase.
     */
    public static synchronized void clearPurchases() {
        purchases.clear();
    }

    public int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /**
     * The skus bought (all in the purchased state).
     */
    public List<String> getPurchases(String packageName) {
        synchronized (InAppBillingService.class) {
            return new ArrayList<>(purchases);
        }
    }

    /**
     * The purchase flow. Nobody pays here, so it ends as cancelled by the user; a sku the store
     * already holds is answered as owned.
     */
    public int buy(Activity activity, String sku) {
        synchronized (InAppBillingService.class) {
            return purchases.contains(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED;
        }
    }
}
