/*
 * Bitmap drawable that counts how many views display it and recycles its bitmap once none do.
 * Recycling needs the use count and pin count both at or below zero, recycleEnabled true, and a
 * bitmap that is present and not already recycled.
 */
package com.lordavia.videomp3converter.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * 重新起用位图，展现可回收的位图
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    // 位图使用的计数器
    private int inUseCount = 0;
    // 位图固定挂起的计数器
    private int pinCount = 0;
    // 标记是否回收
    private boolean recycleEnabled;


    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        super(resources, bitmap);
    }

    /**
     * 当控件呈现位图时调用这个方法，同时更新位图的使用状态
     */
    public void setInUse(boolean isInUse) {
        // The count changes under the lock; recycleIfUnused then takes the same lock again on its
        // own.
        synchronized (this) {
            if (isInUse) {
                inUseCount++;
            } else {
                // An unmatched false can push the count below zero, which the check below treats
                // as unused.
                inUseCount--;
            }
        }
        recycleIfUnused();
    }

    /**
     * 如果没有挂靠或使用，就回收位图
     */
    private synchronized void recycleIfUnused() {
        // Example: with one view showing it, setInUse(false) lowers the count to 0 and, with no
        // pins and recycling enabled, the bitmap is recycled.
        if (inUseCount <= 0 && pinCount <= 0 && recycleEnabled && hasValidBitmap()) {
            getBitmap().recycle();
        }
    }

    /**
     * 检测位图是否可用
     */
    private synchronized boolean hasValidBitmap() {
        Bitmap bitmap = getBitmap();
        return bitmap != null && !bitmap.isRecycled();
    }
}
