package pos.bralato;
import DorroRex.AsyncResponse;
import Pridario.SellData;

import android.app.Activity;

import com.app.R;
import controles.Tpv;
import belriNix.MathFunctions;
import belriNix.Money;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.ImpRouterManager;
import pos.bralato.localsync.TableLocalSyncManager;

public class GlobalProcess {
    private static String TAG = "GlobalProcess";

    /**
     * A line is left off the simple ticket when it is deleted, informative, a claim line, or named
     * "RECLAMA " (with the trailing space) after trim and uppercase. Locale.ROOT keeps uppercasing
     * independent of the device language.
     */
    private static boolean isSimpleTicketPrintableSellItem(JSONObject producto){
        if(producto == null) return false;
        if(parseJsonBoolean(producto, "borrado", "deleted", "tipo_venta_borrada")) return false;
        if(parseJsonBoolean(producto, "informativo", "informative", "claim_line")) return false;
        String lineType = getFirstAvailableValue(producto, "line_type");
        if("claim".equalsIgnoreCase(lineType)) return false;
        String name = getFirstAvailableValue(producto, "nombre_ex", "nombre", "name");
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        if(normalized.startsWith("RECLAMA ")) return false;
        return true;
    }

    /**
     * Walks an array of additive groups. Empty groups and additives with no printable name are
     * skipped. Each line is wrapped in $letrag$ … $enter$.
     */
    private static void appendSimpleTicketAdditives(StringBuilder out, JSONArray aditivos, int level){
        if(aditivos == null || aditivos.length() == 0) return;
        for(int k=0;k<aditivos.length();k++){
            JSONArray grupo = aditivos.optJSONArray(k);
            if(grupo == null || grupo.length() == 0) continue;
            for(int t=0;t<grupo.length();t++){
                JSONObject aditivo = grupo.optJSONObject(t);
                String line = buildSimpleTicketAdditiveLine(aditivo, level);
                if(line.isEmpty()) continue;
                out.append("$letrag$");
                out.append(line );
                out.append("$enter$");
            }
        }
    }

    /**
     * Same output as appendSimpleTicketAdditives, but for a single flat array of additives.
     */
    private static void appendSimpleTicketFlatAdditives(StringBuilder out, JSONArray aditivos, int level){
        if(aditivos == null || aditivos.length() == 0) return;
        for(int k=0;k<aditivos.length();k++){
            JSONObject aditivo = aditivos.optJSONObject(k);
            String line = buildSimpleTicketAdditiveLine(aditivo, level );
            if(line.isEmpty()) continue;
            out.append("$letrag$");
            out.append(line );
            out.append("$enter$");
        }
    }

    /**
     * The total is price × quantity rounded to two decimals, e.g. 2 × 3.25 = 6.50. A zero total
     * leaves the price column blank. The quantity is put before the name only when forcePriceLine
     * is true.
     */
    private static String buildSimpleTicketSellLine(JSONObject producto, int level, boolean forcePriceLine ){
        if(producto == null) return "";
        double cantidad = parseJsonDouble(producto, "cantidad", "quantity");
        double precioReal = parseJsonDouble(producto, "precio", "unit_price_with_all_tax", "unit_price");
        double total = Money.roundToTwoDecimals(precioReal * cantidad);
        String cantidadLabel = formatSimpleTicketQuantity(cantidad);
        String nombre = getFirstAvailableValue(producto, "nombre_ex", "nombre", "name", "plu");
        if(nombre.isEmpty()) nombre = "ARTICULO";
        // Line breaks become spaces so one item always takes one ticket line.
        nombre = nombre.replace('\n', ' ').replace('\r', ' ').trim();

        String priceLabel = Math.abs(total) < 0.00001 ? "" : Money.formatForScreenWithSymbol(total);
        String leftLabel = buildSimpleTicketIndentedLabel(level, nombre, forcePriceLine ? cantidadLabel : "");
        return fitTicketColumns(leftLabel, priceLabel, 32);
    }

