/*
 * Turns a millisecond count into a clock-style string.
 */
package com.ralvitro.tidur;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public class TimeFormatter {

    /**
     * @param ms a time in milliseconds; negative values count as 0
     * @return "m:ss", or "h:mm:ss" from one hour on
     */
    public static String format(int ms) {
        // Worked example: 3723500 ms is 3723 s, giving 1 h, 2 min, 3 s and "1:02:03"; 65000 ms
        // gives "1:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
