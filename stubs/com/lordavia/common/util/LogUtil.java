// Stand-in for the maker's logging helper (com.lordavia.common.util.LogUtil), which is not available
// here. It writes to android.util.Log.
package com.lordavia.common.util;

import android.util.Log;

/**
 * Static logging shortcuts; the methods without a tag use {@link #TAG}.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg, Exception e) {
        Log.w(tag, msg, e);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg, Exception e) {
        Log.d(TAG, msg, e);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }
}
