/*
 * Runs a Runnable repeatedly on a Handler, waiting intervalMillis (500 ms by default) before the
 * first run and between runs.
 */
package com.mivorio.dev689882.app761068;

import android.os.Handler;

public final class RepeatingTask {
    Runnable task;
    Handler handler;
    int intervalMillis = 500;
    Runnable repeater;
    private boolean running;

    public RepeatingTask(Runnable task) {
        this.task = task;
        repeater = new Runnable() {
            public final void run() {
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    // The repeater posts itself again only after the task has run, and stops
                    // posting once task is null.
                    handler.postDelayed(repeater, intervalMillis);
                }
            }
        };
        // The Handler binds to the constructing thread's Looper, so the task runs on that thread.
        handler = new Handler();
    }

    public final void start() {
        // The running flag keeps a second start from posting a parallel chain.
        if (!running) {
            handler.postDelayed(repeater, intervalMillis);
            running = true;
        }
    }

    public final void stop() {
        handler.removeCallbacks(repeater);
        running = false;
    }
}
