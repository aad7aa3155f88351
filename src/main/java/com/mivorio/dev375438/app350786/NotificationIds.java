package com.mivorio.dev375438.app350786;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a fresh one on each call, so that a new
 * PendingIntent never replaces an earlier one with other extras.
 */
public final class NotificationIds {
    // Seeded from the clock, so codes handed out by an earlier run of the process are not reused.
    private static final AtomicInteger lastId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000) & 0x3fffffff);

    private NotificationIds() {
    }

    public static int next() {
        // The mask keeps the seed below 2^30, leaving at least 2^30 increments before the counter
        // overflows into negative codes.
        return lastId.incrementAndGet();
    }
}
