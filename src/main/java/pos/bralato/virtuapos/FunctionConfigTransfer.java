/*
 * Exports the visibility and order of the rows in familias_funciones as versioned JSON, optionally
 * with the chosen visor quick-action ids, and carries that JSON between devices as a series of QR
 * text payloads. On export, buildExportJson reads the table, and buildQrPayloads compresses and
 * encodes the JSON, hashes it with SHA-256 and splits it into chunks of at most 900 characters,
 * each tagged with a session id, part number, total and checksum. On import, parseQrPayload checks
 * each scanned string, assembleJson puts the parts back in order, verifies the checksum and
 * decompresses, and preview then counts what would change while apply writes visible and orden
 * inside a transaction. Rows are matched only by group, function, family and parent. A key that is
 * repeated in the import or is not unique in the table is skipped.
 */
package pos.bralato.virtuapos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.R;

import belriNix.EncodeFunctions;

import functions.Functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FunctionConfigTransfer {
    /**
     * Written to the type field and required there on import; validatedRows rejects any other
     * value.
     */
    private static final String EXPORT_TYPE = "virtuapos_functions";
    /**
     * This must be the first colon-separated field of every payload, and parseQrPayload rejects a
     * string that does not start with it exactly.
     */
    private static final String QR_PREFIX = "VPOSFUN1";
    /**
     * Maximum number of encoded characters per QR part. With the 64-part cap on export and import,
     * one transfer holds at most 57,600 encoded characters.
     */
    private static final int QR_CHUNK_SIZE = 900;

    private FunctionConfigTransfer() {
    }

    /**
     * Counts from a preview or import. matched and skipped refer to table rows and the visor
     * fields to quick-action ids. visorIds collects the ids that inspectVisor accepted, so
     * visorMatched equals its size after inspection.
     */
    public static final class Result {
        public int matched;
        public int skipped;
        public boolean visorIncluded;
        public boolean visorManaged;
        public int visorMatched;
        public int visorSkipped;
        private List<String> visorIds = new ArrayList<>();
    }

    /**
     * One parsed payload. assembleJson requires every part to share sessionId, checksum and total,
     * and it joins the chunks by their 1-based index.
     */
    public static final class QrPart {
        public final String sessionId;
        public final int index;
        public final int total;
        public final String checksum;
        public final String chunk;

        QrPart(String session, int qrIndex, int qrTotal, String qrChecksum, String qrChunk) {
            sessionId = session;
            index = qrIndex;
            total = qrTotal;
            checksum = qrChecksum;
            chunk = qrChunk;
        }
    }

    /**
     * Reads every row ordered by id_tipo, orden and rowid, so the export order is stable. A null
     * funcion is exported as an empty string, which matches the COALESCE in the lookup in
     * transfer. Any nonzero visible becomes true. Example: the row (2, null, 5, 0, 1, 7) becomes
     * {group:2, function:"", family:5, parent:0, visible:true, order:7}.
     */
    public static JSONObject buildExportJson(SQLiteDatabase db) throws Exception {
        JSONArray rows = new JSONArray();
        String sql = "SELECT id_tipo, funcion, id_familia, id_padre, visible, orden " +
                "FROM familias_funciones ORDER BY id_tipo, orden, rowid";
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                rows.put(new JSONObject()
                        .put("group", c.getInt(0))
                        .put("function", c.getString(1) == null ? "" : c.getString(1))
                        .put("family", c.getInt(2))
                        .put("parent", c.getInt(3))
                        .put("visible", c.getInt(4) != 0)
                        .put("order", c.getInt(5)));
            }
        }
        // validatedRows accepts schema 1 and no other version.
        return new JSONObject()
                .put("type", EXPORT_TYPE)
                .put("schema", 1)
                .put("rows", rows);
    }

    /**
     * Builds a row's identity as the JSON array text of group, function, family and parent, for
     * example [2,"",5,0]. visible and order are left out because they are the values being
     * transferred. The getters throw when a field is absent, and validatedRows relies on that.
     */
    private static String key(JSONObject row) throws Exception {
        return new JSONArray()
                .put(row.getInt("group"))
                .put(row.getString("function"))
                .put(row.getInt("family"))
                .put(row.getInt("parent"))
                .toString();
    }

    /**
     * Checks the import before anything is counted or written. The type and schema must match,
     * there may be at most 5000 rows, every row must yield a key, visible must be a JSON boolean
     * and order must be a whole number. Example: order 3.0 passes because getDouble and getInt
     * both give 3, while 3.5 fails because getInt gives 3.
     */
    private static JSONArray validatedRows(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        if (!EXPORT_TYPE.equals(root.optString("type")) || root.optInt("schema") != 1) {
            throw new IllegalArgumentException("QR de funciones no compatible.");
        }
        JSONArray rows = root.getJSONArray("rows");
        if (rows.length() > 5000) {
            throw new IllegalArgumentException("Demasiadas funciones.");
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Called only so that it throws on missing key fields.
            key(row);
            if (!(row.get("visible") instanceof Boolean) ||
                    !(row.get("order") instanceof Number) ||
                    row.getDouble("order") != row.getInt("order")) {
                throw new IllegalArgumentException("Visibilidad u orden no válidos.");
            }
        }
        return rows;
    }

    /**
     * Builds the export from the app's database, then drops the group 3 rows, which transfer would
     * skip on import anyway. When requested, it adds visor_actions: the ids of the selected quick
     * actions whose fixed flag is false, in the order loadSelectedItems returns them.
     */
    public static JSONObject buildExportJson(Context context, boolean includeVisorActions) throws Exception {
        JSONObject out = buildExportJson(new DBTpv(context).getDataBase());
        JSONArray rows = out.getJSONArray("rows");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("group") != 3) {
                kept.put(rows.getJSONObject(i));
            }
        }
        out.put("rows", kept);
        if (includeVisorActions) {
            JSONArray actions = new JSONArray();
            List<VisorQuickActionsConfig.QuickActionItem> selected =
                VisorQuickActionsConfig.loadSelectedItems(context);
            for (VisorQuickActionsConfig.QuickActionItem action : selected) {
                if (!action.fixed) actions.put(action.id);
            }
            out.put("visor_actions", actions);
        }
        return out;
    }

    /**
     * Fills the visor fields from visor_actions if that array is present; without it visorIncluded
     * stays false. The array may hold at most 500 entries, and each must be a string that appears
     * once, or the import fails. An id is skipped when the visor is remotely managed or when it is
     * not among the addable items, which are fetched with an empty list. Example: ["a","b"] with
     * only "a" addable and no remote management gives visorMatched 1 and visorSkipped 1.
     */
    private static void inspectVisor(Context context, String json, Result result) throws Exception {
        JSONObject root = new JSONObject(json);
        if (!root.has("visor_actions")) return;
        result.visorIncluded = true;
        JSONArray actions = root.getJSONArray("visor_actions");
        if (actions.length() > 500) throw new IllegalArgumentException("Demasiados accesos del visor.");
        result.visorManaged = VisorQuickActionsConfig.isRemotelyManaged(context);
        Set<String> available = new HashSet<>();
        for (VisorQuickActionsConfig.QuickActionItem item : VisorQuickActionsConfig.getAddableItems(context, new ArrayList<>())) {
            available.add(item.id);
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < actions.length(); i++) {
            Object value = actions.get(i);
            if (!(value instanceof String) || !seen.add((String) value)) {
                throw new IllegalArgumentException("Accesos del visor no válidos.");
            }
            if (result.visorManaged || !available.contains(value)) result.visorSkipped++;
            else result.visorIds.add((String) value);
        }
        result.visorMatched = result.visorIds.size();
    }

    /**
     * Counts the table matches without writing, then adds the visor counts; nothing is imported.
     */
    public static Result preview(Context context, String json) throws Exception {
        Result result = preview(new DBTpv(context).getDataBase(), json);
        inspectVisor(context, json, result);
        return result;
    }

    /**
     * Validation and visor inspection run before the transaction starts, so a malformed import
     * throws before any write. The row updates and the visor import both run while the transaction
     * is open, and it is marked successful only if both return without throwing. The row counts
     * are copied into result only after that point.
     */
    public static Result apply(Context context, String json) throws Exception {
        SQLiteDatabase db = new DBTpv(context).getDataBase();
        JSONArray rows = validatedRows(json);
        Result result = new Result();
        inspectVisor(context, json, result);
        db.beginTransaction();
        try {
            Result d = transfer(db, rows, true);
            if (result.visorIncluded && !result.visorManaged) VisorQuickActionsConfig.importSelectedIds(context, result.visorIds);
            db.setTransactionSuccessful();
            result.matched = d.matched; result.skipped = d.skipped;
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Validates the JSON and runs transfer with writing off, so the database stays unchanged.
     */
    public static Result preview(SQLiteDatabase db, String json) throws Exception {
        return transfer(db, validatedRows(json), false);
    }

    /**
     * Like the Context variant but without visor handling. If any update throws, endTransaction
     * runs without setTransactionSuccessful and all updates are rolled back together.
     */
    public static Result apply(SQLiteDatabase db, String json) throws Exception {
        JSONArray rows = validatedRows(json);
        db.beginTransaction();
        try {
            Result result = transfer(db, rows, true);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The first pass counts how often each key appears in the import. The second pass updates only
     * rows whose key appears once in the import and once in the table. Group 3 rows, repeated keys
     * and keys with zero or several table matches all add to skipped. Example: two imported rows
     * with the key [1,"x",4,0] are both skipped even if the table holds that row once.
     */
    private static Result transfer(SQLiteDatabase db, JSONArray rows, boolean write) throws Exception {
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            String rowKey = key(rows.getJSONObject(i));
            counts.put(rowKey, (counts.containsKey(rowKey) ? counts.get(rowKey) : 0) + 1);
        }
        Result result = new Result();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getInt("group") == 3) {
                result.skipped++;
                continue;
            }
            String rowKey = key(row);
            if (counts.get(rowKey) != 1) {
                result.skipped++;
                continue;
            }
            // COALESCE lets a stored null funcion match the empty string that the export writes in
            // its place.
            String where = "id_tipo=? AND COALESCE(funcion,'')=? AND id_familia=? AND id_padre=?";
            String[] args = new String[] {
                    String.valueOf(row.getInt("group")),
                    row.getString("function"),
                    String.valueOf(row.getInt("family")),
                    String.valueOf(row.getInt("parent"))
            };
            try (Cursor c = db.rawQuery("SELECT rowid FROM familias_funciones WHERE " + where, args)) {
                // The count is checked before moving, so an ambiguous match is never updated. The
                // continue inside try-with-resources still closes the cursor.
                if (c.getCount() != 1 || !c.moveToFirst()) {
                    result.skipped++;
                    continue;
                }
                if (write) {
                    // Only visible and orden change. The row is addressed by the rowid just read,
                    // and the key columns are left alone.
                    db.execSQL("UPDATE familias_funciones SET visible=?, orden=? WHERE rowid=?",
                            new Object[]{row.getBoolean("visible") ? 1 : 0, row.getInt("order"), c.getLong(0)});
                }
                result.matched++;
            }
        }
        return result;
    }

    /**
     * Copies visible and order from an export config onto the rows in appRows, changing them in
     * place. appRows use the table's column names and hold funcion encoded, so funcion is decoded
     * before the same key as the export is built. A row changes only when its key occurs exactly
     * once in config, and visible is written as the string "1" or "0". Group 3 rows are not
     * excluded here.
     */
    public static void preserveGeneratedRows(JSONObject config, JSONArray appRows) throws Exception {
        JSONArray canRows = config.getJSONArray("rows");
        Map<String, JSONObject> canonical = new HashMap<>();
        Set<String> duplicateSources = new HashSet<>();
        for (int i = 0; i < canRows.length(); i++) {
            JSONObject row = canRows.getJSONObject(i);
            String rowKey = key(row);
            // A second put for the same key marks that key as duplicated, so it is never copied,
            // whichever row came last.
            if (canonical.put(rowKey, row) != null) duplicateSources.add(rowKey);
        }
        for (int i = 0; i < appRows.length(); i++) {
            JSONObject row = appRows.getJSONObject(i);
            JSONObject probe = new JSONObject()
                    .put("group", row.getInt("id_tipo"))
                    .put("function", EncodeFunctions.decodificar_base64_iso(row.getString("funcion")))
                    .put("family", row.getInt("id_familia"))
                    .put("parent", row.getInt("id_padre"));
            String rowKey = key(probe);
            JSONObject canonicalRow = canonical.get(rowKey);
            if (canonicalRow != null && !duplicateSources.contains(rowKey)) {
                row.put("visible", canonicalRow.getBoolean("visible") ? "1" : "0");
                row.put("orden", canonicalRow.getInt("order"));
            }
        }
    }

    /**
     * Includes the visor actions by default.
     */
    public static ArrayList<String> buildQrPayloads(Context context) throws Exception {
        return buildQrPayloads(context, true);
    }

    /**
     * The checksum covers the encoded text, not the raw JSON. The session id is the current
     * millisecond time in hex, so parts from exports made at different times are told apart. total
     * is the ceiling of length over 900: 1,801 characters give 3 parts of 900, 900 and 1. Each
     * payload reads prefix:session:index:total:checksum:chunk, with a 1-based index.
     */
    public static ArrayList<String> buildQrPayloads(Context context, boolean includeVisorActions) throws Exception {
        String encoded = encodeJson(buildExportJson(context, includeVisorActions).toString());
        String checksum = sha256(encoded);
        String session = Long.toHexString(Functions.timestampMiliSeconds());
        int total = (int) Math.ceil((double) encoded.length() / QR_CHUNK_SIZE);
        // More than 64 parts is refused here, and again by parseQrPayload on import.
        if (total > 64) throw new IllegalArgumentException("Demasiadas funciones para exportar por QR.");
        ArrayList<String> payloads = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            int start = i * QR_CHUNK_SIZE;
            payloads.add(QR_PREFIX + ":" + session + ":" + (i + 1) + ":" + total + ":" +
                    checksum + ":" + encoded.substring(start, Math.min(start + QR_CHUNK_SIZE, encoded.length())));
        }
        return payloads;
    }

    /**
     * The limit of 6 fields keeps everything after the fifth colon in the chunk. index must lie
     * from 1 to total, total may be at most 64, the chunk may hold at most 900 characters, and
     * neither the checksum nor the chunk may be blank.
     */
    public static QrPart parseQrPayload(Context context, String raw) throws Exception {
        if (raw == null) throw new IllegalArgumentException("QR vacio.");
        String[] p = raw.trim().split(":", 6);
        if (p.length != 6 || !QR_PREFIX.equals(p[0])) {
            throw new IllegalArgumentException(context.getString(R.string.functions_transfer_wrong_qr));
        }
        int index = parsePositiveInt(p[2], "parte");
        int total = parsePositiveInt(p[3], "total");
        if (total > 64 || index > total || p[5].length() > QR_CHUNK_SIZE) {
            throw new IllegalArgumentException("La parte del QR no es valida.");
        }
        if (p[4].trim().isEmpty() || p[5].trim().isEmpty()) {
            throw new IllegalArgumentException("El QR esta incompleto.");
        }
        return new QrPart(p[1], index, total, p[4], p[5]);
    }

    /**
     * Expects the parts keyed by their 1-based index. The total of the first value sets how many
     * parts there must be. Each index from 1 to total must be present and agree on session,
     * checksum and total, and the joined chunks must hash to the shared checksum before they are
     * decompressed. Example: with total 3, a map holding keys 1, 2 and 4 has the right size but
     * fails at index 3.
     */
    public static String assembleJson(Map<Integer, QrPart> parts) throws Exception {
        if (parts == null || parts.isEmpty()) throw new IllegalArgumentException("No hay partes de QR para importar.");
        QrPart first = parts.values().iterator().next();
        if (parts.size() != first.total) throw new IllegalArgumentException("Faltan partes del QR.");
        StringBuilder encoded = new StringBuilder();
        for (int i = 1; i <= first.total; i++) {
            QrPart part = parts.get(i);
            if (part == null) throw new IllegalArgumentException("Falta la parte " + i + " del QR.");
            if (!first.sessionId.equals(part.sessionId) || !first.checksum.equals(part.checksum) ||
                    first.total != part.total) {
                throw new IllegalArgumentException("Los QR escaneados no pertenecen a la misma exportacion.");
            }
            encoded.append(part.chunk);
        }
        String value = encoded.toString();
        if (!first.checksum.equals(sha256(value))) {
            throw new IllegalArgumentException("La configuracion importada no supera la validacion.");
        }
        return decodeJson(value);
    }

    private static String encodeJson(String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Gzips the UTF-8 JSON, then passes the bytes to
        // EncodeFunctions.codificar_base64_url_safe_no_wrap; decodeJson reverses both steps.
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(json.getBytes("UTF-8"));
        // Closing writes the gzip trailer, so it must happen before toByteArray, or the compressed
        // data would be incomplete.
        gzip.close();
        return EncodeFunctions.codificar_base64_url_safe_no_wrap(bytes.toByteArray());
    }

    /**
     * Decompresses in 1 KB reads and throws an IOException once the output would pass 512 KiB,
     * which bounds how far a small payload can expand.
     */
    private static String decodeJson(String encoded) throws IOException {
        byte[] compressed = EncodeFunctions.decodificar_base64_url_safe_no_wrap(encoded);
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = gzip.read(buffer)) != -1) {
            if (json.size() + read > 512 * 1024) throw new IOException("QR demasiado grande.");
            json.write(buffer, 0, read);
        }
        gzip.close();
        return json.toString("UTF-8");
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. A byte below 0x10
     * gets a leading zero, so 0x0a gives "0a", not "a".
     */
    private static String sha256(String value) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            String h = Integer.toHexString(b & 0xff);
            if (h.length() == 1) hex.append('0');
            hex.append(h);
        }
        return hex.toString();
    }

    /**
     * Returns the value only when it parses as an int above zero. Non-numbers, overflow, zero and
     * negatives all end in the same IllegalArgumentException naming the field.
     */
    private static int parsePositiveInt(String value, String name) {
        try {
            int n = Integer.parseInt(value);
            if (n > 0) return n;
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("El valor " + name + " del QR no es valido.");
    }
}
