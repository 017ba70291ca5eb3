// Stand-in for the ad SDK's main interstitial interface (com.lordavia.ad.api), which is not available
// here.
package com.lordavia.ad.api;

/**
 * Interstitials of the main ad network.
 */
public interface MainInterstitialAd extends AdListenerHolder {

    void showAd();

    void showLoadedAd();

    void registerListener(InterstitialAdListener listener);

    void unregisterListener(InterstitialAdListener listener);
}
