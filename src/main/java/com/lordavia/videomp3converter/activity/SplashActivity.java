/*
 * Shows the launch screen and loads an ad, then moves to MainActivity once a background preload
 * task and the ad side both report ready. The free version uses SplashAdManager's splash ad. Other
 * builds use a native ad with a countdown and a skip button. The preloadDone and adReady flags are
 * combined in goMainIfReady. SplashHandler delivers delayed messages that either force adReady or
 * start MainActivity through skipToMain, which acts at most once. Outside the free version, the
 * preload task also sets up billing and refreshes the stored remove-ad flag at most about once
 * every 24 hours.
 */
package com.lordavia.videomp3converter.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavia.ad.api.AdListener;
import com.lordavia.ad.api.SplashAd;
import com.lordavia.ad.core.LordaviaMediaView;
import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.Products;
import com.lordavia.videomp3converter.ad.NativeAdManager;
import com.lordavia.videomp3converter.ad.SplashAdManager;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.billing.BillingException;
import com.lordavia.videomp3converter.billing.BillingHelper;
import com.lordavia.videomp3converter.billing.BillingResult;
import com.lordavia.videomp3converter.billing.Inventory;
import com.lordavia.videomp3converter.billing.Purchase;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.lang.ref.WeakReference;

/**
 * 闪屏启动页面
 */
public class SplashActivity extends BaseActivity {

    /**
     * Handler message codes. MSG_TO_MAIN marks the ad wait as over, and MSG_TO_MAIN_IMMEDIATELY
     * starts MainActivity.
     */
    private static final int MSG_TO_MAIN = 1;
    /**
     * Posted by goMainIfReady only when both flags are set, with a 500 ms delay.
     */
    private static final int MSG_TO_MAIN_IMMEDIATELY = 2;
    /**
     * Countdown tick for the native ad. Each tick posts the next one a second later.
     */
    private static final int MSG_UPDATE_COUNT_TIME = 3;
    /**
     * Used as the countdown's starting value and, times 1000, as the MSG_TO_MAIN delay after a
     * native ad is shown.
     */
    private static final int SHOW_AD_MAX_WAIT_TIME = 6;// 显示广告的最大等待时间（秒）
    /**
     * Delay before MSG_TO_MAIN when the preload finishes first, except in the pro version, which
     * uses 500 ms.
     */
    private static final int SPLASH_AD_MAX_WAIT_TIME = 3000;// 等待广告加载的最长时间（毫秒）
    private TextView countdownText;
    private SplashHandler handler;
    private View skipView;
    private View loadingLayout;
    /**
     * Set in onDestroy. Ad callbacks, skipToMain and the handler check it so that none of them act
     * on a destroyed activity.
     */
    private boolean activityDestroyed = false;

    private BillingHelper billingClient;
    BillingHelper.BillingAdapter billingListener = new BillingHelper.BillingAdapter() {

    };

    private SharedPreferences prefs3;
    private ViewGroup adContainer;
    /**
     * Wall-clock time at which the native ad was attached; the countdown is measured from it.
     */
    private long adShownTime = 0;
    /**
     * Makes skipToMain act at most once, so the skip button and the handler cannot both start
     * MainActivity.
     */
    private boolean skipped = false;
    /**
     * Set when billing setup finishes, and cleared again together with billingClient if setup
     * failed.
     */
    private boolean inventoryQueried = false;
    /**
     * Both this and preloadDone must be true before goMainIfReady schedules the immediate start.
     */
    private boolean adReady = false;
    private boolean preloadDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the layout extends under a transparent status bar. Older versions fall
        // back to the translucent status flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.activity_splash);

        ImageView appIconView = (ImageView) findViewById(R.id.icon);


        if ("com.lordavia.xiaomi.videotomp3converter".equals("com.lordavia.videotomp3converter.pro")) {
            appIconView.setImageResource(R.drawable.splash_ic_launcher_pro);
        } else {
            appIconView.setImageResource(R.drawable.splash_ic_launcher);
        }

