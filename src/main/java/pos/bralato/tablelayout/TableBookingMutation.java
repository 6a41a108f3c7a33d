/*
 * Builds the save request for one booking field and classifies the HTTP reply, returning the
 * server booking only after its identity, freshness and date check out. Each rejection becomes a
 * Failure carrying a short reason code, and a 409 that passes every check carries the server's
 * current booking for the caller to apply.
 */
package pos.bralato.tablelayout;

import org.json.JSONObject;

/** Pure request/response rules for the Table Manager booking save route. */
public final class TableBookingMutation {
    private TableBookingMutation() {}

    /** Failure exposing only a reason code and an optional server snapshot. */
    public static final class Failure extends Exception {
        public final String code;
        public final JSONObject current;

        public Failure(String code) {
            this(code, null);
        }

        public Failure(String code, JSONObject current) {
            super(code);
            this.code = code;
            this.current = current;
        }
    }

    /** Builds one request: booking identity, timestamp guard and one field. */
    public static JSONObject request(String field, JSONObject booking, String value, long tpvgroupId)
            throws Exception {
        // An unknown field is a caller error, so it throws IllegalArgumentException rather than a
        // reason-coded Failure.
        if (!"booking_status".equals(field) && !"booking_notes".equals(field)) {
            throw new IllegalArgumentException();
        }
        if (tpvgroupId < 0L) throw new Failure("scope_changed");
        // The id and updated_tms go out as booking_id and expected_tms, so both must be positive
        // before anything is sent.
        if (booking == null || booking.optLong("id") <= 0L
                || booking.optLong("updated_tms") <= 0L) {
            throw new Failure("invalid_data");
        }
        // A status must be non-blank, while notes may be empty and a null value is sent as "".
        if ("booking_status".equals(field) && (value == null || value.trim().isEmpty())) {
            throw new Failure("invalid_status");
        }
        return new JSONObject()
                .put("booking_id", booking.getLong("id"))
                .put("expected_tms", booking.getLong("updated_tms"))
                .put("supports_explicit_tpvgroup", true)
                .put("tpvgroup_id", tpvgroupId)
                .put("booking_status".equals(field) ? "status" : "notes", value == null ? "" : value);
    }

    /** Validates the response identity and booking before returning it; 409 carries the current booking. */
    public static JSONObject response(int status, JSONObject body, JSONObject expected,
                                      String worldId, String terminalId, long tpvgroupId)
            throws Exception {
        // Checks run in a fixed order: unsupported route, then auth, then server errors, then body
        // and identity; a 403 is reported as module_inactive only when its error says so and its
        // identity matches.
        if (status == 404 || status == 405 || status == 501) throw new Failure("unsupported");
        if (status == 401
                || status == 403 && (body == null
                || !"module_inactive".equals(body.optString("error")))) throw new Failure("unauthorized");
        if (status >= 500) throw new Failure("save_failed");
        if (body == null) throw new Failure("invalid_data");
        // A missing or non-numeric tpvgroup_id reads as -1, which never equals a group id accepted
        // by request.
        if (!worldId.equals(body.optString("world_id"))
                || !terminalId.equals(body.optString("idtpv"))
                || !body.has("tpvgroup_id") || body.isNull("tpvgroup_id")
                || body.optLong("tpvgroup_id", -1L) != tpvgroupId) {
            throw new Failure("invalid_identity");
        }
        if (status == 403 && "module_inactive".equals(body.optString("error"))) {
            throw new Failure("module_inactive");
        }
        JSONObject current = body.optJSONObject("booking");
        // A 409 skips this branch so its booking can still be validated and returned as a
        // conflict.
        if (status != 409 && (status < 200 || status >= 300 || !body.optBoolean("ok"))) {
            String error = body.optString("error");
            if ("invalid_status".equals(error)) throw new Failure(error);
            throw new Failure("module_inactive".equals(error) ? error : "save_failed");
        }
        // The booking must keep the same id and must not be older than the one sent: with
        // expected_tms 100, a reply of 90 fails as invalid_data.
        if (current == null || current.optLong("id") != expected.optLong("id")
                || current.optLong("updated_tms") <= 0L
                || current.optLong("updated_tms") < expected.optLong("updated_tms")
                || current.has("dateint") && expected.has("dateint")
                && current.optInt("dateint") != expected.optInt("dateint")) {
            throw new Failure("invalid_data");
        }
        if (status == 409) {
            throw new Failure("conflict", current);
        }
        return current;
    }
}
