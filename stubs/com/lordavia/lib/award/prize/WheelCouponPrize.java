// Stand-in for the lucky-wheel library's coupon prize (com.lordavia.lib.award.prize), which is not
// available here.
package com.lordavia.lib.award.prize;

import android.content.Context;

/**
 * The wheel's coupon prize: an app to get, with its name and description as string resources, its
 * icon and its package name.
 */
public class WheelCouponPrize {
    private int nameRes;
    private int iconRes;
    private String url;
    private int descriptionRes;

    public WheelCouponPrize(int nameRes, int iconRes, String url, int descriptionRes) {
        this.nameRes = nameRes;
        this.iconRes = iconRes;
        this.url = url;
        this.descriptionRes = descriptionRes;
    }

    public CharSequence getName(Context context) {
        return context.getText(nameRes);
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * The app's package name.
     */
    public String getUrl() {
        return url;
    }

    public String getDescription(Context context) {
        return context.getString(descriptionRes);
    }
}
