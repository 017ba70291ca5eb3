/*
 * Static handles that onCreate sets once: the application context, a shared thread pool and a
 * main-looper Handler, which the static getters and runOnMainThread hand out. Any of them used
 * before onCreate runs is still null. After setting them, onCreate initialises the analytics
 * tracker and then the ad service and managers in a fixed sequence.
 */
package com.lordavia.videomp3converter.application;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.videomp3converter.ad.AdServiceProxy;
import com.lordavia.videomp3converter.ad.AnalyticsTracker;
import com.lordavia.videomp3converter.ad.BannerAdManager;
import com.lordavia.videomp3converter.ad.InterstitialAdManager;
import com.lordavia.videomp3converter.ad.NativeAdManager;
import com.lordavia.videomp3converter.ad.SplashAdManager;
import com.lordavia.xiaomi.videotomp3converter.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Process-wide context, background executor, main-thread handler and version flags. It also
 * initialises the analytics tracker and the ad managers.
 */
public class MyApp extends Application {
    private static final String FLAVOR = "version_xiaomi_free";
    private static final String PRO_PACKAGE = "com.lordavia.videotomp3converter.pro";

    private static Context appContext;
    private static Executor executor;
    private static Handler mainHandler;
    /**
     * Usage counter read and cycled by ContextMenuDialog.
     */
    public static int usageCounter = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // A cached pool starts threads on demand and reuses idle ones, so tasks given to
        // getExecutor do not wait behind each other.
        executor = Executors.newCachedThreadPool();
        mainHandler = new Handler(Looper.getMainLooper());

        AnalyticsTracker.getInstance().initTracker(this, "", getPackageName(), getString(R.string.app_name));
        AdServiceProxy.getInstance().loadAdServices();
        AdServiceProxy.getInstance().initService(this, "", false);
        NativeAdManager.getInstance().init(false, this);
        InterstitialAdManager.getInstance().init(this, "", "");
        SplashAdManager.getInstance().init(this, "");
        BannerAdManager.getInstance().init(false, this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Executor getExecutor() {
        return executor;
    }

    /**
     * The runnable is queued on the main looper and runs later, even when the caller is already on
     * the main thread.
     */
    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Tests only the flavor constant's suffix; with the value above it returns true.
     */
    public static boolean isFreeVersion() {
        return FLAVOR.endsWith("_free");
    }

    /**
     * Compares the running package name with the pro package, so it needs onCreate to have set
     * appContext.
     */
    public static boolean isProVersion() {
        return PRO_PACKAGE.equals(appContext.getPackageName());
    }
}
