// Stand-in for the ad SDK's splash-ad interface (com.lordavia.ad.api), which is not available here.
package com.lordavia.ad.api;

import android.view.ViewGroup;

/**
 * Shows a full-screen ad at start.
 */
public interface SplashAd {

    interface SplashAdListener {
        void onAdPresent();

        void onAdClick();

        void onAdDismissed();

        void onAdFailed(String message);
    }

    void showSplashAd(ViewGroup container, SplashAdListener listener);
}
