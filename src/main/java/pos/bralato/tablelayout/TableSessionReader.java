/*
 * Fetches v5 table session lists and session layouts from the server, through the local primary
 * proxy when it answers and by a direct HTTP call otherwise, and caches each validated response in
 * private preferences under a SHA-256 key of server, world, terminal, group, token, operation and
 * payload. Booking workflow and table links go to a second preferences file, with every key
 * prefixed by a per-identity scope hash. The identity values are captured once at construction,
 * and current() compares them with the live globals before each read, write and apply, so a reader
 * created before a login or group switch stops doing anything. applyBooking and the cache-writing
 * part of read lock on the class so that edits from different instances do not interleave.
 */
package pos.bralato.tablelayout;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.localsync.LocalCloudProxyManager;

/**
 * Reads and caches v5 table session responses.
 */
public final class TableSessionReader {
    private final Context context;
    private final SharedPreferences cache;
    private final SharedPreferences metadata;
    /**
     * Hash of the captured identity with intent "booking_cache_scope" and an empty payload, so
     * metadata keys and cache scope tags differ for each server, world, terminal, group and token.
     */
    private final String bookingCacheScope;
    /**
     * Snapshot of the identity at construction; current() compares these fields with the live
     * globals.
     */
    private final String server = Globals.serverUrl;
    private final String world = String.valueOf(Globals.android_world_id);
    private final String terminal = String.valueOf(Globals.android_idtpv);
    private final String token = Globals.android_virtuapos_string;
    /**
     * Read from the database once here; current() re-reads it on every check.
     */
    private final long group = CloudTableLayoutManager.getStoredTpvgroupId(DatabaseProvider.get());
    private final long epoch = TpvGroupChange.epoch();

    public TableSessionReader(Context context) {
        this.context = context.getApplicationContext();
        cache = context.getSharedPreferences("table_session_reads", Context.MODE_PRIVATE);
        metadata = context.getSharedPreferences("table_booking_metadata", Context.MODE_PRIVATE);
        // key declares a checked Exception (digest lookup, encoding), so it is rethrown unchecked
        // and construction fails.
        try { bookingCacheScope = key("booking_cache_scope", new JSONObject()); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    public boolean current() {
        // True only while no group change is blocked, the change epoch is unchanged, and server,
        // world, terminal, token and stored group all still equal the captured values.
        return !TpvGroupChange.isBlocked() && epoch == TpvGroupChange.epoch()
            && server.equals(Globals.serverUrl) && world.equals(String.valueOf(Globals.android_world_id))
            && terminal.equals(String.valueOf(Globals.android_idtpv))
            && token.equals(Globals.android_virtuapos_string)
            && group == CloudTableLayoutManager.getStoredTpvgroupId(DatabaseProvider.get());
    }

    public void acceptCachedMetadata(JSONObject payload) {
        // Seeds metadata only when this scope has neither workflow nor links stored, so values
        // from a cached payload never overwrite ones already saved.
        if (!metadata.contains(bookingCacheScope + ":workflow")
            && !metadata.contains(bookingCacheScope + ":links")) acceptMetadata(payload);
    }

    public void acceptMetadata(JSONObject payload) {
        // The scope is checked on entry and again just before apply, so an edit built while the
        // scope changed is discarded.
        if (payload == null || !current()) return;
        SharedPreferences.Editor edit = metadata.edit();
        if (payload.has("booking_auto_status"))
            edit.putString(bookingCacheScope + ":workflow",
                TableBookingLink.workflow(payload.optJSONObject("booking_auto_status")).toString());
        // The supported flag is set only when a tpv_tables array arrives; nothing in this method
        // clears it.
        if (payload.optJSONArray("tpv_tables") != null)
            edit.putString(bookingCacheScope + ":links", payload.optJSONArray("tpv_tables").toString())
                .putBoolean(bookingCacheScope + ":supported", true);
        if (current()) edit.apply();
    }

    public boolean bookingLinksSupported() {
        return current() && metadata.getBoolean(bookingCacheScope + ":supported", false);
    }

    public JSONObject bookingWorkflow() {
        try {
            // A missing workflow defaults to "{}"; a stale scope or unparsable text gives an empty
            // object.
            return current() ? new JSONObject(metadata.getString(bookingCacheScope + ":workflow", "{}"))
                : new JSONObject();
        } catch (Exception e) { return new JSONObject(); }
    }

    public JSONArray linkedTables() {
        try {
            return current() ? new JSONArray(metadata.getString(bookingCacheScope + ":links", "[]"))
                : new JSONArray();
        } catch (Exception e) { return new JSONArray(); }
    }

    public void applyTableBooking(JSONObject booking) {
        // optInt returns 0 for a missing subtype, so a booking without one passes this filter.
        if (!current() || booking == null
            || !booking.has("table_manager_booking_id") || booking.optInt("subtype") != 0) return;
        JSONArray links = linkedTables(), next = new JSONArray();
        int number = booking.optInt("number");
        if (number <= 0) return;
        // Every link for this table number is dropped first, then re-added below only if the
        // booking still has an id and is not closed. Example: links for tables 3 and 5, booking 5
        // closed, leaves only table 3.
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null && link.optInt("table_number") != number) next.put(link);
        }
        TableBookingLink link = TableBookingLink.read(booking);
        if (link.id > 0 && !"closed".equals(booking.optString("status"))) {
            // If building or filling the projection fails, the method returns without saving, so
            // the stored links stay as they were.
            try {
                JSONObject projection = new JSONObject().put("table_number", number)
                    .put("status", booking.optString("status", "open"));
                link.write(projection, true);
                next.put(projection);
            } catch (Exception ignored) { return; }
        }
        if (current()) metadata.edit().putString(bookingCacheScope + ":links", next.toString()).apply();
    }

