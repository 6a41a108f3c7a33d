/*
 * Moves a fixed set of SharedPreferences between devices, either as one indented JSON text or as a
 * series of QR strings. Both routes start from buildExportJson, which reads every
 * VISUAL_CONFIG_ITEMS entry through ConfigItem. The file route adds FILE_CONFIG_ITEMS, a printing
 * snapshot and application details. The QR route gzips the JSON, turns it into text and cuts it
 * into numbered chunks that share a session id and a SHA-256 checksum. On import, each scanned
 * string goes through parseQrPayload, the collected parts through assembleJson, and the rebuilt
 * JSON text into importVisualConfig, which writes the known keys back.
 */
package pos.bralato.virtuapos;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.app.R;

import belriNix.EncodeFunctions;

import functions.Functions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.improuter.PrintingConfigSnapshot;

public final class VisualConfigTransfer {

    /**
     * Export always writes this type; import also accepts LEGACY_EXPORT_TYPE, and any other value
     * is rejected.
     */
    private static final String EXPORT_TYPE = "virtuapos_config";
    private static final String LEGACY_EXPORT_TYPE = "virtuapos_visual_config";
    /**
     * Import requires an exact match, so an export with a missing schema reads as 0 and is
     * refused.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Only TYPE_BOOLEAN is tested in ConfigItem; any other type code is read and written as a
     * string.
     */
    private static final int TYPE_STRING = 1;
    private static final int TYPE_BOOLEAN = 2;
    /**
     * First colon-separated field of every QR payload; parseQrPayload rejects strings that do not
     * start with it.
     */
    private static final String QR_PREFIX = "VPOSCFG1";
    /**
     * Maximum number of encoded characters per QR payload, before the prefix, session, index,
     * total and checksum fields are added.
     */
    private static final int QR_CHUNK_SIZE = 900;

