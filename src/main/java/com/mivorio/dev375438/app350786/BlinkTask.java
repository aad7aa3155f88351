package com.mivorio.dev375438.app350786;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval, from start() until stop(). The soundboard
 * screens give it the runnable that blinks their time label.
 */
public class BlinkTask implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public BlinkTask(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
