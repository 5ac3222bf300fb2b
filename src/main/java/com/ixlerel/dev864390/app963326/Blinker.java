/*
 * Keeps one self-reposting Runnable on a main-looper Handler. start posts it at once, each run
 * calls the action and schedules itself again, and stop removes the pending post.
 */
package com.ixlerel.dev864390.app963326;

import android.os.Handler;
import android.os.Looper;

/** Runs an action on the main thread every half second between start and stop. */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
