/*
 * Formats milliseconds as a clock string; leftover milliseconds are dropped, so 65999 also gives
 * "1:05".
 */
package com.dorvavex.kubarmu;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds: 65000 gives "1:05".
     */
    static String format(int ms) {
        int seconds = ms / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
