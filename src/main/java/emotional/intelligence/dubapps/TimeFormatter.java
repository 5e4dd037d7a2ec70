package emotional.intelligence.dubapps;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as "m:ss" ("h:mm:ss" from an hour) and download sizes as text.
 */
public class TimeFormatter {

    public static String formatMillis(int millis) {
        // Negative times show as zero, e.g. -500 gives "0:00".
        return formatSeconds(Math.max(0, millis) / 1000);
    }

    public static String formatSeconds(int seconds) {
        int hours = seconds / 3600;
        // e.g. 3725 seconds gives "1:02:05", and 125 gives "2:05".
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        // Locale.US keeps the digits ASCII whatever the device language.
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** Fills a two-argument template with the bytes done and the total, as sizes. */
    public static String formatByteProgress(Context context, long bytes, long total, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, total));
    }

    public static String formatByteCount(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatFileSize(context, bytes));
    }

    /** A byte count as a progress-bar value. */
    public static int clampToInt(long value) {
        // Values beyond the int range are pinned to its ends instead of wrapping.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
