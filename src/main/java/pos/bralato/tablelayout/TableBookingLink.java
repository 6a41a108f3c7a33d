/*
 * Reads, writes and reconciles the Table Manager booking link (id and name) kept inside table
 * JSON, turns workflow settings into status codes, and finds the booking tied to a table. Every
 * link passes through the constructor, so a missing or non-positive id always yields an empty id
 * and name; merge and find both read links through read.
 */
package pos.bralato.tablelayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Table Manager booking reference inside table payloads. */
public final class TableBookingLink {
    public static final String ID = "table_manager_booking_id";
    public static final String NAME = "booking_name";
    public static final TableBookingLink EMPTY = new TableBookingLink(0L, "");

    public final long id;
    public final String name;

    /**
     * Negative ids become 0, and an id of 0 drops the name, so (-5, "Terrace") holds the same
     * values as EMPTY.
     */
    public TableBookingLink(long id, String name) {
        this.id = Math.max(0L, id);
        this.name = this.id == 0L || name == null ? "" : name;
    }

    public static TableBookingLink read(JSONObject source) {
        return source == null ? EMPTY : new TableBookingLink(
                source.optLong(ID),
                source.isNull(NAME) ? "" : source.optString(NAME, ""));
    }

    /**
     * Without force an empty link leaves the target untouched; with force it writes id 0 and an
     * empty name, clearing an earlier link.
     */
    public void write(JSONObject target, boolean force) throws JSONException {
        if (id <= 0L && !force) return;
        target.put(ID, id);
        target.put(NAME, name);
    }

    public static TableBookingLink merge(
            TableBookingLink original, boolean discrete, JSONObject response, boolean legacy) {
        if (legacy) return EMPTY;
        // Responses may wrap the table in a nested "table" object; otherwise the response itself
        // is read.
        JSONObject readable = response.optJSONObject("table");
        if (readable == null) readable = response;
        TableBookingLink copied = read(readable);
        if (copied.id > 0L) {
            // A same-id link without a name keeps the original so its known name is not lost.
            return copied.name.isEmpty() && copied.id == original.id ? original : copied;
        }
        // An explicit non-positive id in a successful response without payload_type clears the
        // link; other responses clear it only when discrete.
        if (readable.has(ID) && !response.has("payload_type") && response.optBoolean("ok")) {
            return EMPTY;
        }
        return discrete ? EMPTY : original;
    }

    /**
     * Known keys set to true or "true" map to fixed codes, e.g. seat_on_open=true gives
     * CUSTOMER_SEAT; other strings except "false" come back trimmed, anything else as empty.
     */
    public static String autoCode(JSONObject source, String key) {
        Object value = source == null ? null : source.opt(key);
        if (Boolean.TRUE.equals(value) || "true".equals(value)) {
            if ("seat_on_open".equals(key)) return "CUSTOMER_SEAT";
            if ("prepayment_on_proforma".equals(key)) return "CUSTOMER_PREPAYMENT";
            if ("end_on_close".equals(key)) return "CUSTOMER_END";
        }
        return value instanceof String && !"false".equals(value)
                ? ((String) value).trim() : "";
    }

    public static JSONObject workflow(JSONObject settings) {
        JSONObject result = new JSONObject();
        try {
            for (String key : new String[] {"seat_on_open", "prepayment_on_proforma", "end_on_close"}) {
                result.put(key, autoCode(settings, key));
            }
        } catch (JSONException exception) {
            throw new IllegalArgumentException(exception);
        }
        return result;
    }

    /**
     * Skips bookings without a positive link id or table_number, or with a non-zero table_subtype;
     * a match on the waiter's table number returns at once.
     */
    public static JSONObject find(JSONArray bookings, JSONArray allTables,
                                  long localTableId, int waiterTableNumber) {
        if (bookings == null) return null;
        JSONObject unique = null;
        for (int i = 0; i < bookings.length(); i++) {
            JSONObject booking = bookings.optJSONObject(i);
            if (booking == null || read(booking).id <= 0L
                    || booking.optInt("table_number") <= 0
                    || booking.optInt("table_subtype") != 0) continue;
            if (booking.optInt("table_number") == waiterTableNumber) return booking;
            for (JSONObject table : TableBookingTables.onTable(allTables, localTableId)) {
                if (table.optLong("id") == read(booking).id) {
                    // A second candidate with a different table number makes the choice ambiguous,
                    // so nothing is returned.
                    if (unique != null
                            && unique.optInt("table_number") != booking.optInt("table_number")) return null;
                    unique = booking;
                }
            }
        }
        return unique;
    }
}
