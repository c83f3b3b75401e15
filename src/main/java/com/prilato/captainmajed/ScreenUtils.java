/*
 * Static helpers that read screen facts from the context's resources; the private constructor
 * keeps the class from being instantiated.
 */
package com.prilato.captainmajed;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so an xlarge layout (4) counts as large (3) too.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The reference width: the screen's width held upright, in pixels, whatever way it is turned.
     * A grid as wide as that keeps its span count; a wider one, turned sideways, gets more.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 1080x1920 held upright and 1920x1080 turned sideways both give 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
