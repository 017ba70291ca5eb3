// Stand-in for the ad network's splash ads (com.lordavia.ad.service.xiaomi.SplashAdService, loaded by
// name), which is not available here. It has no fill: nothing is shown, only the failure callback.
package com.lordavia.ad.service.xiaomi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.lordavia.ad.api.SplashAd;

public class SplashAdService implements SplashAd {
    private Handler handler = new Handler(Looper.getMainLooper());

    public SplashAdService(Context context, String adUnitId) {
    }

    @Override
    public void showSplashAd(ViewGroup container, final SplashAdListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailed("no fill");
            }
        });
    }
}
