// Stand-in for the ad SDK's banner type (com.lordavia.ad.api), which is not available here.
package com.lordavia.ad.api;

/**
 * A banner made by {@link AdSize#createBannerAdView}.
 */
public interface BannerAd {
}
