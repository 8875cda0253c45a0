/*
 * Converts millisecond times to clock labels, and converts between positions and 0-100 progress
 * values for the seek bars.
 */
package unnamed;

import java.util.Locale;

// Time labels and progress conversions
public class TimeFormatter {

    // m:ss below an hour, h:mm:ss from an hour
    public String formatTime(long ms) {
        // Integer division drops milliseconds. Example: 3725000 ms is 3725 s and gives 1:02:05,
        // while 65000 ms gives 1:05.
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;

        // Locale.US keeps the digits ASCII whatever the device locale.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    // 0 to 100; 0 when the total is not known yet
    public int getProgressPercentage(long current, long total) {
        if (total == 0)
            return 0;
        // The multiplication is done in long, so large positions do not overflow before the
        // division.
        long percent = current * 100 / total;
        return (int) Math.max(0, Math.min(100, percent));
    }

    // Position in ms for a 0 to 100 progress
    public int progressToTime(int progress, int duration) {
        // progress is widened to long before multiplying. Example: 50 of 3000000 ms gives 1500000.
        return (int) ((long) progress * duration / 100);
    }
}
