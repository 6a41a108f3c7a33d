/*
 * Applies booking rules at table level: which bookings still hold a table, how a multi-table
 * booking orders its tables, how its guests are split, and which booking is current or next.
 * onTable builds on TableBookingData.visible with an empty query, so its rows come sorted by start
 * time and then id. ids is the shared step behind primaryNumber and guests, resolving each table's
 * number from the booking or from the caller's id-to-number map.
 */
package pos.bralato.tablelayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Booking operations across tables. */
public final class TableBookingTables {
    private TableBookingTables() {}

    /** Whether a booking still occupies its tables; ended, cancelled and failed ones do not. */
    public static boolean usable(JSONObject booking) {
        if (booking == null || booking.optLong("id") <= 0L) return false;
        // Upper-casing makes the check case-insensitive; a missing status becomes "" and counts as
        // usable.
        String status = TableBookingData.text(booking, "status").toUpperCase(Locale.ROOT);
        switch (status) {
            case "DECLINED_BY_MERCHANT":
            case "NO_SHOW":
            case "CUSTOMER_END":
            case "CANCELED":
            case "NO_SHOW_PENALIZED":
            case "FAILED":
                return false;
            default:
                return true;
        }
    }

    /** Usable bookings on one table, each booking once. */
    public static ArrayList<JSONObject> onTable(JSONArray bookings, long tableId) {
        ArrayList<JSONObject> result = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        // An empty query matches every booking, and table 0 matches every table; dedupe keeps the
        // earliest-starting row for each id.
        for (JSONObject booking : TableBookingData.visible(bookings, tableId, "")) {
            if (usable(booking) && seen.add(booking.optLong("id"))) result.add(booking);
        }
        return result;
    }

    /** Table ids of a booking sorted by table number (unnumbered last), then id; fills localNumbers. */
    private static ArrayList<Long> ids(JSONObject booking, Map<Long, Integer> all,
                                       Map<Long, Integer> localNumbers) {
        JSONArray ids = booking.optJSONArray("table_ids");
        JSONArray numbers = booking.optJSONArray("table_numbers");
        ArrayList<Long> result = new ArrayList<>();
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                long id = ids.optLong(i);
                // Repeated ids are skipped, so the number at the first index wins; a missing or
                // non-positive number falls back to the all map.
                if (id > 0L && !localNumbers.containsKey(id)) {
                    int number = numbers == null ? 0 : numbers.optInt(i);
                    if (number <= 0 && all != null && all.containsKey(id)) number = all.get(id);
                    localNumbers.put(id, number);
                    result.add(id);
                }
            }
        }
        // Unnumbered tables sort as Integer.MAX_VALUE; ids [7,3,9] with numbers [12,0,5] and all
        // {3:2} become 7→12, 3→2, 9→5 and sort to [3,9,7].
        Collections.sort(result, (left, right) -> {
            int a = localNumbers.get(left) > 0 ? localNumbers.get(left) : Integer.MAX_VALUE;
            int b = localNumbers.get(right) > 0 ? localNumbers.get(right) : Integer.MAX_VALUE;
            int comparison = Integer.compare(a, b);
            return comparison != 0 ? comparison : Long.compare(left, right);
        });
        return result;
    }

    /** Returns the lowest table number only when every table of the booking has a number. */
    public static int primaryNumber(JSONObject booking, Map<Long, Integer> all) {
        Map<Long, Integer> locals = new HashMap<>();
        ArrayList<Long> locallyLabeled = ids(booking, all, locals);
        if (locallyLabeled.isEmpty()) return 0;
        for (Long id : locallyLabeled) {
            // One table without a resolved number makes the primary number unknown, returned as 0.
            if (locals.get(id) <= 0) return 0;
        }
        return locals.get(locallyLabeled.get(0));
    }

    /** Splits the guests evenly over the booking's tables; the remainder goes to the first tables. */
    public static int guests(JSONObject booking, long tableId, int cap, Map<Long, Integer> all) {
        ArrayList<Long> ids = ids(booking, all, new HashMap<>());
        int index = ids.indexOf(tableId);
        if (index < 0 || cap <= 0) return 0;
        // Follows the ids order: 7 guests over 3 tables give 7/3=2 each plus the 7%3=1 remainder
        // to the first table, so 3, 2, 2.
        return cap / ids.size() + (index < cap % ids.size() ? 1 : 0);
    }

    /** Clamps the bar count to 0..3. */
    public static int bars(int requested) {
        return Math.max(0, Math.min(3, requested));
    }

    /** Picks the currently seated booking for a table, otherwise this day's first future booking. */
    public static JSONObject currentOrNext(JSONArray bookings, long tableId,
                                           int tableDate, TimeZone timeZone, long timestamp) {
        if (bookings == null || bookings.length() == 0 || tableDate <= 0) return null;
        Calendar now = Calendar.getInstance(timeZone);
        now.setTimeInMillis(timestamp);
        try {
            TimeZone utc = TimeZone.getTimeZone("UTC");
            // Counts minutes from the start of tableDate: both dates are converted with the same
            // UTC zone and their gap in whole days adds 1440 each, so at 01:30 the day after
            // tableDate the value is 1440+90=1530 and late bookings past midnight still match.
            long columnMoment = SessionDateNavigation.calendar(
                    SessionDateNavigation.date(now), utc).getTimeInMillis();
            long bookingMoment = SessionDateNavigation.calendar(tableDate, utc).getTimeInMillis();
            long minute = (columnMoment - bookingMoment) / 86_400_000L * 1_440L
                    + now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            JSONObject next = null;
            // Rows arrive sorted by start time, so the first one starting after now is the
            // earliest upcoming, yet a booking in progress found later still wins.
            for (JSONObject booking : onTable(bookings, tableId)) {
                int bookingDate = booking.optInt("dateint", tableDate);
                if (bookingDate != tableDate) continue;
                long start = booking.optInt("int_start");
                // A zero or negative duration gives an empty interval, so such a booking is never
                // current, only upcoming.
                long end = Math.max(0, booking.optInt("int_duration")) + start;
                if (minute >= start && minute < end) return booking;
                if (start > minute && next == null) next = booking;
            }
            return next;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
