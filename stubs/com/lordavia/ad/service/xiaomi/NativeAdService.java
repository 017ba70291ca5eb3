// Stand-in for the ad network's native ads (com.lordavia.ad.service.xiaomi.NativeAdService, loaded by
// name), which is not available here. It has no fill: no ad view, only the failure callback.
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lordavia.ad.api.AdListener;
import com.lordavia.ad.api.model.AdUnit;

public class NativeAdService implements AdListener {
    private Handler handler = new Handler(Looper.getMainLooper());

    public NativeAdService(Boolean testMode, Context context) {
    }

    @Override
    public void addInitAd(AdUnit adUnit) {
        // No fill, so there is nothing to load.
    }

    @Override
    public View getAdView(AdUnit adUnit, final AdViewListener adViewListener) {
        // The answer comes later on the main thread, as a network's would.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adViewListener.onLoadFailedAdView();
            }
        });
        return null;
    }
}
