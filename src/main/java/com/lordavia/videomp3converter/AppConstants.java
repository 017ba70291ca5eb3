package com.lordavia.videomp3converter;

/**
 * Shared preference file name and the keys stored in it.
 */
public class AppConstants {
    public static final String PREFS_NAME = "video_mp3_converter_prefs";
    public static final String KEY_COMMENTED = "KEY_COMMENTED";
    public static final String KEY_PURCHASE_CHECK_TIME = "KEY_PURCHASE_CHECK_TIME";
    public static final String AD_COUNT_KEY = "AD_COUNT_KEY";
    public static final String LAST_DIRECTORY_KEY = "LAST_DIRECTORY_KEY";
}
