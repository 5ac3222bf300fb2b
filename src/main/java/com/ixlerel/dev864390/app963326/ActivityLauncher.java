/*
 * Starts the given intent from the activity passed in, adding nothing to the intent.
 */
package com.ixlerel.dev864390.app963326;

import android.app.Activity;
import android.content.Intent;

/** Starts the screens that a screen opens. */
public class ActivityLauncher {
    public static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