    String navigationScope() {
        return bookingCacheScope;
    }

    private String key(String intent, JSONObject payload) throws Exception {
        // The payload enters as its serialized text, so the same content serialized in a different
        // key order gives a different key.
        String raw = server + "|" + world + "|" + terminal + "|" + group + "|" + token + "|" + intent + "|" + payload;
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(raw.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        // Each byte is masked to 0..255 and printed as two hex digits, giving a 64-character key.
        for (byte b : hash) result.append(String.format(Locale.ROOT, "%02x", b & 255));
        return result.toString();
    }

    public JSONObject cached(String intent, JSONObject payload) {
        // A miss returns the empty default, which the JSONObject constructor rejects, so both a
        // miss and a stale scope yield null.
        try { return current() ? new JSONObject(cache.getString(key(intent, payload), "")) : null; }
        catch (Exception ignored) { return null; }
    }

    public void applyBooking(JSONObject booking) throws Exception {
        synchronized (TableSessionReader.class) {
            if (!current()) return;
            SharedPreferences.Editor edit = cache.edit();
            for (Map.Entry<String, ?> entry : cache.getAll().entrySet()) {
                // Skips bookkeeping keys, non-string values and entries tagged with another scope,
                // so only this identity's data entries are touched.
                if (entry.getKey().startsWith("time:") || entry.getKey().startsWith("scope:")
                    || !(entry.getValue() instanceof String)
                    || !bookingCacheScope.equals(cache.getString("scope:" + entry.getKey(), ""))) continue;
                JSONObject cached;
                try { cached = new JSONObject((String) entry.getValue()); } catch (Exception ignored) { continue; }
                // Only cached layouts for this world, terminal and group get the booking merged
                // in; cached session lists are left alone.
                if (!"virtuapos.table_session_layout.v5".equals(cached.optString("schema")) || !world.equals(cached.optString("world_id"))
                    || !terminal.equals(cached.optString("idtpv")) || cached.optLong("tpvgroup_id", -1) != group) continue;
                cached.put("bookings", TableBookingData.replace(cached.optJSONArray("bookings"), booking));
                edit.putString(entry.getKey(), cached.toString());
            }
            if (current()) edit.apply();
        }
    }

    public JSONObject read(String op, JSONObject payload) throws Exception {
        // Only these two operations map to endpoints; any other value is rejected before any
        // network work.
        if (!op.equals("sessions") && !op.equals("session_layout")) throw new IllegalArgumentException();
        if (!current() || !CloudTableLayoutManager.tableManagerEnabled(DatabaseProvider.get()))
            throw new Exception("scope_changed");
        String cacheKey = key(op, payload);
        JSONObject cachedPayload = cached(op, payload);
        JSONObject body = new JSONObject(payload.toString());
        // Sends the cached revision so the server can answer layout_changed false; merge then
        // reuses the cached lounges.
        if (op.equals("session_layout") && cachedPayload != null)
            body.put("last_layout_revision", cachedPayload.optString("layout_revision"));
        body.put("supports_explicit_tpvgroup", true);
        body.put("tpvgroup_id", group);
        Request request = new Request.Builder()
            .url(server + "/api/verifactu/android/v5/table_layouts/" + op)
            .header("Authorization", "Token token=\"" + token + "\"")
            .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
            .build();
        // A null proxy response means the local primary did not handle the call, and the direct
        // request below is sent instead.
        LocalCloudProxyManager.ProxyResponse proxied =
            LocalCloudProxyManager.postThroughLocalPrimaryWithAuthorization(context, request.url().toString(),
                "Token token=\"" + token + "\"", "readTableSession", body);
        int status;
        String response;
        if (proxied != null) { status = proxied.statusCode; response = proxied.body; }
        else try (Response http = HttpClients.standard().newCall(request).execute()) {
            status = http.code();
            // A missing body becomes "{}", which has no ok flag and therefore fails the check
            // below.
            response = http.body() == null ? "{}" : http.body().string();
        }
        // Non-JSON text throws here, before the status is looked at.
        JSONObject decoded = new JSONObject(response);
        if (!current()) throw new Exception("scope_changed");
        // Errors map in order: 403 with module_inactive turns the table manager off locally; a
        // group-change response gives scope_changed; otherwise 401 or 403 gives unauthorized, 404
        // unsupported, anything else unavailable. Example: 200 with ok false gives unavailable.
        if (status < 200 || status >= 300 || !decoded.optBoolean("ok")) {
            if (status == 403 && "module_inactive".equals(decoded.optString("error"))) {
                CloudTableLayoutManager.applyModules(DatabaseProvider.get(), new JSONObject("{\"modules\":{\"table_manager\":false}}"));
                throw new Exception("module_inactive");
            }
            if (TpvGroupChange.handleResponse(response))
                throw new Exception("scope_changed");
            throw new Exception(status == 401 || status == 403 ? "unauthorized"
                : status == 404 ? "unsupported" : "unavailable");
        }
        TableSessionSnapshot.validateIdentity(decoded,
            op.equals("sessions") ? "virtuapos.table_sessions.v5" : "virtuapos.table_session_layout.v5",
            world, terminal, group, payload);
        // Fills lounges and bookings from the cached copy when the server reports them unchanged.
        if (op.equals("session_layout")) decoded = TableSessionSnapshot.merge(cachedPayload, decoded);
        if (!current()) throw new Exception("scope_changed");
        if (op.equals("sessions") && (decoded.optJSONArray("sessions") == null || decoded.optJSONArray("booking_statuses") == null))
            throw new Exception("invalid_data");
        // Metadata is taken from every successful response, before the cache write.
        acceptMetadata(decoded);
        synchronized (TableSessionReader.class) {
            if (!current()) throw new Exception("scope_changed");
            if (op.equals("session_layout")) {
                // Re-read inside the lock because applyBooking may have changed the cached
                // bookings since cachedPayload was read; TableBookingData.preferNewer picks
                // between them.
                JSONObject old = cached(op, payload);
                if (old != null) decoded.put("bookings", TableBookingData.preferNewer(decoded.optJSONArray("bookings"), old.optJSONArray("bookings")));
            }
            SharedPreferences.Editor edit = cache.edit();
            // Collects every other data key; time: and scope: entries are bookkeeping, and the
            // current key is excluded so replacing it never evicts.
            ArrayList<String> keys = new ArrayList<>();
            for (String existing : cache.getAll().keySet())
                if (!existing.startsWith("time:") && !existing.startsWith("scope:") && !existing.equals(cacheKey)) keys.add(existing);
            // Evict the oldest entries so at most 40 cached reads remain besides this one
            Collections.sort(keys, (a, b) -> Long.compare(cache.getLong("time:" + a, 0L), cache.getLong("time:" + b, 0L)));
            // Entries with no stored time sort as 0 and go first. Example: 45 other entries, the 6
            // oldest are removed, leaving 39 beside the new one.
            while (keys.size() >= 40) {
                String old = keys.remove(0);
                edit.remove(old).remove("time:" + old).remove("scope:" + old);
            }
            // Data, scope tag and timestamp are written together; applyBooking matches the scope
            // tag and eviction sorts by the timestamp.
            edit.putString(cacheKey, decoded.toString()).putString("scope:" + cacheKey, bookingCacheScope)
                .putLong("time:" + cacheKey, System.currentTimeMillis()).apply();
        }
        return decoded;
    }
}
