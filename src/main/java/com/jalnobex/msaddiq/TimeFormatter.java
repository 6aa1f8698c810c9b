/*
 * Stateless formatting helper.
 */
package com.jalnobex.msaddiq;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 61000 gives "1:01".
     */
    static String format(int millis) {
        // Negative input counts as 0 and gives "0:00". Minutes are not capped, so 3723000 gives
        // "62:03".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
