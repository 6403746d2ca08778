/*
 * Turns a millisecond count into a clock-style string; negative input counts as zero and leftover
 * milliseconds are dropped.
 */
package com.mivorio.dev689882.app761068;

import java.util.Locale;

/**
 * Playback times as m:ss, or h:mm:ss from an hour on.
 */
public final class TimeFormat {

    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        // For example, 3723000 ms is 3723 s and hour 1, giving 1:02:03; below an hour the minutes
        // are not wrapped, so 65000 ms gives 1:05.
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
