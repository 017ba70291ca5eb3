// Stand-in for Google Analytics' tracker (play-services-analytics, not available here). There is no
// server: it keeps and logs the hits it is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits with the values set on it (tracking id, app name, installer id, screen name); each
 * hit's own values come on top.
 */
public class Tracker {
    private final Map<String, String> values = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public synchronized void setAppName(String appName) {
        values.put("&an", appName);
    }

    public synchronized void setAppInstallerId(String appInstallerId) {
        values.put("&aiid", appInstallerId);
    }

    public synchronized void setScreenName(String screenName) {
        values.put("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        hits.add(hit);
        Log.d("Tracker", "hit " + hit);
    }

    /**
     * The hits sent so far, oldest first.
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
