/*
 * Routes native ad units to one of two AdListener delegates loaded by reflection, and defines the
 * app's shared ad units. init loads the delegates and then setupAdUnits builds the units and
 * registers each through addInitAd, so init must run before getAdView, which also needs the
 * context saved there. Units of either Facebook type go to facebookNativeAd and all other types go
 * to xiaomiNativeAd; a missing delegate means the unit is not registered and getAdView returns
 * null. The static unit fields are public and are replaced on each init.
 */
package com.lordavia.videomp3converter.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lordavia.ad.api.AdListener;
import com.lordavia.ad.api.model.AdUnit;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.application.MyApp;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.lang.reflect.Constructor;

public class NativeAdManager implements AdListener {
	/**
	 * Saved by init; getAdView dereferences it, so calling that before init fails.
	 */
	private Context context;
    private static NativeAdManager instance;
    /**
     * splashAdUnit is assigned only in the non-free branch of setupAdUnits and stays null
     * otherwise.
     */
    public static AdUnit splashAdUnit;
	public static AdUnit listAdUnit;
	/**
	 * The unit held here is exempt from the no-ad expiry check in getAdView.
	 */
	public static AdUnit currentAdUnit;
	public static AdUnit exitAdUnit;
	public static AdUnit defaultAdUnit;
	public static AdUnit loadingAdUnit;

	private AdListener xiaomiNativeAd;
    private AdListener facebookNativeAd;

	private NativeAdManager() {
	}

	public void init(boolean testMode, Context context) {
	    this.context = context;
	    try {
            String className;
            if ("version_xiaomi_free".equals("version_xiaomi_free"))
                className = "com.lordavia.ad.service.xiaomi.NativeAdService";
            else className = "com.lordavia.ad.service.NativeAdService";
            // The loaded class needs a (Boolean, Context) constructor; testMode is autoboxed to
            // match.
            Constructor constructor = Class.forName(className).getDeclaredConstructor(new Class[]{Boolean.class, Context.class});
            constructor.setAccessible(true);
            xiaomiNativeAd = (AdListener) constructor.newInstance(new Object[]{testMode, context});

            // The literal always equals itself, so this condition is false and facebookNativeAd
            // stays null; Facebook-type units then get no view.
            if (!"version_xiaomi_free".equals("version_xiaomi_free")) {
                constructor = Class.forName("com.lordavia.ad.service.facebookad.NativeAdService").getDeclaredConstructor(new Class[]{Boolean
                        .class, Context.class});
                constructor.setAccessible(true);
                facebookNativeAd = (AdListener) constructor.newInstance(new Object[]{testMode, context});
            }
        } catch (Exception e) {
            // One try block covers both loads, so a failure in the first skips the second.
            Log.w("LordaviaNativeAd", "load FacebookNativeAdService failed!", e);
        }
        // Runs after the catch, so ad units are set up even when delegate loading failed.
        setupAdUnits(context);
	}

	/**
	 * 获取广告实例
	 */
	public final static synchronized NativeAdManager getInstance() {
		if (instance == null) instance = new NativeAdManager();
		return instance;
	}

    @Override
    public void addInitAd(AdUnit adUnit) {
        // Only the two Facebook types route to the Facebook delegate.
        if(adUnit.getType() == AdUnit.AdUnitType.TYPE_FACEBOOK_ALL ||
                adUnit.getType() == AdUnit.AdUnitType.TYPE_FACEBOOK_SMALL) {
            if (facebookNativeAd != null)
                facebookNativeAd.addInitAd(adUnit);
        } else {
            if (xiaomiNativeAd != null)
                xiaomiNativeAd.addInitAd(adUnit);
        }
    }

