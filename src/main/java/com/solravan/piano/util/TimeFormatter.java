package com.solravan.piano.util;

import java.util.Locale;

/**
 * Durations as the screen shows them.
 */
public class TimeFormatter {

    /** Millis as m:ss. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