    private static String buildSimpleTicketAdditiveLine(JSONObject aditivo, int level ){
        if(aditivo == null) return "";
        String nombre = getSimpleTicketAdditiveName(aditivo);
        if(nombre.isEmpty()) return "";
        double precioAdicional = parseJsonDouble(aditivo, "precio", "price");
        String priceLabel = Math.abs(precioAdicional) < 0.00001 ? "" : Money.formatForScreenWithSymbol(precioAdicional);
        String leftLabel = buildSimpleTicketIndentedLabel(level, nombre, "");
        return fitTicketColumns(leftLabel, priceLabel, 32);
    }

    private static String getSimpleTicketAdditiveName(JSONObject aditivo){
        String nombre = getFirstAvailableValue(aditivo, "nombre", "nombreaditivo", "short_name", "name");
        if(nombre.isEmpty()) return "";
        nombre = nombre.replace('\n', ' ').replace('\r', ' ').trim();
        if(nombre.isEmpty()) return "";

        boolean consin = parseJsonBoolean(aditivo, "consin", "with_additive");
        boolean doblede = parseJsonBoolean(aditivo, "doblede", "double_additive");

        if(doblede){
            return getSimpleTicketResourceString(R.string.tpv_aditivos_doble_de, "Doble de") + " " + nombre;
        }
        if(!consin){
            return getSimpleTicketResourceString(R.string.tpv_aditivos_sin, "Sin") + " " + nombre;
        }
        return nombre;
    }

    /**
     * The leading label goes before the indent, e.g. "2 " + "  " + name.
     */
    private static String buildSimpleTicketIndentedLabel(int level, String body, String leadingLabel){
        String cleanBody = body == null ? "" : body.trim();
        String cleanLeading = leadingLabel == null ? "" : leadingLabel.trim();
        String indent = getSimpleTicketIndent(level);
        if(!cleanLeading.isEmpty()){
            return cleanLeading + " " + indent + cleanBody;
        }
        return indent + cleanBody;
    }

    /**
     * Two spaces per level. Negative levels give no indent, so level 2 gives four spaces.
     */
    private static String getSimpleTicketIndent(int level){
        StringBuilder result = new StringBuilder();
        int safeLevel = Math.max(0, level);
        for(int i=0;i<safeLevel;i++){
            result.append("  ");
        }
        return result.toString();
    }

    /**
     * Lays out one fixed-width ticket line: left text, at least one space, then right text, padded
     * to exactly lineWidth. Example with width 32 and right "12,50 €" (7 chars): left is cut to 24
     * chars and padded to 25, then the price fills chars 26–32. If the right text alone is 32
     * chars or more, only its first 32 chars are returned and the left text is dropped.
     */
    private static String fitTicketColumns(String leftText, String rightText, int lineWidth){
        // Only trailing whitespace is stripped, so the leading indent from
        // buildSimpleTicketIndentedLabel survives.
        String left = leftText == null ? "" : leftText.replaceFirst("\\s+$", "");
        String right = rightText == null ? "" : rightText.trim();
        if(lineWidth <= 0) return "";
        if(right.isEmpty()){
            String truncatedLeft = left.length() > lineWidth ? left.substring(0, lineWidth) : left;
            StringBuilder out = new StringBuilder(lineWidth);
            out.append(truncatedLeft);
            while(out.length() < lineWidth){
                out.append(' ');
            }
            return out.toString();
        }

        if(right.length() >= lineWidth){
            return right.substring(0, lineWidth);
        }

        int maxLeft = lineWidth - right.length() - 1;
        if(maxLeft < 0){
            maxLeft = 0;
        }
        String truncatedLeft = left.length() > maxLeft ? left.substring(0, maxLeft) : left;
        StringBuilder out = new StringBuilder(lineWidth);
        out.append(truncatedLeft);
        while(out.length() < maxLeft + 1){
            out.append(' ');
        }
        out.append(right);
        while(out.length() < lineWidth){
            out.append(' ');
        }
        if(out.length() > lineWidth){
            out.setLength(lineWidth);
        }
        return out.toString();
    }