    @Override
    public View getAdView(AdUnit adUnit, AdViewListener adViewListener) {
        View view = null;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context
                .MODE_PRIVATE);
        // A purchase suppresses every unit, the current one included.
        if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) return view;
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // A view is produced when the unit is currentAdUnit by identity, when no expiry is stored,
        // or when the expiry has passed; with an expiry an hour ahead only currentAdUnit gets a
        // view.
        if(currentAdUnit == adUnit || noAdExpire == -1 || System.currentTimeMillis() >= noAdExpire) {
            if (adUnit.getType() == AdUnit.AdUnitType.TYPE_FACEBOOK_ALL ||
                    adUnit.getType() == AdUnit.AdUnitType.TYPE_FACEBOOK_SMALL) {
                if (facebookNativeAd != null)
                    view = facebookNativeAd.getAdView(adUnit, adViewListener);
            } else {
                if (xiaomiNativeAd != null)
                    view = xiaomiNativeAd.getAdView(adUnit, adViewListener);
            }
        }
        return view;
    }

    private void setupAdUnits(Context context) {
        // 空闲界面广告
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Usable height in dp, rounded by adding 0.5: with 1920 px, a 200 px margin and density 3,
        // (1920 - 200 - 2) / 3 = 572.67, giving 573.
        int height = (int) ((metrics.heightPixels - context.getResources().getDimensionPixelSize
                (R.dimen.splash_ad_margin_top) - 2)/metrics.density + 0.5);
        if(height < 250) {
        }

        // 文件列表广告

        int width;
        // The xiaomi branch keeps the width in pixels minus the list margin; the other branch
        // converts the width to dp, so 1080 px at density 3 gives 360.
        if ("version_xiaomi_free".equals("version_xiaomi_free")) {
             width = metrics.widthPixels - context.getResources()
                    .getDimensionPixelSize(R.dimen.list_ad_margin);
        } else {
            width = (int)(metrics.widthPixels/metrics.density + 0.5);
        }

        // The free build shares one small-picture unit across the exit, list, default and current
        // roles and adds a big-picture loading unit; otherwise each role gets its own
        // Facebook-type unit.
        if (MyApp.isFreeVersion()) {
            exitAdUnit = new AdUnit("YOUR_NATIVE_AD_UNIT_ID", AdUnit
                    .AdUnitType.TYPE_XIAOMI_SMALL_PIC);
            exitAdUnit.setLayout(R.layout.list_ad_small_view);
            addInitAd(exitAdUnit);
            // The same object as exitAdUnit, so the identity check in getAdView treats both as
            // current.
            listAdUnit = exitAdUnit;
            defaultAdUnit = currentAdUnit = listAdUnit;

            loadingAdUnit = new AdUnit("YOUR_LOADING_AD_UNIT_ID", AdUnit.AdUnitType.TYPE_XIAOMI_BIG_PIC);
            loadingAdUnit.setLayout(R.layout.loading_xiaomi_ad_view);
            addInitAd(loadingAdUnit);
        } else {
            listAdUnit = new AdUnit("YOUR_NATIVE_AD_UNIT_ID", AdUnit.AdUnitType.TYPE_FACEBOOK_SMALL);
            listAdUnit.setLayout(R.layout.list_ad_small_view);
            addInitAd(listAdUnit);
            // 默认文件列表显示Facebook小图
            defaultAdUnit = currentAdUnit = listAdUnit;

            exitAdUnit = new AdUnit("YOUR_NATIVE_AD_UNIT_ID", AdUnit.AdUnitType.TYPE_FACEBOOK_SMALL);
            exitAdUnit.setLayout(R.layout.exit_ad_view);
            addInitAd(exitAdUnit);

            loadingAdUnit = new AdUnit("YOUR_LOADING_AD_UNIT_ID", AdUnit
                    .AdUnitType.TYPE_FACEBOOK_ALL);
            loadingAdUnit.setLayout(R.layout.loading_facebook_ad_view);
            addInitAd(loadingAdUnit);

            // The splash unit is created with an empty id and a full Facebook type.
            splashAdUnit = new AdUnit("", AdUnit.AdUnitType.TYPE_FACEBOOK_ALL);
            splashAdUnit.setLayout(R.layout.native_splash_facebook_ad);
            addInitAd(splashAdUnit);
        }
    }
}
