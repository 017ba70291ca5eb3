/*
 * Creates banner ad views through one AdSize implementation that init loads by reflection, unless
 * the user is ad-free. init must run first, otherwise the delegate is null and every
 * createBannerAdView call returns null. The ad-free test reads shared preferences on each call: a
 * stored remove-ads purchase flag, or a no-ad expiry timestamp still in the future.
 */
package com.lordavia.videomp3converter.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lordavia.ad.api.AdSize;
import com.lordavia.ad.api.BannerAd;
import com.lordavia.videomp3converter.AppConstants;

import java.lang.reflect.Constructor;

/**
 * 广告组件管理
 */
public class BannerAdManager implements AdSize {
    private static BannerAdManager instance;
    /**
     * Null until init succeeds; a failed load keeps it null for good.
     */
    private AdSize bannerAdService;

    private BannerAdManager() {
    }

    public void init(boolean isTestDevice, Context context) {
        try {
            String className;
            // The literal always equals itself, so the xiaomi class name is the one used.
            if ("version_xiaomi_free".equals("version_xiaomi_free"))
                className = "com.lordavia.ad.service.xiaomi.BannerAdService";
            else className = "com.lordavia.ad.service.BannerAdService";
            // The constructor is looked up with the boxed Boolean type, and isTestDevice is
            // autoboxed to match when it is passed below.
            Constructor constructor = Class.forName(className).getDeclaredConstructor(new Class[]{Boolean.class, Context.class});
            constructor.setAccessible(true);
            bannerAdService = (AdSize) constructor.newInstance(new Object[]{isTestDevice, context});
        } catch (Exception e) {
            // On failure the delegate stays null and banner creation yields null.
            Log.w("FaceBookNativeAd", "load FacebookNativeAdService failed!", e);
        }
    }

    /**
     * 获取广告实例
     */
    public final static synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    @Override
    public BannerAd createBannerAdView(Context context, AdSizeType adSize, String adPin) {
        BannerAd bannerAd = null;
        SharedPreferences prefs = context.getSharedPreferences(AppConstants.PREFS_NAME, Context
                .MODE_PRIVATE);
        // A purchase suppresses banners regardless of any expiry value.
        if (prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) return bannerAd;
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        // -1 means no expiry is stored; with an expiry 60000 ms ahead this returns null, and once
        // the time passes banners come back.
        if(noAdExpire != -1 && System.currentTimeMillis() < noAdExpire) return bannerAd;

        // Both branches make the same delegated call.
        if ("version_xiaomi_free".equals("version_xiaomi_free")) {
            if (bannerAdService != null)
                bannerAd = bannerAdService.createBannerAdView(context, adSize, adPin);
        } else {
            if (bannerAdService != null)
                bannerAd = bannerAdService.createBannerAdView(context, adSize, adPin);
        }

        // Null whenever ads are suppressed or the delegate failed to load.
        return bannerAd;
    }
}
