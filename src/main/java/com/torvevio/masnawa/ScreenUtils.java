package com.torvevio.masnawa;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen measures for layouts whose column count follows the screen's width.
 */
final class ScreenUtils {

    /** Width of the reference screen, in dp. */
    private static final int REFERENCE_WIDTH_DP = 360;

    private ScreenUtils() {
    }

    /** The reference screen's width in pixels at this context's density. */
    static int getReferenceWidth(Context context) {
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }

    /** True when the screen is wider than the reference screen. */
    static boolean shouldAdjustColumns(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels > getReferenceWidth(context);
    }
}