    /**
     * Whole quantities print as integers ("3"). Values within 0.00001 of a whole number count as
     * whole. Fractional ones go through the money formatter.
     */
    private static String formatSimpleTicketQuantity(double cantidad){
        double entero = Math.rint(cantidad);
        if(Math.abs(cantidad - entero) < 0.00001){
            return String.valueOf((long) entero);
        }
        return Money.formatForScreenWithSymbol(cantidad);
    }

    /**
     * A missing key, a blank string or text that Money cannot parse all give 0.
     */
    private static double parseJsonDouble(JSONObject json, String... keys){
        if(json == null) return 0d;
        Object raw = firstJsonValue(json, keys);
        if(raw == null) return 0d;
        if(raw instanceof Number){
            return ((Number) raw).doubleValue();
        }
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? 0d : Money.parseOrDefault(value, 0d);
    }

    /**
     * Accepts true, "true", "1" and "yes". Numbers are truncated by intValue, so 0.5 reads as
     * false. Any other type or text is false.
     */
    private static boolean parseJsonBoolean(JSONObject json, String... keys){
        if(json == null) return false;
        Object raw = firstJsonValue(json, keys);
        if(raw == null) return false;
        if(raw instanceof Boolean) return (Boolean) raw;
        if(raw instanceof Number) return ((Number) raw).intValue() != 0;
        if(raw instanceof String){
            String value = ((String) raw).trim();
            return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
        }
        return false;
    }

    /**
     * Returns the value of the first key that is present and not null. A JSON null, or a string
     * that reads "null" in any case, counts as absent, so the next key is tried. Key order sets
     * the priority.
     */
    private static Object firstJsonValue(JSONObject json, String... keys){
        if(json == null || keys == null) return null;
        for(String key : keys){
            if(key == null || key.isEmpty()) continue;
            if(!json.has(key)) continue;
            Object value = json.opt(key);
            if(value == null) continue;
            String text = String.valueOf(value).trim();
            if("null".equalsIgnoreCase(text)) continue;
            return value;
        }
        return null;
    }

    /**
     * Falls back to the literal text when there is no activity or the lookup throws.
     */
    private static String getSimpleTicketResourceString(int resId, String fallback){
        try{
            if(Tpv.activity != null){
                return Tpv.activity.getResources().getString(resId);
            }
        }catch(Exception ignored){
        }
        return fallback;
    }

    /**
     * Priority: values in the JSON, then Globals.veriFactuLocalName, then Globals.veriFactuName,
     * else "".
     */
    private static String getSimpleTicketCompanyName(JSONObject producto){
        String companyName = getFirstAvailableValue(producto, "veriFactuLocalName", "veriFactuName", "companyName", "businessName");
        if(!companyName.isEmpty()){
            return companyName.trim();
        }
        if(Globals.veriFactuLocalName != null && !Globals.veriFactuLocalName.trim().isEmpty()){
            return Globals.veriFactuLocalName.trim();
        }
        return Globals.veriFactuName == null ? "" : Globals.veriFactuName.trim();
    }

    /**
     * A blank uid gives "" rather than a URL with an empty u parameter.
     */
    public static String getDocumentWebUrl(String documentUid){
        if(documentUid == null || documentUid.trim().isEmpty()) return "";
        return Globals.virtuaposRealServerUrl + "/uids?a=" + Globals.vmenu_string + "&u=" + documentUid.trim();
    }

