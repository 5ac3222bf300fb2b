package com.ixlerel.dev864390.app963326;

import android.widget.Toast;

final class AudioplayerToastRunnable implements Runnable {
    final Audioplayer_1602534687_c46a7ca14d this$0;

    AudioplayerToastRunnable(Audioplayer_1602534687_c46a7ca14d audioplayer_1602534687_c46a7ca14d) {
        this.this$0 = audioplayer_1602534687_c46a7ca14d;
    }

    @Override
    public final void run() {
        // Leaves the fields and infoReady untouched and does not show dialog 2. 1 is
        // Toast.LENGTH_LONG.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
