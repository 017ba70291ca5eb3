/*
 * Builds the settings screen: it reads the shared preferences, routes every row click to one
 * handler, places a native ad in a container, and hides ad and purchase rows based on the stored
 * remove-ad flag and MyApp.isFreeVersion(). Remove-ad purchase state reaches the screen in three
 * ways: the stored flag read in initViews and onCreateOptionsMenu, a broadcast handled by
 * purchaseReceiver, and the recordPurchase override reached through BaseActivity. The receiver is
 * registered in onCreate after initViews has assigned the views it touches, and unregistered in
 * onDestroy.
 */
package com.lordavia.videomp3converter.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordavia.ad.api.AdListener;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.Products;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.ad.NativeAdManager;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.share.ShareDialog;
import com.lordavia.videomp3converter.util.BroadcastHelper;
import com.lordavia.videomp3converter.util.MarketHelper;
import com.lordavia.xiaomi.videotomp3converter.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout adContainer;
    private LinearLayout buyLayout;
    private TextView commentView;
    private TextView protipsView;
    private View protipsLine;
    private View settingLabel;
    private TextView buyRemoveAdText;
    private View removeAdLayout;
    private MenuItem adMenuItem;
    /**
     * Preferences file named by AppConstants.PREFS_NAME; it supplies the KEY_IS_BUY_REMOVE_AD
     * flag, which reads as false when absent.
     */
    private SharedPreferences prefs2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        getTitleBar().setTitle(R.string.settings);
        // Must be assigned before initViews and onCreateOptionsMenu, because both read the
        // remove-ad flag from it.
        prefs2 = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);

        initViews();

        // Registered only after initViews, so every view the receiver updates has already been
        // looked up.
        BroadcastHelper.registerRemoveAdReceiver(purchaseReceiver);

    }


    /**
     * On the remove-ad action, shows the purchased label, makes both purchase click targets
     * unclickable, hides the ad container and hides the ad menu item. Other actions are ignored.
     */
    private BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BroadcastHelper.removeAdAction)) {
                buyRemoveAdText.setText(R.string.mall_purchased);
                buyRemoveAdText.setClickable(false);
                removeAdLayout.setClickable(false);
                adContainer.setVisibility(View.GONE);
                adMenuItem.setVisible(false);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept in a field so purchaseReceiver can hide the item later without the menu.
        adMenuItem = menu.findItem(R.id.action_ad);
        // The ad item is hidden when any of the three conditions holds. Because the stored flag
        // defaults to false, a device with no recorded purchase keeps the item unless
        // MyApp.isFreeVersion() is true.
        if ("com.lordavia.xiaomi.videotomp3converter".equals("com.lordavia.videotomp3converter.pro")
                || prefs2.getBoolean("KEY_IS_BUY_REMOVE_AD", false)
                || MyApp.isFreeVersion()) {
            adMenuItem.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        BroadcastHelper.unregisterReceiver(purchaseReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent on every start, so returning to this screen from another one counts as a new view.
        AnalyticsTracker.getInstance().sendScreenView("设置界面");
    }


    private void initViews() {
        adContainer = (LinearLayout) findViewById(R.id.lvAds);
        // getAdView either returns a ready view now or returns null and delivers a view later
        // through onLoadAdView. Both paths add the view to adContainer and make the container
        // visible.
        final View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.defaultAdUnit, new AdListener.AdViewListener() {
            @Override
            public boolean onLoadAdView(View adView) {
                // destroyed comes from BaseActivity. A callback that arrives after destruction
                // returns false and leaves the container untouched.
                if(!destroyed) {
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }

            @Override
            public void onLoadFailedAdView() {

            }
        });
        // Synchronous path, taken when an ad was already available.
        if(adView != null){
            adContainer.setVisibility(View.VISIBLE);
            adContainer.addView(adView);
        }

        buyLayout = (LinearLayout) findViewById(R.id.ll_buy);
        commentView = (TextView) findViewById(R.id.tv_comment);
        protipsView = (TextView) findViewById(R.id.tv_protips);
        protipsLine = findViewById(R.id.line_protips);
        settingLabel = findViewById(R.id.tvSettingLabel);
        buyRemoveAdText = (TextView) findViewById(R.id.tvBuyRemoveAd);
        buyRemoveAdText.setOnClickListener(this);
        removeAdLayout = findViewById(R.id.ll_removeAd);
        removeAdLayout.setOnClickListener(this);

        // Restores the purchased look on each creation, matching the label and click changes made
        // by purchaseReceiver.
        if (prefs2.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            buyRemoveAdText.setText(R.string.mall_purchased);
            buyRemoveAdText.setClickable(false);
            removeAdLayout.setClickable(false);
        }

        commentView.setOnClickListener(this);
        findViewById(R.id.llPGetPro).setOnClickListener(this);
        protipsView.setOnClickListener(this);

        View moreAppView = findViewById(R.id.tv_moreapp);
        moreAppView.setOnClickListener(this);

        View shareView = findViewById(R.id.tv_shareapp);
        shareView.setOnClickListener(this);

        if ("com.lordavia.xiaomi.videotomp3converter".equals("com.lordavia.videotomp3converter.pro")) {
            settingLabel.setVisibility(View.GONE);
            protipsLine.setVisibility(View.GONE);
            protipsView.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
        }

        // The free version hides the pro prompt, the buy section, and the more-apps and share
        // rows, together with their divider lines.
        if (MyApp.isFreeVersion()) {
            settingLabel.setVisibility(View.GONE);
            protipsLine.setVisibility(View.GONE);
            protipsView.setVisibility(View.GONE);
            buyLayout.setVisibility(View.GONE);
            moreAppView.setVisibility(View.GONE);
            findViewById(R.id.line_moreapp).setVisibility(View.GONE);
            shareView.setVisibility(View.GONE);
            findViewById(R.id.line_shareapp).setVisibility(View.GONE);
        }
    }

    /**
     * Dispatches on view id. The remove-ad row and its text start the same REMOVE_AD purchase, and
     * every branch except share also logs an analytics event.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_comment) {
            MarketHelper.rateApp(this);
            AnalyticsTracker.getInstance().sendEvent("点击", "去评论-设置", "");
        } else if (v.getId() == R.id.llPGetPro) {
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-Pro下载", "");
            MarketHelper.openProVersion(this);
        } else if (v.getId() == R.id.tv_protips) {
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-获取优惠码", "");
            MarketHelper.openWebsite(this);
        } else if (v.getId() == R.id.tv_moreapp) {
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-其他APP", "");
            MarketHelper.openDeveloperStore(this);
        } else if (v.getId() == R.id.tv_shareapp) {
            ShareDialog.newInstance().show(getSupportFragmentManager(), "ShareDialogFragment");
        } else if (v.getId() == R.id.ll_removeAd || v.getId() == R.id.tvBuyRemoveAd) {
            buyProduct(Products.ProductId.REMOVE_AD);
            AnalyticsTracker.getInstance().sendEvent("点击", "设置-移除ad", "");
        }
    }

    /**
     * After the base class records the purchase, a REMOVE_AD product gets the same view updates as
     * purchaseReceiver, except for the menu item.
     */
    @Override
    protected void recordPurchase(Products.ProductId productId) {
        super.recordPurchase(productId);
        if (productId == Products.ProductId.REMOVE_AD) {
            buyRemoveAdText.setText(R.string.mall_purchased);
            buyRemoveAdText.setClickable(false);
            removeAdLayout.setClickable(false);
            adContainer.setVisibility(View.GONE);
        }
    }



}
