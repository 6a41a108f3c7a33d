package pos.bralato.testcontrol;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Xml;

import controles.Tpv;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.ImpRouterManager;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.localsync.LocalCloudProxyManager;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.virtuapos.DatabaseSchemaManager;

/**
 * Stateless holder of static entry points; all state lives in Globals, SharedPreferences and the
 * managers it calls.
 */
public final class TestConfigController {

    /**
     * JSON field names used both in apply requests and in snapshot responses; each request key
     * must also appear in ALLOWED_KEYS.
     */
    private static final String KEY_ASYNC_SALE_SEND = "async_sale_send";
    private static final String KEY_LOCAL_TABLE_SYNC = "local_table_sync";
    private static final String KEY_LOCAL_PRIMARY = "local_primary";
    private static final String KEY_CLOUD_ROUTE = "cloud_route";
    private static final String KEY_ALLOW_CLOSE_SALE = "allow_close_sale";
    private static final String KEY_ALLOW_CLOSE_TABLE = "allow_close_table";
    private static final String KEY_REQUIRE_PAYMENT_BUTTON = "require_payment_method_button";
    private static final String KEY_PRINT_TICKETS = "print_tickets";
    private static final String KEY_PRINT_COMMANDS = "print_commands";
    private static final String KEY_DOCUMENTS_TO_SCREEN = "documents_to_screen";
    private static final String KEY_DOCUMENT_PRINT_MODE = "document_print_mode";
    private static final String KEY_DOCUMENT_PRINT_DESTINATION = "document_print_destination";
    private static final String KEY_NETWORK_PRINTER_IP = "network_printer_ip";
    private static final String KEY_NETWORK_PRINTER_PORT = "network_printer_port";
    private static final String KEY_OPEN_CASH_DRAWER = "open_cash_drawer";
    private static final String KEY_LICENSE_MODE = "license_mode";
    private static final String KEY_LICENSE_EXPIRE_DATE = "license_expire_date";
    private static final String KEY_MAX_TABLE_NUMBER = "max_table_number";
    private static final String KEY_SCREEN_LAYOUT = "screen_layout";
    private static final String KEY_MODERN_BUTTON_STYLE = "modern_button_style";
    private static final String KEY_MODERN_VISOR_STYLE = "modern_visor_style";
    private static final String KEY_SHOW_ONLY_ACTIVE_TABLES = "show_only_active_tables";
    private static final String KEY_TABLE_QUICK_ACTIONS_FAMILY_ID = "table_quick_actions_family_id";
    private static final String KEY_VERIFACTU_ACTIVE = "verifactu_active";

    /**
     * Public print-mode names; rawPrintMode maps them to the stored codes "2", "8", "5" and "6",
     * and printModeName maps them back.
     */
    private static final String PRINT_MODE_NONE = "no_print";
    private static final String PRINT_MODE_LOCAL = "local_format";
    private static final String PRINT_MODE_WEB_QR = "web_qr";
    private static final String PRINT_MODE_WEB_QR_ITEMS = "web_qr_with_items";

    /**
     * Public print-destination names; rawPrintDestination maps them to the stored codes "0", "3",
     * "5", "4" and "2", and printDestinationName maps them back.
     */
    private static final String PRINT_DESTINATION_NONE = "none";
    private static final String PRINT_DESTINATION_ANDROID = "android";
    private static final String PRINT_DESTINATION_NETWORK = "network";
    private static final String PRINT_DESTINATION_IMPROUTER = "improuter";
    private static final String PRINT_DESTINATION_PAYMENT = "payment_terminal";
    /**
     * Only these two layout names pass validation; both map onto the single
     * opt_montar_pantalla_horizontal flag.
     */
    private static final String SCREEN_LAYOUT_VERTICAL = "vertical";
    private static final String SCREEN_LAYOUT_HORIZONTAL = "horizontal";

    /**
     * Whitelist of request keys: validateRequest rejects a body holding any key outside this set
     * with unknown_config_keys, so a new setting needs an entry here before apply will accept it.
     */
    private static final Set<String> ALLOWED_KEYS = new HashSet<String>(Arrays.asList(
            KEY_ASYNC_SALE_SEND,
            KEY_LOCAL_TABLE_SYNC,
            KEY_LOCAL_PRIMARY,
            KEY_CLOUD_ROUTE,
            KEY_ALLOW_CLOSE_SALE,
            KEY_ALLOW_CLOSE_TABLE,
            KEY_REQUIRE_PAYMENT_BUTTON,
            KEY_PRINT_TICKETS,
            KEY_PRINT_COMMANDS,
            KEY_DOCUMENTS_TO_SCREEN,
            KEY_DOCUMENT_PRINT_MODE,
            KEY_DOCUMENT_PRINT_DESTINATION,
            KEY_NETWORK_PRINTER_IP,
            KEY_NETWORK_PRINTER_PORT,
            KEY_OPEN_CASH_DRAWER,
            KEY_LICENSE_MODE,
            KEY_LICENSE_EXPIRE_DATE,
            KEY_MAX_TABLE_NUMBER,
            KEY_SCREEN_LAYOUT,
            KEY_MODERN_BUTTON_STYLE,
            KEY_MODERN_VISOR_STYLE,
            KEY_SHOW_ONLY_ACTIVE_TABLES,
            KEY_TABLE_QUICK_ACTIONS_FAMILY_ID,
            KEY_VERIFACTU_ACTIVE
    ));

