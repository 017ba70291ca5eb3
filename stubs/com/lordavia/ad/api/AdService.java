// Stand-in for the ad SDK's service interface (com.lordavia.ad.api), which is not available here.
package com.lordavia.ad.api;

import android.app.Application;

/**
 * An ad network's service: started once with the application.
 */
public interface AdService {

    void initService(Application application, String appKey, Boolean testMode);

    /**
     * Whether ads are loaded ahead of time, so a show call can use an ad already loaded.
     */
    boolean isPrestrain();
}
