package com.ixlerel.dev864390.app963326;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/** Theme lookups for the screens. */
public class ThemeResolver {
    /** The theme resource id of the given activity, or -1 when it cannot be found. */
    public static int resolveTheme(Context context) {
        try {
            return context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
