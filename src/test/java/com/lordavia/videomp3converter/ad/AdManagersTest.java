/*
 * Checks that the native, banner and interstitial ad managers skip requests while a no-ad period
 * is running or after ad removal was bought, and make them otherwise. Each test changes that state
 * only through the app's shared preferences: noAdFor writes an expiry time, and bought removes the
 * expiry and sets a purchase flag. The ad calls run in sequence, so each one sees the preferences
 * left by the steps before it. Outcomes are read from the asked list, filled by failure callbacks,
 * or from the count of log lines under the banner service's tag.
 */
package com.lordavia.videomp3converter.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.lordavia.ad.api.AdListener;
import com.lordavia.ad.api.AdListenerHolder;
import com.lordavia.ad.api.AdSize;
import com.lordavia.ad.api.model.AdUnit;
import com.lordavia.videomp3converter.AppConstants;
import com.lordavia.videomp3converter.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagersTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Failure callbacks in the order they arrive. JUnit makes a new test instance per test method,
     * so each test starts with an empty list.
     */
    private final List<String> asked = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void noAdFor(long ms) {
        // The expiry is absolute wall-clock time. A positive ms, as 60000, puts it a minute ahead,
        // so the period is running; a negative one, as -1000, puts it a second in the past, so the
        // period has expired.
        prefs.edit().putLong("KEY_NO_AD_EXPIRE", System.currentTimeMillis() + ms).commit();
    }

    private void bought() {
        // The expiry is removed so that only the purchase flag is left to decide.
        prefs.edit().remove("KEY_NO_AD_EXPIRE").putBoolean("KEY_IS_BUY_REMOVE_AD", true).commit();
    }

    /** Asks for an ad of the unit; the no-fill service answers with a failure when it is asked. */
    private void nativeAd(final AdUnit unit) {
        NativeAdManager.getInstance().getAdView(unit, new AdListener.AdViewListener() {
            @Override
            public boolean onLoadAdView(View adView) {
                // Returning false leaves the view unused; only the failure path is recorded.
                return false;
            }

            @Override
            public void onLoadFailedAdView() {
                // Records which unit was asked, so the list shows both how many requests reached
                // the no-fill service and for which unit.
                asked.add(unit == NativeAdManager.currentAdUnit ? "current" : "other");
            }
        });
        // Runs callbacks posted to the main looper, so each request's failure is recorded before
        // the next preferences change.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void nativeAdUnitsAndNoAdPeriod() {
        // Free flavour: one small-picture unit serves list, exit and default slots; no splash unit.
        assertSame(NativeAdManager.exitAdUnit, NativeAdManager.listAdUnit);
        assertSame(NativeAdManager.listAdUnit, NativeAdManager.defaultAdUnit);
        assertSame(NativeAdManager.defaultAdUnit, NativeAdManager.currentAdUnit);
        // The loading unit has a different type, so it is never the same object as currentAdUnit
        // and is recorded as "other".
        assertEquals(AdUnit.AdUnitType.TYPE_XIAOMI_SMALL_PIC, NativeAdManager.exitAdUnit.getType());
        assertEquals(AdUnit.AdUnitType.TYPE_XIAOMI_BIG_PIC, NativeAdManager.loadingAdUnit.getType());
        assertNull(NativeAdManager.splashAdUnit);

        nativeAd(NativeAdManager.loadingAdUnit);
        noAdFor(60000);
        nativeAd(NativeAdManager.loadingAdUnit);
        nativeAd(NativeAdManager.currentAdUnit);
        noAdFor(-1000);
        nativeAd(NativeAdManager.loadingAdUnit);
        bought();
        nativeAd(NativeAdManager.currentAdUnit);
        nativeAd(NativeAdManager.loadingAdUnit);
        // Seven requests give three failures, in this order: the loading unit, then the current
        // unit, then the loading unit again. The other four requests never reach the service.
        assertEquals("[other, current, other]", asked.toString());
    }

    @Test
    public void bannerIsAskedOnlyWithoutPurchaseOrNoAdPeriod() {
        BannerAdManager banners = BannerAdManager.getInstance();
        noAdFor(60000);
        // While the period runs, no view is returned and nothing is logged under the service tag.
        assertNull(banners.createBannerAdView(app, AdSize.AdSizeType.BANNER, ""));
        assertEquals(0, ShadowLog.getLogsForTag("BannerAdService").size());
        noAdFor(-1000);
        banners.createBannerAdView(app, AdSize.AdSizeType.BANNER, "");
        // Each log line under the tag stands for one request to the banner service: one once the
        // period has expired, and no new one after the purchase.
        assertEquals(1, ShadowLog.getLogsForTag("BannerAdService").size());
        bought();
        banners.createBannerAdView(app, AdSize.AdSizeType.BANNER, "");
        assertEquals(1, ShadowLog.getLogsForTag("BannerAdService").size());
    }

    @Test
    public void interstitialIsShownOnlyWithoutPurchaseOrNoAdPeriod() {
        // The manager keeps the preferences of the app that made it: make it for this test's app.
        ReflectionHelpers.setStaticField(InterstitialAdManager.class, "instance", null);
        InterstitialAdManager ads = InterstitialAdManager.getInstance();
        ads.init(app, "", "");
        // A real activity, taken through its lifecycle, to register the listener and show against.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ads.registerListener(activity, new AdListenerHolder.InterstitialAdListener() {
            @Override
            public void onAdFailed(String message) {
                asked.add(message);
            }
        });
        ads.showAd(activity);
        noAdFor(60000);
        ads.showAd(activity);
        noAdFor(-1000);
        ads.showAd(activity);
        bought();
        ads.showAd(activity);
        // All failure callbacks posted by the four showAd calls run here, before the assertion.
        shadowOf(getMainLooper()).idle();
        // Only two of the four showAd calls reach the no-fill service.
        assertEquals("[no fill, no fill]", asked.toString());
    }
}
