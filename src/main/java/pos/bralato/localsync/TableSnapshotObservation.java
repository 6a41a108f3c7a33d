/*
 * Builds a JSON answer that describes a table's stored v5 checkpoint without writing anything.
 * read checks its arguments and loads the snapshot row, joined to its status row and the stored
 * scope ids. It then verifies that the caller's world, terminal and sync group match that scope,
 * and that snapshot, status and payload agree on revision, table number and closed state, and only
 * then wraps the payload. Every rejection, including any thrown exception, comes back as the small
 * ok:false object from failure.
 */
package pos.bralato.localsync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Read-only observation of a persisted v5 table checkpoint. */
final class TableSnapshotObservation {
    static final String PATH = "/local_tables/observe";
    static final String SQL = "SELECT s.revision, s.payload, l.revision, l.closed, "
            + "(SELECT value FROM cloud_table_layout_state WHERE key='world_id'), "
            + "(SELECT value FROM cloud_table_layout_state WHERE key='tpv_id'), "
            + "(SELECT value FROM cloud_table_layout_state WHERE key='tpvgroup_id') "
            + "FROM local_table_snapshots s LEFT JOIN local_table_statuses l "
            + "ON l.table_key=s.table_key WHERE s.table_key=? AND s.mesa_numero=? "
            + "AND s.mesa_subtipo=0 LIMIT 1";

    static String read(SQLiteDatabase database, int tableId, String worldId, String tpvId,
                       String deviceId, String syncGroupId, boolean localPrimary) {
        if (database == null || tableId <= 0 || !localPrimary || deviceId == null || deviceId.isEmpty()
                || worldId == null || !worldId.matches("[1-9][0-9]*")) return failure("unavailable");
        // The same id fills both placeholders: the table key is the id as text, and the row must
        // also carry it as mesa_numero.
        try (Cursor row = database.rawQuery(SQL, new String[]{String.valueOf(tableId), String.valueOf(tableId)})) {
            if (!row.moveToFirst()) return failure("not_found");
            if (!worldId.equals(row.getString(4)) || !tpvId.equals(row.getString(5)) || row.isNull(6)) {
                return failure("scope_unavailable");
            }
            // A non-numeric stored group id throws here and ends as observation_unavailable.
            long groupId = Long.parseLong(row.getString(6));
            if (groupId < 0) return failure("scope_unavailable");
            // For world 7, group 0 gives virtuapos-local-sync-v5:world:7 and group 12 appends
            // :tpvgroup:12; the caller's id must equal the first 32 hex characters of this
            // string's SHA-256.
            String scope = "virtuapos-local-sync-v5:world:" + worldId
                    + (groupId > 0 ? ":tpvgroup:" + groupId : "");
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8));
            StringBuilder actual = new StringBuilder();
            for (byte value : hash) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            if (!actual.substring(0, 32).equals(syncGroupId)) return failure("wrong_group");
            long revision = row.getLong(0);
            // A missing status row leaves column 2 null from the LEFT JOIN and is rejected, and so
            // is a zero or negative revision.
            if (revision <= 0 || row.isNull(2) || row.getLong(2) != revision) return failure("checkpoint_not_coherent");
            JSONObject payload = new JSONObject(row.getString(1));
            JSONObject table = payload.optJSONObject("table");
            // The stored closed flag must agree with the payload: status closed with closed=0, or
            // any other status with closed=1, fails.
            if (!"virtuapos.cloud.table.v5".equals(payload.optString("schema")) || table == null
                    || table.optInt("number") != tableId || table.optInt("subtype", -1) != 0
                    || payload.optLong("table_revision", -1) != revision
                    || table.optLong("revision", -1) != revision
                    || "closed".equals(table.optString("status")) != (row.getInt(3) != 0)) {
                return failure("checkpoint_not_supported");
            }
            return new JSONObject()
                    .put("ok", true)
                    .put("read_only", true)
                    .put("schema", "virtuapos.local.table.observation.v1")
                    .put("source", "persisted_v5_checkpoint")
                    .put("device_id", deviceId)
                    .put("world_id", worldId)
                    .put("sync_group_id", syncGroupId)
                    .put("local_primary", true)
                    .put("table_revision", revision)
                    .put("snapshot", payload)
                    .toString();
        } catch (Exception ignored) {
            return failure("observation_unavailable");
        }
    }

    private static String failure(String error) {
        return "{\"ok\":false,\"error\":\"" + error + "\"}";
    }
}