    /**
     * Keys whose values must parse through parseBoolean; a value such as "maybe" is rejected with
     * invalid_boolean:<key> instead of silently falling back to the current setting in
     * booleanValue.
     */
    private static final Set<String> BOOLEAN_KEYS = new HashSet<String>(Arrays.asList(
            KEY_ASYNC_SALE_SEND,
            KEY_LOCAL_TABLE_SYNC,
            KEY_LOCAL_PRIMARY,
            KEY_ALLOW_CLOSE_SALE,
            KEY_ALLOW_CLOSE_TABLE,
            KEY_REQUIRE_PAYMENT_BUTTON,
            KEY_PRINT_TICKETS,
            KEY_PRINT_COMMANDS,
            KEY_DOCUMENTS_TO_SCREEN,
            KEY_OPEN_CASH_DRAWER,
            KEY_MODERN_BUTTON_STYLE,
            KEY_MODERN_VISOR_STYLE,
            KEY_SHOW_ONLY_ACTIVE_TABLES,
            KEY_VERIFACTU_ACTIVE
    ));

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private TestConfigController() {
    }

    /**
     * Returns ok=true plus every setting and some read-only status fields (license, identity,
     * pending sales, database readiness). Fields named by KEY_ constants use the same names and
     * value forms that apply accepts, for example print modes as names rather than codes.
     */
    public static JSONObject snapshot(Context ctx) {
        JSONObject out = new JSONObject();
        try {
            SharedPreferences prefs = Prefs.get(ctx);
            out.put("ok", true);
            out.put(KEY_ASYNC_SALE_SEND, Globals.send_back);
            out.put(KEY_LOCAL_TABLE_SYNC, Globals.sync_local_tables);
            out.put(KEY_LOCAL_PRIMARY, Globals.sync_local_tables_primary);
            out.put(KEY_CLOUD_ROUTE, prefs.getString("preference_cloud_route", "direct"));
            out.put(KEY_ALLOW_CLOSE_SALE, Globals.optCerrarVenta);
            out.put(KEY_ALLOW_CLOSE_TABLE, Globals.optCerrarVentaMesa);
            out.put(KEY_REQUIRE_PAYMENT_BUTTON, Globals.optCerrarVentaPayment);
            out.put(KEY_PRINT_TICKETS, Globals.optPrintTickets);
            out.put(KEY_PRINT_COMMANDS, Globals.optPrintCommands);
            out.put(KEY_DOCUMENTS_TO_SCREEN, Tpv.isDocumentsToScreenActive());
            out.put(KEY_DOCUMENT_PRINT_MODE, printModeName(Globals.preferencesHowToPrint));
            out.put(KEY_DOCUMENT_PRINT_DESTINATION, printDestinationName(Globals.preferencesWhereToPrint));
            out.put(KEY_NETWORK_PRINTER_IP, prefs.getString("preferencesNetworkPrinterIp", "").trim());
            // The port is stored as a string; a missing or unparsable value such as "abc" reports
            // as 9100.
            out.put(KEY_NETWORK_PRINTER_PORT, intValue(prefs.getString("preferencesNetworkPrinterPort", String.valueOf(9100)), 9100));
            out.put(KEY_OPEN_CASH_DRAWER, Globals.optImpRouterSendCashDrawer);
            out.put(KEY_LICENSE_MODE, AutonoposLicensePolicy.currentMode());
            out.put(KEY_LICENSE_EXPIRE_DATE, safe(Globals.expireDate));
            out.put("license_expired", AutonoposLicensePolicy.isCurrentLicenseExpired());
            out.put("software_flavor", "base");
            out.put("autonopos_lite", AutonoposLicensePolicy.isLite());
            out.put(KEY_MAX_TABLE_NUMBER, Globals.Opt_Maximo_Numero_mesa);
            // The boolean layout flag is reported as "horizontal" or "vertical", the same words
            // validateRequest accepts.
            out.put(KEY_SCREEN_LAYOUT, Globals.opt_montar_pantalla_horizontal ? SCREEN_LAYOUT_HORIZONTAL : SCREEN_LAYOUT_VERTICAL);
            out.put(KEY_MODERN_BUTTON_STYLE, Globals.useModernButtonStyle(ctx));
            out.put(KEY_MODERN_VISOR_STYLE, Globals.useModernVisorStyle(ctx));
            out.put(KEY_SHOW_ONLY_ACTIVE_TABLES, Globals.opt_VerMesasSoloActivas);
            out.put(KEY_VERIFACTU_ACTIVE, Globals.veriFactuActive);
            out.put("modern_style_locked", AutonoposLicensePolicy.isAutonoposBuild());
            out.put(KEY_TABLE_QUICK_ACTIONS_FAMILY_ID, Globals.tableQuickActionsFamilyId);
            // Looks up the family's name in the database; an id of 0 or less, or an id with no
            // matching row, gives "".
            out.put("table_quick_actions_family_name", familyName(Globals.tableQuickActionsFamilyId));
            out.put("effective_max_table_number", AutonoposLicensePolicy.effectiveMaxTableNumber(Globals.Opt_Maximo_Numero_mesa));
            // The local document format can only be checked with an Activity; a plain Context
            // reports false.
            out.put("local_document_format_available", ctx instanceof Activity && ImpRouterLocalDocumentManager.hasDocumentFormat((Activity) ctx));
            out.put("cloud_connected", Globals.versionCloudConnected);
            out.put("terminal_mode", LocalCloudProxyManager.describeTerminalMode(ctx));
            out.put("world_id", safe(Globals.android_world_id));
            out.put("tpv_id", safe(Globals.android_idtpv));
            out.put("device_uuid", safe(Globals.getVariantAndroidUuid()));
            out.put("device_name", safe(Globals.android_name));
            out.put("pending_sales", Globals.get_tickets_pendientes());
            out.put("database_ready", DatabaseSchemaManager.isReady(DatabaseProvider.get()));
        } catch (Exception ex) {
            // putError overwrites ok with false but keeps the fields already put, so a failure
            // part-way through returns a partial snapshot with an error such as
            // "NullPointerException:<message>".
            putError(out, ex.getClass().getSimpleName() + ":" + safe(ex.getMessage()));
        }
        return out;
    }

