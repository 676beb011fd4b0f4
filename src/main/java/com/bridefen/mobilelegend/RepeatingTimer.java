package com.bridefen.mobilelegend;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is set
 */
final class RepeatingTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    RepeatingTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
