/*
 * Runnable that closes dialog 3 of the audio screen and shows the unable_to_get_track_info string
 * in a long toast.
 */
package com.ixlerel.dev864390.app963326;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable {
    final Audioplayer_1602534687_c46a7ca14d activity;

    AudioplayerToastRunnable(Audioplayer_1602534687_c46a7ca14d activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Leaves the fields and bShowingTrackInfo untouched and does not show dialog 2.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
