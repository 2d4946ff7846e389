/*
 * One static method turns a millisecond count into a clock-style string.
 */
package net.selrafen.mplayer.utils;

import java.util.Locale;

/**
 * Formats play times.
 */
public class TimeHelper {

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on; 65000 gives "1:05", 3725000 "1:02:05".
     */
    public static String milliSecondsToFormatTimeString(long milliseconds) {
        // Integer division drops leftover milliseconds, so 65999 still shows 1:05.
        long totalSeconds = milliseconds / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the default locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
