/*
 * Holds network settings with defaults of disabled, a 15-second timeout, 7 retries and debug off,
 * with every URL and the version null. The ad, server, app, feedback and share URL setters ignore
 * null or empty input, so those fields keep their value; every other setter overwrites. copyFrom
 * merges another instance through these same setters and replaces the item list's contents;
 * ConfigManager uses it to fill its cached default instance.
 */
package com.lordavia.videomp3converter.config;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class NetworkConfig {

    private boolean enabled = false;
    private int timeoutSeconds = 15;
    private String adUrl;
    private String serverUrl;
    private String shareUrl;
    private String updateUrl;
    private String appUrl;
    private String feedbackUrl;
    private String privacyUrl;
    private String version;
    private int retryCount = 7;
    private boolean debug = false;

    /**
     * Null until copyFrom runs; afterwards this object owns the list, and getItems returns that
     * same list rather than a copy.
     */
    private List<Object> items;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        if (isNotEmpty(serverUrl)) {
            this.serverUrl = serverUrl;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public String getAdUrl() {
        return adUrl;
    }

    public void setAdUrl(String adUrl) {
        if (isNotEmpty(adUrl)) {
            this.adUrl = adUrl;
        }
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        if (isNotEmpty(appUrl)) {
            this.appUrl = appUrl;
        }
    }

    public String getFeedbackUrl() {
        return feedbackUrl;
    }

    public void setFeedbackUrl(String feedbackUrl) {
        if (isNotEmpty(feedbackUrl)) {
            this.feedbackUrl = feedbackUrl;
        }
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        if (isNotEmpty(shareUrl)) {
            this.shareUrl = shareUrl;
        }
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * TextUtils.isEmpty counts both null and "" as empty; a whitespace-only value such as " " is
     * non-empty and is stored.
     */
    private boolean isNotEmpty(String url) {
        return !TextUtils.isEmpty(url);
    }

    public List<Object> getItems() {
        return items;
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Locks only this instance, not the source. Example: if this adUrl is "a" and the source adUrl
     * is null, adUrl stays "a", but a null updateUrl or privacyUrl in the source clears the value
     * here.
     */
    protected synchronized void copyFrom(NetworkConfig oldConfig) {
        setAdUrl(oldConfig.getAdUrl());
        setServerUrl(oldConfig.getServerUrl());
        setEnabled(oldConfig.isEnabled());
        setTimeoutSeconds(oldConfig.getTimeoutSeconds());

        setUpdateUrl(oldConfig.getUpdateUrl());
        setAppUrl(oldConfig.getAppUrl());
        setFeedbackUrl(oldConfig.getFeedbackUrl());
        setShareUrl(oldConfig.getShareUrl());
        setRetryCount(oldConfig.getRetryCount());
        setPrivacyUrl(oldConfig.getPrivacyUrl());
        setDebug(oldConfig.isDebug());
        setVersion(oldConfig.getVersion());

        // 复制配置项
        if (items != null) {
            // Cleared in place instead of replaced, so a list obtained earlier from getItems sees
            // the new contents.
            items.clear();
        } else {
            items = new ArrayList<>();
        }
        // Elements are shared by reference; a null source list leaves this one empty but non-null.
        if (oldConfig.getItems() != null) {
            items.addAll(oldConfig.getItems());
        }
    }
}