    /**
     * Keys shared by the QR and the file export, each with the default that is exported when the
     * key is not stored yet. The defaults taken from Globals are evaluated once, when the class is
     * initialised.
     */
    private static final ConfigItem[] VISUAL_CONFIG_ITEMS = new ConfigItem[]{
            new ConfigItem("PrefConEnlace", TYPE_STRING, ""),
            new ConfigItem("PrefConIP", TYPE_STRING, "192.168.1.1"),
            new ConfigItem("PrefConPuerto", TYPE_STRING, "78"),
            new ConfigItem("preferencias_payment_email", TYPE_STRING, ""),
            new ConfigItem("preferencias_payment_phone", TYPE_STRING, ""),
            new ConfigItem("prefPantallaGrande", TYPE_BOOLEAN, true),
            new ConfigItem("preferencias_font_size", TYPE_STRING, "18"),
            new ConfigItem("sell_grid_font_size", TYPE_STRING, "18"),
            new ConfigItem("preferencias_buttons_font_size", TYPE_STRING, "12"),
            new ConfigItem("tables_font_size", TYPE_STRING, "18"),
            new ConfigItem("numeric_pad_font_size", TYPE_STRING, "18"),
            new ConfigItem("botoneraItemsRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraItemsCols", TYPE_STRING, "4"),
            new ConfigItem("botoneraItemsStartFamilyId", TYPE_STRING, "0"),
            new ConfigItem("tableQuickActionsFamilyId", TYPE_STRING, "0"),
            new ConfigItem("botoneraFunctionsRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraFunctionsCols", TYPE_STRING, "4"),
            new ConfigItem("botoneraAdditivesRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraAdditivesCols", TYPE_STRING, "4"),
            new ConfigItem("botoneraAdditivesObligedRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraAdditivesObligedCols", TYPE_STRING, "4"),
            new ConfigItem("botoneraTYCRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraTYCCols", TYPE_STRING, "4"),
            new ConfigItem("botoneraWaitersRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraWaitersCols", TYPE_STRING, "4"),
            new ConfigItem("botoneraSalonsRows", TYPE_STRING, "4"),
            new ConfigItem("botoneraSalonsCols", TYPE_STRING, "4"),
            new ConfigItem("Opcion_Maximo_Numero_mesa", TYPE_STRING, "999"),
            new ConfigItem("preference_fast_sell", TYPE_BOOLEAN, false),
            new ConfigItem("preference_fast_sell_show_funcions", TYPE_BOOLEAN, true),
            new ConfigItem("preference_send_back", TYPE_BOOLEAN, false),
            new ConfigItem("preference_auto_enter_tpv", TYPE_BOOLEAN, true),
            new ConfigItem("preference_show_modal_pad", TYPE_BOOLEAN, true),
            new ConfigItem("preference_show_modal_pad_optional", TYPE_BOOLEAN, true),
            new ConfigItem("show_additive_price_in_grid", TYPE_BOOLEAN, true),
            new ConfigItem("allowSendDocumentsByMail", TYPE_BOOLEAN, true),
            new ConfigItem("prefPreguntaComensales", TYPE_BOOLEAN, false),
            new ConfigItem("prefVerMesasGrandes", TYPE_BOOLEAN, false),
            new ConfigItem("prefVerMesasSoloActivas", TYPE_BOOLEAN, false),
            new ConfigItem("prefSalonBasicMode", TYPE_BOOLEAN, false),
            new ConfigItem("prefVerMesasSoloUsarMesas", TYPE_BOOLEAN, false),
            new ConfigItem("prefDesactivaBotonBorrarDespuesProforma", TYPE_BOOLEAN, false),
            new ConfigItem("prefAllowCancelCommandedItemsLevel", TYPE_STRING, "-1"),
            new ConfigItem("prefAllowDeleteAfterProformaLevel", TYPE_STRING, "-1"),
            new ConfigItem("prefopt_Numero_pedido_barra", TYPE_BOOLEAN, false),
            new ConfigItem("prefopt_Numero_pedido_Mesa", TYPE_BOOLEAN, false),
            new ConfigItem("prefOptCerrarVenta", TYPE_BOOLEAN, true),
            new ConfigItem("prefOptCerrarVentaMesa", TYPE_BOOLEAN, true),
            new ConfigItem("prefOptObligaPayment", TYPE_BOOLEAN, false),
            new ConfigItem("opt_allow_send_partial_table_payments", TYPE_BOOLEAN, true),
            new ConfigItem("optAllowCardPaymentWithoutPay", TYPE_BOOLEAN, true),
            new ConfigItem("optAllowCardPaymentWithoutPayPassword", TYPE_BOOLEAN, true),
            new ConfigItem("optOnlyCardPaymentMethodsProgramming", TYPE_BOOLEAN, true),
            new ConfigItem("prefOptAddPlu", TYPE_BOOLEAN, true),
            new ConfigItem("prefAddPluList", TYPE_STRING, ""),
            new ConfigItem("prefOptAddBotonSalones", TYPE_BOOLEAN, true),
            new ConfigItem("askMenuQuantity", TYPE_BOOLEAN, true),
            new ConfigItem("optPrintTickets", TYPE_BOOLEAN, true),
            new ConfigItem("optPrintCommands", TYPE_BOOLEAN, false),
            new ConfigItem("optImpRouterSendCashDrawer", TYPE_BOOLEAN, false),
            new ConfigItem("improuter_cash_drawer_1_command", TYPE_STRING, "·27··112··0··25··250·"),
            new ConfigItem("improuter_cash_drawer_2_command", TYPE_STRING, "·27··112··1··25··251·"),
            new ConfigItem("optImpRouterSplitCommandBlocks", TYPE_BOOLEAN, false),
            new ConfigItem("improuter_separator_plu", TYPE_STRING, ""),
            new ConfigItem("preferencesHowToPrint", TYPE_STRING, Globals.defaultHowToPrint()),
            new ConfigItem("preferencesWhereToPrint", TYPE_STRING, Globals.defaultWhereToPrint()),
            new ConfigItem("improuter_document_printer_id", TYPE_STRING, "-1"),
            new ConfigItem("preferencesAllowScreenPrintDestination", TYPE_BOOLEAN, false),
            new ConfigItem("preferencesNetworkPrinterIp", TYPE_STRING, ""),
            new ConfigItem("preferencesNetworkPrinterPort", TYPE_STRING, String.valueOf(9100)),
            new ConfigItem("bluetoothPrinterAddress", TYPE_STRING, ""),
            new ConfigItem("bluetoothPrinterName", TYPE_STRING, ""),
            new ConfigItem("preferencesTicketCopies", TYPE_STRING, "1"),
            new ConfigItem("preferencesQrReader", TYPE_STRING, "1"),
            new ConfigItem("preferencesCashlessManager", TYPE_STRING, "1"),
            new ConfigItem("preferencesCashlessNfcManager", TYPE_STRING, "1"),
            new ConfigItem("prefCashlessUseQr", TYPE_BOOLEAN, true),
            new ConfigItem("prefCashlessUseNfc", TYPE_BOOLEAN, false),
            new ConfigItem("preferencesCashlessInsufficientBalanceMode", TYPE_STRING, "2"),
            new ConfigItem("sell_grid_items_unit_price_show", TYPE_BOOLEAN, true),
            new ConfigItem("sell_grid_items_subtotal_price_show", TYPE_BOOLEAN, false),
            new ConfigItem("sell_grid_items_function_descontar", TYPE_BOOLEAN, false),
            new ConfigItem("sell_grid_items_function_add_quantity", TYPE_BOOLEAN, true),
            new ConfigItem("sell_grid_items_function_less_quantity", TYPE_BOOLEAN, true),
            new ConfigItem("sell_grid_items_function_change_description", TYPE_BOOLEAN, true),
            new ConfigItem("sell_grid_items_function_add_note", TYPE_BOOLEAN, true),
            new ConfigItem("sell_grid_items_function_claim", TYPE_BOOLEAN, true),
            new ConfigItem("prefCamarerosActivar", TYPE_BOOLEAN, false),
            new ConfigItem("prefPreguntaSalon", TYPE_BOOLEAN, false),
            new ConfigItem("prefCamarerosMantener", TYPE_BOOLEAN, false),
            new ConfigItem("DobleEscapeCancelaCamarero", TYPE_BOOLEAN, true),
            new ConfigItem("CamareroMesaCambiarPorActual", TYPE_BOOLEAN, true)
    };

