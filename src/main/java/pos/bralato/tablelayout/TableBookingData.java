package pos.bralato.tablelayout;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure booking view/merge rules. */
public final class TableBookingData {
    private TableBookingData() {}

    /** Returns trimmed text for string and number values, otherwise an empty string. */
    public static String text(JSONObject source, String key) {
        // A JSON null gives "" rather than the text "null".
        if (source == null || source.isNull(key)) return "";
        Object value = source.opt(key);
        return value instanceof String || value instanceof Number
                ? String.valueOf(value).trim() : "";
    }

    /** Reads a nested customer value with a flat "customer_" fallback. */
    public static String customer(JSONObject booking, String key) {
        String nested = text(booking.optJSONObject("customer"), key);
        // The nested customer value wins. A flat key such as "customer_phone" is used only when
        // the nested value is empty.
        return nested.isEmpty() ? text(booking, "customer_" + key) : nested;
    }

    /** Reads a booking name and falls back to the customer name when needed. */
    public static String name(JSONObject booking) {
        String bookingName = text(booking, "name");
        return bookingName.isEmpty() ? customer(booking, "name") : bookingName;
    }

    /** Reads only a notes string; other values are treated as empty. */
    public static String notes(JSONObject booking) {
        Object value = booking == null ? null : booking.opt("notes");
        return value instanceof String ? (String) value : "";
    }

    private static String normalize(String value) {
        // NFD splits accented letters and the mark strip drops the accents, so "José" and "jose"
        // compare equal. The query and the haystack both pass through this.
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT).trim();
    }

    /** Customer search; every term must match, or the digits of a phone-like query. */
    public static boolean matches(JSONObject booking, String rawQuery) {
        String search = normalize(rawQuery == null ? "" : rawQuery);
        // An empty or whitespace-only query matches every booking.
        if (search.isEmpty()) return true;
        StringBuilder haystack = new StringBuilder(name(booking));
        JSONObject nested = booking.optJSONObject("customer");
        if (nested != null) {
            for (Iterator<String> it = nested.keys(); it.hasNext(); ) {
                haystack.append(' ').append(text(nested, it.next()));
            }
        }
        haystack.append(' ').append(customer(booking, "code"))
                .append(' ').append(customer(booking, "phone"))
                .append(' ').append(customer(booking, "phone2"))
                .append(' ').append(customer(booking, "email"));
        String joined = normalize(haystack.toString());
        boolean ok = true;
        // `&=` checks every term, and a term may match anywhere in the joined text, even inside a
        // word. For example, "ana 612" matches a booking for "Ana Ruiz" with phone "612 345 678".
        for (String term : search.split("\\s+")) ok &= joined.contains(term);
        if (ok) return true;
        // Only a phone-like query of digits, spaces, +, parentheses and hyphens gets the
        // digits-only match. For example, "+34 612-345" becomes "34612345" and is compared with
        // each phone number stripped of formatting.
        if (!search.matches("[+0-9 ()-]+")) return false;
        String digits = search.replaceAll("\\D", "");
        if (digits.isEmpty()) return false;
        for (String key : new String[] {"phone", "phone2"}) {
            if (customer(booking, key).replaceAll("\\D", "").contains(digits)) return true;
        }
        return false;
    }

    /** Whether the booking uses the given table; table 0 matches every booking. */
    public static boolean onTable(JSONObject booking, long tableId) {
        if (tableId == 0L) return true;
        JSONArray ids = booking.optJSONArray("table_ids");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                if (ids.optLong(i) == tableId) return true;
            }
        }
        return false;
    }

    /** Copies the booking's distinct table labels without inventing fallback IDs. */
    public static ArrayList<String> tables(JSONObject booking) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        JSONArray numbers = booking.optJSONArray("table_numbers");
        if (numbers != null) {
            for (int i = 0; i < numbers.length(); i++) {
                Object value = numbers.opt(i);
                // Nulls, objects and arrays are skipped. The set keeps the first-seen order and
                // drops repeated labels such as "4", "4".
                if (!(value instanceof Number) && !(value instanceof String)) continue;
                String number = String.valueOf(value).trim();
                if (!number.isEmpty()) result.add(number);
            }
        }
        return new ArrayList<>(result);
    }

    /** Filters booking rows by table and query, sorted by start time and id. */
    public static ArrayList<JSONObject> visible(
            JSONArray bookings, long tableId, String rawQuery) {
        ArrayList<JSONObject> result = new ArrayList<>();
        if (bookings != null) {
            for (int i = 0; i < bookings.length(); i++) {
                JSONObject booking = bookings.optJSONObject(i);
                if (booking != null && onTable(booking, tableId)
                        && matches(booking, rawQuery)) result.add(booking);
            }
        }
        // A missing int_start or id reads as 0, so such rows sort first.
        Collections.sort(result, (left, right) -> {
            int byTime = Integer.compare(left.optInt("int_start"),
                    right.optInt("int_start"));
            return byTime != 0 ? byTime : Long.compare(left.optLong("id"),
                    right.optLong("id"));
        });
        return result;
    }

    /** Overlays the server row on a copy of the local row unless the local row is newer. */
    public static JSONObject mergeRow(JSONObject local, JSONObject server) throws Exception {
        // Only a strictly newer local row wins outright. On equal timestamps the server fields are
        // overlaid. Either way the result is a fresh copy, and keys present only locally survive.
        if (local.optLong("updated_tms") > server.optLong("updated_tms")) {
            return new JSONObject(local.toString());
        }
        JSONObject result = new JSONObject(local.toString());
        for (Iterator<String> it = server.keys(); it.hasNext(); ) {
            String key = it.next();
            result.put(key, server.get(key));
        }
        return result;
    }

    /** Applies a freshly saved row to the local cached payload. */
    public static JSONArray replace(JSONArray bookings, JSONObject next) throws Exception {
        JSONArray updated = new JSONArray();
        if (bookings == null) return updated;
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject current = bookings.optJSONObject(i);
            // Non-object entries and rows with other ids are copied unchanged at their positions.
            updated.put(current != null && current.optLong("id") == next.optLong("id")
                    ? mergeRow(current, next) : bookings.get(i));
        }
        return updated;
    }

    /** Prefers local bookings only when they are newer than the server rows. */
    public static JSONArray preferNewer(JSONArray server, JSONArray local) throws Exception {
        HashMap<Long, JSONObject> newLocal = new HashMap<>();
        if (local != null) {
            for (int i = 0; i < local.length(); i++) {
                JSONObject row = local.optJSONObject(i);
                if (row != null) newLocal.put(row.optLong("id"), row);
            }
        }
        JSONArray result = new JSONArray();
        if (server == null) return result;
        for (int i = 0; i < server.length(); i++) {
            JSONObject row = server.optJSONObject(i);
            // Server order is kept, and local rows the server no longer returns are dropped. If
            // local ids repeat, the last row wins.
            JSONObject optimistic = row == null ? null : newLocal.get(row.optLong("id"));
            result.put(optimistic != null
                    && optimistic.optLong("updated_tms") > row.optLong("updated_tms")
                    ? mergeRow(row, optimistic) : server.get(i));
        }
        return result;
    }
}
