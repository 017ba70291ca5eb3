// Stand-in for the ad SDK's media view (com.lordavia.ad.core.LordaviaMediaView), which is not available
// here.
package com.lordavia.ad.core;

import android.content.Context;
import android.view.View;

/**
 * The view that plays a native ad's media.
 */
public class LordaviaMediaView extends View {

    /**
     * Told about the media; every callback is optional.
     */
    public interface LordaviaMediaViewListener {
    }

    private LordaviaMediaViewListener listener;

    public LordaviaMediaView(Context context) {
        super(context);
    }

    public void setLordaviaMediaViewListener(LordaviaMediaViewListener listener) {
        this.listener = listener;
    }
}
