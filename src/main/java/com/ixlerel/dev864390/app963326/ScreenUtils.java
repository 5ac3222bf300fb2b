/*
 * Both lookups read the current resources, so results follow configuration changes such as
 * rotation.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;
import android.content.res.Configuration;

/** Screen size lookups. */
public class ScreenUtils {
    /** True on large and extra-large screens. */
    public static boolean isLargeScreen(Context context) {
        // Masking keeps only the size bits, whose constants rise from small to xlarge, so one
        // comparison covers both top sizes.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
