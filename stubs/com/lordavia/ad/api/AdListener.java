// Stand-in for the ad SDK's native-ad interface (com.lordavia.ad.api), which is not available here.
package com.lordavia.ad.api;

import android.view.View;

import com.lordavia.ad.api.model.AdUnit;

/**
 * A native-ad provider: loads ads for ad units and makes their views.
 */
public interface AdListener {

    /**
     * Told when an ad view is ready later, or when none can be had.
     */
    interface AdViewListener {
        /**
         * Returns true when the view was put on screen.
         */
        boolean onLoadAdView(View adView);

        void onLoadFailedAdView();
    }

    /**
     * Starts loading ads for the unit.
     */
    void addInitAd(AdUnit adUnit);

    /**
     * Returns a ready ad view, or null; the listener then hears about it later.
     */
    View getAdView(AdUnit adUnit, AdViewListener adViewListener);
}