    /**
     * Validates the whole body before writing anything, so a rejected request leaves preferences
     * untouched. It returns either an error object or a new snapshot with applied,
     * local_rows_cleared, screen_restart_required, preferences_direct_write and the echoed
     * request.
     */
    public static JSONObject apply(Context ctx, JSONObject body) {
        JSONObject validation = validateRequest(ctx, body);
        if (validation != null) {
            return validation;
        }

        SharedPreferences prefs = Prefs.get(ctx);

        // Values from before the write; they decide whether local table data must be cleared and
        // whether a screen restart is reported.
        boolean oldSyncLocal = Globals.sync_local_tables;
        boolean oldSyncPrimary = Globals.sync_local_tables_primary;
        boolean oldScreenHorizontal = Globals.opt_montar_pantalla_horizontal;
        boolean oldModernButtons = Globals.useModernButtonStyle(ctx);
        boolean oldModernVisor = Globals.useModernVisorStyle(ctx);

        boolean newScreenHorizontal = oldScreenHorizontal;
        if (body.has(KEY_SCREEN_LAYOUT)) {
            // Validation has already restricted the value to horizontal or vertical, so anything
            // but "horizontal" here means vertical.
            newScreenHorizontal = SCREEN_LAYOUT_HORIZONTAL.equals(body.optString(KEY_SCREEN_LAYOUT, "").trim().toLowerCase());
        }
        // On an Autonopos build both modern styles are forced on whatever the body says, which is
        // also why snapshot reports modern_style_locked.
        boolean newModernButtons = AutonoposLicensePolicy.isAutonoposBuild() || booleanValue(body, KEY_MODERN_BUTTON_STYLE, oldModernButtons);
        boolean newModernVisor = AutonoposLicensePolicy.isAutonoposBuild() ? true : booleanValue(body, KEY_MODERN_VISOR_STYLE, oldModernVisor);
        // validateRequest already checked these conversions, so the codes here are never null for
        // a present key; an absent key keeps the current raw code.
        String newPrintMode = body.has(KEY_DOCUMENT_PRINT_MODE) ? rawPrintMode(body.optString(KEY_DOCUMENT_PRINT_MODE, "")) : Globals.preferencesHowToPrint;
        String newPrintDestination = body.has(KEY_DOCUMENT_PRINT_DESTINATION) ? rawPrintDestination(body.optString(KEY_DOCUMENT_PRINT_DESTINATION, "")) : Globals.preferencesWhereToPrint;
        String newNetworkPrinterIp = body.has(KEY_NETWORK_PRINTER_IP) ? body.optString(KEY_NETWORK_PRINTER_IP, "").trim() : prefs.getString("preferencesNetworkPrinterIp", "").trim();
        // The -1 fallback cannot survive to the write, because validation rejects ports outside
        // 1..65535.
        int newNetworkPrinterPort = body.has(KEY_NETWORK_PRINTER_PORT) ? intValue(body.optString(KEY_NETWORK_PRINTER_PORT, ""), -1) : intValue(prefs.getString("preferencesNetworkPrinterPort", String.valueOf(9100)), 9100);

        boolean newSyncLocal = booleanValue(body, KEY_LOCAL_TABLE_SYNC, oldSyncLocal);
        boolean newSyncPrimary = booleanValue(body, KEY_LOCAL_PRIMARY, oldSyncPrimary);
        // Primary mode depends on local sync, so switching sync off also switches primary off.
        if (!newSyncLocal) {
            newSyncPrimary = false;
        }
        String newCloudRoute = prefs.getString("preference_cloud_route", "direct");
        if (body.has(KEY_CLOUD_ROUTE)) {
            newCloudRoute = body.optString(KEY_CLOUD_ROUTE, newCloudRoute).trim();
        }
        // A chosen route is kept only for a secondary device, that is sync on and primary off; for
        // example sync on and primary on still gives "direct".
        if (!newSyncLocal || newSyncPrimary) {
            newCloudRoute = "direct";
        }

        try {
            int deletedRows = 0;
            // Local table data is cleared only when the primary flag actually flips; a negative
            // row count aborts before any preference is written.
            if (oldSyncPrimary != newSyncPrimary) {
                deletedRows = TableLocalSyncManager.clearLocalTablesData(ctx, "test_config_primary_transition");
                if (deletedRows < 0) {
                    return error("cannot_clear_local_tables");
                }
            }

            // Every managed preference is written whether or not the body names it; an absent key
            // rewrites its current value taken from Globals or the stored preferences.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("preference_send_back", booleanValue(body, KEY_ASYNC_SALE_SEND, Globals.send_back));
            editor.putBoolean("preference_sync_local_tables", newSyncLocal);
            editor.putBoolean("preference_sync_local_tables_primary", newSyncPrimary);
            editor.putString("preference_cloud_route", newCloudRoute);
            editor.putBoolean("prefOptCerrarVenta", booleanValue(body, KEY_ALLOW_CLOSE_SALE, Globals.optCerrarVenta));
            editor.putBoolean("prefOptCerrarVentaMesa", booleanValue(body, KEY_ALLOW_CLOSE_TABLE, Globals.optCerrarVentaMesa));
            editor.putBoolean("prefOptObligaPayment", booleanValue(body, KEY_REQUIRE_PAYMENT_BUTTON, Globals.optCerrarVentaPayment));
            editor.putBoolean("optPrintTickets", booleanValue(body, KEY_PRINT_TICKETS, Globals.optPrintTickets));
            editor.putBoolean("optPrintCommands", booleanValue(body, KEY_PRINT_COMMANDS, Globals.optPrintCommands));
            editor.putString("preferencesHowToPrint", newPrintMode);
            editor.putString("preferencesWhereToPrint", newPrintDestination);
            editor.putString("preferencesNetworkPrinterIp", newNetworkPrinterIp);
            editor.putString("preferencesNetworkPrinterPort", String.valueOf(newNetworkPrinterPort));
            editor.putBoolean("optImpRouterSendCashDrawer", booleanValue(body, KEY_OPEN_CASH_DRAWER, Globals.optImpRouterSendCashDrawer));
            // A license mode reaching here is a validated integer in 0..99; an absent key keeps
            // AutonoposLicensePolicy.currentMode().
            editor.putInt("cur_key_mode", body.has(KEY_LICENSE_MODE) ? intValue(body.optString(KEY_LICENSE_MODE, ""), 0) : AutonoposLicensePolicy.currentMode());
            editor.putString("expireDate", body.has(KEY_LICENSE_EXPIRE_DATE) ? body.optString(KEY_LICENSE_EXPIRE_DATE, "").trim() : safe(Globals.expireDate));
            // The max table number and family id are stored as trimmed strings, not ints.
            editor.putString("Opcion_Maximo_Numero_mesa", body.has(KEY_MAX_TABLE_NUMBER) ? body.optString(KEY_MAX_TABLE_NUMBER, "").trim() : String.valueOf(Globals.Opt_Maximo_Numero_mesa));
            editor.putBoolean("prefPantallaGrande", newScreenHorizontal);
            editor.putBoolean("prefUiModernButtons", newModernButtons);
            editor.putBoolean("prefUiModernVisor", newModernVisor);
            editor.putBoolean("prefVerMesasSoloActivas", booleanValue(body, KEY_SHOW_ONLY_ACTIVE_TABLES, Globals.opt_VerMesasSoloActivas));
            editor.putBoolean("PrefConVeriFactu", booleanValue(body, KEY_VERIFACTU_ACTIVE, Globals.veriFactuActive));
            editor.putString("tableQuickActionsFamilyId", body.has(KEY_TABLE_QUICK_ACTIONS_FAMILY_ID) ? body.optString(KEY_TABLE_QUICK_ACTIONS_FAMILY_ID, "0").trim() : String.valueOf(Globals.tableQuickActionsFamilyId));
            boolean fallbackApplied = false;
            // commit returns false when the write fails; the fallback then writes the map from
            // prefs.getAll() straight to the XML file, and only if that also fails is the request
            // answered with preferences_commit_failed.
            if (!editor.commit()) {
                String fallbackError = writePreferencesInPlace(ctx, prefs.getAll());
                if (fallbackError != null) {
                    return error("preferences_commit_failed:" + fallbackError);
                }
                fallbackApplied = true;
            }
            // Globals are reloaded from the saved preferences so that snapshot and the sync calls
            // below see the new values.
            Globals.loadPreferences(ctx);
            // This flag is not a preference; it is set on Tpv directly after the reload,
            // defaulting to its current state.
            Tpv.setDocumentsToScreenForTest(booleanValue(body, KEY_DOCUMENTS_TO_SCREEN, Tpv.isDocumentsToScreenActive()));

            // Applies the sync settings at runtime. Disabling sync turns off primary mode and
            // forces the direct route; primary mode also forces direct.
            if (!newSyncLocal) {
                TableLocalSyncManager.setLocalPrimaryEnabled(ctx, false);
                LocalCloudProxyManager.forceDirectRoute(ctx, "test_config_local_sync_disabled");
            } else {
                TableLocalSyncManager.setLocalPrimaryEnabled(ctx, newSyncPrimary);
                if (newSyncPrimary) {
                    LocalCloudProxyManager.forceDirectRoute(ctx, "test_config_primary_enabled");
                } else {
                    // Only a secondary rewrites the route, with a separate commit whose result is
                    // not checked.
                    prefs.edit().putString("preference_cloud_route", newCloudRoute).commit();
                }
                // Called only while local sync stays enabled, after the primary and route settings
                // are in place.
                TableLocalSyncManager.startIfNeeded(ctx);
            }

            // The response is a fresh snapshot, so it shows values as reloaded, not as requested.
            JSONObject out = snapshot(ctx);
            out.put("applied", true);
            out.put("local_rows_cleared", deletedRows);
            // A layout or style change needs a screen restart; for example, on an Autonopos build,
            // old modern buttons false and new true reports true.
            boolean restartNeeded = oldScreenHorizontal != newScreenHorizontal
                    || oldModernButtons != newModernButtons
                    || oldModernVisor != newModernVisor;
            out.put("screen_restart_required", restartNeeded);
            out.put("preferences_direct_write", fallbackApplied);
            // Echoes the request body exactly as received.
            out.put("requested", body);
            return out;
        } catch (Exception ex) {
            return error(ex.getClass().getSimpleName() + ":" + safe(ex.getMessage()));
        }
    }

