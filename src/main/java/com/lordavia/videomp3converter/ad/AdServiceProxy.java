/*
 * Loads up to two AdService implementations by reflection and forwards service calls to whichever
 * of them loaded. loadAdServices must run before initService, since until then both delegates are
 * null and initService does nothing. Each load has its own try block, so a failed load is logged
 * and leaves only that delegate null. isPrestrain answers from the first delegate alone and
 * returns false when that delegate is missing.
 */
package com.lordavia.videomp3converter.ad;

import android.app.Application;

import com.lordavia.ad.api.AdService;
import com.lordavia.common.util.LogUtil;

import java.lang.reflect.Constructor;

/**
 * 广告服务代理类
 */
public class AdServiceProxy implements AdService {

    /**
     * Set only by a successful load in loadAdServices; until then calls that use it are skipped.
     */
    private AdService xiaomiAdService;
    /**
     * Static, so it is shared by every AdServiceProxy instance, unlike the field above.
     */
    private static AdService facebookAdService;
    private static AdServiceProxy instance;

    public void loadAdServices() {
        // load adservice for xiaomi
        try {
            String className;
            // The literal always equals itself, so the xiaomi class name is the one chosen.
            if ("version_xiaomi_free".equals("version_xiaomi_free"))
                className = "com.lordavia.ad.service.xiaomi.AdService";
            else
                className = "com.lordavia.ad.service.AdService";
            // Looks up the no-argument declared constructor; setAccessible lets a non-public
            // constructor be invoked too.
            Constructor constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            xiaomiAdService = (AdService) constructor.newInstance();
        } catch (Exception e) {
            // Failures such as ClassNotFoundException or a failed cast leave the field null, and
            // the load below is still attempted.
            LogUtil.log("AdService", "load InterstitialAdServiceImpl failed!", e);
        }

        // load adservice for facebook
        try {
            Constructor constructor = Class.forName("com.lordavia.ad.service.facebookad.AdService").getDeclaredConstructor();
            constructor.setAccessible(true);
            facebookAdService = (AdService) constructor.newInstance();
        } catch (Exception e) {
            LogUtil.log("AdService", "load InterstitialAdServiceImpl failed!", e);
        }

    }


    /**
     * 获取广告实例
     */
    public final static synchronized AdServiceProxy getInstance() {
        // The synchronized method makes the null check and the creation one atomic step, so
        // concurrent first calls share one instance.
        if (instance == null) {
            instance = new AdServiceProxy();
        }
        return instance;
    }

    @Override
    public void initService(Application application, String appKey, Boolean testMode) {
        // Both delegates get identical arguments, and any delegate that failed to load is skipped.
        if (xiaomiAdService != null) xiaomiAdService.initService(application, appKey, testMode);
        if (facebookAdService != null) facebookAdService.initService(application, appKey, testMode);
    }

    @Override
    public boolean isPrestrain() {
        // Without a loaded delegate nothing is preloaded.
        if (xiaomiAdService != null) return xiaomiAdService.isPrestrain();
        return false;
    }
}
