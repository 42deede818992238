/*
 * Keeps one self-reposting Runnable on a main-looper Handler: each tick runs the task and then
 * queues itself again, so start and stop only add or drop that one pending callback.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at once and then every half second, from start() until stop().
 * The screens use it to blink the current time while playback is paused.
 */
final class Blinker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task means each half second counts from the end of a run, not
            // from its start.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a running blinker starts over, so it never ticks twice as often. */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
