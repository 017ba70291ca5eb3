package com.lordavia.videomp3converter;

/**
 * Screen names sent to analytics.
 */
public class ScreenNames {
    public static String VIDEO_SELECT = "选择视频界面";
}
