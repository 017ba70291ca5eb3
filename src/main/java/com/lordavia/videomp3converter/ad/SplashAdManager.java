/*
 * Shows splash ads through a delegate that init loads by reflection, and only for the xiaomi
 * literal branch. When no delegate exists, showSplashAd reports the failure through the listener's
 * onAdFailed instead of doing nothing, so a caller waiting on the listener is still told.
 */
package com.lordavia.videomp3converter.ad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.lordavia.ad.api.SplashAd;

import java.lang.reflect.Constructor;

/**
 * Splash Adservice management
 */
public class SplashAdManager implements SplashAd {
    private static SplashAdManager instance;

    /**
     * Null until init loads it; a failed load keeps it null.
     */
    private SplashAd splashAdService;
    private Context context;

    private SplashAdManager() {
    }

    public void init(Context context, String adUnitId) {
        try {
            this.context = context;
            // The literal always equals itself, so the delegate is loaded.
            if ("version_xiaomi_free".equals("version_xiaomi_free")) {
                String className = "com.lordavia.ad.service.xiaomi.SplashAdService";
                // The loaded class needs a (Context, String) constructor, which receives the
                // context and the ad unit id.
                Constructor constructor = Class.forName(className).getDeclaredConstructor(Context.class, String.class);
                constructor.setAccessible(true);
                splashAdService = (SplashAd) constructor.newInstance(new Object[]{context, adUnitId});
            }
        } catch (Exception e) {
            // On failure the delegate stays null and every showSplashAd call reports failure.
            Log.w("InterstitialAd", "load SplashAdService failed!", e);
        }
    }

    /**
     * 获取广告实例
     */
    public final static synchronized SplashAdManager getInstance() {
        if (instance == null) instance = new SplashAdManager();
        return instance;
    }

    @Override
    public void showSplashAd(ViewGroup container, SplashAdListener listener) {
        if (splashAdService == null) {
            // With a null listener the missing service goes unreported.
            if (listener != null) listener.onAdFailed("no splash ad service");
        } else {
            splashAdService.showSplashAd(container, listener);
        }
    }
}
