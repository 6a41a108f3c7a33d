/*
 * Checks that a decoded response carries the expected schema, world, terminal and group and echoes
 * the request's date and session, and rebuilds a full layout snapshot from a partial response plus
 * the cached previous one.
 */
package pos.bralato.tablelayout;

import org.json.JSONObject;

/** Identity checks and merging for v5 table session responses. */
public final class TableSessionSnapshot {
    private TableSessionSnapshot() {}

    public static void validateIdentity(JSONObject response, String expectedSchema, String world, String device,
                                         long tpvgroup, JSONObject intent) throws Exception {
        // A missing tpvgroup_id reads as -1.
        if (!expectedSchema.equals(response.optString("schema")) || !world.equals(response.optString("world_id"))
            || !device.equals(response.optString("idtpv")) || tpvgroup != response.optLong("tpvgroup_id", -1)) {
            throw new Exception("invalid_identity");
        }
        // Date and session are checked only when the request carried them.
        if (intent.has("dateint") && response.optInt("dateint") != intent.optInt("dateint"))
            throw new Exception("invalid_identity");
        if (intent.has("session_id") && response.optLong("session_id") != intent.optLong("session_id"))
            throw new Exception("invalid_identity");
    }

    public static JSONObject merge(JSONObject previous, JSONObject response) throws Exception {
        JSONObject result = new JSONObject(response.toString());
        // A missing layout_changed flag counts as changed.
        boolean cached = !response.optBoolean("layout_changed", true);
        if (cached) {
            if (previous == null) throw new Exception("missing_layout");
            result.put("lounges", previous.getJSONArray("lounges"));
        }
        if (!response.optBoolean("bookings_changed", true)) {
            if (previous == null) throw new Exception("missing_bookings");
            result.put("bookings", previous.optJSONArray("bookings"));
            // Blocks come from the same source as bookings: copied from the previous snapshot, or
            // dropped when it has none.
            if (previous.optJSONArray("blocks") != null) result.put("blocks", previous.optJSONArray("blocks"));
            else result.remove("blocks");
        }
        if (result.optJSONArray("lounges") == null || result.optJSONArray("bookings") == null)
            throw new Exception("invalid_data");
        // table_states are removed from every merged result.
        result.remove("table_states");
        return result;
    }
}
