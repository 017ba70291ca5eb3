// Stand-in for the ad network's banners (com.lordavia.ad.service.xiaomi.BannerAdService, loaded by
// name), which is not available here. It has no fill: no banner is made.
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.util.Log;

import com.lordavia.ad.api.AdSize;
import com.lordavia.ad.api.BannerAd;

public class BannerAdService implements AdSize {

    public BannerAdService(Boolean testMode, Context context) {
    }

    @Override
    public BannerAd createBannerAdView(Context context, AdSizeType adSize, String adPin) {
        Log.d("BannerAdService", "no fill, no banner");
        return null;
    }
}