    // Writes the default preferences XML file directly; returns null on success or an error description.
    private synchronized static String writePreferencesInPlace(Context ctx, Map<String, ?> values) {
        FileOutputStream output = null;
        try {
            // The target is <dataDir>/shared_prefs/<packageName>_preferences.xml; the directory is
            // created if it is missing.
            File sharedPrefsDir = new File(ctx.getApplicationInfo().dataDir, "shared_prefs");
            if (!sharedPrefsDir.exists() && !sharedPrefsDir.mkdirs()) {
                return "cannot_create_preferences_directory";
            }
            File prefsFile = new File(sharedPrefsDir, ctx.getPackageName() + "_preferences.xml");
            // Opened without append, so the whole file is replaced by the entries in values.
            output = new FileOutputStream(prefsFile, false);
            XmlSerializer out = Xml.newSerializer();
            out.setOutput(output, "UTF-8");
            out.startDocument("UTF-8", true);
            out.startTag(null, "map");
            // Each entry is written by writePreference; values of unsupported types are left out
            // of the file.
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                writePreference(out, entry.getKey(), entry.getValue());
            }
            out.endTag(null, "map");
            out.endDocument();
            out.flush();
            // Syncing the descriptor pushes the bytes to storage before success (null) is
            // returned.
            output.getFD().sync();
            return null;
        } catch (Exception ex) {
            return ex.getClass().getSimpleName() + ":" + safe(ex.getMessage());
        } finally {
            // The stream is closed on every path; close errors are ignored so they cannot replace
            // the result already chosen.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Writes one entry in the SharedPreferences XML form. Strings go as element text, while
     * booleans, ints, longs and floats go in a value attribute. A set writes only its String
     * items, and a null or other value writes nothing.
     */
    private static void writePreference(XmlSerializer out, String key, Object value) throws Exception {
        if (value instanceof String) {
            out.startTag(null, "string");
            out.attribute(null, "name", key);
            out.text((String) value);
            out.endTag(null, "string");
        } else if (value instanceof Boolean) {
            writeScalarPreference(out, "boolean", key, String.valueOf(value));
        } else if (value instanceof Integer) {
            writeScalarPreference(out, "int", key, String.valueOf(value));
        } else if (value instanceof Long) {
            writeScalarPreference(out, "long", key, String.valueOf(value));
        } else if (value instanceof Float) {
            writeScalarPreference(out, "float", key, String.valueOf(value));
        } else if (value instanceof Set) {
            out.startTag(null, "set");
            out.attribute(null, "name", key);
            Set<?> set = (Set<?>) value;
            for (Object item : set) {
                if (item instanceof String) {
                    out.startTag(null, "string");
                    out.text((String) item);
                    out.endTag(null, "string");
                }
            }
            out.endTag(null, "set");
        }
    }

    /**
     * Shared form for primitive types: <tag name="key" value="value"/>.
     */
    private static void writeScalarPreference(XmlSerializer out, String tag, String key, String value) throws Exception {
        out.startTag(null, tag);
        out.attribute(null, "name", key);
        out.attribute(null, "value", value);
        out.endTag(null, tag);
    }

    /**
     * Returns null when the request may be applied, or else the first error met. Checks run in
     * order: context, empty body, unknown keys, booleans, print settings, numeric ranges, layout,
     * sync, license and route.
     */
    private static JSONObject validateRequest(Context ctx, JSONObject body) {
        if (ctx == null) {
            return error("missing_context");
        }
        // A null body or {} is rejected, so apply never rewrites preferences with no change
        // requested.
        if (body == null || body.length() == 0) {
            return error("empty_config");
        }

        // Every unknown key is gathered so that all of them are reported together in the "unknown"
        // array.
        Iterator<String> keys = body.keys();
        JSONArray unknown = new JSONArray();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!ALLOWED_KEYS.contains(key)) {
                unknown.put(key);
            }
        }
        if (unknown.length() > 0) {
            JSONObject out = error("unknown_config_keys");
            try {
                out.put("unknown", unknown);
            } catch (Exception ignore) {
            }
            return out;
        }