    /**
     * Priority: the V5 document, then the top-level keys, then Globals.veriFactuNif.
     */
    private static String getSimpleTicketCompanyNif(JSONObject producto){
        String nif = getFirstV5DocumentValue(producto, "verifactu_nif");
        if(!nif.isEmpty()){
            return nif.trim();
        }
        nif = getFirstAvailableValue(producto, "veriFactuNif", "companyNif", "companyCif", "nif", "cif");
        if(!nif.isEmpty()){
            return nif.trim();
        }
        return Globals.veriFactuNif == null ? "" : Globals.veriFactuNif.trim();
    }

    private static String getSimpleTicketDocumentName(JSONObject producto, String fallbackDocumentName){
        String name = getFirstV5DocumentValue(producto, "document_name", "verifactu_document_name");
        if(!name.isEmpty()){
            return name;
        }
        name = getFirstAvailableValue(producto, "veriFactuDocumentName", "documentName");
        if(!name.isEmpty()){
            return name;
        }
        if(fallbackDocumentName == null){
            return "";
        }
        return fallbackDocumentName.trim();
    }

    /**
     * Priority: V5 document total, then totals.total for a V5 sale close, then the top-level keys.
     */
    private static String getSimpleTicketDocumentTotal(JSONObject producto){
        String total = getFirstV5DocumentValue(producto, "verifactu_total", "total");
        if(!total.isEmpty()){
            return total.trim();
        }
        if(isCloudV5SaleCloseJson(producto)){
            JSONObject totals = producto.optJSONObject("totals");
            total = getFirstAvailableValue(totals, "total");
            if(!total.isEmpty()){
                return total.trim();
            }
        }
        total = getFirstAvailableValue(producto, "veriFactuTotal", "total");
        return total == null ? "" : total.trim();
    }

    /**
     * Top-level keys are tried first, in this order, and only then the V5 "document" keys. Because
     * formatSimpleTicketDate returns unparseable text as is, the first non-empty key wins even
     * when it is not a date.
     */
    private static String getSimpleTicketDocumentDate(JSONObject producto){
        String[] keys = new String[]{
                "local_date_time",
                "end_local_date_time",
                "localDateTime",
                "endLocalDateTime",
                "veriFactuIsoDate",
                "veriFactuDate"
        };
        for(String key : keys){
            String value = getFirstAvailableValue(producto, key);
            String formatted = formatSimpleTicketDate(value);
            if(!formatted.isEmpty()){
                return formatted;
            }
        }
        keys = new String[]{
                "verifactu_iso_date",
                "verifactu_date"
        };
        for(String key : keys){
            String value = getFirstV5DocumentValue(producto, key);
            String formatted = formatSimpleTicketDate(value);
            if(!formatted.isEmpty()){
                return formatted;
            }
        }
        return "";
    }

    /**
     * Only a cloud V5 sale-close JSON has a "document" object to read. Any other input gives "".
     */
    private static String getFirstV5DocumentValue(JSONObject producto, String... keys){
        if(!isCloudV5SaleCloseJson(producto)) return "";
        JSONObject document = producto.optJSONObject("document");
        return getFirstAvailableValue(document, keys);
    }

    /**
     * Same priority rule as firstJsonValue, but on optString. Values are trimmed, and "" or "null"
     * fall through to the next key. It never returns null.
     */
    private static String getFirstAvailableValue(JSONObject producto, String... keys){
        if(producto == null || keys == null) return "";
        for(String key : keys){
            if(key == null || key.isEmpty()) continue;
            String value = producto.optString(key, "").trim();
            if(value.isEmpty() || "null".equalsIgnoreCase(value)) continue;
            return value;
        }
        return "";
    }

