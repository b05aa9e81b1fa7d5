/*
 * Integer division truncates to whole seconds, and negative input counts as zero.
 */
package com.evbetra.qorimerduinternasionalmp3offline;

/** Formats player positions, in milliseconds, as "m:ss". */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        // Example: 125400 gives 125 s, so 2:05; minutes keep growing past 59.
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }
}
