package com.lordavia.videomp3converter.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager used by the audio and video lists.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    /**
     * Adds nothing to LinearLayoutManager; the orientation is vertical and not reversed.
     */
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
