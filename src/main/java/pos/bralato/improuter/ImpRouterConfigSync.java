/*
 * Fetches a printer and document-routing configuration from a cloud endpoint and mirrors it into
 * local SQLite tables and shared preferences. requestConfig posts the stored version and revision,
 * and processConfigResponse takes the reply text and chooses the v5 path when its "schema" starts
 * with V5_SCHEMA_PREFIX, or the older path otherwise. A changed older reply, and every accepted v5
 * reply, wipes all CONFIG_TABLES and refills them in one transaction, then writes the default
 * document format to preferences after commit. Lenient helpers try several alternative JSON key
 * names per field and fall back to fixed defaults. Separately, withConfiguredDocumentEnd appends a
 * line-feed-and-cut suffix to print data that has no cut command near its end.
 */
package pos.bralato.improuter;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import controles.Tpv;

import belriNix.DateFormats;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;

/**
 * Static-only holder; every member is static and the private constructor below blocks
 * instantiation.
 */
public final class ImpRouterConfigSync {

    /**
     * Passed as the process name to GlobalProcess.sendAsyncUrlDataToCloud for the config request.
     */
    public static final String PROCESS_NAME = "syncImpRouterConfig";
    /**
     * This key and the four after it are written together by saveDocumentFormatSettings; the id
     * keys hold decimal strings and are reset to "0", and the JSON and name to "", when no format
     * is available.
     */
    public static final String KEY_DOCUMENT_FORMAT_JSON = "improuter_document_format_json";
    public static final String KEY_DOCUMENT_FORMAT_TICKETFORMAT_ID = "improuter_document_format_ticketformat_id";
    public static final String KEY_DOCUMENT_FORMAT_NAME = "improuter_document_format_name";
    public static final String KEY_DOCUMENT_FORMAT_PRINTER_ID = "improuter_document_format_printer_id";
    public static final String KEY_DOCUMENT_FORMAT_TICKETTEXT_ID = "improuter_document_format_tickettext_id";
    /**
     * Holds the number of "$ENTER$" tokens placed before the cut token, as text;
     * localWebDocumentCutAdvanceLines reads it with default "3" and clamps it to 0..5.
     */
    public static final String KEY_WEB_DOCUMENT_CUT_MODE = "improuter_document_web_cut_mode";
    /**
     * Settings key read with default true by both insertState and insertStateV5, so a reply
     * without it stores separator_enabled = 1.
     */
    private static final String KEY_SEPARATOR_ENABLED = "separator_enabled";

    private static final String TAG = "ImpRouterConfigSync";
    /**
     * Tried in this order by optIntAny: the first key that is present, non-null and numeric (a
     * number or an integer string) supplies the backup printer id, so moving a key earlier changes
     * which one wins when a row carries several.
     */
    private static final String[] BACKUP_PRINTER_ID_KEYS = new String[]{
            "backup_printer_id",
            "is_backup_printer_id",
            "backup_improuter_printer_id",
            "improuter_backup_printer_id",
            "fallback_printer_id",
            "replacement_printer_id",
            "repuesto_printer_id",
            "printer_backup_id",
            "printer_replacement_id",
            "backup_id",
            "impresora_repuesto_id"
    };

    /**
     * Every table here is emptied by deleteConfigTables before a full save, including the state
     * table, whose single row is then re-inserted with id 1; a table added here is cleared on
     * every full sync.
     */
    private static final String[] CONFIG_TABLES = new String[]{
            "improuter_config_state",
            "improuter_printers",
            "improuter_document_formats",
            "improuter_cash_drawers",
            "improuter_order_formats",
            "improuter_send_templates",
            "improuter_send_actions",
            "improuter_send_operations",
            "improuter_table_document_print_rules"
    };

    /**
     * Private so the class cannot be instantiated.
     */
    private ImpRouterConfigSync() {
    }

    public static boolean canManualSync(Activity activity) {
        // Requires the cloud-connected flag and a non-blank base config URL; a null URL counts as
        // blank through safe().
        return Globals.versionCloudConnected && !safe(Globals.serverApiImpRouterConfigUrl).trim().equals("");
    }

