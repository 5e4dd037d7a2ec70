package emotional.intelligence.dubapps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the dates feeds and playlists carry: RFC 822 (RSS pubDate), ISO 8601, a plain day or a
 * year. Returns null for text it cannot read.
 */
public class DateParser {

    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss Z",
            "EEE, dd MMM yyyy HH:mm Z", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy"
    };

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        // Formats are tried in order, and the first that reads the whole text wins.
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict reading makes a day like 31 Feb fail and fall through to the next format
            // instead of rolling over.
            parser.setLenient(false);
            // Times without a zone, and plain days or years, are read as UTC.
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = parser.parse(trimmed, position);
                // A format that reads only a prefix is refused; for example, yyyy alone would
                // match the start of "2001-05-06".
                if (date != null && position.getIndex() == trimmed.length()) {
                    return date;
                }
            } catch (IllegalArgumentException e) {
                // not this format
            }
        }
        return null;
    }

    /** Now, in a form parse reads back to the second. */
    public static String formatNow() {
        // This is written in the device zone, but Z records the offset, so parse returns the same
        // instant.
        SimpleDateFormat format = new SimpleDateFormat(FORMATS[0], Locale.US);
        return format.format(new Date());
    }
}
