/*
 * Keeps one self-rescheduling tick on the main thread's Handler: start clears any queued tick and
 * posts a new one, and stop clears it, so at most one chain runs.
 */
package com.ralvitro.tidur;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from {@link #start()} until {@link #stop()}:
 * the screens blink their time label with it while paused.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Queued only after the task returns, so runs are 500 ms plus the task's own time
            // apart.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts blinking; a running timer starts over. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
