// Stand-in for the lucky-wheel library's ad-free prize (com.lordavia.lib.award.prize), which is not
// available here.
package com.lordavia.lib.award.prize;

import android.content.Context;

/**
 * The wheel's ad-free prize, titled by a string resource.
 */
public class WheelAdFreePrize {
    private int titleRes;

    public WheelAdFreePrize(int titleRes) {
        this.titleRes = titleRes;
    }

    public String getTitle(Context context) {
        return context.getString(titleRes);
    }
}