    /**
     * Keys that only exportFileJson writes, so QR payloads never carry them. importVisualConfig
     * still writes them whenever they appear in the values object.
     */
    private static final ConfigItem[] FILE_CONFIG_ITEMS = new ConfigItem[]{
            new ConfigItem("usbPrinterDevice", TYPE_STRING, ""),
            new ConfigItem("remotePrinterDeviceId", TYPE_STRING, ""),
            new ConfigItem("remotePrinterDeviceLabel", TYPE_STRING, ""),
            new ConfigItem("printing_preferences_reorganized_v2", TYPE_BOOLEAN, true),
            new ConfigItem("usbPrinterSerial", TYPE_STRING, ""),
            new ConfigItem("preferencesAppLanguage", TYPE_STRING, "system"),
            new ConfigItem("prefAskTableAnnulationsOnEscape", TYPE_BOOLEAN, true),
            new ConfigItem("prefUiModernButtons", TYPE_BOOLEAN, false),
            new ConfigItem("prefUiModernVisor", TYPE_BOOLEAN, false),
            new ConfigItem("preferencesGroupSaleDocument", TYPE_BOOLEAN, true),
            new ConfigItem("improuter_document_web_cut_mode", TYPE_STRING, "3"),
            new ConfigItem("improuter_document_format_json", TYPE_STRING, ""),
            new ConfigItem("improuter_document_format_ticketformat_id", TYPE_STRING, "0"),
            new ConfigItem("improuter_document_format_name", TYPE_STRING, ""),
            new ConfigItem("improuter_document_format_printer_id", TYPE_STRING, "0"),
            new ConfigItem("improuter_document_format_tickettext_id", TYPE_STRING, "0"),
            new ConfigItem("prefShowArticleButtonPrices", TYPE_BOOLEAN, true)
    };

    /**
     * Only static members are used, so no instance is ever created.
     */
    private VisualConfigTransfer() {
    }

