package com.mivorio.dev375438.app350786;

import java.util.Locale;

/**
 * Formats a playback position for the time label.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        // Truncates to whole seconds: 75999 gives "1:15". Minutes are not capped, so 3600000 gives
        // "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
