package com.lordavia.videomp3converter.widget;

import android.support.v4.view.ViewPager;

/**
 * Only narrows ViewPager.OnPageChangeListener under a local name and adds no methods.
 */
public interface ViewPagerListener extends ViewPager.OnPageChangeListener {
}
