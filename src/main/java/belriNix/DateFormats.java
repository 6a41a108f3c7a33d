/*
 * Holds the date pattern strings used for SQL text and for screen display. The helpers create a
 * new SimpleDateFormat on each call with the default locale, so no formatter instance is shared
 * between threads. The utc variants format in UTC, and the others format in the device time zone.
 */
package belriNix;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateFormats {
    private DateFormats() { }

    public static final String SQL_DATETIME = "yyyy-MM-dd HH:mm:ss";
    public static final String SQL_DATE = "yyyy-MM-dd";
    public static final String SCREEN_DATE = "dd/MM/yyyy";
    public static final String SCREEN_TIME = "HH:mm";
    public static final String SCREEN_DATETIME = "dd/MM/yyyy HH:mm";
    public static final String SCREEN_DATETIME_SECONDS = "dd/MM/yyyy HH:mm:ss";

    public static SimpleDateFormat newFormat(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    public static String format(String pattern, Date date) {
        return newFormat(pattern).format(date);
    }

    public static String now(String pattern) {
        return format(pattern, new Date());
    }

    public static String utcNow(String pattern) {
        return utcFormat(pattern, new Date());
    }

    public static String utcFormat(String pattern, Date date) {
        SimpleDateFormat formatter = newFormat(pattern);
        // Only the formatter's zone changes; the Date is an absolute instant, so the same moment
        // prints as UTC wall-clock time.
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(date);
    }
}
