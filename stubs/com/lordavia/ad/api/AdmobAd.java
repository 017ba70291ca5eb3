// Stand-in for the ad SDK's second-network interstitial interface (com.lordavia.ad.api), which is not
// available here.
package com.lordavia.ad.api;

/**
 * Interstitials of a second ad network.
 */
public interface AdmobAd extends AdListenerHolder {

    void showAd();

    void showLoadedAd();

    void registerListener(InterstitialAdListener listener);

    void unregisterListener(InterstitialAdListener listener);
}