    /**
     * Strict parsing, tried in order. parse() does not need to consume the whole input, so the
     * seconds pattern comes before the minutes-only one. A value that matches no pattern is
     * returned unchanged, not as "".
     */
    private static String formatSimpleTicketDate(String raw){
        if(raw == null) return "";
        String value = raw.trim();
        if(value.isEmpty()) return "";

        String[][] formats = new String[][]{
                {"yyyy-MM-dd HH:mm:ss", "yy/MM/dd HH:mm"},
                {"yyyy-MM-dd HH:mm", "yy/MM/dd HH:mm"},
                {"yyyy-MM-dd'T'HH:mm:ssZ", "yy/MM/dd HH:mm"},
                {"yyyy-MM-dd'T'HH:mm:ssXXX", "yy/MM/dd HH:mm"},
                {"dd-MM-yyyy", "yy/MM/dd"}
        };

        for(String[] format : formats){
            try{
                SimpleDateFormat input = new SimpleDateFormat(format[0], Locale.getDefault());
                input.setLenient(false);
                Date date = input.parse(value);
                if(date != null){
                    return new SimpleDateFormat(format[1], Locale.getDefault()).format(date);
                }
            }catch(ParseException ignored){
            }
        }
        return value;
    }

    /**
     * Punto central para pedir datos de mesa.
     *
     * La lectura depende del modo elegido:
     * - normal/cloud usa el contrato V5 configurado para cloud.
     * - local usa el contrato legacy que expone Windows.
     */
    public static void serverGetTableData(Activity act, AsyncResponse asyncResponse, SellData sellData){
        if(Globals.versionCloudConnected){
            serverGetTableDataCloudV5(act, asyncResponse, sellData);
        }else{
            serverGetTableDataLegacy(act, asyncResponse, sellData);
        }
    }

