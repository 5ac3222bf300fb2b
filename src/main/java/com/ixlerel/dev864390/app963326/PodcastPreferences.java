/*
 * Always answers STREAM; the context is never read.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Context;

/** The audio player settings of the app. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
