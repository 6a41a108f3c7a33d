/*
 * Chooses which session a snapshot should show and tests whether a session covers a given moment,
 * both by expressing the clock as minutes counted from the session's own date so sessions can run
 * past midnight. Also builds a canonical string of a layout's geometry fields, with object keys
 * sorted, so layouts can be compared independent of key order.
 */
package pos.bralato.tablelayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Table session selection and geometry helpers. */
public final class TableSessionSelection {
    private TableSessionSelection() {}

    /**
     * Priority: an active session matching currentDate and currentId is returned at once; else the
     * last active session whose window holds now; else the first active one dated with the
     * snapshot's dateint; else null.
     */
    public static JSONObject choose(JSONObject snapshot, int currentDate, long currentId, long now) {
        JSONArray sessions = snapshot.optJSONArray("sessions");
        // Uses the snapshot's zone, or the device default when the snapshot has none.
        TimeZone zone = TimeZone.getTimeZone(snapshot.optString("time_zone", TimeZone.getDefault().getID()));
        Calendar calendar = Calendar.getInstance(zone);
        calendar.setTimeInMillis(now);
        int today = SessionDateNavigation.date(calendar);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        JSONObject forecasted = null;
        JSONObject current = null;
        if (sessions != null) for (int i = 0; i < sessions.length(); i++) {
            JSONObject item = sessions.optJSONObject(i);
            if (item == null || !item.optBoolean("is_active") || item.optLong("id") <= 0) continue;
            if (item.optInt("dateint") == currentDate && item.optLong("id") == currentId) return item;
            if (forecasted == null && item.optInt("dateint") == snapshot.optInt("dateint")) forecasted = item;
            int valueDate = item.optInt("dateint");
            int value;
            if (valueDate == today) value = minute;
            // Sessions of the previous day may run past midnight
            else if (valueDate == SessionDateNavigation.shift(today, Calendar.DATE, -1, zone)) value = minute + 1440;
            else continue;
            // A later match overwrites an earlier one, so the last covering session in the array
            // wins.
            if (value >= item.optInt("start_at") && value < item.optInt("end_at")) current = item;
        }
        return current != null ? current : forecasted;
    }

    /** Tells whether the session is active and covers the given time in the given zone. */
    public static boolean isCurrent(JSONObject session, TimeZone zone, long now) {
        if (session == null || !session.optBoolean("is_active")) return false;
        int start = session.optInt("start_at", -1), end = session.optInt("end_at", -1);
        if (start < 0 || end <= start) return false;
        try {
            Calendar calendar = Calendar.getInstance(zone);
            calendar.setTimeInMillis(now);
            TimeZone utc = TimeZone.getTimeZone("UTC");
            // The day difference is taken between UTC calendars of the two date ints, so
            // daylight-saving shifts cannot make it a non-whole number of days. Example: one day
            // later at 00:20 gives 1440 + 20 = 1460.
            long dayDelta = SessionDateNavigation.calendar(SessionDateNavigation.date(calendar), utc).getTimeInMillis()
                - SessionDateNavigation.calendar(session.optInt("dateint"), utc).getTimeInMillis();
            long value = dayDelta / 86400000L * 1440L + calendar.get(Calendar.HOUR_OF_DAY) * 60
                + calendar.get(Calendar.MINUTE);
            return value >= start && value < end;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Two nulls are not the same; sessions match only on both id and dateint.
     */
    public static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null && left.optLong("id") == right.optLong("id")
            && left.optInt("dateint") == right.optInt("dateint");
    }

    /**
     * Only these six keys are copied, so layouts differing only in other fields give equal
     * strings.
     */
    public static String geometry(JSONObject layout) {
        JSONObject value = new JSONObject();
        try { for (String key : new String[] {"id", "name", "width", "height", "image_url", "tables"}) if (layout.has(key)) value.put(key, layout.get(key)); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return canonical(value);
    }

    private static String canonical(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext();) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            // Keys are sorted and each member ends with a comma, e.g. {"b":1,"a":2} becomes
            // {"a":2,"b":1,}.
            for (String key : keys) out.append(JSONObject.quote(key)).append(':').append(canonical(object.opt(key))).append(',');
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); i++) out.append(canonical(array.opt(i))).append(',');
            return out.append(']').toString();
        }
        if (value instanceof String) return JSONObject.quote((String) value);
        // Numbers, booleans and JSONObject.NULL fall through to String.valueOf.
        return String.valueOf(value);
    }
}
