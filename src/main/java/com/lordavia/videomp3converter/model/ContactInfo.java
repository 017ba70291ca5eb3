/*
 * Plain mutable holder with no logic: each field has a getter and setter that store and return it
 * unchanged. A new instance has zero ids, times and counts, null strings, and starred false until
 * the setters fill it.
 */
package com.lordavia.videomp3converter.model;

/**
 * One contact row as ContactsHelper reads and updates it.
 */
public class ContactInfo {

    /**
     * The contact's row id; 0 until setId is called.
     */
    private long id;
    /**
     * Stays null until setCustomRingtone is called.
     */
    private String customRingtone;
    private String displayName;
    private long lastTimeContacted;
    private boolean starred;
    private long timesContacted;

    public ContactInfo() {

    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCustomRingtone() {
        return customRingtone;
    }

    public void setCustomRingtone(String customRingtone) {
        this.customRingtone = customRingtone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getLastTimeContacted() {
        return lastTimeContacted;
    }

    public void setLastTimeContacted(long lastTimeContacted) {
        this.lastTimeContacted = lastTimeContacted;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public long getTimesContacted() {
        return timesContacted;
    }

    public void setTimesContacted(long timesContacted) {
        this.timesContacted = timesContacted;
    }
}
