package com.lordavia.videomp3converter.ad;

import android.app.Application;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Wrapper around Google Analytics
 */
public class AnalyticsTracker {
    /**
     * Single shared wrapper around one Google Analytics tracker.
     */
    private static AnalyticsTracker instance ;
    private Tracker tracker;

    private AnalyticsTracker(){};

    /**
     * 获取实例
     */
    public final static synchronized AnalyticsTracker getInstance() {
        if (instance == null) instance = new AnalyticsTracker();
        return instance;
    }

    public final synchronized void initTracker (Application application, String trackId, String appInstallerId, String appName) {
        // Only the first call configures the tracker; later calls with other ids are ignored.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
            tracker = analytics.newTracker(trackId);
            tracker.setAppInstallerId(appInstallerId);
            tracker.setAppName(appName);
        }
    }

    /**
     * Sends an event to Google Analytics.
     *
     * @param category the category of the event
     * @param action   the action of the event
     * @param label    the label of the event, can be empty.
     */
    public void sendEvent(String category, String action, String label) {
        // Must be called after initTracker, since tracker is null until then.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action);
        // An empty or null label is left off the hit rather than sent as an empty string.
        if (!TextUtils.isEmpty(label)) {
            builder.setLabel(label);
        }
        tracker.send(builder.build());
    }
    /**
     * Sends a ScreenView hit with screenName
     */
    public void sendScreenView(String screenName) {
        // The screen name stays set on the tracker, so later hits also carry it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
