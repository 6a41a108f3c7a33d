package pos.bralato;

import Pridario.AdditiveCategory;
import Pridario.SellItem;
import Pridario.TpvPayment;

import android.net.Uri;

import com.app.R;

import controles.Tpv;

import belriNix.Money;

import functions.DialogFunctions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.ReservationTableOpen;
import pos.bralato.tablelayout.TableSessionReader;

/**
 * Applies cloud v5 JSON responses to the sale screen: function results, the show-tables status,
 * and table contents with their lines, additives and payments.
 */
public class TPVProcessV5 {
    private static final String CLOUD_V5_TABLE_SCHEMA = "virtuapos.cloud.table.v5";
    private static final String CLOUD_V5_FUNCTION_SCHEMA = "virtuapos.function.v5";

    private static String TAG = "TPVProcessV5";

    public static boolean processFunctionJsonResult(JSONObject respuesta) {
        if (respuesta == null) {
            return false;
        }
        // Table responses return true even when they fail to parse, because
        // processAccessToTableResponse reports the error itself.
        if (CLOUD_V5_TABLE_SCHEMA.equals(respuesta.optString("schema",""))) {
            processAccessToTableResponse(respuesta.toString());
            return true;
        }
        if (CLOUD_V5_FUNCTION_SCHEMA.equals(respuesta.optString("schema",""))) {
            String responseType=respuesta.optString("response_type","");
            if ("cash_movement_saved".equals(responseType)) {
                Tpv.processCashMovementSaved(respuesta);
                return true;
            }
            if ("cash_movement_error".equals(responseType)) {
                Tpv.processCashMovementError(respuesta.optString("message", Tpv.activity.getString(R.string.ui_cash_movement_save_failed)));
                return true;
            }
        }
        String functionNumber=normalizedFunctionName(respuesta);
        if (functionNumber.equals("")) {
            return false;
        }
        AppLog.d(TAG, "FUNCTION_V5_RECEIVED normalized=" + functionNumber + " schema=" + (respuesta != null ? respuesta.optString("schema","") : ""));
        if ("show_tables".equals(functionNumber)) {
            processShowTablesFunction(respuesta);
            return true;
        }
        return false;
    }

    private static String normalizedFunctionName(JSONObject respuesta) {
        if (respuesta == null) {
            return "";
        }
        String schema=respuesta.optString("schema","");
        // Outside the function schema, a response must carry function_number or function_name to
        // be considered at all.
        if (!CLOUD_V5_FUNCTION_SCHEMA.equals(schema) && !respuesta.has("function_number") && !respuesta.has("function_name")) {
            return "";
        }
        String functionNumber=respuesta.optString("function_name","").trim();
        // Precedence is function_number, then function_code, then funcion.
        String functionCode=respuesta.optString("function_number", respuesta.optString("function_code", respuesta.optString("funcion",""))).trim();
        // The numeric code 200360 is treated as show_tables for any schema. Other function names
        // pass through only under the function schema.
        if ("show_tables".equals(functionNumber) || "200360".equals(functionCode)) {
            return "show_tables";
        }
        if (CLOUD_V5_FUNCTION_SCHEMA.equals(schema) && !functionNumber.equals("")) {
            return functionNumber;
        }
        return "";
    }

    private static void processShowTablesFunction(JSONObject respuesta) {
        // Salon status is published before the grid update.
        publishShowTablesStatusForSalon(respuesta);
        // The option to show only active tables selects which table grid receives the response.
        if (Globals.opt_VerMesasSoloActivas){
            Tpv.botoneraVisualMesasActive.Pasar_Json_V5(respuesta);
        } else {
            Tpv.botoneraVisualMesas.processTableJsonV5(respuesta);
        }
    }

