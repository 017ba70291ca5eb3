package com.lordavia.videomp3converter.activity;

import android.app.ActionBar;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.Products;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.billing.BillingHelper;
import com.lordavia.videomp3converter.billing.BillingResult;
import com.lordavia.videomp3converter.billing.Purchase;
import com.lordavia.videomp3converter.util.BroadcastHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

/**
 * Base of the app's activities: the title bar, the remove-ad menu item and its purchase, and a
 * flag for callbacks that arrive after onDestroy.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Set in onDestroy.
     */
    public boolean destroyed = false;

    public ActionBar getTitleBar() {
        return getActionBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.base, menu);
        // Like the screens that hide it themselves: no remove-ad entry in the free version or once bought.
        menu.findItem(R.id.action_ad).setVisible(!MyApp.isFreeVersion() && !getSharedPreferences(AppConstants.PREFS_NAME,
                Context.MODE_PRIVATE).getBoolean(Products.ProductId.REMOVE_AD.getKey(), false));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_ad) {
            buyProduct(Products.ProductId.REMOVE_AD);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the store's purchase flow for the product; recordPurchase is called once it is paid.
     */
    protected void buyProduct(final Products.ProductId productId) {
        final BillingHelper billingHelper = new BillingHelper(this, "");
        billingHelper.startSetup(new BillingHelper.BillingListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    billingHelper.dispose();
                    return;
                }
                billingHelper.launchPurchaseFlow(BaseActivity.this, productId.getSku(), new BillingHelper.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                        billingHelper.dispose();
                        if (result.isSuccess() && purchase.getPurchaseState() == 0) {
                            recordPurchase(productId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the product as bought and tells the open screens the ads are gone.
     */
    protected void recordPurchase(Products.ProductId productId) {
        getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(productId.getKey(), true).apply();
        BroadcastHelper.sendRemoveAdBroadcast();
    }
}
