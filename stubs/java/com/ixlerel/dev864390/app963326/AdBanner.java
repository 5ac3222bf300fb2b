package com.ixlerel.dev864390.app963326;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network that fills the screens' banner containers. No ad service is
 * reached here: the container stays empty.
 */
public class AdBanner {
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