    private static void publishShowTablesStatusForSalon(JSONObject respuesta) {
        if (respuesta == null) {
            return;
        }
        try {
            JSONArray statusArray = respuesta.optJSONArray("data");
            // The status list is rebuilt from "tables" whenever that array exists, or when "data"
            // is missing, empty or lacks "mesa" in its first element. Only the first element is
            // inspected.
            if (respuesta.optJSONArray("tables") != null || statusArray == null || statusArray.length() <= 0 || statusArray.optJSONObject(0) == null || !statusArray.optJSONObject(0).has("mesa")) {
                statusArray = new JSONArray();
                JSONArray tables = respuesta.optJSONArray("tables");
                if (tables != null) {
                    for (int i = 0; i < tables.length(); i++) {
                        JSONObject table = tables.optJSONObject(i);
                        if (table == null) {
                            continue;
                        }
                        // Entries without a positive table number are dropped from the salon
                        // status.
                        int mesa = table.optInt("table_number", table.optInt("number", 0));
                        if (mesa <= 0) {
                            continue;
                        }
                        String status = table.optString("status_code", "").trim();
                        if (status.equals("")) {
                            String v5Status = table.optString("status", "").toLowerCase();
                            // Proforma is checked before open, so a table flagged proforma reports
                            // "2" even if its status says open. Any other status, including none,
                            // maps to "0".
                            if ("proforma".equals(v5Status) || Globals.toBoolean(table.opt("proforma"))) {
                                status = "2";
                            } else if ("open".equals(v5Status) || "opened".equals(v5Status)) {
                                status = "1";
                            } else {
                                status = "0";
                            }
                        }
                        JSONObject item = new JSONObject();
                        item.put("mesa", String.valueOf(mesa));
                        item.put("status", status);
                        item.put("pax", table.optInt("pax", table.optInt("diners", table.optInt("comensales", 0))));
                        statusArray.put(item);
                    }
                }
            }
            JSONObject salonStatus = new JSONObject();
            salonStatus.put("id_salon", Globals.currentSalonStatusListenerId);
            salonStatus.put("data", statusArray);
            Globals.set_salon_status(salonStatus);
            // The status is stored even with no listener id, but a listener is notified only when
            // the id is non-empty.
            if (!Globals.currentSalonStatusListenerId.equals("")) {
                Globals.notifySalonStatusListener(Globals.currentSalonStatusListenerId, salonStatus);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "No se pudo publicar el estado de mesas para el salón", e);
        }
    }

