// Stand-in for the ad SDK's per-activity interstitial interface (com.lordavia.ad.api), which is not
// available here.
package com.lordavia.ad.api;

import android.app.Activity;

/**
 * Interstitials bound to the activity they are shown over.
 */
public interface XiaomiInterstitialAd extends AdListenerHolder {

    void initAd(Activity activity);

    void showAd(Activity activity);

    void showLoadedAd(Activity activity);

    void registerInterstitialAdListener(Activity activity, InterstitialAdListener listener);

    /**
     * Drops what was kept for the activity, its listener included.
     */
    void activityDestroy(Activity activity);
}