    /**
     * Reuses the shared export and then extends it, so the result passes the same type and schema
     * checks in importVisualConfig.
     */
    public static String exportFileJson(Context context) throws Exception {
        JSONObject export = buildExportJson(context);
        SharedPreferences settings = Prefs.get(context);
        JSONObject values = export.getJSONObject("values");
        // The link value is dropped from file exports. importVisualConfig in turn skips this key
        // whenever a printing_cache object is present, which every file export includes.
        values.remove("PrefConEnlace");
        for (ConfigItem item : FILE_CONFIG_ITEMS) values.put(item.key, item.read(settings));
        // Overrides the values read through FILE_CONFIG_ITEMS, whose default is false, with the
        // device's resource defaults when the key has never been stored.
        values.put("prefUiModernButtons", settings.getBoolean("prefUiModernButtons",
                context.getResources().getBoolean(R.bool.tpvButtonGridAutonoposStyle)));
        values.put("prefUiModernVisor", settings.getBoolean("prefUiModernVisor",
                context.getResources().getBoolean(R.bool.visorSimpleMode)));
        export.put("printing_cache", PrintingConfigSnapshot.exportConfig());
        export.put("application", new JSONObject()
                .put("package", context.getPackageName())
                .put("flavor", "base")
                .put("version", "17.222")
                .put("version_code", 297)
                .put("android_sdk", Build.VERSION.SDK_INT)
                .put("cloud_connected", Globals.versionCloudConnected)
                .put("local_table_sync_enabled",
                        settings.getBoolean("preference_sync_local_tables", false))
                .put("local_table_sync_primary",
                        settings.getBoolean("preference_sync_local_tables_primary", false))
                .put("cloud_route", settings.getString("preference_cloud_route", "")));
        // Indented by two spaces per level.
        return export.toString(2);
    }

    /**
     * Worked example: an encoded text of 2000 characters gives total = ceil(2000 / 900) = 3. The
     * chunks cover 0–900, 900–1800 and 1800–2000, numbered 1 to 3.
     */
    public static ArrayList<String> buildQrPayloads(Context context) throws Exception {
        JSONObject json = buildExportJson(context);
        String encoded = encodeJson(json.toString());
        // The checksum covers the whole encoded text, not a single chunk, so assembleJson can
        // verify it only after joining all parts.
        String checksum = sha256(encoded);
        // The current time in milliseconds, as hex, ties the parts of one export together so
        // assembleJson can reject mixed scans.
        String session = Long.toHexString(Functions.timestampMiliSeconds());
        int total = (int) Math.ceil(encoded.length() / (double) QR_CHUNK_SIZE);
        ArrayList<String> payloads = new ArrayList<>();
        for (int index = 0; index < total; index++) {
            int start = index * QR_CHUNK_SIZE;
            int end = Math.min(start + QR_CHUNK_SIZE, encoded.length());
            // Payload layout: prefix, session, 1-based index, total, checksum and chunk, joined by
            // colons.
            payloads.add(QR_PREFIX + ":" + session + ":" + (index + 1) + ":"
                    + total + ":" + checksum + ":" + encoded.substring(start, end));
        }
        return payloads;
    }

    public static QrPart parseQrPayload(Context context, String payload) throws Exception {
        if (payload == null) throw new IllegalArgumentException("QR vacio.");
        // The limit of 6 keeps everything after the fifth colon in the chunk field, even if it
        // contains further colons.
        String[] parts = payload.trim().split(":", 6);
        if (parts.length != 6 || !QR_PREFIX.equals(parts[0])) {
            throw new IllegalArgumentException(context.getString(R.string.config_import_wrong_brand_qr,
                    context.getString(R.string.ui_brand_name)));
        }
        // Both numbers must parse as integers above zero; "0", "-1" or "abc" make parsePositiveInt
        // throw.
        int index = parsePositiveInt(parts[2], "parte");
        int total = parsePositiveInt(parts[3], "total");
        if (index > total) throw new IllegalArgumentException("La parte del QR no es valida.");
        if (parts[4].trim().isEmpty() || parts[5].trim().isEmpty()) {
            throw new IllegalArgumentException("El QR esta incompleto.");
        }
        return new QrPart(parts[1], index, total, parts[4], parts[5]);
    }

