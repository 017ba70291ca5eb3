// Stand-in for the ad network's interstitials (com.lordavia.ad.service.xiaomi.InterstitialAdService,
// loaded by name), which is not available here. It has no fill: nothing is shown, and the listener of
// the activity hears the failure.
package com.lordavia.ad.service.xiaomi;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lordavia.ad.api.XiaomiInterstitialAd;

import java.util.HashMap;
import java.util.Map;

public class InterstitialAdService implements XiaomiInterstitialAd {
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<Activity, InterstitialAdListener> listeners = new HashMap<>();

    public InterstitialAdService(Context context, String adPin, String adPin2) {
    }

    @Override
    public void initInterstitialAd() {
        // No fill, so there is nothing to load.
    }

    @Override
    public void initAd(Activity activity) {
    }

    @Override
    public void showAd(Activity activity) {
        noFill(activity);
    }

    @Override
    public void showLoadedAd(Activity activity) {
        noFill(activity);
    }

    @Override
    public void registerInterstitialAdListener(Activity activity, InterstitialAdListener listener) {
        listeners.put(activity, listener);
    }

    @Override
    public void activityDestroy(Activity activity) {
        listeners.remove(activity);
    }

    private void noFill(Activity activity) {
        final InterstitialAdListener listener = listeners.get(activity);
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdFailed("no fill");
                }
            });
        }
    }
}