    private static void serverGetTableDataCloudV5(Activity act, AsyncResponse asyncResponse, SellData sellData){
        // With no V5 GET endpoint configured, the call falls back to the legacy request instead of
        // failing.
        if(Globals.serverApiCloudV5TableGet == null || Globals.serverApiCloudV5TableGet.trim().equals("")){
            AppLog.e(TAG, "GET_TABLE_V5_ENDPOINT_MISSING mesa=" + sellData.getVenta_mesa_numero() + " -> fallback legacy");
            serverGetTableDataLegacy(act, asyncResponse, sellData);
            return;
        }

        JSONObject request = new JSONObject();
        try {
            JSONObject table = new JSONObject();
            table.put("number", MathFunctions.parseInt(sellData.getVenta_mesa_numero()));
            table.put("subtype", sellData.getVenta_mesa_subtipo());
            request.put("schema", "virtuapos.cloud.table.v5");
            request.put("table", table);

            // The request is decorated only after schema and table are set, so the decoration sees
            // the full V5 body.
            String endpoint = Globals.serverUrl + Globals.serverApiCloudV5TableGet;
            boolean localPrimary = TableLocalSyncManager.isLocalPrimary(act);
            String route = localPrimary ? "local_primary" : "local_then_cloud";
            TableLocalSyncManager.logTableProcess("peticion_datos_mesa mesa=" + sellData.getVenta_mesa_numero() + " rol=" + (localPrimary ? "principal" : "secundario") + " contrato=cloud_v5 fuente=" + (localPrimary ? "copia_local_del_principal" : "principal_local_o_cloud"));
            request = TableLocalSyncManager.decorateGetTableRequest(act, sellData, request);
            AppLog.d(TAG, "GET_TABLE_REQUEST_PREPARED route=" + route + " mesa=" + sellData.getVenta_mesa_numero() + " subtipo=" + sellData.getVenta_mesa_subtipo() + " role=" + tableSyncRole(act) + " versionCloud=true endpoint=" + endpoint);
            sendAsyncUrlDataToSystem(act,asyncResponse,endpoint,request,"mesa",act.getResources().getString(R.string.getTableData),true,true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This log runs even when building the request threw and nothing was sent.
        AppLog.d(TAG,"json enviado al tpv:"+request.toString());
    }

    private static void serverGetTableDataLegacy(Activity act, AsyncResponse asyncResponse, SellData sellData){
        JSONObject request = new JSONObject();
        try {
            request.put("funcion", "mesa");
            request.put("funcion2", "mesa");
            request.put("mesa_numero", sellData.getVenta_mesa_numero());
            request.put("mesa_subtipo", String.valueOf(sellData.getVenta_mesa_subtipo()));
            request.put("mesa_activa", MathFunctions.Bool_to_Str(sellData.isVenta_mesa()));
            String endpoint = Globals.serverUrl+ Globals.serverApiGetSellData;
            TableLocalSyncManager.logTableProcess("peticion_datos_mesa mesa=" + sellData.getVenta_mesa_numero() + " contrato=legacy destino=servidor_windows");
            request = TableLocalSyncManager.decorateGetTableRequest(act, sellData, request);
            AppLog.d(TAG, "GET_TABLE_REQUEST_PREPARED route=local mesa=" + sellData.getVenta_mesa_numero() + " subtipo=" + sellData.getVenta_mesa_subtipo() + " role=" + tableSyncRole(act) + " versionCloud=" + Globals.versionCloudConnected + " endpoint=" + endpoint);
            sendAsyncUrlDataToSystem(act,asyncResponse,endpoint,request,"mesa",act.getResources().getString(R.string.getTableData),true,true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.d(TAG,"json enviado al tpv:"+request.toString());
    }

    /**
     * Returns "normal" when local table sync is disabled, otherwise the principal/secundario role.
     */
    private static String tableSyncRole(Activity act){
        if(!TableLocalSyncManager.isEnabled(act)) return "normal";
        return TableLocalSyncManager.isLocalPrimary(act) ? "principal" : "secundario";
    }

    /**
     * A call without a move source is recorded as "origin".
     */
    public static void serverSetTableData(Activity act, AsyncResponse asyncResponse, SellData sellData, boolean printPreTicket, String sendMesaDestino) {
        serverSetTableData(act, asyncResponse, sellData, printPreTicket, sendMesaDestino, "origin");
    }

    public static void serverSetTableData(Activity act, AsyncResponse asyncResponse, SellData sellData, boolean printPreTicket, String sendMesaDestino, String tableMoveStatusSource) {
        ImpRouterManager.markCommandsProcessedWhenPrintingDisabled(act, sellData);
        // For table sales with local table sync enabled, the ImpRouter pre-send step is skipped.
        // Printing-disabled commands are still marked as processed on the line above.
        if(TableLocalSyncManager.isEnabled(act) && sellData != null && sellData.isVenta_mesa()){
            AppLog.d(TAG, "IMPROUTER_TABLE_LEGACY_SKIP reason=local_table_sync_hybrid mesa=" + sellData.getVenta_mesa_numero());
        }else{
            ImpRouterManager.beforeTableCloudSend(act, sellData);
        }
        // The V5 table body is used only when cloud is connected, the sale is a table, and the
        // payloads endpoint is non-empty. Otherwise getJsonSell builds the legacy body.
        boolean useCloudV5TablePayloadsEndpoint = Globals.versionCloudConnected
                && sellData != null
                && sellData.isVenta_mesa()
                && Globals.serverApiCloudV5TablePayloads != null
                && !Globals.serverApiCloudV5TablePayloads.equals("");
        // The proforma flag is set before the JSON is built, so the outgoing snapshot already
        // carries it.
        if(printPreTicket && sellData != null && sellData.isVenta_mesa()){
            sellData.setVenta_mesa_proforma(true);
            AppLog.d(TAG, "TABLE_PROFORMA_STATE_SET_LOCAL mesa=" + sellData.getVenta_mesa_numero());
        }
        JSONObject json = useCloudV5TablePayloadsEndpoint
                ? sellData.getJsonV5SellTable(Prefs.get(act),true)
                : sellData.getJsonSell(Prefs.get(act),true);
        AppLog.d(TAG, "CLOUD_V5_MODEL_TABLE_JSON enabled=" + useCloudV5TablePayloadsEndpoint + " mesa=" + (sellData == null ? "" : sellData.getVenta_mesa_numero()));

        //Añadimos el proceso a la función
        try {
            // funcion/funcion2 are set to "mesa" only outside cloud mode. funcion is then
            // overwritten with processName below, so only funcion2 keeps "mesa".
            if(!Globals.versionCloudConnected && !useCloudV5TablePayloadsEndpoint) {
                json.put("funcion", "mesa");
                json.put("funcion2", "mesa");
            }

            String processName;
            // A pre-ticket request is sent as "ventacuenta". Otherwise the table data is only
            // saved with "ventadatos".
            if(printPreTicket){
                processName = "ventacuenta";
            }else{
                processName = "ventadatos";
            }
            // The V5 payloads body carries no funcion, mesa_destino or mesa_activa fields. Those
            // belong to the legacy contract only.
            if(!useCloudV5TablePayloadsEndpoint) {
                json.put("funcion", processName);
                json.put("mesa_destino", sendMesaDestino);
                json.put("mesa_activa", MathFunctions.Bool_to_Str(sellData.isVenta_mesa()));
            }
            // Order matters. The snapshot is prepared first, then the move is stamped, and only
            // then does the local pre-ticket handler see the final body that is sent.
            json = TableLocalSyncManager.prepareOutgoingTableSnapshot(act, sellData, json, sendMesaDestino, tableMoveStatusSource);
            json = TableLocalSyncManager.stampCloudV5TableMoveForDirectCloud(act, sellData, json, sendMesaDestino);
            boolean localPreticketHandled = printPreTicket && ImpRouterLocalDocumentManager.handleBeforePreticketCloudSend(act, sellData, json);
            showDevelopmentDebugDialog(
                    act,
                    "serverSetTableData",
                    "OJO: este flujo envia datos de mesa, no cierre de venta.\n"
                            + "processName=" + processName + "\n"
                            + "json.funcion=" + json.optString("funcion", "") + "\n"
                            + "json.funcion2=" + json.optString("funcion2", "") + "\n"
                            + "uniqueID=" + sellData.getuniqueID() + "\n"
                            + "printPreTicket=" + printPreTicket + "\n"
                            + "localPreticketHandled=" + localPreticketHandled + "\n"
                            + "skipServerPrint=" + json.optString("improuter_skip_server_print", "") + "\n"
                            + "sendToTable=" + sendMesaDestino + "\n"
                            + "tableMoveStatusSource=" + tableMoveStatusSource + "\n"
                            + "versionCloudConnected=" + Globals.versionCloudConnected + "\n"
                            + "isMesa=" + sellData.isVenta_mesa() + "\n"
                            + "mesa_activa=" + json.optString("mesa_activa", "") + "\n"
                            + "endpoint=" + tableEndpointForSetData(act, useCloudV5TablePayloadsEndpoint) + "\n"
                            + "jsonLen=" + json.toString().length()
            );
            sendAsyncUrlDataToSystem(act,asyncResponse,tableEndpointForSetData(act, useCloudV5TablePayloadsEndpoint),json,processName,act.getResources().getString(R.string.setTableData),true,true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.d(TAG,"json enviado al tpv:"+json.toString());
    }

    /**
     * Si la versión cloud tiene configurado el endpoint V5 de payloads de mesa,
     * las escrituras de mesa van a ese endpoint; si no, al endpoint legacy.
     */
    private static String tableEndpointForSetData(Activity act, boolean cloudV5Table){
        if(cloudV5Table && Globals.versionCloudConnected
                && Globals.serverApiCloudV5TablePayloads != null
                && !Globals.serverApiCloudV5TablePayloads.equals("")){
            return Globals.serverUrl + Globals.serverApiCloudV5TablePayloads;
        }
        return Globals.serverUrl + Globals.serverApiSetSellData;
    }

}
