package net.mivorio.dev260045.app790927;

import java.util.Locale;

/** Formats a playback position for the screens' time label. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats a position in milliseconds as "m:ss", or "h:mm:ss" from one hour on; 0 (or less)
     * gives "0:00", the screens' blank value.
     *
     * @param millis the position in milliseconds
     * @return the formatted time
     */
    public static String format(int millis) {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
