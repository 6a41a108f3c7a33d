package pos.bralato.tablelayout;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/** Strict calendar arithmetic for session date navigation. */
public final class SessionDateNavigation {
    private SessionDateNavigation() {}

    /** Parses YYYYMMDD at midday and rejects impossible dates such as 20260231. */
    public static Calendar calendar(int yyyymmdd, TimeZone zone) {
        Calendar value = new GregorianCalendar(zone);
        value.clear();
        value.setLenient(false);
        // For example, 20240315 gives year 2024, month index 2, day 15, at 12:00. Midday keeps a
        // daylight-saving shift from moving the date.
        value.set(yyyymmdd / 10000, (yyyymmdd / 100) % 100 - 1, yyyymmdd % 100, 12, 0, 0);
        // Forces validation. Because the calendar is not lenient, this throws
        // IllegalArgumentException for impossible dates.
        value.getTimeInMillis();
        return value;
    }

    public static int date(Calendar value) {
        return value.get(Calendar.YEAR) * 10000
                + (value.get(Calendar.MONTH) + 1) * 100
                + value.get(Calendar.DAY_OF_MONTH);
    }

    /** Moves a YYYYMMDD date by days, weeks or months. */
    public static int shift(int yyyymmdd, int calendarField, int amount, TimeZone zone) {
        if (calendarField != Calendar.DATE && calendarField != Calendar.WEEK_OF_YEAR
                && calendarField != Calendar.MONTH) {
            throw new IllegalArgumentException("Unsupported calendar step");
        }
        Calendar value = calendar(yyyymmdd, zone);
        // Month steps clamp the day, so 20240131 plus one month gives 20240229.
        value.add(calendarField, amount);
        return date(value);
    }
}