        for (String key : BOOLEAN_KEYS) {
            if (body.has(key) && parseBoolean(body.opt(key)) == null) {
                return error("invalid_boolean:" + key);
            }
        }

        // An absent key is checked against the current Globals value, so a null or unknown stored
        // code fails here even when the body does not touch it.
        String newPrintMode = body.has(KEY_DOCUMENT_PRINT_MODE) ? rawPrintMode(body.optString(KEY_DOCUMENT_PRINT_MODE, "")) : Globals.preferencesHowToPrint;
        if (newPrintMode == null) {
            return error("invalid_document_print_mode");
        }
        String newPrintDestination = body.has(KEY_DOCUMENT_PRINT_DESTINATION) ? rawPrintDestination(body.optString(KEY_DOCUMENT_PRINT_DESTINATION, "")) : Globals.preferencesWhereToPrint;
        if (newPrintDestination == null) {
            return error("invalid_document_print_destination");
        }
        SharedPreferences prefs = Prefs.get(ctx);
        String newNetworkPrinterIp = body.has(KEY_NETWORK_PRINTER_IP) ? body.optString(KEY_NETWORK_PRINTER_IP, "").trim() : prefs.getString("preferencesNetworkPrinterIp", "").trim();
        // With no port in the body, the stored port is used, and an unparsable stored value counts
        // as 9100.
        int newNetworkPrinterPort = body.has(KEY_NETWORK_PRINTER_PORT) ? intValue(body.optString(KEY_NETWORK_PRINTER_PORT, ""), -1) : intValue(prefs.getString("preferencesNetworkPrinterPort", String.valueOf(9100)), 9100);
        if (newNetworkPrinterPort < 1 || newNetworkPrinterPort > 65535) {
            return error("invalid_network_printer_port");
        }
        // Raw codes: destination "5" = network printer, mode "2" = no print, mode "8" = local format
        if ("5".equals(newPrintDestination) && !"2".equals(newPrintMode) && newNetworkPrinterIp.equals("")) {
            return error("network_printer_ip_required");
        }
        // Mode "8" needs an Activity context whose ImpRouterLocalDocumentManager reports a
        // document format.
        if ("8".equals(newPrintMode) && (!(ctx instanceof Activity) || !ImpRouterLocalDocumentManager.hasDocumentFormat((Activity) ctx))) {
            return error("local_document_format_unavailable");
        }
        // Only a request to turn the cash drawer on needs cloud mode; turning it off is always
        // allowed.
        if (body.has(KEY_OPEN_CASH_DRAWER) && booleanValue(body, KEY_OPEN_CASH_DRAWER, false) && !Globals.versionCloudConnected) {
            return error("open_cash_drawer_requires_cloud_mode");
        }
        if (body.has(KEY_LICENSE_MODE)) {
            // A non-numeric value becomes -1 and fails the 0..99 range, which keeps the later
            // print-commands check from seeing -1.
            int licenseMode = intValue(body.optString(KEY_LICENSE_MODE, ""), -1);
            if (licenseMode < 0 || licenseMode > 99) {
                return error("invalid_license_mode");
            }
        }
        if (body.has(KEY_MAX_TABLE_NUMBER)) {
            // Allowed range 1..999999; for example "0" or "x" gives invalid_max_table_number.
            int maxTable = intValue(body.optString(KEY_MAX_TABLE_NUMBER, ""), -1);
            if (maxTable < 1 || maxTable > 999999) {
                return error("invalid_max_table_number");
            }
        }
        if (body.has(KEY_TABLE_QUICK_ACTIONS_FAMILY_ID)) {
            // An id of 0 is accepted without a database lookup; positive ids must name an existing
            // family.
            int familyId = intValue(body.optString(KEY_TABLE_QUICK_ACTIONS_FAMILY_ID, ""), -1);
            if (familyId < 0 || familyId > 999999) {
                return error("invalid_table_quick_actions_family_id");
            }
            if (familyId > 0 && !familyExists(familyId)) {
                return error("table_quick_actions_family_not_found");
            }
        }
        if (body.has(KEY_SCREEN_LAYOUT)) {
            String screenLayout = body.optString(KEY_SCREEN_LAYOUT, "").trim().toLowerCase();
            if (!SCREEN_LAYOUT_HORIZONTAL.equals(screenLayout) && !SCREEN_LAYOUT_VERTICAL.equals(screenLayout)) {
                return error("invalid_screen_layout");
            }
        }

