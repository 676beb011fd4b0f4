package com.bridefen.mobilelegend;

/**
 * Formats playback times
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Formats milliseconds as minutes and seconds, e.g. 65000 as "1:05"
     */
    static String formatMillis(int millis) {
        final int SECONDS = Math.max(millis, 0) / 1000;

        return (SECONDS / 60) + ":" + String.format(java.util.Locale.US, "%02d", SECONDS % 60);
    }
}
