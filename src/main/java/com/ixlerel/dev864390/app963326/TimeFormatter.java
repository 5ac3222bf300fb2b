package com.ixlerel.dev864390.app963326;

import java.util.Locale;

/** Formats a playback time: 65000 ms gives "1:05", 3725000 ms gives "1:02:05". */
public class TimeFormatter {

    public static String format(int millis) {
        // Integer division drops the remainder, so 59999 gives "0:59". Below an hour, minutes are
        // unpadded. Locale.US keeps ASCII digits in any locale.
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