    /**
     * The caller must key the map by each part's 1-based index, because the loop fetches parts
     * 1..total by that key.
     */
    public static String assembleJson(Map<Integer, QrPart> parts) throws Exception {
        if (parts == null || parts.isEmpty()) throw new IllegalArgumentException("No hay partes de QR para importar.");
        // Any part can serve as the reference, because every other part is compared against it
        // below.
        QrPart first = parts.values().iterator().next();
        // This size check runs before the loop, so a map with too few entries fails here. A gap in
        // the numbering fails on the null check inside the loop.
        if (parts.size() != first.total) throw new IllegalArgumentException("Faltan partes del QR.");
        StringBuilder encoded = new StringBuilder();
        for (int index = 1; index <= first.total; index++) {
            QrPart part = parts.get(index);
            if (part == null) throw new IllegalArgumentException("Falta la parte " + index + " del QR.");
            if (!first.sessionId.equals(part.sessionId) || !first.checksum.equals(part.checksum)
                    || first.total != part.total) {
                throw new IllegalArgumentException("Los QR escaneados no pertenecen a la misma exportacion.");
            }
            encoded.append(part.chunk);
        }
        String joined = encoded.toString();
        // Hashing the joined text catches chunks that were altered or cut short, even when the
        // headers of all parts agree.
        if (!first.checksum.equals(sha256(joined))) {
            throw new IllegalArgumentException("La configuracion importada no supera la validacion.");
        }
        return decodeJson(joined);
    }

    /**
     * Returns how many listed keys were found with non-null values. The legacy level mapping below
     * is written but not counted.
     */
    public static int importVisualConfig(Context context, String jsonText) throws Exception {
        JSONObject export = new JSONObject(jsonText);
        String type = export.optString("type");
        if (!EXPORT_TYPE.equals(type) && !LEGACY_EXPORT_TYPE.equals(type)) {
            throw new JSONException("Tipo de configuracion no valido.");
        }
        if (export.optInt("schema", 0) != SCHEMA_VERSION) {
            throw new JSONException("Version de configuracion no compatible.");
        }

        JSONObject values = export.getJSONObject("values");
        SharedPreferences settings = Prefs.get(context);
        SharedPreferences.Editor editor = settings.edit();
        int imported = 0;
        // Keys absent from the export, or set to JSON null, are left untouched, so existing
        // preferences survive a partial import.
        for (ConfigItem item : VISUAL_CONFIG_ITEMS) {
            if (export.has("printing_cache")
                    && "PrefConEnlace".equals(item.key)) continue;
            if (values.has(item.key) && !values.isNull(item.key)) {
                item.write(editor, values.get(item.key));
                imported++;
            }
        }
        for (ConfigItem item : FILE_CONFIG_ITEMS) {
            if (values.has(item.key) && !values.isNull(item.key)) {
                item.write(editor, values.get(item.key));
                imported++;
            }
        }
        // Older exports only carry the boolean flag; map it onto the level preference.
        if (!values.has("prefAllowDeleteAfterProformaLevel")
                && values.has("prefDesactivaBotonBorrarDespuesProforma")) {
            boolean disabled = Boolean.parseBoolean(String.valueOf(
                    values.get("prefDesactivaBotonBorrarDespuesProforma")));
            editor.putString("prefAllowDeleteAfterProformaLevel",
                    String.valueOf(disabled ? 0 : -1));
        }
        // All edits stay pending until this callback calls commit, so whether and when they are
        // saved depends on PrintingConfigSnapshot.restore. A failed commit raises IOException from
        // inside the callback.
        PrintingConfigSnapshot.restore(export.has("printing_cache")
                ? export.getJSONObject("printing_cache") : null, () -> {
                    if (!editor.commit()) throw new IOException("No se pudo guardar la configuracion importada.");
                });
        // Runs only after restore has returned, so it is handed the same settings instance that
        // the editor above wrote to.
        Globals.loadPreferences(settings);
        return imported;
    }

    /**
     * Reads every visual key and falls back to each item's default when the key is missing. The
     * values object therefore always holds all VISUAL_CONFIG_ITEMS keys.
     */
    private static JSONObject buildExportJson(Context context) throws JSONException {
        SharedPreferences settings = Prefs.get(context);
        JSONObject export = new JSONObject();
        JSONObject values = new JSONObject();

        for (ConfigItem item : VISUAL_CONFIG_ITEMS) {
            values.put(item.key, item.read(settings));
        }

        export.put("type", EXPORT_TYPE);
        export.put("schema", SCHEMA_VERSION);
        export.put("scope", "config");
        export.put("created_at", Functions.timestampMiliSeconds());
        export.put("values", values);
        return export;
    }

