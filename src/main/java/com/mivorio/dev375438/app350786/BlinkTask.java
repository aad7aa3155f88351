package com.mivorio.dev375438.app350786;

/**
 * The blinker of a screen's time label: the runnable it is given toggles the label. The screens
 * only construct it.
 */
public class BlinkTask {
    /**
     * Kept exactly as given; a null runnable is not rejected.
     */
    private final Runnable task;

    public BlinkTask(Runnable task) {
        this.task = task;
    }
}
