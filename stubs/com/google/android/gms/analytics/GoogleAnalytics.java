// Stand-in for Google Analytics (play-services-analytics, not available here). There is no server:
// the trackers keep and log the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Gives out trackers.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
