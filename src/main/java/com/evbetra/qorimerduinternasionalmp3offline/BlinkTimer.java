package com.evbetra.qorimerduinternasionalmp3offline;

import android.os.Handler;

/**
 * Runs a task every delay milliseconds while running is set. The owner starts it by posting
 * tickRunnable and clears running when it removes it.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long delay = 500L;
    boolean running;
    final Runnable tickRunnable;

    BlinkTimer(final Runnable task) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
