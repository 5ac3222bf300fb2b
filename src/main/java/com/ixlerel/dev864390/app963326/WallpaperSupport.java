/*
 * Answers the photo screens' wallpaper questions: forceChooser is always false, and the fallback
 * is whatever activity handles ACTION_SET_WALLPAPER. That activity is looked up through the
 * application's PackageManager and started from the given activity.
 */
package com.ixlerel.dev864390.app963326;

import android.app.Activity;
import android.content.Intent;

/** Where the photo screens turn for the wallpaper when the "Set as" chooser is not used or finds no app. */
public class WallpaperSupport {
    /** Whether devices before API 9 also go through the "Set as" chooser instead of WallpaperManager. */
    public static boolean forceChooser() {
        return false;
    }

    /** Whether the system's wallpaper settings screen can be opened. */
    public static boolean hasFallback() {
        // When this is false, startActivity in openFallback throws ActivityNotFoundException.
        return new Intent(Intent.ACTION_SET_WALLPAPER).resolveActivity(AndromoApplication.getInstance().getPackageManager()) != null;
    }

    /** Opens the system's wallpaper settings screen. */
    public static void openFallback(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }
}
