/*
 * Resolves the app's display name, from a string resource when an id is given and otherwise from
 * the label the package manager loads for the app.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;

/** The app's name, as shared texts name it. */
public class AppLabel {

    /** The resource id of the app's label, 0 when the label is no resource. */
    public static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getText(Context context, int labelId) {
        // Zero or a negative id falls back to the package manager.
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
