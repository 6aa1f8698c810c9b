/*
 * Repeats a runnable on the main thread every 500 ms. Each run of task calls the runnable and then
 * posts itself again, so the loop ends at the first run that finds running false, even while task
 * is still posted.
 */
package com.jalnobex.msaddiq;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval milliseconds while running is set. Callers start it by posting
 * task on handler and setting running, and stop it by removing task and clearing running.
 */
final class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable task;

    Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
