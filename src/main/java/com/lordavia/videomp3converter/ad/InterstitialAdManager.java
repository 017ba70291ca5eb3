/*
 * Decides when to show interstitial ads and a go-Pro dialog, delegating to one ad object that init
 * loads by reflection. The delegate's runtime type picks the path: an XiaomiInterstitialAd gets
 * the activity-based calls, while any other delegate is cast to MainInterstitialAd and alternates
 * with admobAd through a stored flag. Both show methods first honour the remove-ads purchase flag
 * and the no-ad expiry held in shared preferences. maybeShowIntervalAd counts calls in preferences
 * so its pacing survives restarts, whereas maybeShowAd counts in memory and pauses counting while
 * the dialog is open.
 */
package com.lordavia.videomp3converter.ad;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.ad.api.AdListenerHolder;
import com.lordavia.ad.api.AdmobAd;
import com.lordavia.ad.api.MainInterstitialAd;
import com.lordavia.ad.api.XiaomiInterstitialAd;
import com.lordavia.common.util.LogUtil;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.activity.BaseActivity;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.videomp3converter.util.MarketHelper;
import com.lordavia.videomp3converter.widget.RatingDialog;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.lang.reflect.Constructor;

/**
 * Interstitial Adservice management
 */
public class InterstitialAdManager implements AdListenerHolder {
	/**
	 * Opened once in the constructor from the application context and reused by every method.
	 */
	private SharedPreferences prefs;
	private static InterstitialAdManager instance;

	/**
	 * Public and mutable; maybeShowIntervalAd shows an ad once the stored counter reaches this
	 * value.
	 */
	public static  int showInterval = 4;

    // admobAd => Admob广告
    private AdListenerHolder admobAd;
    /**
     * Holds whatever class init loaded; null if loading failed, which makes every show and
     * listener call a no-op.
     */
    private AdListenerHolder xiaomiAd;
	/**
	 * True from showGoProDialog until the dialog is dismissed; while true, maybeShowAd neither
	 * counts nor shows.
	 */
	private boolean goDialogShowing;
    private Context context;

	private InterstitialAdManager() {
		// MyApp.getAppContext must already be usable when getInstance is first called.
		prefs = MyApp.getAppContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
	}

    /**
     * 初始化广告的请求
     */
    public void init(Context context, String adPin, String adPin2) {
        try {
            this.context = context;
            String className = "";
            // The literal always equals itself, so the xiaomi class name is chosen.
            if ("version_xiaomi_free".equals("version_xiaomi_free"))
                className = "com.lordavia.ad.service.xiaomi.InterstitialAdService";
            else className = "com.lordavia.ad.service.DoubleIdInterstitialAdService";

            // The loaded class needs a (Context, String, String) constructor, which receives the
            // context and both ad pins.
            Constructor constructor = Class.forName(className).getDeclaredConstructor(Context.class, String.class, String.class);
            constructor.setAccessible(true);
            xiaomiAd = (AdListenerHolder) constructor.newInstance(context, adPin, adPin2);
        } catch (Exception e) {
            // On failure xiaomiAd stays null and the show paths do nothing.
            LogUtil.log("InterstitialAd", "load InterstitialAdServiceImpl failed!", e);
        }

	}

	/**
	 * 获取广告实例
	 */
	public final static synchronized InterstitialAdManager getInstance() {
		if (instance == null) instance = new InterstitialAdManager();
		return instance;
	}

    @Override
    public void initInterstitialAd() {
        // Forwards to each delegate that is present.
        if (xiaomiAd != null)
            xiaomiAd.initInterstitialAd();
        if (admobAd != null)
            admobAd.initInterstitialAd();
    }

    /**
     * 初始化广告
     */
    public void initAd(Activity activity) {
        // Only an XiaomiInterstitialAd delegate takes an activity here; other delegate types
        // ignore this call.
        if (xiaomiAd instanceof XiaomiInterstitialAd) {
            ((XiaomiInterstitialAd)xiaomiAd).initAd(activity);
        }
    }

    /**
     * 显示广告
     */
    public void showAd(Activity activity) {
        // A purchase suppresses the ad regardless of any expiry.
        if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) return;
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // -1 means no expiry is stored; an expiry still ahead of the current time suppresses the
        // ad.
        if (noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) return;