        prefs3 = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        handler = new SplashHandler(this);
        loadingLayout = findViewById(R.id.loading_ll);
        skipView = findViewById(R.id.tv_skip);
        countdownText = (TextView) findViewById(R.id.tv_count_time);

        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipToMain();
            }
        });

        // Runs on the executor alongside loadAd. It ends by marking the preload done and calling
        // goMainIfReady, which only posts to the handler created on the main thread.
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!MyApp.isFreeVersion()) {
                    isAppInBackground();
                }
                preloadDone = true;
                goMainIfReady();
            }
        });
        loadAd();

    }

    /**
     * Uses the existing client if setup has already run. Otherwise it starts a new setup, which
     * continues into scheduleRatePrompt on success and clears the client on failure so that the
     * next call starts over.
     */
    private void isAppInBackground() {
        if(inventoryQueried && billingClient != null){
            scheduleRatePrompt();
        }else {
            billingClient = new BillingHelper(this, "");
            billingClient.enableDebugLogging(false);
            billingClient.startSetup(new BillingHelper.BillingListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    inventoryQueried = true;
                    if (!result.isSuccess()) {
                        billingClient = null;
                        inventoryQueried = false;
                    } else {
                        if (billingClient != null) {
                            scheduleRatePrompt();
                        }
                    }
                }
            });
        }
    }

    /**
     * Refreshes the stored remove-ad flag from the billing inventory when no check time is stored
     * or at least 24 hours (86,400,000 ms) have passed. Once a fresh client is set up, it queries
     * the inventory and sets the product key to true when the REMOVE_AD purchase has state 0. It
     * records the check time whenever that purchase exists, so with no purchase the check runs
     * again on the next launch.
     */
    private void scheduleRatePrompt(){
        long remindTime = prefs3.getLong(AppConstants.KEY_PURCHASE_CHECK_TIME, -1L);
        // Example: a check stored 23 hours ago gives 82,800,000 ms, which is below 86,400,000, so
        // no query runs.
        if (remindTime <= 0 || (System.currentTimeMillis() - remindTime) >= (24 * 60 * 60 * 1000)) {
            billingClient = new BillingHelper(this, "");
            billingClient.enableDebugLogging(false);
            billingClient.startSetup(new BillingHelper.BillingListener() {
                @Override
                public void onSetupFinished(BillingResult result) {
                    inventoryQueried = true;
                    if (!result.isSuccess()) {
                        billingClient = null;
                        inventoryQueried = false;
                    } else {
                        if (billingClient != null) {
                            try {
                                Inventory inventory = billingClient.queryInventory();
                                SharedPreferences.Editor editor = prefs3.edit();
                                Purchase removeAdPurchase = inventory.getPurchase(Products.ProductId.REMOVE_AD.getSku());
                                if (removeAdPurchase != null) {
                                    // Only state 0 sets the flag; nothing here ever clears it.
                                    if (removeAdPurchase.getPurchaseState() == 0) {
                                        editor.putBoolean(Products.ProductId.REMOVE_AD.getKey(), true);
                                    }
                                    editor.putLong(AppConstants.KEY_PURCHASE_CHECK_TIME, System.currentTimeMillis());
                                    editor.apply();
                                }
                            } catch (BillingException e) {
                                // On failure, neither the flag nor the check time is written.
                                LogUtil.debug("Error consuming gas. Another async operation in progress.", e);
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * The first back event is consumed so the splash screen cannot be left with back; repeated key
     * events get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 防止点击返回退出
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending handler messages and late ad callbacks check this flag and then do nothing.
        activityDestroyed = true;
        if (billingClient != null) {
            // Releases the billing client, which may have been set up by the preload task.
            billingClient.dispose();
            billingClient = null;
        }
    }

    /**
     * The free version shows the SDK splash ad; every other build shows the native ad with a
     * countdown.
     */
    private void loadAd() {
        if (MyApp.isFreeVersion()) {
            showSplashAd();
        } else {
            loadNativeAd();
        }
    }

    /**
     * If both flags are set, MainActivity starts 500 ms later. If only the preload is done,
     * MSG_TO_MAIN follows after 500 ms or SPLASH_AD_MAX_WAIT_TIME, and its arrival sets adReady
     * and calls back here. Example, non-pro with the ad still loading: preload done at 0 ms,
     * MSG_TO_MAIN at 3000 ms, MainActivity starts at 3500 ms. If the ad is ready first, nothing
     * happens until the preload calls in.
     */
    private void goMainIfReady() {
        if (adReady && preloadDone) {
            handler.sendEmptyMessageDelayed(MSG_TO_MAIN_IMMEDIATELY, 500);
        }
        if(preloadDone && !adReady){
            LogUtil.debug("app已加载好，广告还没加载完成");
            handler.sendEmptyMessageDelayed(MSG_TO_MAIN,
                            (MyApp.isProVersion()) ? 500 : SPLASH_AD_MAX_WAIT_TIME);
        }
    }

    private void skipToMain() {
        if (skipped || activityDestroyed) {
            return;
        }
        skipped = true;
        Intent main = new Intent(this, MainActivity.class);
        LogUtil.debug("skip start MainActivity");
        startActivity(main);
        finish();
    }


    /**
     * Uses the splash ad unit. A view returned at once is shown directly; otherwise the listener
     * shows it later. A failed load marks the ad side ready, so leaving the screen then depends
     * only on the preload.
     */
    private void loadNativeAd() {
        View adView = NativeAdManager.getInstance().getAdView(NativeAdManager.splashAdUnit, new AdListener.AdViewListener() {
            @Override
            public boolean onLoadAdView(View adView) {
                LogUtil.debug("showNativeAd onLoadAdView");
                if (activityDestroyed) {
                    return false;
                }
                showAdView(adView);
                bindMediaView(adView);
                return true;
            }

            @Override
            public void onLoadFailedAdView() {
                LogUtil.debug("showNativeAd onLoadFailedAdView");
                if (!activityDestroyed) {
                    adReady = true;
                    goMainIfReady();
                }
            }
        });

        if (adView != null) {
            showAdView(adView);
            bindMediaView(adView);
        }
    }

    /**
     * Only LordaviaMediaView ads get a listener, and it overrides nothing.
     */
    private void bindMediaView(View adView) {
        if (adView instanceof LordaviaMediaView) {
            ((LordaviaMediaView) adView).setLordaviaMediaViewListener(new LordaviaMediaView.LordaviaMediaViewListener() {
            });
        }
    }

    /**
     * Replaces any previous ad view, restarts the exit timeout at six seconds, starts the
     * one-second countdown and hides the loading indicator.
     */
    private void showAdView(View adView) {
        findViewById(R.id.ll_ad).setVisibility(View.VISIBLE);
        RelativeLayout flAdContainer = (RelativeLayout) findViewById(R.id.fl_adplaceholder);
        flAdContainer.removeAllViews();
        flAdContainer.addView(adView);
        // Dropping a pending MSG_TO_MAIN first replaces any shorter timeout already posted by
        // goMainIfReady, so the ad gets its full display time.
        handler.removeMessages(MSG_TO_MAIN);
        handler.sendEmptyMessageDelayed(MSG_TO_MAIN, SHOW_AD_MAX_WAIT_TIME * 1000);
        adShownTime = System.currentTimeMillis();
        handler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT_TIME, 1000);
        countdownText.setVisibility(View.VISIBLE);
        countdownText.setText(getString(R.string.skip_time, SHOW_AD_MAX_WAIT_TIME));
        loadingLayout.setVisibility(View.GONE);
    }


    /**
     * Free-version path, which draws the ad into the ll_ad container. onAdPresent only marks the
     * ad ready. Click, dismissal and failure each call goMainIfReady, and failure also marks the
     * ad ready first.
     */
    private void showSplashAd() {
          adContainer = (ViewGroup) findViewById(R.id.ll_ad);
          SplashAdManager.getInstance().showSplashAd(adContainer, new SplashAd.SplashAdListener() {
                @Override
                public void onAdPresent() {
                    LogUtil.debug("onAdPresent");
                    adReady = true;
                }

                @Override
                public void onAdClick() {
                    LogUtil.debug("onAdClick");
                    goMainIfReady();
                }

                @Override
                public void onAdDismissed() {
                    LogUtil.debug("onAdDismissed");
                    goMainIfReady();
                }

                @Override
                public void onAdFailed(String s) {
                    LogUtil.error("onAdFailed :" + s);
                    adReady = true;
                    goMainIfReady();
                }
            });
    }


    /**
     * Holds the activity weakly, so queued delayed messages do not keep it alive. Every message is
     * dropped once the activity is gone or destroyed.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null || activity.activityDestroyed) {
                return;
            }
            if (msg.what == MSG_TO_MAIN) {
                activity.adReady = true;
                activity.goMainIfReady();
            } else if (msg.what == MSG_TO_MAIN_IMMEDIATELY) {
                activity.skipToMain();
            } else if (msg.what == MSG_UPDATE_COUNT_TIME) {
                // Example: 2,500 ms after the ad appeared, 2500 / 1000 is 2 in integer division,
                // so 6 - 2 = 4 is shown. From 5,000 ms on, the result is below 1 and the skip
                // button replaces the countdown.
                long leftTime = SHOW_AD_MAX_WAIT_TIME
                        - (System.currentTimeMillis() - activity.adShownTime) / 1000;
                if (leftTime >= 1) { // 剩余时间不少于1秒才显示
                    activity.countdownText.setText(activity.getString(R.string.skip_time, leftTime));
                } else {
                    activity.countdownText.setVisibility(View.GONE);
                    activity.skipView.setVisibility(View.VISIBLE);
                }
                // Rescheduled in both branches, so the tick keeps running until the destroyed
                // check at the top stops it.
                activity.handler.sendEmptyMessageDelayed(MSG_UPDATE_COUNT_TIME, 1000);
            }
        }
    }
}
