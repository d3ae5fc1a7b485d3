/*
 * Repeats a task on the thread that created the timer: each run posts itself again after the
 * interval, so the chain lasts as long as running stays true.
 */
package com.dorvavex.kubarmu;

import android.os.Handler;

/**
 * Runs a task every interval while running is set. The owner starts it by posting runnable with
 * the interval as the delay, and stops it by removing runnable from the handler.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so a task that clears running ends the chain
                // without another post.
                if (BlinkTimer.this.running) {
                    BlinkTimer.this.handler.postDelayed(this, BlinkTimer.this.interval);
                }
            }
        };
    }
}
