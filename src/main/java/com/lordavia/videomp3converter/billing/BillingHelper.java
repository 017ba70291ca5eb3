package com.lordavia.videomp3converter.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

/**
 * Talks to the store's in-app billing service: setup, the purchases it holds, and the purchase
 * flow. Call startSetup first and dispose when done.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    private Context context;
    /**
     * Set by a successful setup, cleared by dispose.
     */
    private InAppBillingService service;
    private boolean debugLogging;

    public interface BillingListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        /**
         * The purchase is null unless the result is a success.
         */
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    /**
     * Empty listeners, for callers that want only some of the callbacks.
     */
    public static class BillingAdapter implements BillingListener, PurchaseListener {
        @Override
        public void onSetupFinished(BillingResult result) {
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
        }
    }

    /**
     * The store's public key would check the purchase signatures; the service used here sends
     * none.
     */
    public BillingHelper(Context context, String base64Key) {
        this.context = context;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(BillingListener listener) {
        InAppBillingService billingService = new InAppBillingService();
        int response = billingService.isBillingSupported(context.getPackageName());
        if (response == InAppBillingService.RESULT_OK) {
            // Only an OK response stores the service; any other response leaves the field as it
            // was.
            service = billingService;
        }
        logDebug("setup finished, response " + response);
        // The listener runs on the calling thread before startSetup returns.
        listener.onSetupFinished(new BillingResult(response,
                response == InAppBillingService.RESULT_OK ? "Setup successful" : "Billing not supported"));
    }

    public Inventory queryInventory() throws BillingException {
        if (service == null) {
            throw new BillingException("Billing is not set up");
        }
        Inventory inventory = new Inventory();
        // Every sku the service returns becomes a purchased entry (state 0); a repeated sku keeps
        // one entry.
        for (String sku : service.getPurchases(context.getPackageName())) {
            inventory.addPurchase(new Purchase(sku, 0));
        }
        return inventory;
    }

    /**
     * Buys sku. A sku the store already holds counts as bought.
     */
    public void launchPurchaseFlow(Activity activity, String sku, PurchaseListener listener) {
        // Call only after a successful startSetup and before dispose, since service is used
        // without a check.
        int response = service.buy(activity, sku);
        logDebug("purchase of " + sku + " finished, response " + response);
        if (response == InAppBillingService.RESULT_OK || response == InAppBillingService.RESULT_ITEM_ALREADY_OWNED) {
            // Code 0 is reported in both cases, so isSuccess is also true for an item that was
            // already owned.
            listener.onPurchaseFinished(new BillingResult(0, "Purchase successful"), new Purchase(sku, 0));
        } else {
            listener.onPurchaseFinished(new BillingResult(response, "Purchase not completed"), null);
        }
    }

    public void dispose() {
        // After this, queryInventory throws until startSetup succeeds again.
        service = null;
    }

    private void logDebug(String msg) {
        if (debugLogging) Log.d(TAG, msg);
    }
}
