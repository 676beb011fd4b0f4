/*
 * Stand-in for the ad banner helper. The ad service that fills the banner is outside code and is
 * not rebuilt here: no banner is loaded and the layout stays empty.
 */
package com.bridefen.mobilelegend;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would load a banner into the layout; the stand-in leaves it empty
     */
    static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /**
     * Would reset the ad state when the screen returns; the stand-in keeps none
     */
    static void reset() {
    }
}