        if (xiaomiAd != null){
            if (xiaomiAd instanceof  XiaomiInterstitialAd) {
                ((XiaomiInterstitialAd)xiaomiAd).showAd(activity);
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                // Alternation: with admobAd present and the flag false, admob shows and the flag
                // becomes true; the next call shows the main delegate and clears it, giving admob,
                // main, admob and so on. Without admobAd the main delegate shows every time.
                if(admobAd != null && !prefs.getBoolean("KEY_IS_SHOW_ADMOB_AD", false)) {
                    if(admobAd != null) {
                        ((AdmobAd)admobAd).showAd();
                        editor.putBoolean("KEY_IS_SHOW_ADMOB_AD", true);
                    }
                } else {
                    ((MainInterstitialAd)xiaomiAd).showAd();
                    editor.putBoolean("KEY_IS_SHOW_ADMOB_AD", false);
                }
                // apply persists the flag asynchronously, so the next call still sees it in the
                // in-memory preferences.
                editor.apply();
            }
        }
    }

    /**
     * 显示广告加载成功
     */
    private void showLoadedAd(Activity activity) {
        // Same gating and alternation as showAd, but calls the showLoadedAd variants meant for an
        // ad that is already loaded.
        if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) return;
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) return;

        if (xiaomiAd != null){
            if (xiaomiAd instanceof  XiaomiInterstitialAd) {
                // A null activity means nothing is shown on the Xiaomi path.
                if (activity != null) {
                    ((XiaomiInterstitialAd)xiaomiAd).showLoadedAd(activity);
                }
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                if(admobAd != null && !prefs.getBoolean("KEY_IS_SHOW_ADMOB_AD", false)) {
                    if(admobAd != null) {
                        ((AdmobAd)admobAd).showLoadedAd();
                        editor.putBoolean("KEY_IS_SHOW_ADMOB_AD", true);
                    }
                } else {
                    ((MainInterstitialAd)xiaomiAd).showLoadedAd();
                    editor.putBoolean("KEY_IS_SHOW_ADMOB_AD", false);
                }
                editor.apply();
            }
        }
    }

	/**
	 * 注册广告监听器
	 */
    public void registerListener(Activity activity, InterstitialAdListener listener) {
        if (xiaomiAd != null) {
            // A Xiaomi delegate binds the listener to the activity; otherwise the same listener is
            // registered on both the main and admob delegates.
            if (xiaomiAd instanceof XiaomiInterstitialAd) {
                ((XiaomiInterstitialAd)xiaomiAd).registerInterstitialAdListener(activity, listener);
            } else {
                if (xiaomiAd != null)
                    ((MainInterstitialAd) xiaomiAd).registerListener(listener);

                if (admobAd != null)
                    ((AdmobAd) admobAd).registerListener(listener);
            }
        }
    }

	/**
	 * 取消广告监听器
	 */
    public void unregisterListener(Activity activity, InterstitialAdListener listener) {
        if (xiaomiAd != null) {
            // For a Xiaomi delegate, cleanup goes through activityDestroy(activity) and the
            // listener argument is not used.
            if (xiaomiAd instanceof XiaomiInterstitialAd) {
                ((XiaomiInterstitialAd)xiaomiAd).activityDestroy(activity);
            } else {
                ((MainInterstitialAd) xiaomiAd).unregisterListener(listener);

                if (admobAd != null)
                    ((AdmobAd) admobAd).unregisterListener(listener);
            }
        }
    }

	/**
	 * -1 marks that the dialog has not yet been shown in this process.
	 */
	private int clickCount = -1;

	/**
	 * 首次调用时显示GO Pro对话框，之后每隔若干次调用再显示一次
	 */
	public void maybeShowAd(BaseActivity activity) {
		// Only non-free builds with no dialog currently open take part in counting.
		if (!MyApp.isFreeVersion() && !goDialogShowing) {
			// First call: shows the dialog and sets 0, then falls through to the increment,
			// leaving 1.
			if (clickCount == -1) {
				// 显示GoPro对话框
				showGoProDialog(activity);
				clickCount = 0;
			}

			// Trace: after the first call the count is 1; calls 2 to 6 raise it to 6; call 7 shows
			// the dialog and resets it to 1, so the dialog returns every sixth counted call.
			if(clickCount >= 6) {
				showGoProDialog(activity);
                clickCount = 1;
			} else {
				clickCount++;
			}
		}
	}

	public boolean isGoDialogShowing() {
		return goDialogShowing;
	}

	/**
	 * 每次对活动的调用，使用广告计数器决定是否显示一个插播广告
	 */
	public void maybeShowIntervalAd(BaseActivity activity) {
        // The literal always equals itself, so this returns at once and nothing is counted or
        // shown.
        if ("version_xiaomi_free".equals("version_xiaomi_free")) return;
        // Example with showInterval 4: stored 1, 2, 3, then at 4 an ad is attempted and the
        // counter resets to 1, giving one attempt per four calls.
        int count = prefs.getInt(AppConstants.AD_COUNT_KEY, 1);
        SharedPreferences.Editor editor = prefs.edit();
		if (count >= showInterval) {
            // The proxy's preload state decides between showing an already-loaded ad and
            // requesting one.
            if (AdServiceProxy.getInstance().isPrestrain()) {
                showLoadedAd(activity);
            } else {
                showAd(activity);
            }
            // Resets even when a purchase or expiry suppressed the ad itself.
            editor.putInt(AppConstants.AD_COUNT_KEY, 1);
		} else {
			editor.putInt(AppConstants.AD_COUNT_KEY, (count + 1));
		}
        editor.apply();
	}

	/**
	 * 显示购买Pro版的对话框
	 */
	private void showGoProDialog(final BaseActivity activity) {
		// Skips a destroyed activity so no dialog is attached to a dead window.
		if (activity.destroyed) return;
		RatingDialog dialog = new RatingDialog(activity);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle(R.string.go_buy_pro_tip);

        dialog.setOkButton(R.string.menu_goto_no_ads, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent before the Pro store page is opened.
                AnalyticsTracker.getInstance().sendEvent("点击", "关闭广告-Pro下载", "");
                MarketHelper.openProVersion(activity);
            }
        });
        dialog.setCancelButton(R.string.no_thanks, null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the flag on dismiss lets maybeShowAd resume counting.
				goDialogShowing = false;
			}
		});
		dialog.show();
		// Set after show(); the dismiss listener above is what clears it.
		goDialogShowing = true;
	}

}
