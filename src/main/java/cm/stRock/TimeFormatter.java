/*
 * Formats milliseconds and drops any fraction of a second: 59999 gives 0:59 and 3725000 gives
 * 1:02:05; Locale.US keeps the digits ASCII.
 */
package cm.stRock;

import java.util.Locale;

public final class TimeFormatter {
    /**
     * "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        final int seconds = millis / 1000;
        return seconds >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
