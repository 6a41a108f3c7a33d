/*
 * Keeps a local SQLite copy of a cloud table layout (floors, lounges, tables and styles) for the
 * current world, terminal and table group, and reads it back for the salon screens. Link info goes
 * through onCloudLinked or applyDeviceInfo, which record that scope in a key/value state table and
 * wipe every layout row when the scope changes. requestDownload starts at most one DownloadTask at
 * a time. The task posts to the layout endpoint, through the local primary proxy when that returns
 * a response and over direct HTTP otherwise, then checks the reply against the connection it
 * captured and replaces the rows in one transaction. Every public reader calls ensureTables first.
 * That method builds the schema once per database instance. connectionGeneration is bumped on each
 * scope reset so that a reply fetched for the old scope is dropped.
 */
package pos.bralato.tablelayout;

import DorroRex.PooledTask;

import Pridario.Salon;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import controles.Tpv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.CloudProtocolCapabilities;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.localsync.HybridWriteFence;
import pos.bralato.localsync.LocalCloudProxyManager;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.virtuapos.DatabaseMaintenance;

public class CloudTableLayoutManager {

    private static final String TAG = "CloudTableLayout";
    /**
     * Appended to the server URL captured by DownloadTask to form the POST target.
     */
    public static final String ENDPOINT = "/api/verifactu/android/v5/table_layouts/download";
    /**
     * A download reply whose "schema" field differs from this exact text is rejected before
     * anything is written.
     */
    public static final String SCHEMA = "virtuapos.table_layout.v5";
    /**
     * Key/value table holding the scope, revision, module flags and timestamps named by the STATE_
     * keys below; values are stored as text and numeric ones are parsed by getLongState.
     */
    public static final String TABLE_STATE = "cloud_table_layout_state";
    public static final String TABLE_FLORS = "cloud_table_layout_flors";
    public static final String TABLE_LOUNGES = "cloud_table_layout_lounges";
    public static final String TABLE_TABLES = "cloud_table_layout_tables";
    public static final String TABLE_STYLES = "cloud_table_layout_styles";

    private static final String STATE_REVISION = "revision";
    private static final String STATE_SERVER_TMS = "server_tms";
    private static final String STATE_WORLD_ID = "world_id";
    private static final String STATE_TPV_ID = "tpv_id";
    private static final String STATE_TPVGROUP_ID = "tpvgroup_id";
    private static final String STATE_TPVGROUP_NAME = "tpvgroup_name";
    /**
     * Holds "1" once applyDeviceInfo has fully processed link info for the current scope;
     * resetLayoutScope wipes it, so it reads as 0 until the next successful call.
     */
    private static final String STATE_GROUP_CONFIRMED = "group_confirmed_by_info";
    private static final String STATE_UPDATED_AT = "updated_at";
    /**
     * Guards schemaDatabase and schemaReady so they always change together.
     */
    private static final Object SCHEMA_LOCK = new Object();
    /**
     * Readiness is tied to this exact database object, so a different or reopened handle makes
     * ensureTables run its schema checks again.
     */
    private static volatile SQLiteDatabase schemaDatabase;
    private static volatile boolean schemaReady;
    /**
     * Bumped on every scope reset; each DownloadTask copies it at construction and compares it
     * later, so a reply fetched before a reset is treated as obsolete.
     */
    private static volatile long connectionGeneration = 0L;
    /**
     * Set by requestDownload and cleared in onPostExecute, so a second request made while a task
     * runs is dropped rather than queued.
     */
    private static boolean downloadInFlight;

    /**
     * The write fence is checked and the generation bumped before the null check, so pending
     * downloads are invalidated even when there is no database to reset.
     */
    public static synchronized void onCloudLinked(SQLiteDatabase db, JSONObject linkedInfo){
        HybridWriteFence.requireLegacyScopeWritable(db);
        connectionGeneration++;
        if (db == null) return;
        // Limpiamos antes de nada el ámbito anterior.
        resetLayoutScope(db);
        // Runs after the reset so these caches are cleared at the same point as the rows, before
        // the new link info is applied.
        SalonImageCache.clear();
        TableLocalSyncManager.invalidateCloudScopeDiscovery();
        applyDeviceInfo(db, linkedInfo);
    }

