// Stand-in for the ad SDK's interstitial interface (com.lordavia.ad.api), which is not available here.
package com.lordavia.ad.api;

/**
 * An interstitial ad service.
 */
public interface AdListenerHolder {

    /**
     * Told about the interstitials of a service.
     */
    interface InterstitialAdListener {
        /**
         * No interstitial could be shown.
         */
        void onAdFailed(String message);
    }

    void initInterstitialAd();
}
