/*
 * Converts between dip and pixels using the activity's display density, truncating the result
 * toward zero.
 */
package com.jalreza.common;

import android.app.Activity;
import android.util.TypedValue;

public class Dip {

    private Dip() {
    }

    public static int dipToPx(Activity activity, int dip) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip,
                activity.getResources().getDisplayMetrics()
        );
    }

    /**
     * Divides by the pixel size of one dip: at density 2.0, 75 px becomes 37.5 and is truncated to
     * 37 dip.
     */
    public static int pxToDip(Activity activity, int px) {
        return (int) (px / TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1,
                activity.getResources().getDisplayMetrics()
        ));
    }
}
