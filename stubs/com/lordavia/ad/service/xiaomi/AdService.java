// Stand-in for the ad network's service (com.lordavia.ad.service.xiaomi.AdService, loaded by name),
// which is not available here. There is no ad network behind it.
package com.lordavia.ad.service.xiaomi;

import android.app.Application;
import android.util.Log;

public class AdService implements com.lordavia.ad.api.AdService {

    @Override
    public void initService(Application application, String appKey, Boolean testMode) {
        Log.d("AdService", "no ad network, nothing to start");
    }

    @Override
    public boolean isPrestrain() {
        // Nothing is ever loaded ahead.
        return false;
    }
}