    /**
     * The JSON is gzipped as UTF-8 bytes and then turned into text by the EncodeFunctions helper.
     * decodeJson reverses these steps with the matching EncodeFunctions decode helper.
     */
    private static String encodeJson(String json) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(json.getBytes("UTF-8"));
        // Closing the stream finishes the gzip trailer; reading the buffer before this would give
        // incomplete data.
        gzip.close();
        return EncodeFunctions.codificar_base64_url_safe_no_wrap(out.toByteArray());
    }

    private static String decodeJson(String encoded) throws IOException {
        byte[] compressed = EncodeFunctions.decodificar_base64_url_safe_no_wrap(encoded);
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // Reads the decompressed bytes in 1024-byte blocks until the stream reports end of data
        // with -1.
        while ((count = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        gzip.close();
        return out.toString("UTF-8");
    }

    /**
     * Returns the digest as lowercase hex, always 64 characters long.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
        StringBuilder output = new StringBuilder();
        for (byte item : digest) {
            // Masking with 0xff stops negative bytes from sign-extending. For example, byte 0x0a
            // gives "a", which the next line pads to "0a".
            String hex = Integer.toHexString(item & 0xff);
            if (hex.length() == 1) output.append('0');
            output.append(hex);
        }
        return output.toString();
    }

    private static int parsePositiveInt(String value, String label) {
        try {
            int result = Integer.parseInt(value);
            // Zero and negative values fall through to the exception, just like text that does not
            // parse.
            if (result > 0) return result;
        } catch (Exception ignored) {
        }
        throw new IllegalArgumentException("El valor " + label + " del QR no es valido.");
    }

    /**
     * Holds one parsed QR payload; assembleJson compares sessionId, total and checksum across
     * parts and joins the chunk values in index order.
     */
    public static final class QrPart {
        public final String sessionId;
        public final int index;
        /**
         * Count of parts announced by this payload; parseQrPayload ensures it is at least index.
         */
        public final int total;
        /**
         * Hex SHA-256 of the whole encoded export, repeated in every part.
         */
        public final String checksum;
        public final String chunk;
        QrPart(String sessionId, int index, int total, String checksum, String chunk) {
            this.sessionId = sessionId;
            this.index = index;
            this.total = total;
            this.checksum = checksum;
            this.chunk = chunk;
        }
    }

    /**
     * Ties a preference key to a value type and a default. The type decides how read tolerates a
     * stored value of another type and how write converts imported JSON values.
     */
    private static final class ConfigItem {
        final String key;
        final int type;
        final Object defaultValue;

        ConfigItem(String key, int type, Object defaultValue) {
            this.key = key;
            this.type = type;
            this.defaultValue = defaultValue;
        }

        Object read(SharedPreferences settings) {
            return type == TYPE_BOOLEAN ? readBoolean(settings) : readString(settings);
        }

        /**
         * Any JSON value can reach this point. Strings are stored through String.valueOf, so a
         * number 4 becomes "4", and boolean items go through parseBoolean.
         */
        void write(SharedPreferences.Editor editor, Object value) {
            if (type == TYPE_BOOLEAN) {
                editor.putBoolean(key, parseBoolean(value));
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }

        /**
         * getString throws ClassCastException when the key holds a value of another type. The
         * fallback then stringifies the raw value, so a stored Integer 18 exports as "18".
         */
        private Object readString(SharedPreferences settings) {
            try {
                return settings.getString(key, String.valueOf(defaultValue));
            } catch (ClassCastException stringOnly) {
                Object value = settings.getAll().get(key);
                return String.valueOf(value != null ? value : defaultValue);
            }
        }

        /**
         * A missing key returns the default without throwing. A key stored as the string "true"
         * throws here and is parsed to true; any other stored text becomes false.
         */
        private Object readBoolean(SharedPreferences settings) {
            try {
                return settings.getBoolean(key, Boolean.TRUE.equals(defaultValue));
            } catch (ClassCastException stringOrNumberValue) {
                return parseBoolean(settings.getAll().get(key));
            }
        }

        /**
         * Non-Boolean values are stringified and parsed case-insensitively, so "TRUE" gives true
         * while "yes", "1" or null give false.
         */
        private boolean parseBoolean(Object value) {
            if (value instanceof Boolean) return Boolean.TRUE.equals(value);
            return Boolean.parseBoolean(String.valueOf(value));
        }
    }
}