    /**
     * Deletes every layout row and every state key in one transaction, then seeds world id,
     * terminal id and group "0". Because the revision and group-confirmed keys are gone, the next
     * download sends no last_layout_revision and requestDownload does not skip it as an empty
     * group.
     */
    private static void resetLayoutScope(SQLiteDatabase db){
        ensureTables(db);
        db.beginTransaction();
        try {
            db.delete(TABLE_TABLES, null, null);
            db.delete(TABLE_LOUNGES, null, null);
            db.delete(TABLE_FLORS, null, null);
            db.delete(TABLE_STYLES, null, null);
            db.delete(TABLE_STATE, null, null);
            setState(db, STATE_WORLD_ID, Globals.android_world_id);
            setState(db, STATE_TPV_ID, String.valueOf(Globals.android_idtpv));
            setState(db, STATE_TPVGROUP_ID, "0");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Accepts link info only for this device and then records group id, group name, modules and
     * the confirmed flag. It returns with nothing written when "ok" is false, when "error" is
     * anything other than empty, "OK" in any case or "false", when world_id differs, when the
     * terminal id differs, or when tpvgroup_id is missing, JSON null, not a whole number or
     * negative.
     */
    public static synchronized void applyDeviceInfo(SQLiteDatabase db, JSONObject linkedInfo){
        if (db == null || linkedInfo == null) return;
        if (!linkedInfo.optBoolean("ok", true)) return;
        String linkedError = linkedInfo.optString("error", "");
        if (!linkedError.equals("") && !linkedError.equalsIgnoreCase("OK") && !linkedError.equals("false")) return;
        JSONObject tpvInfo = linkedInfo.optJSONObject("tpv");
        // Fields are read from the nested "tpv" object when present, otherwise from the top level.
        JSONObject descriptor = tpvInfo != null ? tpvInfo : linkedInfo;
        if (linkedInfo.has("world_id") &&
                !String.valueOf(Globals.android_world_id).equals(linkedInfo.optString("world_id"))) return;
        // The terminal id comes from idtpv, then tpv_id, and a nested tpv's pos_id overrides both;
        // an empty id skips the check. Example: tpv {"pos_id":"7"} passes when android_idtpv is 7
        // and returns early when it is 8.
        String respTpvId = descriptor.optString("idtpv", descriptor.optString("tpv_id", ""));
        if (tpvInfo != null) respTpvId = tpvInfo.optString("pos_id", respTpvId);
        if (!respTpvId.equals("") && !respTpvId.equals(String.valueOf(Globals.android_idtpv))) return;
        // A group id of 0 is accepted and means no group; the group name is then blanked below.
        Object tpvgroupIdObj = descriptor.opt("tpvgroup_id"); if (tpvgroupIdObj == null || tpvgroupIdObj == JSONObject.NULL) return;
        long newGroupId;
        // The value goes through its text form, so a JSON number 12 and a string "12" both give
        // 12, while any text that is not a whole number returns.
        try { newGroupId = Long.parseLong(String.valueOf(tpvgroupIdObj)); }
        catch (NumberFormatException ex) { return; }
        if (newGroupId < 0L) return;
        ensureTables(db);
        // Computed before any reset so TpvGroupChange.intercept sees whether the stored group was
        // already confirmed; when intercept returns true nothing more is done here.
        boolean confirmedScope = scopeMatches(db) &&
                getLongState(db, STATE_GROUP_CONFIRMED, 0L) == 1L;
        if (TpvGroupChange.intercept(linkedInfo, newGroupId, confirmedScope)) return;
        // Example: stored group 3 and new group 5 means a scope change, so the rows are wiped, the
        // generation is bumped and the state is rebuilt from this reply.
        boolean scopeChanged = !scopeMatches(db) || getStoredTpvgroupId(db) != newGroupId;
        if (scopeChanged) {
            HybridWriteFence.requireLegacyScopeWritable(db);
            connectionGeneration++;
            resetLayoutScope(db);
            TableLocalSyncManager.invalidateCloudScopeDiscovery();
        }
        // Written after the possible reset, which would otherwise leave the group at "0".
        setState(db, STATE_TPVGROUP_ID, String.valueOf(newGroupId));
        Object groupNameObj = descriptor.opt("tpvgroup_name");
        // A name is only replaced when the JSON value is a string, so a missing or non-string name
        // keeps the stored one for the same group.
        if (newGroupId == 0L) setState(db, STATE_TPVGROUP_NAME, "");
        else if (groupNameObj instanceof String) {
            setState(db, STATE_TPVGROUP_NAME, ((String)groupNameObj).trim());
        }
        applyModules(db, linkedInfo);
        // Written last, so the flag reads 1 only after group, name and modules have been stored.
        setState(db, STATE_GROUP_CONFIRMED, "1");
        // On a scope change the salon list is reloaded and a full download forced for the new
        // group, both posted to the UI thread.
        if (scopeChanged && Tpv.activity != null) {
            final Activity activity = Tpv.activity;
            activity.runOnUiThread(() -> { Tpv.Cargar_Salones(); requestDownload(activity, true); });
        }
    }

    /**
     * The stored world id is parsed as a number and turned back into text before the compare. A
     * stored terminal id of 0 matches any terminal, and so does a missing or unparseable one,
     * because both read as 0. Most readers return empty or zero results when this is false.
     */
    private static boolean scopeMatches(SQLiteDatabase db){
        return String.valueOf(getLongState(db, STATE_WORLD_ID, 0)).equals(Globals.android_world_id) &&
                (getLongState(db, STATE_TPV_ID, 0)==0 ||
                        String.valueOf(getLongState(db, STATE_TPV_ID, 0)).equals(String.valueOf(Globals.android_idtpv)));
    }

    /**
     * Runs the schema setup and reports whether readiness is now recorded for this exact db.
     */
    public static boolean prepareSchemaAtStartup(SQLiteDatabase db){
        ensureTables(db); return isSchemaReadyFor(db);
    }
    public static boolean isSchemaReadyFor(SQLiteDatabase db){ return isSchemaReady(db); }
    /**
     * Records readiness without running any DDL; a null db records not ready.
     */
    public static void markSchemaReady(SQLiteDatabase db){
        synchronized (SCHEMA_LOCK){ schemaDatabase = db; schemaReady = db != null; }
    }
    /**
     * The next ensureTables call on any database runs the full DDL again.
     */
    public static void invalidateSchemaReady(){
        synchronized (SCHEMA_LOCK){ schemaDatabase = null; schemaReady = false; }
    }
    /**
     * Double-checked: a cheap check without the lock, then a second one inside it, so only one
     * thread runs the DDL. Every statement uses IF NOT EXISTS or a column check, so running it
     * again is harmless. The maintenance bracket is closed in finally even when DDL throws.
     */
    public static void ensureTables(SQLiteDatabase db){
        if (db == null || isSchemaReady(db)) return;
        synchronized (SCHEMA_LOCK){
            if (isSchemaReady(db)) return;
            DatabaseMaintenance.begin("cloud_table_layout_schema");
            try {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_STATE + " (key TEXT PRIMARY KEY,value TEXT)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FLORS + " ("
                    + "id INTEGER PRIMARY KEY,"
                    + "tpvgroup_id INTEGER,"
                    + "external_id TEXT,"
                    + "name TEXT,"
                    + "active INTEGER,"
                    + "people_sum INTEGER,"
                    + "table_sum INTEGER,"
                    + "manual_people_sum INTEGER,"
                    + "revision INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_LOUNGES + " ("
                    + "id INTEGER PRIMARY KEY,"
                    + "tpvgroup_id INTEGER,"
                    + "flor_id INTEGER,"
                    + "zone_id INTEGER,"
                    + "name TEXT,"
                    + "active INTEGER,"
                    + "image_width REAL,"
                    + "image_height REAL,"
                    + "image TEXT,"
                    + "image_url TEXT,"
                    + "background_image TEXT,"
                    + "background_image_url TEXT,"
                    + "has_background_image INTEGER,"
                    + "people_sum INTEGER,"
                    + "table_sum INTEGER,"
                    + "manual_people_sum INTEGER,"
                    + "revision INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_TABLES + " ("
                    + "id INTEGER PRIMARY KEY,"
                    + "tpvgroup_id INTEGER,"
                    + "flor_id INTEGER,"
                    + "lounge_id INTEGER,"
                    + "style_id INTEGER,"
                    + "name TEXT,"
                    + "number INTEGER,"
                    + "table_number INTEGER,"
                    + "active INTEGER,"
                    + "is_table INTEGER,"
                    + "web INTEGER,"
                    + "x REAL,"
                    + "y REAL,"
                    + "scale_x REAL,"
                    + "scale_y REAL,"
                    + "rotation REAL,"
                    + "min_pax INTEGER,"
                    + "max_pax INTEGER,"
                    + "image_url TEXT,"
                    + "revision INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_STYLES + " ("
                    + "id INTEGER PRIMARY KEY,"
                    + "name TEXT,"
                    + "image TEXT,"
                    + "url_image TEXT,"
                    + "image_url TEXT,"
                    + "is_table INTEGER,"
                    + "revision INTEGER)");
            // When layout_shape or label_style has to be added, the stored revision is deleted so
            // the next download request carries no last_layout_revision.
            boolean addedShape = ensureColumn(db, TABLE_TABLES, "layout_shape", "TEXT");
            boolean addedLabelStyle = ensureColumn(db, TABLE_TABLES, "label_style", "TEXT");
            if (addedShape || addedLabelStyle) {
                db.delete(TABLE_STATE, "key = ?", new String[]{STATE_REVISION});
            }
            // CREATE TABLE IF NOT EXISTS leaves an existing table as it is, so these columns are
            // added when missing; adding them does not reset the revision.
            ensureColumn(db, TABLE_LOUNGES, "background_image", "TEXT");
            ensureColumn(db, TABLE_LOUNGES, "background_image_url", "TEXT");
            ensureColumn(db, TABLE_LOUNGES, "has_background_image", "INTEGER");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_cloud_table_layout_lounges_flor ON " + TABLE_LOUNGES + "(flor_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_cloud_table_layout_tables_lounge ON " + TABLE_TABLES + "(lounge_id)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_cloud_table_layout_tables_number ON " + TABLE_TABLES + "(table_number)");
                // Readiness is recorded only after all DDL succeeded; an exception leaves it false
                // so the next call tries again.
                schemaDatabase = db;
                schemaReady = true;
                AppLog.d(TAG, "CLOUD_TABLE_LAYOUT_SCHEMA_READY");
            } finally { DatabaseMaintenance.end("cloud_table_layout_schema"); }
        }
    }
    /**
     * Compares by object identity; a closed database or any exception while checking counts as not
     * ready.
     */
    private static boolean isSchemaReady(SQLiteDatabase db){
        try { return schemaReady && schemaDatabase == db && db.isOpen(); }
        catch (Exception ignored){ return false; }
    }

    public static void requestDownload(Activity activity){
        requestDownload(activity, false);
    }

    /**
     * Lanza la descarga del layout, salvo que el grupo ya esté confirmado
     * sin tpvgroup asignado y no se fuerce.
     *
     * @param forceFullDownload true para descargar aunque no haga falta y sin
     *                          enviar la última revisión guardada.
     */
    public static void requestDownload(Activity activity, boolean forceFullDownload){
        // Nothing happens without an activity, a configured cloud connection or a database.
        if (activity == null || !canUseCloudLayoutEndpoint() || DatabaseProvider.get() == null) return;
        ensureTables(DatabaseProvider.get());
        // Holds the same class monitor as the synchronized static methods, so this scope check and
        // reset cannot interleave with applyDeviceInfo or onCloudLinked.
        synchronized (CloudTableLayoutManager.class) {
            if (!scopeMatches(DatabaseProvider.get())) {
                connectionGeneration++;
                resetLayoutScope(DatabaseProvider.get());
            }
        }
        // A confirmed scope whose group is 0 has no layout to fetch; forceFullDownload bypasses
        // this.
        if (!forceFullDownload &&
                getLongState(DatabaseProvider.get(), STATE_GROUP_CONFIRMED, 0) == 1L &&
                getStoredTpvgroupId(DatabaseProvider.get()) == 0L) return;
        if (downloadInFlight) {
            AppLog.d(TAG, "download already in flight");
            return;
        }
        downloadInFlight = true;
        // The flag was set just above; onPostExecute clears it.
        new DownloadTask(activity, forceFullDownload).execute();
    }

    /**
     * Requires both flags and a non-blank server URL and token; the token is also sent as the
     * Authorization value.
     */
    private static boolean canUseCloudLayoutEndpoint(){
        return Globals.versionCloudConnected && Globals.virtuaPosConfigured &&
                Globals.serverUrl != null && !Globals.serverUrl.trim().equals("") &&
                Globals.android_virtuapos_string != null && !Globals.android_virtuapos_string.trim().equals("");
    }

    /**
     * Defaults to enabled. It returns false only when the scope matches, the modules were stored
     * for the current server URL and the stored table_manager flag is exactly "false". Example:
     * flags saved for server A while Globals.serverUrl is now B gives true.
     */
    public static boolean tableManagerEnabled(SQLiteDatabase db){
        if (db == null) return true;
        ensureTables(db);
        if (!scopeMatches(db)) return true;
        if (!java.util.Objects.equals(Globals.serverUrl, getState(db, "modules_server", ""))) return true;
        return !"false".equals(getState(db, "module_table_manager",""));
    }

    /**
     * Only Boolean values are stored, so a missing or non-boolean flag keeps its previous value;
     * modules_server is written whenever a modules object exists, which ties the flags to that
     * server.
     */
    public static void applyModules(SQLiteDatabase db, JSONObject response){
        JSONObject modules = response.optJSONObject("modules");
        if (db == null || modules == null) return;
        ensureTables(db);
        for (String k : new String[]{"table_manager","composturas"}) {
            Object v = modules.opt(k);
            if (v instanceof Boolean) setState(db, "module_" + k, v.toString());
        }
        setState(db, "modules_server", Globals.serverUrl);
    }

    /**
     * A layout counts as present only with at least one active lounge, table management enabled
     * and a matching scope.
     */
    public static boolean hasCloudLayout(SQLiteDatabase db){
        ensureTables(db);
        return tableManagerEnabled(db) && scopeMatches(db) &&
                countRows(db, TABLE_LOUNGES, "active <> 0") > 0;
    }

    /**
     * Unlike hasCloudLayout, the table-manager module flag is not checked here.
     */
    public static boolean hasCloudFlors(SQLiteDatabase db){
        ensureTables(db);
        return scopeMatches(db) && countRows(db, TABLE_FLORS, "active <> 0") > 0;
    }

    public static boolean hasCloudLounge(SQLiteDatabase db, int loungeId){
        // Ids of 0 or below are never stored by persistLounges, so they return false without a
        // query.
        if (loungeId <= 0) return false;
        ensureTables(db);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM " + TABLE_LOUNGES + " WHERE id = ? AND active <> 0",
                    new String[]{ String.valueOf(loungeId) }
            );
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot check cloud lounge", e);
            return false;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Each Salon carries a floor id as its id; a blank or "null" name becomes "Planta". Order is
     * name, case-insensitive, then id. Errors are logged and whatever was read so far is returned.
     */
    public static List<Salon> loadFlorsAsSalons(SQLiteDatabase db){
        ensureTables(db);
        List<Salon> salons = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT id, name FROM " + TABLE_FLORS +
                            " WHERE active <> 0 ORDER BY name COLLATE NOCASE ASC, id ASC",
                    null
            );
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    salons.add(buildSalon(cursor.getInt(0), safeString(cursor.getString(1), "Planta")));
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot load cloud flors", e);
        } finally {
            closeQuietly(cursor);
        }
        return salons;
    }

    /**
     * Devuelve el table_number de cada mesa del layout en la nube, indexado por id.
     */
    public static java.util.Map<Long, Integer> tableNumbers(SQLiteDatabase db){
        // Returns an empty map when there is no usable cloud layout; only rows with a non-zero
        // is_table are included, keyed by table id.
        java.util.Map<Long, Integer> result = new HashMap<>();
        if (db == null || !hasCloudLayout(db)) return result;
        Cursor cursor = db.rawQuery(
            "SELECT id, table_number FROM " + TABLE_TABLES + " WHERE is_table<>0", null);
        try {
            while (cursor.moveToNext()) result.put(cursor.getLong(0), cursor.getInt(1));
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    public static List<Salon> loadLoungesAsSalons(SQLiteDatabase db){
        return loadLoungesAsSalons(db, 0);
    }

    /**
     * A florId of 0 or below lists the active lounges of all floors, grouped by floor id; a
     * positive one lists only that floor's lounges.
     */
    public static List<Salon> loadLoungesAsSalons(SQLiteDatabase db, int florId){
        ensureTables(db);
        List<Salon> salons = new ArrayList<>();
        Cursor cursor = null;
        try {
            if (florId > 0) {
                cursor = db.rawQuery(
                        "SELECT id, name FROM " + TABLE_LOUNGES +
                                " WHERE active <> 0 AND flor_id = ? ORDER BY name COLLATE NOCASE ASC, id ASC",
                        new String[]{ String.valueOf(florId) }
                );
            } else {
                cursor = db.rawQuery(
                        "SELECT id, name FROM " + TABLE_LOUNGES +
                                " WHERE active <> 0 ORDER BY flor_id ASC, name COLLATE NOCASE ASC, id ASC",
                        null
                );
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    salons.add(buildSalon(cursor.getInt(0), safeString(cursor.getString(1), "Salón")));
                }
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot load cloud lounges", e);
        } finally {
            closeQuietly(cursor);
        }
        return salons;
    }

    /**
     * 0 when the scope differs or no revision is stored; DownloadTask then sends no
     * last_layout_revision.
     */
    public static long getStoredRevision(SQLiteDatabase db){
        ensureTables(db);
        return scopeMatches(db) ? getLongState(db, STATE_REVISION, 0L) : 0L;
    }

    public static boolean isGroupConfirmedByInfo(SQLiteDatabase db){
        ensureTables(db);
        return scopeMatches(db) && getLongState(db, STATE_GROUP_CONFIRMED, 0L) == 1L;
    }

    public static long getStoredWorldId(SQLiteDatabase db){
        ensureTables(db);
        return getLongState(db, STATE_WORLD_ID, 0L);
    }

    /**
     * A negative stored value is clamped to 0, so callers only ever see 0 (no group) or a positive
     * id.
     */
    public static long getStoredTpvgroupId(SQLiteDatabase db){
        ensureTables(db);
        if (!scopeMatches(db)) return 0L;
        return Math.max(0L, getLongState(db, STATE_TPVGROUP_ID, 0L));
    }

    public static String getStoredTpvgroupName(SQLiteDatabase db){
        // The name is read only when a non-zero group is stored for the current scope; a null
        // value or any error gives "".
        if (db == null || getStoredTpvgroupId(db) == 0L) return "";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                    "SELECT value FROM " + TABLE_STATE + " WHERE key = ? LIMIT 1",
                    new String[]{STATE_TPVGROUP_NAME}
            );
            return cursor != null && cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
        } catch (Exception ignored){
            return "";
        } finally {
            closeQuietly(cursor);
        }
    }

    private static Salon buildSalon(int id, String name){
        Salon salon = new Salon();
        salon.setId_salon(String.valueOf(id));
        salon.setNombre(name);
        return salon;
    }

    /**
     * The where clause is appended as raw SQL, so callers pass fixed clauses only; any error
     * counts as 0 rows.
     */
    private static int countRows(SQLiteDatabase db, String table, String where){
        if (db == null) return 0;
        Cursor cursor = null;
        try {
            String query = "SELECT COUNT(*) FROM " + table;
            if (where != null && !where.trim().equals("")) query += " WHERE " + where;
            cursor = db.rawQuery(query, null);
            return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception ignored){
            return 0;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * A null db or query failure is caught here, including failures while opening the cursor, and
     * gives defaultValue.
     */
    private static String getState(SQLiteDatabase db, String key, String defaultValue){
        try (Cursor cursor = db.rawQuery("SELECT value FROM " + TABLE_STATE + " WHERE key = ? LIMIT 1", new String[]{ key })) {
            return cursor.moveToFirst() ? cursor.getString(0) : defaultValue;
        } catch (Exception ignored){
            return defaultValue;
        }
    }

    /**
     * A missing key, unparseable text or query error all give defaultValue; example: stored "abc"
     * with default 0 gives 0.
     */
    private static long getLongState(SQLiteDatabase db, String key, long defaultValue){
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(
                "SELECT value FROM " + TABLE_STATE + " WHERE key = ? LIMIT 1",
                new String[]{ key }
            );
            if (cursor == null || !cursor.moveToFirst()) return defaultValue;
            return parseLong(cursor.getString(0), defaultValue);
        } catch (Exception ignored){
            return defaultValue;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Looks for the first positive tpvgroup_id in tables, then lounges, then floors, and gives 0
     * when none has one.
     */
    private static long detectStoredTpvgroupId(SQLiteDatabase db){
        long tpvgroupId = firstTpvgroupIdFromTable(db, TABLE_TABLES);
        if (tpvgroupId > 0) return tpvgroupId;
        tpvgroupId = firstTpvgroupIdFromTable(db, TABLE_LOUNGES);
        if (tpvgroupId > 0) return tpvgroupId;
        return firstTpvgroupIdFromTable(db, TABLE_FLORS);
    }

    private static long firstTpvgroupIdFromTable(SQLiteDatabase db, String table){
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT tpvgroup_id FROM " + table + " WHERE tpvgroup_id > 0 LIMIT 1", null);
            if (cursor == null || !cursor.moveToFirst()) return 0L;
            return cursor.getLong(0);
        } catch (Exception ignored){
            return 0L;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * CONFLICT_REPLACE on the key primary key makes this an upsert; null is stored as "", so
     * getState never returns null for a key written here.
     */
    private static void setState(SQLiteDatabase db, String key, String value){
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value == null ? "" : value);
        db.insertWithOnConflict(TABLE_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The connection values are captured when the task is built on the calling thread; they are
     * used both to build the request and to detect a connection change later.
     */
    private static class DownloadTask extends PooledTask<Void, Void, Boolean> {
        private final Activity activity;
        private final boolean forceFullDownload;
        private String errorMessage = "";
        private final long generation = connectionGeneration;
        private final String worldId = Globals.android_world_id;
        private final String tpvId = String.valueOf(Globals.android_idtpv);
        private final String token = Globals.android_virtuapos_string;
        private final String serverUrl = Globals.serverUrl;

        DownloadTask(Activity activity, boolean forceFullDownload) {
            this.activity = activity;
            this.forceFullDownload = forceFullDownload;
        }

        /**
         * A change to any one of the five captured values makes the task's reply obsolete.
         */
        private boolean isCurrentConnection() {
            return generation == connectionGeneration &&
                    worldId.equals(Globals.android_world_id) &&
                    tpvId.equals(String.valueOf(Globals.android_idtpv)) &&
                    token.equals(Globals.android_virtuapos_string) &&
                    serverUrl.equals(Globals.serverUrl);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                if (DatabaseProvider.get() == null) return false;
                JSONObject request = CloudProtocolCapabilities.markOwnRequest(new JSONObject());
                long lastRevision = getStoredRevision(DatabaseProvider.get());
                // A forced download or a stored revision of 0 omits the revision, asking for the
                // layout without a baseline.
                if (!forceFullDownload && lastRevision > 0L) {
                    request.put("last_layout_revision", lastRevision);
                }
                TpvGroupChange.stamp(request);
                // Checked after stamping and before any network call, so a pending group change
                // stops the download early.
                if (TpvGroupChange.isBlocked()) {
                    errorMessage = "group_change_pending"; return false;
                }

                AppLog.d(TAG, "download start force_full=" + forceFullDownload + " last_revision=" + lastRevision);
                String url = serverUrl + ENDPOINT;
                // The local primary proxy is tried first; a null result falls back to the direct
                // OkHttp call below with the same URL, token and body.
                LocalCloudProxyManager.ProxyResponse proxy = LocalCloudProxyManager.postThroughLocalPrimaryWithAuthorization(
                        activity,
                        url,
                        "Token token=\"" + token + "\"",
                        "syncTableLayouts",
                        request
                );

                String responseBody;
                if (proxy == null) {
                    OkHttpClient client = HttpClients.standard();
                    RequestBody body = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            request.toString()
                    );
                    Request httpRequest = new Request.Builder()
                            .url(url)
                            .addHeader("Authorization", "Token token=\"" + token + "\"")
                            .post(body)
                            .build();
                    try (Response response = client.newCall(httpRequest).execute()) {
                        // A 409 body is passed to TpvGroupChange.handleResponse and the download
                        // ends as a pending group change.
                        if (response.code() == 409) {
                            String conflictBody = response.body()==null ? "" : response.body().string();
                            TpvGroupChange.handleResponse(conflictBody);
                            errorMessage = "group_change_pending"; return false;
                        }
                        if (!response.isSuccessful()) { errorMessage = "http=" + response.code(); return false; }
                        responseBody = response.body() == null ? "" : response.body().string();
                    }
                } else {
                    // On the proxy route every body is offered to handleResponse first, and a true
                    // result ends the download before the status is checked.
                    if (TpvGroupChange.handleResponse(proxy.body)) {
                        errorMessage = "group_change_pending"; return false;
                    }
                    if (!proxy.isSuccessful()) { errorMessage = "http=" + proxy.statusCode; return false; }
                    responseBody = proxy.body;
                    AppLog.d(TAG, "download route=local_primary responseBytes="
                            + responseBody.getBytes("UTF-8").length);
                }

                JSONObject response = new JSONObject(responseBody);
                // "ok" defaults to false here, so a reply without it is rejected.
                if (!response.optBoolean("ok", false)) { errorMessage = "ok=false"; return false; }
                String schema = response.optString("schema", "");
                if (!SCHEMA.equals(schema)) { errorMessage = "schema=" + schema; return false; }
                // The checks and the write share the class lock, so the scope cannot change
                // between validation and persistResponse. The reply must also echo the captured
                // world id.
                synchronized (CloudTableLayoutManager.class) {
                    if (TpvGroupChange.isBlocked() || !isCurrentConnection() ||
                            !worldId.equals(response.optString("world_id", ""))) {
                        errorMessage = "obsolete_connection_response"; return false;
                    }
                    JSONObject responseTpv = response.optJSONObject("tpv");
                    // tpv.tpvgroup_id must be present and 0 or more; the -1 default marks it as
                    // missing.
                    if (responseTpv == null || responseTpv.optLong("tpvgroup_id", -1) < 0) {
                        errorMessage = "missing_group_identity"; return false;
                    }
                    // pos_id is optional, but when present it must equal the terminal id captured
                    // at construction.
                    if (responseTpv.has("pos_id") &&
                            !tpvId.equals(responseTpv.optString("pos_id"))) {
                        errorMessage = "different_terminal_response"; return false;
                    }
                    // The reply's group, taken from tpvgroup.id or tpv.tpvgroup_id, must equal the
                    // group stored by applyDeviceInfo.
                    if (responseTpvgroupId(response) != getStoredTpvgroupId(DatabaseProvider.get())) {
                        errorMessage = "different_group_response"; return false;
                    }
                    persistResponse(DatabaseProvider.get(), response);
                }
                AppLog.d(TAG, "download ok changed=" + response.optBoolean("changed_since", true)
                        + " revision=" + response.optLong("revision", 0)
                        + " world=" + response.optLong("world_id", 0)
                        + " tpvgroup=" + responseTpvgroupId(response)
                        + " lounges=" + countRows(DatabaseProvider.get(), TABLE_LOUNGES, null)
                        + " tables=" + countRows(DatabaseProvider.get(), TABLE_TABLES, null));
                return true;
            } catch (IOException e) {
                errorMessage = e.getClass().getSimpleName() + " " + e.getMessage();
                AppLog.w(TAG, "download connection error " + errorMessage);
                return false;
            } catch (JSONException e) {
                errorMessage = "json " + e.getMessage();
                AppLog.e(TAG, "download json error", e);
                return false;
            } catch (Exception e) {
                errorMessage = String.valueOf(e.getMessage());
                AppLog.e(TAG, "download error", e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The flag is cleared first so the forced retry just below is not rejected as already
            // in flight.
            downloadInFlight = false;
            // If the connection changed while the task ran, whatever was fetched is ignored and a
            // full download is started for the new connection.
            if (!isCurrentConnection()) {
                requestDownload(activity, true);
                return;
            }
            if (Boolean.TRUE.equals(ok) && DatabaseProvider.get() != null) {
                // The salons are reloaded only while the main activity is still alive.
                if (Tpv.activity != null && !Tpv.activity.isFinishing() && !Tpv.activity.isDestroyed()) {
                    Tpv.Cargar_Salones();
                }
            } else if (!Boolean.TRUE.equals(ok)) {
                AppLog.d(TAG, "download skipped/error " + errorMessage);
            }
        }
    }

    /**
     * Prefers tpvgroup.id when positive, then tpv.tpvgroup_id, else 0. Example:
     * {"tpvgroup":{"id":0},"tpv":{"tpvgroup_id":4}} gives 4.
     */
    private static long responseTpvgroupId(JSONObject response){
        JSONObject tpvgroup = response.optJSONObject("tpvgroup");
        if (tpvgroup != null && tpvgroup.optLong("id", 0L) > 0) return tpvgroup.optLong("id", 0L);
        JSONObject tpv = response.optJSONObject("tpv");
        return tpv != null ? tpv.optLong("tpvgroup_id", 0L) : 0L;
    }

    /**
     * When changed_since is missing it counts as true, so the rows are replaced. When it is false
     * and the group is unchanged, existing rows stay and only modules and state are updated. All
     * writes share one transaction.
     */
    private static void persistResponse(SQLiteDatabase db, JSONObject response) throws JSONException {
        ensureTables(db);
        long current = getStoredTpvgroupId(db);
        long returned = responseTpvgroupId(response);
        boolean groupChanged = current != returned;
        if (groupChanged) HybridWriteFence.requireLegacyScopeWritable(db);
        boolean changedLayout = response.optBoolean("changed_since", true) || groupChanged;
        db.beginTransaction();
        try {
            if (changedLayout) {
                db.delete(TABLE_TABLES, null, null);
                db.delete(TABLE_LOUNGES, null, null);
                db.delete(TABLE_FLORS, null, null);
                db.delete(TABLE_STYLES, null, null);
                persistFlors(db, response.optJSONArray("flors"));
                persistLounges(db, response.optJSONArray("lounges"));
                persistTables(db, response.optJSONArray("tables"));
                persistStyles(db, response.optJSONArray("styles"));
            }
            applyModules(db, response);
            // Without a revision in the reply the stored one is kept; it is read inside the
            // transaction before being overwritten.
            setState(db, STATE_REVISION, String.valueOf(response.optLong("revision", getStoredRevision(db))));
            setState(db, STATE_SERVER_TMS, String.valueOf(response.optLong("server_tms", 0)));
            // The world id is taken from the reply, which DownloadTask has already checked against
            // the captured one.
            setState(db, STATE_WORLD_ID, String.valueOf(response.optLong("world_id", 0)));
            setState(db, STATE_TPV_ID, String.valueOf(Globals.android_idtpv));
            setState(db, STATE_UPDATED_AT, String.valueOf(System.currentTimeMillis()));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after commit: the image cache is cleared only when rows were replaced, and scope
        // discovery only when the group changed.
        if (changedLayout) SalonImageCache.clear();
        if (groupChanged) TableLocalSyncManager.invalidateCloudScopeDiscovery();
    }

    /**
     * Entries that are not objects or have an id of 0 or below are skipped; a repeated id replaces
     * the earlier row.
     */
    private static void persistFlors(SQLiteDatabase db, JSONArray flors){
        if (flors == null) return;
        for (int i = 0; i < flors.length(); i++) {
            JSONObject obj = flors.optJSONObject(i);
            if (obj == null || jsonInt(obj, "id", 0) <= 0) continue;
            ContentValues values = new ContentValues();
            putInt(values, obj, "id");
            putInt(values, obj, "tpvgroup_id");
            putString(values, obj, "external_id");
            putString(values, obj, "name");
            putBoolean(values, obj, "active");
            putInt(values, obj, "people_sum");
            putInt(values, obj, "table_sum");
            putInt(values, obj, "manual_people_sum");
            putLong(values, obj, "revision");
            db.insertWithOnConflict(TABLE_FLORS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void persistLounges(SQLiteDatabase db, JSONArray lounges){
        if (lounges == null) return;
        for (int i = 0; i < lounges.length(); i++) {
            JSONObject obj = lounges.optJSONObject(i);
            if (obj == null || jsonInt(obj, "id", 0) <= 0) continue;
            ContentValues values = new ContentValues();
            putInt(values, obj, "id");
            putInt(values, obj, "tpvgroup_id");
            putInt(values, obj, "flor_id");
            putInt(values, obj, "zone_id");
            putString(values, obj, "name");
            putBoolean(values, obj, "active");
            putDouble(values, obj, "image_width", 0);
            putDouble(values, obj, "image_height", 0);
            putString(values, obj, "image");
            putString(values, obj, "image_url");
            putString(values, obj, "background_image");
            putString(values, obj, "background_image_url");
            putBoolean(values, obj, "has_background_image");
            putInt(values, obj, "people_sum");
            putInt(values, obj, "table_sum");
            putInt(values, obj, "manual_people_sum");
            putLong(values, obj, "revision");
            // Logged before the insert, so a failing insert still leaves a trace of the image
            // fields received.
            logLoungeImageData(obj);
            db.insertWithOnConflict(TABLE_LOUNGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * has_image is true when the flag is set or any of the four image fields is non-empty; the
     * inline image fields are logged by length only.
     */
    private static void logLoungeImageData(JSONObject obj){
        int id = jsonInt(obj, "id", 0);
        String name = safeString(obj.optString("name", ""), "Salón");
        String backgroundImageUrl = cleanJsonString(obj, "background_image_url");
        String imageUrl = cleanJsonString(obj, "image_url");
        String backgroundImage = cleanJsonString(obj, "background_image");
        String image = cleanJsonString(obj, "image");
        boolean hasBackgroundFlag = jsonBoolean(obj, "has_background_image");
        boolean hasImage = hasBackgroundFlag || !backgroundImageUrl.equals("") || !imageUrl.equals("") ||
                !backgroundImage.equals("") || !image.equals("");
        AppLog.d(TAG, "CLOUD_LAYOUT_IMAGE data_received lounge_id=" + id +
                " name=" + safeLogText(name) +
                " has_image=" + hasImage +
                " has_background_image=" + hasBackgroundFlag +
                " background_image_url=" + safeLogText(backgroundImageUrl) +
                " image_url=" + safeLogText(imageUrl) +
                " background_image_len=" + backgroundImage.length() +
                " image_len=" + image.length());
    }

    /**
     * A missing key, JSON null, blank text or the literal "null" in any case all give "".
     */
    private static String cleanJsonString(JSONObject obj, String key){
        if (obj == null || !obj.has(key) || obj.isNull(key)) return "";
        String value = obj.optString(key, "");
        if (value == null) return "";
        value = value.trim();
        if (value.equals("") || "null".equalsIgnoreCase(value)) return "";
        return value;
    }

    /**
     * Line breaks become spaces, and text over 140 characters is cut. Example: a 200-character
     * value logs its first 140 characters followed by "...(200)".
     */
    private static String safeLogText(String value){
        if (value == null) return "";
        String clean = value.replace("\n", " ").replace("\r", " ").trim();
        if (clean.length() <= 140) return clean;
        return clean.substring(0, 140) + "...(" + clean.length() + ")";
    }

    /**
     * Returns true when the column was missing at check time, even if ALTER then reports a
     * duplicate column. Any other failure throws IllegalStateException, which leaves the schema
     * not ready.
     */
    private static boolean ensureColumn(SQLiteDatabase db, String table, String column, String type){
        if (db == null || columnExists(db, table, column)) return false;
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
        } catch (Exception e) {
            String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(java.util.Locale.ROOT);
            if (!message.contains("duplicate column")) {
                throw new IllegalStateException("Cannot add column " + table + "." + column, e);
            }
        }
        return true;
    }

    private static boolean columnExists(SQLiteDatabase db, String table, String column){
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (cursor != null && cursor.moveToNext()) {
                if (column.equalsIgnoreCase(cursor.getString(1))) return true;
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inspect table " + table, e);
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * layout_shape is stored as SQL NULL when the key is absent and as the given text otherwise,
     * including "". label_style is NULL when TableLabelStyle.jsonText returns null. table_number
     * falls back to number, then 0, and scales default to 1 while the other coordinates default to
     * 0.
     */
    private static void persistTables(SQLiteDatabase db, JSONArray tables){
        if (tables == null) return;
        for (int i = 0; i < tables.length(); i++) {
            JSONObject obj = tables.optJSONObject(i);
            if (obj == null || jsonInt(obj, "id", 0) <= 0) continue;
            ContentValues values = new ContentValues();
            putInt(values, obj, "id");
            putInt(values, obj, "tpvgroup_id");
            putInt(values, obj, "flor_id");
            putInt(values, obj, "lounge_id");
            putInt(values, obj, "style_id");
            if (obj.has("layout_shape")) values.put("layout_shape", obj.optString("layout_shape", ""));
            else values.putNull("layout_shape");
            String labelStyle = TableLabelStyle.jsonText(obj);
            if (labelStyle == null) values.putNull("label_style"); else values.put("label_style", labelStyle);
            putString(values, obj, "name");
            putInt(values, obj, "number");
            values.put("table_number", jsonInt(obj, "table_number", jsonInt(obj, "number", 0)));
            putBoolean(values, obj, "active");
            putBoolean(values, obj, "is_table");
            putBoolean(values, obj, "web");
            putDouble(values, obj, "x", 0);
            putDouble(values, obj, "y", 0);
            putDouble(values, obj, "scale_x", 1);
            putDouble(values, obj, "scale_y", 1);
            putDouble(values, obj, "rotation", 0);
            putInt(values, obj, "min_pax");
            putInt(values, obj, "max_pax");
            putString(values, obj, "image_url");
            putLong(values, obj, "revision");
            db.insertWithOnConflict(TABLE_TABLES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Same skip and replace rules as persistFlors; styles carry no group id.
     */
    private static void persistStyles(SQLiteDatabase db, JSONArray styles){
        if (styles == null) return;
        for (int i = 0; i < styles.length(); i++) {
            JSONObject obj = styles.optJSONObject(i);
            if (obj == null || jsonInt(obj, "id", 0) <= 0) continue;
            ContentValues values = new ContentValues();
            putInt(values, obj, "id");
            putString(values, obj, "name");
            putString(values, obj, "image");
            putString(values, obj, "url_image");
            putString(values, obj, "image_url");
            putBoolean(values, obj, "is_table");
            putLong(values, obj, "revision");
            db.insertWithOnConflict(TABLE_STYLES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * A missing key gives "", and the literal "null" in any case is also stored as "".
     */
    private static void putString(ContentValues values, JSONObject obj, String key){
        String value = obj.optString(key, "");
        values.put(key, "null".equalsIgnoreCase(value) ? "" : value);
    }

    private static void putInt(ContentValues values, JSONObject obj, String key){
        values.put(key, jsonInt(obj, key, 0));
    }

    private static void putLong(ContentValues values, JSONObject obj, String key){
        values.put(key, jsonLong(obj, key, 0));
    }

    private static void putBoolean(ContentValues values, JSONObject obj, String key){
        values.put(key, jsonBoolean(obj, key) ? 1 : 0);
    }

    private static void putDouble(ContentValues values, JSONObject obj, String key, double defaultValue){
        values.put(key, jsonDouble(obj, key, defaultValue));
    }

    /**
     * The long is narrowed by a plain cast, so a value outside the int range wraps; example:
     * 4294967297 becomes 1.
     */
    private static int jsonInt(JSONObject obj, String key, int defaultValue){
        return (int)jsonLong(obj, key, defaultValue);
    }

    /**
     * Numbers are truncated toward zero, so 3.9 gives 3; other values are parsed from their
     * trimmed text, and a missing key, JSON null or non-numeric text gives defaultValue.
     */
    private static long jsonLong(JSONObject obj, String key, long defaultValue){
        if (obj == null || !obj.has(key) || obj.isNull(key)) return defaultValue;
        Object value = obj.opt(key);
        if (value instanceof Number) return ((Number)value).longValue();
        return parseLong(String.valueOf(value), defaultValue);
    }

    private static double jsonDouble(JSONObject obj, String key, double defaultValue){
        if (obj == null || !obj.has(key) || obj.isNull(key)) return defaultValue;
        Object value = obj.opt(key);
        if (value instanceof Number) return ((Number)value).doubleValue();
        try { return Double.parseDouble(String.valueOf(value)); }
        catch (Exception ignored){ return defaultValue; }
    }

    /**
     * True only for boolean true, a number whose int part is non-zero, or the text "1", "true" or
     * "yes" in any case; example: 2 gives true, while the string "2" gives false.
     */
    private static boolean jsonBoolean(JSONObject obj, String key){
        if (obj == null || !obj.has(key) || obj.isNull(key)) return false;
        Object value = obj.opt(key);
        if (value instanceof Boolean) return (Boolean)value;
        if (value instanceof Number) return ((Number)value).intValue() != 0;
        String str = String.valueOf(value).trim();
        return "1".equals(str) || "true".equalsIgnoreCase(str) || "yes".equalsIgnoreCase(str);
    }

    /**
     * Leading and trailing spaces are trimmed; anything that is not a whole number in long range
     * gives defaultValue.
     */
    private static long parseLong(String value, long defaultValue){
        if (value == null) return defaultValue;
        try { return Long.parseLong(value.trim()); }
        catch (Exception ignored){ return defaultValue; }
    }

    /**
     * A null, blank or literal "null" value gives defaultValue; any other value is returned
     * trimmed.
     */
    private static String safeString(String value, String defaultValue){
        if (value == null || value.trim().equals("") || "null".equalsIgnoreCase(value.trim())) return defaultValue;
        return value.trim();
    }

    /**
     * Close failures are swallowed so they cannot mask the result or exception of the caller's try
     * block.
     */
    private static void closeQuietly(Cursor cursor){
        if (cursor == null) return;
        try { cursor.close(); } catch (Exception ignored){}
    }
}