    public static void processAccessToTableResponse(String respuestaServ) {
        try {
            AppLog.d(TAG, "TABLE_OPEN_RESPONSE_RECEIVED process=mesa");
            JSONObject myjson=new JSONObject(respuestaServ);
            // The schema is checked again here because this public entry point accepts a raw
            // string.
            if (!CLOUD_V5_TABLE_SCHEMA.equals(myjson.optString("schema", ""))) {
                throw new JSONException("Invalid V5 table response: schema required");
            }
            JSONObject table=myjson.optJSONObject("table");
            JSONObject totals=myjson.optJSONObject("totals");
            JSONArray lines=myjson.optJSONArray("lines");
            JSONArray payments=myjson.optJSONArray("payments");
            // totals and payments are optional, but table and lines are required.
            if (table == null || lines == null) {
                throw new JSONException("Invalid V5 table response: table/lines required");
            }
            final int nummesa = table.optInt("number", 0);
            final int subtipo = table.optInt("subtype", 0);
            final String estado_mesa = table.optString("status", "open");
            boolean esmesa_vacia = lines.length() == 0;
            TableLocalSyncManager.rememberKnownCloseFromGetTable(nummesa, subtipo, table);

            AppLog.d(TAG, "TABLE_V5_OPEN_DIRECT table=" + nummesa + " subtype=" + subtipo + " status=" + estado_mesa + " lines=" + lines.length() + " revision=" + myjson.optLong("table_revision", table.optLong("revision", 0L)));

            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();
            Tpv.currentSell.setVenta_mesa_subtipo_str(String.valueOf(subtipo));
            Tpv.currentSell.restoreTableBookingLink(table);
            // Negative diner counts are clamped to 0.
            Tpv.currentSell.setComensales(String.valueOf(Math.max(0, table.optInt("diners", table.optInt("comensales", 0)))));
            Tpv.currentSell.setGlobalDiscount(totals != null ? totals.optDouble("discount", 0.0) : 0.0);

            Tpv.selectedCustomer.setCustomerUuid(table.optString("customer_guid", ""));
            Tpv.selectedCustomer.setCustomerName(table.optString("customer_name_snapshot", ""));
            Tpv.selectedCustomer.setCustomerRecEq(Globals.toBoolean(table.opt("customer_receq_snapshot")));
            int camarero = table.optInt("waiter_id", 0);
            // When the option to replace the waiter with the current one is on, the current waiter
            // is kept untouched. Otherwise a waiter id of 0 or less clears the selection.
            if(!Globals.optCamareroMesaCambiarPorActual) {
                if (camarero > 0) {
                    Tpv.Cargar_Camarero_Seleccionado(camarero);
                } else {
                    Tpv.selectedWaiter.setId_camarero("0");
                    Tpv.selectedWaiter.setNombre("");
                }
            }

            // The proforma flag must be set before ReservationTableOpen.apply, which reads it back
            // from currentSell.
            Tpv.currentSell.setVenta_mesa_proforma(Globals.toBoolean(table.opt("proforma")) || "proforma".equals(estado_mesa));
            final boolean reserva_abrir_mesa = ReservationTableOpen.apply(nummesa, subtipo, estado_mesa, lines.length(), payments == null ? 0 : payments.length(), Tpv.currentSell.isVenta_mesa_proforma());

            if (esmesa_vacia) {
                AppLog.d(TAG, "TABLE_V5_OPEN_EMPTY table=" + nummesa);
                Tpv.currentSell.isUsar_sar_precio_de_venta();
                /*Como la mesa está vacía, vamos a ver si la configuración indica pedir o comensales al abrir la mesa*/
                if (Globals.opt_PreguntaComensales && !reserva_abrir_mesa) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    Tpv.Pulsado_comensales();
                    if (!Globals.opt_montar_pantalla_horizontal){
                        Tpv.pulsado_visor(false);
                    }
                }
            } else {
                // Loaded lines get negative ids counting down from here. The counter sits in a
                // one-element array so that nested linked lines share it. For example, two lines
                // where the first has one linked line get -300001, then -300002 for the child with
                // parent -300001, then -300003.
                int[] nextIdd={-300000};
                appendV5TableLines(Tpv.currentSell.mis_Articulos, lines, nextIdd, 0);
                Tpv.currentSell.collapseAnnulledLinesForDisplay();
                Tpv.currentSell.calculateSellTotal();
                Tpv.sellGrid.Mostrar_adaptador_items_Venta();
                Tpv.funcion_subtotal();
            }

            // Payments load after the lines so that the total calculated inside
            // processV5TablePayments reflects them.
            processV5TablePayments(payments);
            
            Tpv.currentSell.setVenta_mesa_numero(nummesa);
            // A table number of 0 or less leaves the sale marked as not a table sale.
            Tpv.currentSell.setVenta_mesa(nummesa > 0);
            if (Tpv.activity != null) {
                new TableSessionReader(Tpv.activity).applyTableBooking(table);
            }
            AppLog.d(TAG, "TABLE_V5_OPEN_SET_CURRENT_TABLE table=" + nummesa + " previousStatus=" + estado_mesa + " ventaMesa=" + Tpv.currentSell.isVenta_mesa());

            if (Tpv.currentSell.getPaymentCount() > 0) {
                Tpv.refreshCurrentTablePaymentsUi(true);
            }

            TableLocalSyncManager.handleAdvisoryOpenFromGetTable(Tpv.activity, nummesa, table);
            TableLocalSyncManager.rememberOpenScreenTable(nummesa, subtipo);
        } catch (JSONException jEx) {
            AppLog.e(TAG, "TABLE_V5_OPEN_INVALID response=" + Globals.safeLog(respuestaServ), jEx);
            DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.table_open_error_title),Tpv.activity.getString(R.string.table_v5_invalid_response));
        }
    }

    private static void processV5TablePayments(JSONArray payments) {
        if (payments == null || payments.length() == 0) {
            return;
        }

        Tpv.currentSell.calculateSellTotal();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.optJSONObject(i);
            if (payment == null) {
                continue;
            }

            JSONObject paymentData = payment.optJSONObject("payment_data");
            String nfc_all_data = paymentData != null ? paymentData.optString("nfc_all_data", paymentData.optString("nfcAllData", "")) : "";
            Uri data_nfc = nfc_all_data == null || nfc_all_data.trim().equals("") ? null : Uri.parse(nfc_all_data);
            double pago_importe = tablePaymentAmount(payment, data_nfc);

            // Payments with an amount of zero or less are ignored entirely.
            if (pago_importe <= 0) {
                AppLog.d(TAG, "TABLE_V5_PAYMENT_SKIPPED_EMPTY index=" + i);
                continue;
            }

            // A top-level method id of 0 falls back to payment_data, first payment_method_id and
            // then id_fdp.
            int pago_id_fdp = payment.optInt("payment_method_id", 0);
            if (pago_id_fdp == 0 && paymentData != null) {
                pago_id_fdp = paymentData.optInt("payment_method_id", paymentData.optInt("id_fdp", 0));
            }
            String pago_nombre = firstPaymentValue(payment, paymentData, "payment_method_name", "name", "nombre");
            if (pago_nombre.equals("")) {
                pago_nombre = "tarjeta_aut";
            }

            // The NFC path is taken whenever an amount parameter exists, even a blank one. In that
            // case the amount came from the payment's own "amount" field.
            if (data_nfc != null && data_nfc.getQueryParameter("amount") != null) {
                Tpv.currentSell.addNewTablePayment(pago_importe, pago_id_fdp, pago_nombre, data_nfc);
            } else {
                Tpv.currentSell.addNewLocalTablePayment(pago_importe, pago_id_fdp, pago_nombre);
            }

            // This takes the last entry of sellPayments as the payment just added, so both add
            // calls above must append at the end.
            TpvPayment added_payment = Tpv.currentSell.sellPayments.get(Tpv.currentSell.sellPayments.size() - 1);
            added_payment.setNew_Payment(false);
            added_payment.setPaymentUuid(firstPaymentValue(payment, paymentData, "payment_uuid"));
            added_payment.setCreatedTms(payment.optLong("created_tms", paymentData != null ? paymentData.optLong("created_tms", 0L) : 0L));
            added_payment.applyStoredTransactionMetadata(payment, paymentData);
            if (!nfc_all_data.equals("")) {
                added_payment.setNfc_all_data(nfc_all_data);
            }
            String cupondinero = firstPaymentValue(payment, paymentData, "cupondinero");
            if (!cupondinero.equals("")) {
                added_payment.setCupondinero(cupondinero);
            }

            AppLog.d(TAG, "TABLE_V5_PAYMENT_LOADED index=" + i + " amount=" + pago_importe + " method=" + pago_id_fdp + " name=" + pago_nombre);
        }
    }

    /**
     * Keys are tried in order. For each key the top-level payment is checked before payment_data,
     * and the first non-blank trimmed value wins.
     */
    private static String firstPaymentValue(JSONObject payment, JSONObject paymentData, String... keys) {
        for (String key : keys) {
            String value = payment == null ? "" : payment.optString(key, "").trim();
            if (!value.equals("")) {
                return value;
            }
            value = paymentData == null ? "" : paymentData.optString(key, "").trim();
            if (!value.equals("")) {
                return value;
            }
        }
        return "";
    }

    private static double tablePaymentAmount(JSONObject payment, Uri data_nfc) {
        if (data_nfc != null) {
            String nfcAmount = data_nfc.getQueryParameter("amount");
            if (nfcAmount != null && !nfcAmount.trim().equals("")) {
                // The NFC amount parameter is read as hundredths and divided by 100. For example,
                // "1250" becomes 12.5. An unparseable value yields 0, and the caller then skips
                // the payment.
                return Money.parseOrDefault(nfcAmount, 0.0) / 100;
            }
        }
        return Money.parseOrDefault(payment.optString("amount", "0"), 0.0);
    }

    private static void appendV5TableLines(List<SellItem> original, JSONArray lines, int[] nextIdd, int parentIdd) {
        if (lines == null) {
            return;
        }
        for (int x = 0; x < lines.length(); x++) {
            JSONObject line = lines.optJSONObject(x);
            // Lines flagged deleted are skipped together with all their linked lines.
            if (line == null || Globals.toBoolean(line.opt("deleted"))) {
                continue;
            }
            SellItem sell_item = sellItemFromV5Line(line, nextIdd, parentIdd);
            original.add(sell_item);
            // Linked lines are nested into the parent's menu item list and carry the parent's id
            // as their link.
            appendV5TableLines(sell_item.articulos_del_menu, line.optJSONArray("linked_lines"), nextIdd, sell_item.getIdd());
        }
    }

    private static SellItem sellItemFromV5Line(JSONObject line, int[] nextIdd, int parentIdd) {
        SellItem sell_item = new SellItem(DatabaseProvider.get());
        sell_item.setSellIsActive(Tpv.currentSell.isUsar_sar_precio_de_venta());
        sell_item.setRecEqActive(Tpv.selectedCustomer.isCustomerRecEq());
        // Pre-decrement, so the first id handed out is one below the starting value, and every
        // line gets a distinct id across all nesting levels.
        sell_item.setIdd(--nextIdd[0]);
        sell_item.setIdd_enlace(parentIdd);
        sell_item.setItemUuid(line.optString("line_uuid", ""));

        sell_item.setid_articulo(line.optInt("item_id", 0));
        sell_item.setPlu(line.optString("plu", ""));
        sell_item.setNombre(line.optString("name", ""));
        sell_item.setQuantity(line.optDouble("quantity", 0));
        sell_item.setLineDiscount(line.optDouble("discount", 0));
        sell_item.setId_tarifa(line.optInt("rate_id", 0));
        sell_item.setId_camarero(String.valueOf(line.optInt("waiter_id", 0)));
        sell_item.setId_TPV(line.optInt("tpv_comandero_id", 0));

        sell_item.setTax1(line.optDouble("tax1", 0));
        sell_item.setSellTax2(line.optDouble("tax2", 0));
        boolean tax_included = Globals.toBoolean(line.opt("tax_included"), true);
        sell_item.setIvaventaincluido(tax_included);
        sell_item.setUnitPriceWithOrWithoutTax(v5UnitPriceForSellItem(line, tax_included), tax_included);

        sell_item.setInformativo(Globals.toBoolean(line.opt("informative")));
        sell_item.setInvitar_Activo(Globals.toBoolean(line.opt("invited")));
        sell_item.setBorrado(Globals.toBoolean(line.opt("deleted")));
        sell_item.setReversesLineUuid(line.optString("reverses_line_uuid", ""));
        sell_item.setImpRouterCommandProcessed(Globals.toBoolean(line.opt("imp_router_processed")));

        sell_item.setClaimRequested(Globals.toBoolean(line.opt("claim_requested")));
        sell_item.setClaimLine(Globals.toBoolean(line.opt("claim_line")) || "claim".equalsIgnoreCase(line.optString("line_type", "")));
        sell_item.setClaimTargetLineUuid(line.optString("claim_target_line_uuid", ""));

        sell_item.setLocalDateTime(line.optString("localDateTime", ""));
        sell_item.setUtcDateTime(line.optString("utcDateTime", ""));

        // Additives are built after rate, informative flag and quantity are set, because each
        // category copies them from the item.
        int additives=appendV5Additives(sell_item,line.optJSONArray("additives"));

        JSONArray linked_lines=line.optJSONArray("linked_lines");
        // A line becomes a menu if it says so or if it has any linked lines.
        if ("menu".equals(line.optString("line_type","")) || (linked_lines!=null && linked_lines.length()>0)) {
            sell_item.setTipo_menu(true);
        }

        sell_item.setModificado(false);
        AppLog.d(TAG, "TABLE_V5_LINE_LOADED uuid=" + line.optString("line_uuid","") + " item=" + line.optInt("item_id",0) + " name=" + line.optString("name","") + " parentIdd=" + parentIdd + " additives=" + additives + " linked=" + (linked_lines!=null?linked_lines.length():0));
        return sell_item;
    }

    private static int appendV5Additives(SellItem sell_item, JSONArray additives) {
        if (sell_item == null || additives == null) {
            return 0;
        }
        int added=0;
        for (int i=0; i<additives.length(); i++) {
            JSONObject additive=additives.optJSONObject(i);
            if (additive == null) {
                continue;
            }
            // The family id is taken from family_id, then idfamilia, then id_familia, and defaults
            // to 0.
            int id_familia=additive.optInt("family_id", additive.optInt("idfamilia", additive.optInt("id_familia", 0)));
            AdditiveCategory categoria_aditivo=new AdditiveCategory(DatabaseProvider.get());
            categoria_aditivo.setRateId(sell_item.getId_tarifa());
            categoria_aditivo.setInformativo(sell_item.isInformativo());
            categoria_aditivo.setId_familia_Aditivos(id_familia, false, false);
            categoria_aditivo.Montar_Desde_Json(sell_item.getQuantity(), additive);
            sell_item.familiasDeAditivos.add(categoria_aditivo);
            added++;
        }
        return added;
    }

    private static double v5UnitPriceForSellItem(JSONObject line, boolean tax_included) {
        if (line == null) {
            return 0;
        }
        // Without tax included, the base price wins over unit_price whenever its key exists.
        // unit_price is only the fallback if the base value is not numeric.
        if (!tax_included && line.has("unit_price_base_wo")) {
            return line.optDouble("unit_price_base_wo", line.optDouble("unit_price", 0));
        }
        if (tax_included && !line.has("unit_price") && line.has("unit_price_base_wo")) {
            // Gross price is rebuilt from the base only when unit_price is absent. For example, a
            // base of 10 with tax1 of 21 gives 10 * 1.21 = 12.1.
            return line.optDouble("unit_price_base_wo", 0) * (1 + line.optDouble("tax1", 0) / 100);
        }
        return line.optDouble("unit_price", 0);
    }

}
