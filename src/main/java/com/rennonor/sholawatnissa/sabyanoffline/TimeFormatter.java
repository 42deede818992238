/*
 * Turns a millisecond count into an m:ss string.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import java.util.Locale;

/**
 * Formats a playback time in milliseconds as minutes and seconds: 65000 gives "1:05".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int ms) {
        // Leftover milliseconds are dropped (65999 gives "1:05"), and minutes never roll into
        // hours (3723000 gives "62:03").
        int seconds = ms / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
