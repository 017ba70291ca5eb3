// Stand-in for the ad SDK's banner factory interface (com.lordavia.ad.api), which is not available here.
package com.lordavia.ad.api;

import android.content.Context;

/**
 * Makes banner ads of a given size.
 */
public interface AdSize {

    /**
     * Banner sizes.
     */
    enum AdSizeType {
        BANNER
    }

    /**
     * Returns null when there is no banner to show.
     */
    BannerAd createBannerAdView(Context context, AdSizeType adSize, String adPin);
}
