/*
 * Static theme helpers: they read the activity's declared theme from the package manager,
 * attribute values from a context's theme and colorPrimary of a given theme, and compute two
 * colours from packed ints.
 */
package com.ixlerel.dev864390.app963326;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Theme lookups for the screens. */
public class ThemeResolver {
    /** The theme resource id of the given activity, or -1 when it cannot be found. */
    public static int resolveTheme(Context context) {
        try {
            // Requires an Activity context for the cast. An activity that declares no theme of its
            // own gives 0 here, not -1.
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** The colour the context's theme gives the attribute. */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so data holds the final colour value rather than a
        // resource id.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The resource a theme attribute points at, or 0 when the theme sets none. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false leaves references unresolved, so data is the resource id the attribute
        // names.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** colorPrimary of the given theme. */
    public static int getPrimaryColor(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] { R.attr.colorPrimary });
        // Black when the theme has no colorPrimary; once recycled, the array must not be read.
        int color = array.getColor(0, Color.BLACK);
        array.recycle();
        return color;
    }

    /** Black or white, whichever reads better on the given colour. */
    public static int getContrastColor(int color) {
        // Weighted sum per thousand: pure red gives 299*255/1000 = 76, not above 127, so white is
        // returned.
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance > 127 ? Color.BLACK : Color.WHITE;
    }

    /** The active colour blended halfway into the primary colour. */
    public static int getDimmedColor(int primaryColor, int activeColor) {
        // Each channel is averaged with integer division, and alpha becomes opaque: red 200 and 51
        // give 125.
        return Color.rgb((Color.red(primaryColor) + Color.red(activeColor)) / 2,
                (Color.green(primaryColor) + Color.green(activeColor)) / 2,
                (Color.blue(primaryColor) + Color.blue(activeColor)) / 2);
    }
}