        // Repeats apply's derivation of the sync flags so the route check below judges the same
        // final state.
        boolean newSyncLocal = booleanValue(body, KEY_LOCAL_TABLE_SYNC, Globals.sync_local_tables);
        boolean newSyncPrimary = booleanValue(body, KEY_LOCAL_PRIMARY, Globals.sync_local_tables_primary);
        if (!newSyncLocal) {
            // An explicit request for primary with sync off is refused rather than silently
            // cleared; primary false or omitted passes.
            if (body.has(KEY_LOCAL_PRIMARY) && booleanValue(body, KEY_LOCAL_PRIMARY, false)) {
                return error("local_primary_requires_local_table_sync");
            }
            newSyncPrimary = false;
        }
        if (newSyncLocal && !Globals.versionCloudConnected) {
            return error("local_table_sync_requires_cloud_mode");
        }
        // Turning print commands on is checked against the requested license mode when present,
        // otherwise against the current one.
        if (body.has(KEY_PRINT_COMMANDS) && booleanValue(body, KEY_PRINT_COMMANDS, false) && !ImpRouterManager.isLicenseModeAllowed(body.has(KEY_LICENSE_MODE) ? intValue(body.optString(KEY_LICENSE_MODE, ""), -1) : AutonoposLicensePolicy.currentMode())) {
            return error("print_commands_not_allowed_by_license");
        }