    public static boolean requestConfig(Activity activity, AsyncResponse receiver) {
        // Returns false without sending anything when sync is not possible; a true result only
        // means the request was dispatched, not that a reply arrived or was stored.
        if (!canManualSync(activity)) {
            return false;
        }

        // Prefers the v5 endpoint when it is configured; otherwise falls back to the base URL that
        // canManualSync already checked is non-blank.
        String configUrl = !safe(Globals.serverApiImpRouterConfigV5Url).trim().equals("")
                ? Globals.serverApiImpRouterConfigV5Url
                : Globals.serverApiImpRouterConfigUrl;
        // The "v5"/"v4" label reflects only which URL string was chosen above.
        AppLog.d(TAG, "IMPROUTER config sync request api="
                + (configUrl.equals(Globals.serverApiImpRouterConfigV5Url) ? "v5" : "v4")
                + " print_commands_enabled=" + Globals.optPrintCommands
                + " license_mode=" + Globals.cur_key_mode);
        // The payload carries the locally stored improuter_version and revision from state row id
        // 1, both "" when there is no database or no row yet, plus force = true.
        JSONObject data = new JSONObject();
        try {
            data.put("config_version", currentVersion());
            data.put("last_revision", currentRevision());
            data.put("force", true);
        } catch (JSONException ex) {
            AppLog.e(TAG, "Cannot prepare IMPROUTER sync payload", ex);
        }

        // The endpoint is the base server URL with the chosen relative config path appended.
        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                receiver,
                Globals.serverUrl + configUrl,
                data,
                PROCESS_NAME,
                "Sincronizando IMPROUTER",
                Globals.android_virtuapos_string,
                true,
                true
        );
        return true;
    }

    public static boolean processConfigResponse(String output) {
        // Returns true only when a reply is accepted and stored, or an unchanged reply updates the
        // state row; empty text, no database, an "Error:" prefix, a non-ok status, a rejected v5
        // reply or any exception all give false.
        if (output == null || output.trim().equals("")) {
            AppLog.d(TAG, "IMPROUTER config sync empty response");
            return false;
        }

        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) {
            AppLog.d(TAG, "IMPROUTER config sync skip: db is null");
            return false;
        }

        // The "Error:" check runs on trimmed text, so leading whitespace before the prefix still
        // counts as an error reply.
        String out = output.trim();
        if (out.startsWith("Error:")) {
            AppLog.w(TAG, "IMPROUTER config sync http_error=" + out);
            return false;
        }

        try {
            JSONObject root = new JSONObject(output);
            // Only a "schema" string beginning with the v5 prefix selects the v5 parser; a missing
            // or different schema goes through the older format below.
            if (root.optString("schema", "").startsWith(V5_SCHEMA_PREFIX)) {
                return processConfigResponseV5(db, root);
            }

            // A reply without "status" defaults to "ok" and is accepted; the comparison ignores
            // case, so "OK" also passes.
            String status = root.optString("status", "ok");
            if (!status.equalsIgnoreCase("ok")) {
                AppLog.d(TAG, "IMPROUTER config sync status=" + status + " output=" + output);
                return false;
            }

            // The older format may wrap its payload in "data" or put the fields directly at the
            // root; both shapes are read the same way from here on.
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                data = root;
            }

            // Makes sure the tables exist before either the state-only update or the full rewrite
            // touches them.
            ImpRouterSchema.ensureTables(db);
            // "changed" and "active" default to true when absent, so a minimal reply triggers a
            // full rewrite; the version comes from improuter_version, then the root "versiondata",
            // else "".
            boolean changed = optBooleanAny(data, true, "changed");
            boolean active = optBooleanAny(data, true, "active");
            String version = optStringAny(data, root.optString("versiondata", ""), "improuter_version");
            // An unchanged reply leaves every config table as it is and only refreshes the state
            // row, storing changed = 0 with the new version, active flag and sync time.
            if (!changed) {
                saveStateOnly(db, version, active, false);
                AppLog.d(TAG, "IMPROUTER config unchanged version=" + version);
                logStoredPrinterColumns(db, "unchanged");
                logStoredPrinterBackups(db, "unchanged");
                return true;
            }

            // Full replace path; "changed" is always true here, and the preferences are written
            // only if the transaction commits.
            saveFullConfig(db, data, version, active, changed);
            logStoredPrinterBackups(db, "changed");
            // The counts come from the arrays in the reply, not from rows read back from the
            // database.
            AppLog.d(TAG, "IMPROUTER config saved version=" + version
                    + " active=" + active
                    + " printers=" + optArray(data, "printers").length()
                    + " operations=" + optArray(data, "send_operations").length()
                    + " table_rules=" + optArray(data, "table_document_print_rules").length());
            return true;
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot process IMPROUTER config response", ex);
            return false;
        }
    }

    /**
     * A "schema" value starting with this text marks a v5 reply.
     */
    private static final String V5_SCHEMA_PREFIX = "virtuapos.improuter_config.";
    /**
     * v5 rule keys mapped by ruleDestination: this one becomes 0 and the select key below becomes
     * -1.
     */
    private static final String V5_RULE_KEY_ANDROID_CONFIGURED = "android:configured_printer";
    private static final String V5_RULE_KEY_ANDROID_SELECT = "android:select_printer";

    private static boolean processConfigResponseV5(SQLiteDatabase db, JSONObject root) throws JSONException {
        // A missing "ok" counts as false, so a v5 reply must say ok = true to be stored.
        if (!root.optBoolean("ok", false)) {
            AppLog.w(TAG, "IMPROUTER config v5 rejected error=" + root.optString("error", "")
                    + " message=" + root.optString("message", ""));
            return false;
        }

        // Unlike the older path, v5 rewrites every config table even when "changed" is false; the
        // flag is only stored and used as a log label.
        ImpRouterSchema.ensureTables(db);
        boolean changed = optBooleanAny(root, true, "changed");
        boolean active = optBooleanAny(root, true, "active");
        String mode = optStringAny(root, "", "mode");
        String version = optStringAny(root, "", "config_version");
        // isNull is true both for a missing key and for JSON null, giving ""; otherwise optLong
        // with fallback 0 is used, so 42 or "42" yields "42" and a non-numeric string yields "0".
        String revision = root.isNull("revision") ? "" : String.valueOf(root.optLong("revision", 0));
        saveFullConfigV5(db, root, version, revision, active, changed, mode);
        logStoredPrinterBackups(db, changed ? "v5_changed" : "v5_unchanged");
        AppLog.d(TAG, "IMPROUTER config v5 saved mode=" + mode
                + " revision=" + revision
                + " changed=" + changed
                + " active=" + active
                + " printers=" + optArray(root, "printers").length()
                + " document_formats=" + optArray(root, "document_formats").length()
                + " operations=" + optArray(root, "send_operations").length()
                + " table_rules=" + optArray(root, "table_document_print_rules").length());
        // Issues are only logged, and only after the save succeeded; they never block storing the
        // config.
        logConfigurationIssues(root);
        return true;
    }

    public static String currentVersion() {
        // Returns "" when no database is available; ensureTables runs first so the query below can
        // work on a fresh install.
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) {
            return "";
        }
        ImpRouterSchema.ensureTables(db);
        return currentVersion(db);
    }

    public static String currentRevision() {
        // Same guards as currentVersion; the revision is written only by the v5 path, so it is
        // read back as "" when the column holds null.
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) {
            return "";
        }
        ImpRouterSchema.ensureTables(db);

        Cursor c = null;
        try {
            // The state table holds a single row with id 1, written with REPLACE by both state
            // inserts.
            c = db.rawQuery("SELECT revision FROM improuter_config_state WHERE id = 1 LIMIT 1", null);
            if (c == null || !c.moveToFirst()) {
                return "";
            }
            return c.isNull(0) ? "" : safe(c.getString(0));
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER current revision", ex);
            return "";
        } finally {
            close(c);
        }
    }

    public static String webDocumentCutSuffix() {
        // Builds N "$ENTER$" tokens followed by "$CUTT$", where N is 0..5 from preferences; for
        // example a stored "2" gives "$ENTER$$ENTER$$CUTT$" and a stored "0" gives just "$CUTT$".
        StringBuilder suffix = new StringBuilder();
        int advanceLines = localWebDocumentCutAdvanceLines();
        for (int i = 0; i < advanceLines; i++) {
            suffix.append("$ENTER$");
        }
        suffix.append("$CUTT$");
        return suffix.toString();
    }

    public static String withConfiguredDocumentEnd(String printData) {
        // Null input is treated as empty, and empty data gets the suffix alone because
        // hasDocumentCutCommand returns false for "".
        String out = printData == null ? "" : printData;
        // Since the suffix itself contains "$CUTT$", which the check matches after lowercasing,
        // calling this twice on its own output adds no second suffix.
        if (hasDocumentCutCommand(out)) {
            return out;
        }
        return out + webDocumentCutSuffix();
    }

    // Only the last 256 characters are inspected for a cut command.
    private static boolean hasDocumentCutCommand(String printData) {
        // Null or empty data never counts as having a cut command.
        if (printData == null || printData.equals("")) {
            return false;
        }
        // For a 1000-character string the tail starts at index 744; strings of 256 characters or
        // fewer are scanned whole.
        int start = Math.max(0, printData.length() - 256);
        // Lowercasing with Locale.US makes token matching case-insensitive and independent of the
        // device locale, so "$CUT$" and "$Cut$" both match "$cut$".
        String tail = printData.substring(start).toLowerCase(Locale.US);
        // Plain substring matching: any listed token or byte sequence anywhere in the tail counts,
        // even one that only appears inside ordinary text.
        return tail.contains("$cut$")
                || tail.contains("$cutt$")
                || tail.contains("$cortar$")
                || tail.contains("$fullcut$")
                || tail.contains("$partialcut$")
                || tail.contains("$letracorte$")
                || tail.contains("$letracortep$")
                || tail.indexOf("\u001bi") >= 0
                || tail.indexOf("\u001bm") >= 0
                || tail.contains("\u00b727\u00b7\u00b7105\u00b7")
                || tail.contains("\u00b727\u00b7\u00b7109\u00b7")
                || tail.contains("\u00b729\u00b7\u00b786\u00b7\u00b70\u00b7")
                || tail.contains("\u00b729\u00b7\u00b786\u00b7\u00b71\u00b7")
                || tail.contains("\u00b729\u00b7\u00b786\u00b7\u00b748\u00b7")
                || tail.contains("\u00b729\u00b7\u00b786\u00b7\u00b749\u00b7");
    }

    private static int localWebDocumentCutAdvanceLines() {
        // Without an activity there is no context for preferences, so the default of 3 line feeds
        // is used.
        if (Tpv.activity == null) {
            return 3;
        }
        SharedPreferences sp = Prefs.get(Tpv.activity.getApplicationContext());
        return clampCutAdvanceLines(sp.getString(KEY_WEB_DOCUMENT_CUT_MODE, "3"));
    }

    /**
     * Maps the stored text to 0..5: "7" gives 5, "-1" gives 0, " 2 " gives 2, and null, "" or
     * "abc" fall back to 3.
     */
    private static int clampCutAdvanceLines(String value) {
        int out;
        try {
            out = Integer.parseInt(safe(value).trim());
        } catch (Exception ex) {
            return 3;
        }
        if (out < 0) {
            return 0;
        }
        if (out > 5) {
            return 5;
        }
        return out;
    }

    private static void saveFullConfig(SQLiteDatabase db, JSONObject data, String version, boolean active, boolean changed) throws JSONException {
        // Everything up to setTransactionSuccessful is all-or-nothing: an exception from any
        // insert skips it, so endTransaction rolls back and the old config survives.
        db.beginTransaction();
        try {
            // Deleting first makes the reply the complete config, so rows absent from it do not
            // linger; the inserts use REPLACE, so duplicate ids within one array keep the last
            // row.
            deleteConfigTables(db);
            insertState(db, data, version, active, changed);
            // The older format has no document_formats array, so improuter_document_formats stays
            // empty after the delete on this path.
            insertPrinters(db, optArray(data, "printers"));
            insertCashDrawers(db, optArray(data, "cash_drawers"));
            insertOrderFormats(db, optArray(data, "order_formats"));
            insertSendTemplates(db, optArray(data, "send_templates"));
            insertSendActions(db, optArray(data, "send_actions"));
            insertSendOperations(db, optArray(data, "send_operations"));
            // false keeps the numeric printer ids of the older format as they are, without v5 key
            // translation.
            insertTableDocumentPrintRules(db, optArray(data, "table_document_print_rules"), false);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after commit and outside the transaction; a reply without a "document_format"
        // object passes null, which resets the stored format preferences.
        saveDocumentFormatSettings(data.optJSONObject("document_format"));
    }

    private static void saveFullConfigV5(SQLiteDatabase db, JSONObject root, String version, String revision, boolean active, boolean changed, String mode) throws JSONException {
        // Same all-or-nothing pattern as saveFullConfig, with document formats added and v5 rule
        // keys enabled.
        db.beginTransaction();
        try {
            deleteConfigTables(db);
            insertStateV5(db, root, version, revision, active, changed, mode);
            insertPrinters(db, optArray(root, "printers"));
            insertDocumentFormats(db, optArray(root, "document_formats"));
            insertCashDrawers(db, optArray(root, "cash_drawers"));
            insertOrderFormats(db, optArray(root, "order_formats"));
            insertSendTemplates(db, optArray(root, "send_templates"));
            insertSendActions(db, optArray(root, "send_actions"));
            insertSendOperations(db, optArray(root, "send_operations"));
            insertTableDocumentPrintRules(db, optArray(root, "table_document_print_rules"), true);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Derives the default document format from the v5 settings and formats array, since v5 has
        // no single "document_format" object.
        saveDocumentFormatSettingsV5(root);
    }

    private static void insertStateV5(SQLiteDatabase db, JSONObject root, String version, String revision, boolean active, boolean changed, String mode) {
        // A missing settings object becomes empty, so the defaults below apply: orders off,
        // timeout 5000 ms, 3 retries, separator on, default printer id 0 and blank keys.
        JSONObject data = root.optJSONObject("settings");
        if (data == null) {
            data = new JSONObject();
        }
        JSONObject capabilities = root.optJSONObject("capabilities");
        JSONObject configTemplate = root.optJSONObject("config_template");
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("improuter_version", safe(version));
        values.put("revision", safe(revision));
        values.put("mode", safe(mode));
        values.put("active", boolToInt(active));
        values.put("changed", boolToInt(changed));
        // A missing capabilities or config_template object is passed as null, which optBooleanAny,
        // optIntAny and optStringAny turn into their defaults (false, 0, "").
        values.put("cap_command_routing", boolToInt(optBooleanAny(capabilities, false, "command_routing")));
        values.put("cap_document_printing", boolToInt(optBooleanAny(capabilities, false, "document_printing")));
        values.put("cap_proformas", boolToInt(optBooleanAny(capabilities, false, "proformas")));
        values.put("cap_totals", boolToInt(optBooleanAny(capabilities, false, "totals")));
        values.put("config_template_id", optIntAny(configTemplate, 0, "id"));
        values.put("config_template_name", optStringAny(configTemplate, "", "name"));
        values.put("config_template_is_default", boolToInt(optBooleanAny(configTemplate, false, "is_default")));
        values.put("print_orders_enabled_default", boolToInt(optBooleanAny(data, false, "print_orders_enabled_default")));
        values.put("printer_timeout_ms", optIntAny(data, 5000, "printer_timeout_ms"));
        values.put("printer_max_retries", optIntAny(data, 3, "printer_max_retries"));
        values.put("default_printer_id", optIntAny(data, 0, "default_printer_id"));
        values.put("default_printer_key", optStringAny(data, "", "default_printer_key"));
        values.put("default_document_format_key", optStringAny(data, "", "default_document_format_key"));
        values.put("separator_enabled", boolToInt(optBooleanAny(data, true, KEY_SEPARATOR_ENABLED)));
        // Looked up in settings, then the reply root, then config_template, falling back to "999"
        // when none of them yields a non-empty value.
        String separatorPlu = optSeparatorPluAny(root, data, configTemplate, "999");
        values.put("separator_plu", separatorPlu);
        values.put("synced_at", nowSql());
        // REPLACE on id 1 keeps the state table at a single row.
        db.insertWithOnConflict("improuter_config_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        AppLog.d(TAG, "IMPROUTER_V5_STATE mode=" + safe(mode)
                + " default_printer=" + optStringAny(data, "", "default_printer_key")
                + " default_format=" + optStringAny(data, "", "default_document_format_key")
                + " separator_plu=" + separatorPlu);
    }

    private static void insertDocumentFormats(SQLiteDatabase db, JSONArray rows) throws JSONException {
        // getJSONObject throws when an entry is not an object, which aborts the surrounding
        // transaction; the other insert loops behave the same way.
        for (int f = 0; f < rows.length(); f++) {
            JSONObject row = rows.getJSONObject(f);
            ContentValues values = new ContentValues();
            values.put("format_key", optStringAny(row, "", "key"));
            // The id comes from "id" or else "ticketformat_id", and the whole row is also stored
            // as JSON text in format_json.
            values.put("id", optIntAny(row, 0, "id", "ticketformat_id"));
            values.put("name", optStringAny(row, "", "name"));
            values.put("tickettext_id", optIntAny(row, 0, "tickettext_id"));
            values.put("tickettext_name", optStringAny(row, "", "tickettext_name"));
            values.put("tickettext_source", optStringAny(row, "", "tickettext_source"));
            values.put("format_json", row.toString());
            db.insertWithOnConflict("improuter_document_formats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            AppLog.d(TAG, "IMPROUTER_V5_DOCUMENT_FORMAT key=" + optStringAny(row, "", "key")
                    + " name=" + optStringAny(row, "", "name")
                    + " tickettext_id=" + optIntAny(row, 0, "tickettext_id")
                    + " tickettext_source=" + optStringAny(row, "", "tickettext_source"));
        }
    }

    private static void saveDocumentFormatSettingsV5(JSONObject data) {
        // settings may be null here; optStringAny then gives "", the key lookup returns null and
        // the first format is used instead.
        JSONObject settings = data.optJSONObject("settings");
        JSONArray formats = optArray(data, "document_formats");
        JSONObject selected = findDocumentFormatByKey(formats, optStringAny(settings, "", "default_document_format_key"));
        // Falls back to the first entry when the default key is missing or matches nothing; an
        // empty array resets the stored format preferences.
        if (selected == null && formats.length() > 0) {
            selected = formats.optJSONObject(0);
        }
        if (selected == null) {
            saveDocumentFormatSettings(null);
            return;
        }
        try {
            // Works on a copy parsed from text so the reply object is not modified, then adds the
            // two keys saveDocumentFormatSettings reads first; for example {"key":"a","id":7} is
            // stored with ticketformat_id 7 and printer_id from settings.default_printer_id, or 0.
            JSONObject compatible = new JSONObject(selected.toString());
            compatible.put("ticketformat_id", optIntAny(selected, 0, "id", "ticketformat_id"));
            compatible.put("printer_id", optIntAny(settings, 0, "default_printer_id"));
            saveDocumentFormatSettings(compatible);
        } catch (JSONException ex) {
            AppLog.e(TAG, "Cannot map IMPROUTER v5 default document format", ex);
            saveDocumentFormatSettings(selected);
        }
    }

    private static JSONObject findDocumentFormatByKey(JSONArray formats, String key) {
        // A blank key never matches, even if a row has an empty "key".
        if (formats == null || safe(key).trim().equals("")) {
            return null;
        }
        for (int f = 0; f < formats.length(); f++) {
            JSONObject row = formats.optJSONObject(f);
            // Exact, case-sensitive comparison; the first matching row wins and non-object entries
            // are skipped.
            if (row != null && key.equals(optStringAny(row, "", "key"))) {
                return row;
            }
        }
        return null;
    }

    private static void logConfigurationIssues(JSONObject root) {
        // Non-object entries in "configuration_issues" are skipped silently.
        JSONArray issues = optArray(root, "configuration_issues");
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.optJSONObject(i);
            if (issue != null) {
                AppLog.w(TAG, "IMPROUTER_V5_CONFIG_ISSUE"
                        + " code=" + optStringAny(issue, "", "code")
                        + " message=" + optStringAny(issue, "", "message"));
            }
        }
    }

    /**
     * Updates only these four columns of row id 1 and keeps everything else from the last full
     * save.
     */
    private static void saveStateOnly(SQLiteDatabase db, String version, boolean active, boolean changed) {
        ContentValues values = new ContentValues();
        values.put("improuter_version", safe(version));
        values.put("active", boolToInt(active));
        values.put("changed", boolToInt(changed));
        values.put("synced_at", nowSql());
        int updated = db.update("improuter_config_state", values, "id = ?", new String[]{"1"});
        // Zero rows updated means no state row exists yet (for example on the first sync), so one
        // is inserted holding just these columns with id 1.
        if (updated == 0) {
            values.put("id", 1);
            db.insertWithOnConflict("improuter_config_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void insertState(SQLiteDatabase db, JSONObject data, String version, boolean active, boolean changed) {
        // The older format's state row; revision, mode, capability and default-printer columns are
        // not set here, so only the v5 path fills them.
        JSONObject settings = data.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        JSONObject template = data.optJSONObject("config_template");
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("improuter_version", safe(version));
        values.put("active", boolToInt(active));
        values.put("changed", boolToInt(changed));
        values.put("config_template_id", optIntAny(template, 0, "id"));
        values.put("config_template_name", optStringAny(template, "", "name"));
        values.put("config_template_is_default", boolToInt(optBooleanAny(template, false, "is_default")));
        values.put("print_orders_enabled_default", boolToInt(optBooleanAny(settings, false, "print_orders_enabled_default")));
        values.put("printer_timeout_ms", optIntAny(settings, 5000, "printer_timeout_ms"));
        values.put("printer_max_retries", optIntAny(settings, 3, "printer_max_retries"));
        values.put("separator_enabled", boolToInt(optBooleanAny(settings, true, KEY_SEPARATOR_ENABLED)));
        // The older path passes its payload object as the root, so a separator PLU placed directly
        // in it is still found.
        String separatorPlu = optSeparatorPluAny(data, settings, template, "999");
        values.put("separator_plu", separatorPlu);
        values.put("synced_at", nowSql());
        db.insertWithOnConflict("improuter_config_state", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // "999" is also the fallback, so the key names of all three source objects are logged to
        // show where the value was expected; an explicit "999" from the server logs the same way.
        if ("999".equals(separatorPlu)) {
            AppLog.d(TAG, "IMPROUTER_SEPARATOR_SYNC raw=" + separatorPlu
                    + " data_keys=" + jsonKeys(data)
                    + " settings_keys=" + jsonKeys(settings)
                    + " template_keys=" + jsonKeys(template));
        } else {
            AppLog.d(TAG, "IMPROUTER_SEPARATOR_SYNC raw=" + separatorPlu);
        }
    }

    private static void saveDocumentFormatSettings(JSONObject format) {
        // Without an activity nothing is written and the previously stored format preferences stay
        // as they were.
        if (Tpv.activity == null) {
            AppLog.d(TAG, "IMPROUTER document format not saved: activity is null");
            return;
        }
        SharedPreferences.Editor editor = Prefs.get(Tpv.activity.getApplicationContext()).edit();
        // A null format resets all five keys so readers see no format rather than a stale one.
        if (format == null) {
            editor.putString(KEY_DOCUMENT_FORMAT_JSON, "");
            editor.putString(KEY_DOCUMENT_FORMAT_TICKETFORMAT_ID, "0");
            editor.putString(KEY_DOCUMENT_FORMAT_NAME, "");
            editor.putString(KEY_DOCUMENT_FORMAT_PRINTER_ID, "0");
            editor.putString(KEY_DOCUMENT_FORMAT_TICKETTEXT_ID, "0");
            AppLog.d(TAG, "IMPROUTER_SYNC_DOCUMENT_FORMAT empty");
        } else {
            // Tries "ticketformat_id", then "ticket_format_id", then "id"; the v5 mapping puts
            // ticketformat_id first, so it wins over the row's own id.
            int ticketformatId = optIntAny(format, 0, "ticketformat_id", "ticket_format_id", "id");
            String formatName = optStringAny(format, "", "name", "ticketformat_name", "ticket_format_name");
            // Printer id aliases are tried in order, and the first numeric one wins; 0 when none
            // is present.
            int printerId = optIntAny(format, 0,
                    "printer_id",
                    "improuter_printer_id",
                    "document_printer_id",
                    "tpv_printer_id",
                    "terminal_printer_id");
            int ticketTextId = optIntAny(format, 0,
                    "tickettext_id",
                    "ticket_text_id");
            editor.putString(KEY_DOCUMENT_FORMAT_JSON, format.toString());
            editor.putString(KEY_DOCUMENT_FORMAT_TICKETFORMAT_ID, String.valueOf(ticketformatId));
            editor.putString(KEY_DOCUMENT_FORMAT_NAME, formatName);
            editor.putString(KEY_DOCUMENT_FORMAT_PRINTER_ID, String.valueOf(printerId));
            editor.putString(KEY_DOCUMENT_FORMAT_TICKETTEXT_ID, String.valueOf(ticketTextId));
            AppLog.d(TAG, "IMPROUTER_SYNC_DOCUMENT_FORMAT"
                    + " ticketformat_id=" + ticketformatId
                    + " tickettext_id=" + ticketTextId
                    + " name=" + formatName
                    + " printer_id=" + printerId
                    + " keys=" + jsonKeys(format)
                    + " cabeceraLen=" + safe(format.optString("cabecera", "")).length()
                    + " cuelloLen=" + safe(format.optString("cuello", "")).length()
                    + " lineaLen=" + safe(format.optString("linea", "")).length()
                    + " finalLen=" + safe(format.optString("final", "")).length());
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // as SharedPreferences does.
        editor.apply();
    }

    private static void insertPrinters(SQLiteDatabase db, JSONArray rows) throws JSONException {
        // Each printer row is logged as received, then its backup id and four column widths are
        // resolved before the insert.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            logSyncedPrinterColumnsReceived(row);
            int backupPrinterId = optBackupPrinterId(row);
            AppLog.d(TAG, "IMPROUTER_SYNC_PRINTER_BACKUP_RECEIVED"
                    + " printer_id=" + optIntAny(row, 0, "id")
                    + " printer=" + optStringAny(row, "", "name")
                    + " raw=" + backupPrinterValueDebug(row)
                    + " parsed_backup_id=" + backupPrinterId);
            // Base small-font width defaults to 42 columns when no alias key holds a positive
            // value directly or inside a nested columns object.
            int letrap = optPrinterColumn(row, 42,
                    "length_letraP",
                    "length_letrap",
                    "effective_length_letraP",
                    "effective_length_letrap",
                    "letrap_columns",
                    "letrap_chars",
                    "letrap_characters",
                    "letrap_caracteres",
                    "letra_p_columns",
                    "letra_p_chars",
                    "letra_p_caracteres",
                    "chars_letrap",
                    "characters_letrap",
                    "caracteres_letrap",
                    "columns_letrap",
                    "columns_letra_p",
                    "printer_letrap_chars",
                    "letrap");
            // Base large-font width defaults to 32 columns under the same rules.
            int letrag = optPrinterColumn(row, 32,
                    "length_letraG",
                    "length_letrag",
                    "effective_length_letraG",
                    "effective_length_letrag",
                    "letrag_columns",
                    "letrag_chars",
                    "letrag_characters",
                    "letrag_caracteres",
                    "letra_g_columns",
                    "letra_g_chars",
                    "letra_g_caracteres",
                    "chars_letrag",
                    "characters_letrag",
                    "caracteres_letrag",
                    "columns_letrag",
                    "columns_letra_g",
                    "printer_letrag_chars",
                    "letrag");
            // The wide variants default to half of the resolved base width, not half the fixed
            // default; with nothing sent the four widths are 42, 32, 21 and 16, and a sent letrap
            // of 48 gives letrapw 24.
            int letrapw = optPrinterColumn(row, halfColumns(letrap),
                    "length_letraPW",
                    "length_letrapw",
                    "effective_length_letraPW",
                    "effective_length_letrapw",
                    "letrapw_columns",
                    "letrapw_chars",
                    "letrapw_characters",
                    "letrapw_caracteres",
                    "letra_pw_columns",
                    "letra_pw_chars",
                    "letra_pw_caracteres",
                    "letra_p_w_columns",
                    "letra_p_w_chars",
                    "letra_p_w_caracteres",
                    "chars_letrapw",
                    "characters_letrapw",
                    "caracteres_letrapw",
                    "columns_letrapw",
                    "columns_letra_pw",
                    "printer_letrapw_chars",
                    "letrapw");
            int letragw = optPrinterColumn(row, halfColumns(letrag),
                    "length_letraGW",
                    "length_letragw",
                    "effective_length_letraGW",
                    "effective_length_letragw",
                    "letragw_columns",
                    "letragw_chars",
                    "letragw_characters",
                    "letragw_caracteres",
                    "letra_gw_columns",
                    "letra_gw_chars",
                    "letra_gw_caracteres",
                    "letra_g_w_columns",
                    "letra_g_w_chars",
                    "letra_g_w_caracteres",
                    "chars_letragw",
                    "characters_letragw",
                    "caracteres_letragw",
                    "columns_letragw",
                    "columns_letra_gw",
                    "printer_letragw_chars",
                    "letragw");

            ContentValues values = new ContentValues();
            values.put("id", optIntAny(row, 0, "id"));
            values.put("name", optStringAny(row, "", "name"));
            values.put("ip", optStringAny(row, "", "ip"));
            // Port defaults to 9100 and is_totals to true when the row omits them.
            values.put("port", optIntAny(row, 9100, "port"));
            values.put("letrap_columns", letrap);
            values.put("letrag_columns", letrag);
            values.put("letrapw_columns", letrapw);
            values.put("letragw_columns", letragw);
            values.put("is_totals", boolToInt(optBooleanAny(row, true, "is_totals")));
            // 0 here means no backup printer was found under any of BACKUP_PRINTER_ID_KEYS.
            values.put("backup_printer_id", backupPrinterId);
            values.put("is_check_status_before_print", boolToInt(optIsCheckStatusBeforePrint(row)));
            values.put("source", optStringAny(row, "", "source"));
            // The v5 printer "key" is stored as printer_key; the ticket format id accepts either
            // spelling.
            values.put("printer_key", optStringAny(row, "", "key"));
            values.put("ticketformat_id", optIntAny(row, 0, "ticketformat_id", "ticket_format_id"));
            values.put("document_format_key", optStringAny(row, "", "document_format_key"));
            values.put("document_format_source", optStringAny(row, "", "document_format_source"));
            db.insertWithOnConflict("improuter_printers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            logSyncedPrinterColumnsSaved(row, letrap, letrag, letrapw, letragw);
            logSyncedPrinterColumns(row, letrap, letrag, letrapw, letragw);
        }
    }

    private static void insertCashDrawers(SQLiteDatabase db, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("id", optIntAny(row, 0, "id"));
            // printer_id falls back to "improuter_printer_id"; 0 when neither is present.
            values.put("printer_id", optIntAny(row, 0, "printer_id", "improuter_printer_id"));
            values.put("name", optStringAny(row, "", "name"));
            values.put("main_drawer_command", optStringAny(row, "", "main_drawer_command"));
            values.put("secondary_drawer_command", optStringAny(row, "", "secondary_drawer_command"));
            db.insertWithOnConflict("improuter_cash_drawers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void insertOrderFormats(SQLiteDatabase db, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            // Text fields default to "" so the row is always complete even for sparse replies.
            values.put("id", optIntAny(row, 0, "id"));
            values.put("name", optStringAny(row, "", "name"));
            values.put("title", optStringAny(row, "", "title"));
            values.put("body", optStringAny(row, "", "body"));
            values.put("footer", optStringAny(row, "", "footer"));
            values.put("additives_title", optStringAny(row, "", "additives_title"));
            values.put("additives_body", optStringAny(row, "", "additives_body"));
            values.put("additives_footer", optStringAny(row, "", "additives_footer"));
            db.insertWithOnConflict("improuter_order_formats", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void insertSendTemplates(SQLiteDatabase db, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("id", optIntAny(row, 0, "id"));
            values.put("name", optStringAny(row, "", "name"));
            // is_no_print defaults to false, stored as 0.
            values.put("is_no_print", boolToInt(optBooleanAny(row, false, "is_no_print")));
            db.insertWithOnConflict("improuter_send_templates", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void insertSendActions(SQLiteDatabase db, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("id", optIntAny(row, 0, "id"));
            // Each reference id accepts a plain name or an improuter_-prefixed alias, first match
            // wins, else 0.
            values.put("send_template_id", optIntAny(row, 0, "send_template_id", "improuter_send_template_id"));
            values.put("printer_id", optIntAny(row, 0, "printer_id", "improuter_printer_id"));
            values.put("order_format_id", optIntAny(row, 0, "order_format_id", "improuter_order_format_id"));
            db.insertWithOnConflict("improuter_send_actions", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static void insertSendOperations(SQLiteDatabase db, JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("id", optIntAny(row, 0, "id"));
            // pos_id falls back to "tpv_id" and from_table_number to "table_number";
            // to_table_number is 0 when absent.
            values.put("pos_id", optIntAny(row, 0, "pos_id", "tpv_id"));
            values.put("from_table_number", optIntAny(row, 0, "from_table_number", "table_number"));
            values.put("to_table_number", optIntAny(row, 0, "to_table_number"));
            // plu and category accept upper-case keys, and category also "familia"; numeric JSON
            // values become text.
            values.put("plu", optStringAny(row, "", "plu", "PLU"));
            values.put("category", optStringAny(row, "", "category", "CATEGORY", "familia"));
            values.put("send_template_id", optIntAny(row, 0, "send_template_id", "improuter_send_template_id"));
            db.insertWithOnConflict("improuter_send_operations", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * v5Keys switches the two printer destinations from raw ids to ruleDestination's key
     * translation.
     */
    private static void insertTableDocumentPrintRules(SQLiteDatabase db, JSONArray rows, boolean v5Keys) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("id", optIntAny(row, 0, "id"));
            values.put("from_table_number", optIntAny(row, 0, "from_table_number"));
            values.put("to_table_number", optIntAny(row, 0, "to_table_number"));
            values.put("totals_printer_id", ruleDestination(row, v5Keys, "totals_printer_id", "totals_printer_key"));
            values.put("proforma_printer_id", ruleDestination(row, v5Keys, "proforma_printer_id", "proforma_printer_key"));
            db.insertWithOnConflict("improuter_table_document_print_rules", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    // v5 rules: 0 = use the configured Android printer, -1 = let the user select a printer.
    private static int ruleDestination(JSONObject row, boolean v5Keys, String idKey, String keyKey) {
        // The numeric id is read first because every v5 key miss falls back to it.
        int id = optIntAny(row, 0, idKey);
        // Older format: the raw numeric id is stored, including 0 when absent.
        if (!v5Keys) {
            return id;
        }
        String key = optStringAny(row, "", keyKey);
        // Keys are compared exactly, so case or spacing differences fall through to the numeric
        // id.
        if (key.equals(V5_RULE_KEY_ANDROID_CONFIGURED)) {
            return 0;
        }
        if (key.equals(V5_RULE_KEY_ANDROID_SELECT)) {
            return -1;
        }
        // "improuter_printer:12" yields 12; a non-numeric or non-positive suffix such as
        // "improuter_printer:0" is ignored and the numeric id below is used.
        if (key.startsWith("improuter_printer:")) {
            try {
                int printerId = Integer.parseInt(key.substring("improuter_printer:".length()).trim());
                if (printerId > 0) {
                    return printerId;
                }
            } catch (Exception ignored) {
            }
        }
        // Without a usable key, numeric -1 becomes 0 and -2 becomes -1, matching the key meanings;
        // any other id, such as 5, is stored unchanged.
        if (id == -1) {
            return 0;
        }
        if (id == -2) {
            return -1;
        }
        return id;
    }

    private static void deleteConfigTables(SQLiteDatabase db) {
        // Deletes all rows from each listed table; it runs inside the caller's transaction, so a
        // later failure restores them.
        for (int i = 0; i < CONFIG_TABLES.length; i++) {
            db.delete(CONFIG_TABLES[i], null, null);
        }
    }

    /**
     * Debug dump of the stored printer widths, called only on the unchanged older path, where the
     * tables were not rewritten.
     */
    private static void logStoredPrinterColumns(SQLiteDatabase db, String reason) {
        Cursor c = null;
        try {
            // Results are ordered by id so successive dumps line up.
            c = db.rawQuery("SELECT id, name, ip, port, letrap_columns, letrag_columns, letrapw_columns, letragw_columns, backup_printer_id, is_check_status_before_print FROM "
                    + "improuter_printers ORDER BY id", null);
            int count = 0;
            while (c != null && c.moveToNext()) {
                count++;
                AppLog.d(TAG, "IMPROUTER_SYNC_PRINTER_SIZES_STORED"
                        + " reason=" + safe(reason)
                        + " id=" + c.getInt(0)
                        + " name=" + safe(c.getString(1))
                        + " ip=" + safe(c.getString(2))
                        + " port=" + c.getInt(3)
                        + " stored={letrap_columns=" + c.getInt(4)
                        + ", letrag_columns=" + c.getInt(5)
                        + ", letrapw_columns=" + c.getInt(6)
                        + ", letragw_columns=" + c.getInt(7)
                        + ", backup_printer_id=" + c.getInt(8)
                        + ", is_check_status_before_print=" + c.getInt(9) + "}");
            }
            // The count logged is the number of rows read, 0 when the table is empty.
            AppLog.d(TAG, "IMPROUTER_SYNC_PRINTER_SIZES_STORED_DONE reason=" + safe(reason) + " printers=" + count);
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot log stored IMPROUTER printer sizes", ex);
        } finally {
            close(c);
        }
    }

    /**
     * Self-join on improuter_printers resolves each backup id to the backup's name and address
     * without a second query.
     */
    private static void logStoredPrinterBackups(SQLiteDatabase db, String reason) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT p.id, p.name, p.backup_printer_id, b.name, b.ip, b.port"
                    + " FROM improuter_printers p"
                    + " LEFT JOIN improuter_printers b ON b.id = p.backup_printer_id"
                    + " ORDER BY p.id", null);
            while (c != null && c.moveToNext()) {
                int printerId = c.getInt(0);
                String printerName = safe(c.getString(1));
                int backupId = c.getInt(2);
                // Resolved needs a positive id and a non-null joined name, so a backup row whose
                // name is null is also reported as missing_target.
                boolean resolved = backupId > 0 && !c.isNull(3);
                // Three outcomes: backup id 0 or less is not_configured, a found target is
                // resolved, otherwise missing_target, which is logged at warning level.
                String relation = backupId <= 0 ? "not_configured" : resolved ? "resolved" : "missing_target";
                String line = "IMPROUTER_SYNC_PRINTER_BACKUP_RESOLVED"
                        + " reason=" + safe(reason)
                        + " printer_id=" + printerId
                        + " printer=" + printerName
                        + " backup_id=" + backupId
                        + " backup=" + (resolved ? safe(c.getString(3)) : "")
                        + " backup_address=" + (resolved ? safe(c.getString(4)) + ":" + c.getInt(5) : "")
                        + " relation=" + relation;
                if ("missing_target".equals(relation)) {
                    AppLog.w(TAG, line);
                } else {
                    AppLog.d(TAG, line);
                }
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot log stored IMPROUTER printer backups", ex);
        } finally {
            close(c);
        }
    }

    /**
     * Unlike currentRevision, this does not wrap the value in safe(), but a null column already
     * returns "".
     */
    private static String currentVersion(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT improuter_version FROM improuter_config_state WHERE id = 1 LIMIT 1", null);
            if (c == null || !c.moveToFirst()) {
                return "";
            }
            return c.isNull(0) ? "" : c.getString(0);
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER current version", ex);
            return "";
        } finally {
            close(c);
        }
    }

    private static JSONArray optArray(JSONObject obj, String key) {
        // Never returns null: a null object, a missing key or a non-array value all give a new
        // empty array, so callers can loop and call length() without checks.
        if (obj == null) {
            return new JSONArray();
        }
        JSONArray array = obj.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Returns the first key that is present, non-null and numeric; numbers are truncated (3.9
     * gives 3), strings are trimmed and parsed (" 12 " gives 12), and unparseable text such as
     * "12.5" is skipped in favour of the next key.
     */
    private static int optIntAny(JSONObject obj, int defaultValue, String... keys) {
        if (obj == null) {
            return defaultValue;
        }
        for (int i = 0; i < keys.length; i++) {
            if (!obj.has(keys[i]) || obj.isNull(keys[i])) {
                continue;
            }
            Object value = obj.opt(keys[i]);
            if (value instanceof Number) {
                return ((Number) value).intValue();
            }
            try {
                return Integer.parseInt(String.valueOf(value).trim());
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    private static int optPrinterColumn(JSONObject obj, int defaultValue, String... keys) {
        // Integer.MIN_VALUE marks "not found"; zero and negative values are treated the same, so a
        // sent width of 0 falls through to the nested lookup and then the default.
        int value = optIntAny(obj, Integer.MIN_VALUE, keys);
        if (value > 0) {
            return value;
        }

        String[] objectKeys = new String[]{
                "columns",
                "chars",
                "characters",
                "caracteres",
                "font_columns",
                "font_chars",
                "printer_columns",
                "printer_chars",
                "letras",
                "letter_columns"
        };
        // The same alias keys are then searched one level down inside each listed object, so
        // {"columns":{"letrap":48}} gives 48.
        for (int i = 0; i < objectKeys.length; i++) {
            JSONObject nested = obj == null ? null : obj.optJSONObject(objectKeys[i]);
            value = optIntAny(nested, Integer.MIN_VALUE, keys);
            if (value > 0) {
                return value;
            }
        }

        // The result is always at least 1, even if a caller passes a non-positive default.
        return defaultValue > 0 ? defaultValue : 1;
    }

    private static int optBackupPrinterId(JSONObject obj) {
        // 0 means no backup was found.
        return optIntAny(obj, 0, BACKUP_PRINTER_ID_KEYS);
    }

    private static String backupPrinterValueDebug(JSONObject obj) {
        // Shows the first present backup key and its raw value even when that value is not
        // numeric, or "missing" when none is present.
        String value = columnValueDebug(obj, "", BACKUP_PRINTER_ID_KEYS);
        return value.equals("") ? "missing" : value;
    }

    private static boolean optIsCheckStatusBeforePrint(JSONObject obj) {
        // Defaults to true, so printers are marked for a status check unless the row explicitly
        // disables it under one of these keys.
        return optBooleanAny(obj, true,
                "is_check_status_before_print",
                "check_status_before_print",
                "consultar_estado_impresora",
                "query_printer_status",
                "printer_status_check",
                "status_check_enabled",
                "check_printer_status",
                "consultar_estado");
    }

    private static int halfColumns(int columns) {
        // Integer division with a floor of 1: 42 gives 21, 33 gives 16, and 1 gives 1.
        return Math.max(1, columns / 2);
    }

    /**
     * Logs the whole row JSON, not only the size fields.
     */
    private static void logSyncedPrinterColumnsReceived(JSONObject row) {
        AppLog.d(TAG, "IMPROUTER_SYNC_PRINTER_SIZES_RECEIVED"
                + " id=" + optIntAny(row, 0, "id")
                + " name=" + optStringAny(row, "", "name")
                + " ip=" + optStringAny(row, "", "ip")
                + " port=" + optIntAny(row, 9100, "port")
                + " keys=" + jsonKeys(row)
                + " json=" + safe(row != null ? row.toString() : ""));
    }

    /**
     * Recomputes the backup id and status-check flag from the row rather than taking the stored
     * values.
     */
    private static void logSyncedPrinterColumnsSaved(JSONObject row, int letrap, int letrag, int letrapw, int letragw) {
        AppLog.d(TAG, "IMPROUTER_SYNC_PRINTER_SIZES_SAVED"
                + " id=" + optIntAny(row, 0, "id")
                + " name=" + optStringAny(row, "", "name")
                + " ip=" + optStringAny(row, "", "ip")
                + " port=" + optIntAny(row, 9100, "port")
                + " saved={letrap_columns=" + letrap
                + ", letrag_columns=" + letrag
                + ", letrapw_columns=" + letrapw
                + ", letragw_columns=" + letragw
                + ", backup_printer_id=" + optBackupPrinterId(row)
                + ", is_check_status_before_print=" + boolToInt(optIsCheckStatusBeforePrint(row)) + "}");
    }

    /**
     * The "effective" section only repeats the four resolved widths under variant names; no
     * additional values are computed.
     */
    private static void logSyncedPrinterColumns(JSONObject row, int letrap, int letrag, int letrapw, int letragw) {
        AppLog.d(TAG, "IMPROUTER_SYNC_PRINTER_COLUMNS"
                + " id=" + optIntAny(row, 0, "id")
                + " name=" + optStringAny(row, "", "name")
                + " ip=" + optStringAny(row, "", "ip")
                + " port=" + optIntAny(row, 9100, "port")
                + " keys=" + jsonKeys(row)
                + " raw={letrap=" + printerColumnDebug(row,
                "length_letraP",
                "length_letrap",
                "effective_length_letraP",
                "effective_length_letrap",
                "letrap_columns",
                "letrap_chars",
                "letrap_characters",
                "letrap_caracteres",
                "letra_p_columns",
                "letra_p_chars",
                "letra_p_caracteres",
                "chars_letrap",
                "characters_letrap",
                "caracteres_letrap",
                "columns_letrap",
                "columns_letra_p",
                "printer_letrap_chars",
                "letrap")
                + ", letrag=" + printerColumnDebug(row,
                "length_letraG",
                "length_letrag",
                "effective_length_letraG",
                "effective_length_letrag",
                "letrag_columns",
                "letrag_chars",
                "letrag_characters",
                "letrag_caracteres",
                "letra_g_columns",
                "letra_g_chars",
                "letra_g_caracteres",
                "chars_letrag",
                "characters_letrag",
                "caracteres_letrag",
                "columns_letrag",
                "columns_letra_g",
                "printer_letrag_chars",
                "letrag")
                + ", letrapw=" + printerColumnDebug(row,
                "length_letraPW",
                "length_letrapw",
                "effective_length_letraPW",
                "effective_length_letrapw",
                "letrapw_columns",
                "letrapw_chars",
                "letrapw_characters",
                "letrapw_caracteres",
                "letra_pw_columns",
                "letra_pw_chars",
                "letra_pw_caracteres",
                "letra_p_w_columns",
                "letra_p_w_chars",
                "letra_p_w_caracteres",
                "chars_letrapw",
                "characters_letrapw",
                "caracteres_letrapw",
                "columns_letrapw",
                "columns_letra_pw",
                "printer_letrapw_chars",
                "letrapw")
                + ", letragw=" + printerColumnDebug(row,
                "length_letraGW",
                "length_letragw",
                "effective_length_letraGW",
                "effective_length_letragw",
                "letragw_columns",
                "letragw_chars",
                "letragw_characters",
                "letragw_caracteres",
                "letra_gw_columns",
                "letra_gw_chars",
                "letra_gw_caracteres",
                "letra_g_w_columns",
                "letra_g_w_chars",
                "letra_g_w_caracteres",
                "chars_letragw",
                "characters_letragw",
                "caracteres_letragw",
                "columns_letragw",
                "columns_letra_gw",
                "printer_letragw_chars",
                "letragw")
                + "}"
                + " base={letrap=" + letrap
                + ", letrag=" + letrag
                + ", letrapw=" + letrapw
                + ", letragw=" + letragw
                + "}"
                + " effective={letrap=" + letrap
                + ", letraph=" + letrap
                + ", letrapu=" + letrap
                + ", letrapuh=" + letrap
                + ", letrapw=" + letrapw
                + ", letraphw=" + letrapw
                + ", letrapuw=" + letrapw
                + ", letrapuhw=" + letrapw
                + ", letrag=" + letrag
                + ", letragh=" + letrag
                + ", letragu=" + letrag
                + ", letraguh=" + letrag
                + ", letragw=" + letragw
                + ", letraghw=" + letragw
                + ", letraguw=" + letragw
                + ", letraguhw=" + letragw + "}");
    }

    /**
     * Follows the same lookup order as optPrinterColumn but reports the first present key, so it
     * can name a key whose value 0 or text was rejected there.
     */
    private static String printerColumnDebug(JSONObject obj, String... keys) {
        String direct = columnValueDebug(obj, "", keys);
        if (!direct.equals("")) {
            return direct;
        }
        String[] objectKeys = new String[]{
                "columns",
                "chars",
                "characters",
                "caracteres",
                "font_columns",
                "font_chars",
                "printer_columns",
                "printer_chars",
                "letras",
                "letter_columns"
        };
        for (int i = 0; i < objectKeys.length; i++) {
            JSONObject nested = obj == null ? null : obj.optJSONObject(objectKeys[i]);
            // Nested hits are prefixed with the container name, for example "columns.letrap=48".
            String nestedDebug = columnValueDebug(nested, objectKeys[i] + ".", keys);
            if (!nestedDebug.equals("")) {
                return nestedDebug;
            }
        }
        return "missing";
    }

    /**
     * Returns "" when nothing is found, which callers turn into "missing".
     */
    private static String columnValueDebug(JSONObject obj, String prefix, String... keys) {
        if (obj == null || keys == null) {
            return "";
        }
        for (int i = 0; i < keys.length; i++) {
            if (obj.has(keys[i]) && !obj.isNull(keys[i])) {
                return safe(prefix) + keys[i] + "=" + obj.opt(keys[i]);
            }
        }
        return "";
    }

    /**
     * The first present, non-null key wins even when its value is "", so later aliases are not
     * consulted; numbers and booleans come back as text, for example 12 gives "12".
     */
    private static String optStringAny(JSONObject obj, String defaultValue, String... keys) {
        if (obj == null) {
            return defaultValue;
        }
        for (int i = 0; i < keys.length; i++) {
            if (obj.has(keys[i]) && !obj.isNull(keys[i])) {
                return obj.optString(keys[i], defaultValue);
            }
        }
        return defaultValue;
    }

    /**
     * Search order: settings, objects nested in settings, the root, objects nested in the root,
     * the template, objects nested in the template, then the default; the first non-empty result
     * wins.
     */
    private static String optSeparatorPluAny(JSONObject root, JSONObject settings, JSONObject template, String defaultValue) {
        String value = optPluListFromObject(settings, "improuter_separator_plu");
        if (!value.equals("")) {
            return value;
        }
        value = optPluListFromNestedObjects(settings, "improuter_separator_plu");
        if (!value.equals("")) {
            return value;
        }
        value = optPluListFromObject(root, "improuter_separator_plu");
        if (!value.equals("")) {
            return value;
        }
        value = optPluListFromNestedObjects(root, "improuter_separator_plu");
        if (!value.equals("")) {
            return value;
        }
        value = optPluListFromObject(template, "improuter_separator_plu");
        if (!value.equals("")) {
            return value;
        }
        value = optPluListFromNestedObjects(template, "improuter_separator_plu");
        return value.equals("") ? defaultValue : value;
    }

    private static String optPluListFromObject(JSONObject obj, String key) {
        // A present but null value, or a value that reduces to "", counts as absent so the next
        // source is tried.
        if (obj == null || safe(key).trim().equals("") || !obj.has(key) || obj.isNull(key)) {
            return "";
        }
        return pluListValue(obj.opt(key));
    }

    private static String optPluListFromNestedObjects(JSONObject obj, String key) {
        if (obj == null) {
            return "";
        }
        // Only one nesting level is searched, and only under these container names.
        String[] nestedKeys = new String[]{
                "config",
                "configuracion",
                "configuration",
                "improuter_config",
                "improuter_configuration",
                "settings",
                "config_template"
        };
        for (int i = 0; i < nestedKeys.length; i++) {
            String value = optPluListFromObject(obj.optJSONObject(nestedKeys[i]), key);
            if (!value.equals("")) {
                return value;
            }
        }
        return "";
    }

    private static String pluListValue(Object value) {
        // Arrays become a comma-joined list, objects give their plu, PLU, value or
        // improuter_separator_plu field, and anything else becomes trimmed text, so 999 gives
        // "999".
        if (value == null || JSONObject.NULL.equals(value)) {
            return "";
        }
        if (value instanceof JSONArray) {
            return pluListFromArray((JSONArray) value);
        }
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            return optStringAny(obj, "", "plu", "PLU", "value", "improuter_separator_plu");
        }
        return safe(String.valueOf(value)).trim();
    }

    /**
     * Blank items are skipped and nested arrays are flattened recursively; for example ["12", 34,
     * "", {"plu":"56"}] gives "12,34,56".
     */
    private static String pluListFromArray(JSONArray rows) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            String item = pluListValue(rows.opt(i));
            if (safe(item).trim().equals("")) {
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(item.trim());
        }
        return out.toString();
    }

    /**
     * Accepts booleans, numbers (non-zero is true) and the texts true/1/yes/si or false/0/no,
     * ignoring case; other text such as "2" is skipped and the next key tried, while the number 2
     * gives true.
     */
    private static boolean optBooleanAny(JSONObject obj, boolean defaultValue, String... keys) {
        if (obj == null) {
            return defaultValue;
        }
        for (int i = 0; i < keys.length; i++) {
            if (!obj.has(keys[i]) || obj.isNull(keys[i])) {
                continue;
            }
            Object value = obj.opt(keys[i]);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            String text = String.valueOf(value).trim();
            if (text.equalsIgnoreCase("true") || text.equals("1") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("si")) {
                return true;
            }
            if (text.equalsIgnoreCase("false") || text.equals("0") || text.equalsIgnoreCase("no")) {
                return false;
            }
        }
        return defaultValue;
    }

    private static int boolToInt(boolean value) {
        // SQLite columns here store flags as 1 or 0.
        return value ? 1 : 0;
    }

    private static String nowSql() {
        // The fixed-width "yyyy-MM-dd HH:mm:ss" form sorts chronologically when compared as text.
        return DateFormats.now("yyyy-MM-dd HH:mm:ss");
    }

    private static String safe(String value) {
        // Maps null to "" so string calls and concatenation never meet null.
        return value == null ? "" : value;
    }

    /**
     * Comma-joined key names in the JSONObject's iteration order, or "" for null; used only in log
     * lines.
     */
    private static String jsonKeys(JSONObject obj) {
        if (obj == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(keys.next());
        }
        return out.toString();
    }

    private static void close(Cursor c) {
        // Null-tolerant, because every query above may leave the cursor null when rawQuery throws.
        if (c != null) {
            c.close();
        }
    }
}
