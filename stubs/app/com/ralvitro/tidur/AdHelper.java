/*
 * Stand-in for the app's ad helper. Ads are not rebuilt here: there is no ad service, so the
 * content-ad area stays empty and the ad state has nothing to update.
 */
package com.ralvitro.tidur;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdHelper {

    /** Leaves the content-ad area empty. */
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Nothing to reset: no ad is ever loaded. */
    public static void reset() {
    }

    /** Nothing to update: no ad is ever loaded. */
    public static void updateState() {
    }
}