        // Only "direct" and "local_primary" are accepted, and "local_primary" only for a secondary
        // (sync on, primary off).
        if (body.has(KEY_CLOUD_ROUTE)) {
            String route = body.optString(KEY_CLOUD_ROUTE, "").trim();
            if (!"direct".equals(route)
                    && !"local_primary".equals(route)) {
                return error("invalid_cloud_route");
            }
            if ("local_primary".equals(route) && (!newSyncLocal || newSyncPrimary)) {
                return error("local_primary_route_requires_secondary");
            }
        }

        return null;
    }

    /**
     * An absent key or an unparsable value both give fallback; validateRequest has already
     * rejected unparsable values for BOOLEAN_KEYS.
     */
    private static boolean booleanValue(JSONObject body, String key, boolean fallback) {
        if (body == null || !body.has(key)) {
            return fallback;
        }
        Boolean parsed = parseBoolean(body.opt(key));
        return parsed == null ? fallback : parsed.booleanValue();
    }

    /**
     * Accepts Booleans; numbers whose int value is 1 or 0 (so 1.7 gives true and 2 gives null);
     * and the trimmed, case-insensitive strings true/1/yes/on or false/0/no/off. For example "YES"
     * gives true, while null and any other text give null.
     */
    private static Boolean parseBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            int number = ((Number) value).intValue();
            if (number == 1) {
                return true;
            }
            if (number == 0) {
                return false;
            }
            return null;
        }
        String text = value == null ? "" : String.valueOf(value).trim().toLowerCase();
        if (text.equals("true") || text.equals("1") || text.equals("yes") || text.equals("on")) {
            return true;
        }
        if (text.equals("false") || text.equals("0") || text.equals("no") || text.equals("off")) {
            return false;
        }
        return null;
    }

    /**
     * Parses the trimmed text; null, "", "12.5" or a value beyond int range returns fallback,
     * while " 42 " returns 42.
     */
    private static int intValue(String value, int fallback) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (Exception ex) {
            return fallback;
        }
    }

    /**
     * Accepts either the public name or the raw code, trimmed and case-insensitive, and returns
     * the code; an unrecognized value returns null, which validation reports.
     */
    private static String rawPrintMode(String value) {
        String text = safe(value).toLowerCase();
        if (PRINT_MODE_NONE.equals(text) || "2".equals(text)) {
            return "2";
        }
        if (PRINT_MODE_LOCAL.equals(text) || "8".equals(text)) {
            return "8";
        }
        if (PRINT_MODE_WEB_QR.equals(text) || "5".equals(text)) {
            return "5";
        }
        if (PRINT_MODE_WEB_QR_ITEMS.equals(text) || "6".equals(text)) {
            return "6";
        }
        return null;
    }

    /**
     * Any code it does not know, including null and "2", is reported as no_print.
     */
    private static String printModeName(String rawValue) {
        if ("8".equals(rawValue)) {
            return PRINT_MODE_LOCAL;
        }
        if ("5".equals(rawValue)) {
            return PRINT_MODE_WEB_QR;
        }
        if ("6".equals(rawValue)) {
            return PRINT_MODE_WEB_QR_ITEMS;
        }
        return PRINT_MODE_NONE;
    }

    /**
     * Same scheme as rawPrintMode: "Network" or "5" both give "5", and an unknown value gives
     * null.
     */
    private static String rawPrintDestination(String value) {
        String text = safe(value).toLowerCase();
        if (PRINT_DESTINATION_NONE.equals(text) || "0".equals(text)) {
            return "0";
        }
        if (PRINT_DESTINATION_NETWORK.equals(text) || "5".equals(text)) {
            return "5";
        }
        if (PRINT_DESTINATION_ANDROID.equals(text) || "3".equals(text)) {
            return "3";
        }
        if (PRINT_DESTINATION_IMPROUTER.equals(text) || "4".equals(text)) {
            return "4";
        }
        if (PRINT_DESTINATION_PAYMENT.equals(text) || "2".equals(text)) {
            return "2";
        }
        return null;
    }

    /**
     * Any code it does not know, including null and "0", is reported as none.
     */
    private static String printDestinationName(String rawValue) {
        if ("5".equals(rawValue)) {
            return PRINT_DESTINATION_NETWORK;
        }
        if ("3".equals(rawValue)) {
            return PRINT_DESTINATION_ANDROID;
        }
        if ("4".equals(rawValue)) {
            return PRINT_DESTINATION_IMPROUTER;
        }
        if ("2".equals(rawValue)) {
            return PRINT_DESTINATION_PAYMENT;
        }
        return PRINT_DESTINATION_NONE;
    }

    /**
     * A family whose stored name is empty or only spaces counts as missing.
     */
    private static boolean familyExists(int familyId) {
        return !familyName(familyId).equals("");
    }

    /**
     * Reads the name from the Familias row with this id and id_articulo=0; a missing database, no
     * row, or any query error gives "", and the cursor is always closed.
     */
    private static String familyName(int familyId) {
        if (familyId <= 0) {
            return "";
        }
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) {
            return "";
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT nombre FROM Familias WHERE id_familia=? AND id_articulo=0 LIMIT 1", new String[] { String.valueOf(familyId) });
            if (cursor != null && cursor.moveToFirst()) {
                return safe(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
            }
        } catch (Exception ignore) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * Builds a new response object holding only ok=false and error.
     */
    private static JSONObject error(String error) {
        JSONObject out = new JSONObject();
        putError(out, error);
        return out;
    }

    /**
     * JSON exceptions are swallowed so that reporting an error can never throw.
     */
    private static void putError(JSONObject out, String error) {
        try {
            out.put("ok", false);
            out.put("error", safe(error));
        } catch (Exception ignore) {
        }
    }

    /**
     * Turns null into "" and trims everything else; used so that messages, dates and ids never
     * reach JSON or preferences as null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
