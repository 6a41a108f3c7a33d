/*
 * Routes JSON messages from an external device by their "funcion" field: "mesa" loads a table into
 * the current sale, and "200360" passes table states to the visible table button panel. A table
 * counts as new only when its state is "0" and it has no items. Otherwise the discount, customer,
 * waiter, proforma flag, items and payments are rebuilt into Tpv.currentSell. Items tied to a
 * parent by idd_enlace are attached in a second pass. Payments come from "tablepayments" when
 * cloud-connected and from "mesas_pagos" otherwise, and each one is then patched with its stored
 * metadata.
 */
package pos.bralato;

import Pridario.SellItem;

import android.net.Uri;
import android.text.TextUtils;

import controles.Tpv;

import belriNix.MathFunctions;
import belriNix.Money;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.tablelayout.ReservationTableOpen;

/**
 * This class contains methods intended to handle
 * all responses from foreign devices (p.e. windows hardware...)
 */
public class TPVProcessWindows
{
private static String TAG="TPVProcessWindows";
/**
 * Returns true only for the two known functions. A missing "funcion" becomes "" through optString
 * and returns false, and trim() lets a padded value such as " mesa " still match.
 */
public static boolean  processFunctionJsonResult(JSONObject JSONENTRADA)
{

    if (JSONENTRADA==null)
    {
        return false;
    }

    String funcion=JSONENTRADA.optString("funcion","").trim();

    AppLog.d(TAG, "FUNCTION_WINDOWS_RECEIVED function=" + funcion);
    //funciones relacionadas con el acceso directo a una mesa por un pedido entrante
    if (funcion.equals("mesa"))
    {
        // The object is serialized and parsed again by processAccessToTableFromLocal, which takes
        // a String.
        processAccessToTableFromLocal(JSONENTRADA.toString());

        return true;
    }
    //funciones relacionadas con las mesas pedidos entrantes
    if (funcion.equals("200360"))
    {
        processShowTablesFunction(JSONENTRADA);
        return true;
    }

return false;


};

/**
 * Pasa el estado de las mesas a la botonera de mesas visible
 * @param JSONENTRADA
 */
private static void processShowTablesFunction(JSONObject JSONENTRADA)
{
    // opt_VerMesasSoloActivas picks the panel: the active-only panel takes the JSON through
    // Pasar_Json, the full panel through processTableJson.
    if (Globals.opt_VerMesasSoloActivas)
    {
        Tpv.botoneraVisualMesasActive.Pasar_Json(JSONENTRADA);
    }
    else
    {

        Tpv.botoneraVisualMesas.processTableJson(JSONENTRADA);
    }
};

/**
 * Abre una mesa a partir de los datos JSON recibidos
 * @param salida
 */
public static void processAccessToTableFromLocal(String salida)
{
    // A JSONException anywhere below, such as a missing "mesas_estado", "mesa_numero" or
    // "mesa_subtipo", is rethrown as a RuntimeException. It is not logged and swallowed, so it
    // reaches the caller.
    try {
        AppLog.d(TAG, "Procesando datos:processJsonResult->MESA");
        JSONObject Cadena=new JSONObject(salida);

        Tpv.sellGrid.Mostrar_adaptador_items_Venta();
        Tpv.funcion_subtotal();

        // "mesas_estado" is required here, while "mesas_data" below is optional.
        JSONObject obj = Cadena.getJSONObject("mesas_estado");
        org.json.JSONArray arr=null;
        //mesas_data puede faltar si la mesa no tiene artículos; en ese caso se trata como mesa nueva
        if (Cadena.has("mesas_data")&&!Cadena.isNull("mesas_data")) {
            arr = Cadena.getJSONArray("mesas_data");
        }

        Tpv.currentSell.restoreTableBookingLink(Cadena);

        int Numero_mesa=Integer.valueOf( Cadena.getString("mesa_numero"));


        String subtipo=Cadena.getString("mesa_subtipo");

        AppLog.d(TAG, "Procesando datos:Metiendo mesa subtipo");
        // The subtype is reset to "0" first. Only the new-table branch sets the received subtype.
        Tpv.currentSell.setVenta_mesa_subtipo_str("0");
        String  estado=obj.getString("mesas_estado");
        AppLog.d(TAG, "Procesando datos:Metiendo mesa subtipoestado=" + estado);
        boolean dataVacia=(arr==null)||(arr.length()==0);
        AppLog.d(TAG, "Procesando datos:Metiendo mesa dataVacia=" + String.valueOf(dataVacia));
        // Both conditions must hold for a new table. For example, state "0" with two items, or
        // state "1" with no items, both go to the loading branch.
        if (( (estado.equals("0")) )&&dataVacia)
        {
            // si la mesa no estaba abierta
            AppLog.d(TAG, "MESA NUEVA");
            Tpv.currentSell.setVenta_mesa_subtipo_str(subtipo);

            Tpv.currentSell.isUsar_sar_precio_de_venta();
            Tpv.selectedWaiter.getId_camarero().equals("0");

            JSONArray pagos=Cadena.optJSONArray("mesas_pagos");
            JSONArray tablepayments=Cadena.optJSONArray("tablepayments");
            // The payment count passed is the sum of both arrays, with a missing array counting 0.
            // For example, 2 "mesas_pagos" and 1 "tablepayments" give 3. Integer.parseInt throws
            // NumberFormatException for a non-numeric subtype, which the JSONException handler
            // does not catch.
            boolean aplicada=ReservationTableOpen.apply(Numero_mesa, Integer.parseInt(subtipo), "closed",
                    0, (pagos==null?0:pagos.length())+(tablepayments==null?0:tablepayments.length()), false);
            // The diner-count prompt opens only when the option is on and
            // ReservationTableOpen.apply returned false.
            if  (Globals.opt_PreguntaComensales&&!aplicada)
            {
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                Tpv.Pulsado_comensales();
                if (Globals.opt_montar_pantalla_horizontal==false)
                    Tpv.pulsado_visor(false);
            }

        }
        else
        {// si la mesa estaba abierta

            AppLog.d(TAG, "Procesando datos:processJsonResult->MESA CON DATOS enviado a procesar");
            // Loads state, items and payments into currentSell, after which the grid and subtotal
            // are refreshed again so they show the loaded items.
            processTableResponseObjectFromLocal(Cadena);


            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();


        }
        // Runs after either branch, so new and loaded tables both end up marked as a table sale
        // with this number.
        Tpv.currentSell.setVenta_mesa_numero(Numero_mesa);
        Tpv.currentSell.setVenta_mesa(true);
        // The payments view is refreshed only when at least one payment was loaded.
        if (Tpv.currentSell.getPaymentCount() > 0) {
            Tpv.refreshCurrentTablePaymentsUi(true);
        }


    }
    catch (JSONException e) {


        throw new RuntimeException(e);
    }



}

/**
 * Procesa el estado, los artículos y los pagos de una mesa abierta a partir de sus datos JSON
 *
 * @param salida_objeto
 */
public static void processTableResponseObjectFromLocal(JSONObject salida_objeto) {

    AppLog.d(TAG, "processTableResponseObjectFromLocal" + salida_objeto.length());
    JSONArray arr=null;
    JSONObject objEstado = null;


    // If "mesas_data" is missing, getJSONArray throws before "mesas_estado" is read. Both arr and
    // objEstado then stay null, so no state or items load, though payments are still processed
    // below.
    try {
        arr = salida_objeto.getJSONArray("mesas_data");
        JSONObject obj = salida_objeto.getJSONObject("mesas_estado");



        // The state data is read only when the inner "mesas_estado" value converts to true through
        // objectToBool.
        if (MathFunctions.objectToBool(obj.opt("mesas_estado"))== true) {

            objEstado = obj.getJSONObject("mesas_estado_data");
        }
        else
        {
            objEstado=null;
        }
    } catch (JSONException e) {
        e.printStackTrace();
    }

    // A missing key stops the rest of this block, but setters already called keep their values.
    try {
        if (objEstado!=null) {
            AppLog.d(TAG, "processTableResponseObjectFromLocal->ESTADO->");
            Tpv.currentSell.setGlobalDiscount(objEstado.getDouble("descuento"));
            Tpv.selectedCustomer.setCustomerId(Integer.valueOf(objEstado.getString("id_cliente")));
            Tpv.selectedCustomer.setCustomerUuid(objEstado.getString("cliguid"));
            // The name is cleared first so a customer with neither name key does not keep the
            // previous customer's name. "cliente_nombre" takes precedence over "nombre".
            Tpv.selectedCustomer.setCustomerName("");
            if (objEstado.has("cliente_nombre")) {
                Tpv.selectedCustomer.setCustomerName(objEstado.getString("cliente_nombre"));
            }
            else if (objEstado.has("nombre")) {
                Tpv.selectedCustomer.setCustomerName(objEstado.getString("nombre"));
            }
            if (MathFunctions.objectToBool(objEstado.opt("receq"))) {
                AppLog.d(TAG, "JSON->ESTADO->receq" + objEstado.opt("receq"));
                Tpv.selectedCustomer.setCustomerRecEq(true);
                AppLog.d(TAG, "processTableResponseObjectFromLocal->ESTADO->CONRECARGO");
            }
            else
            { Tpv.selectedCustomer.setCustomerRecEq(false);
                AppLog.d(TAG, "processTableResponseObjectFromLocal->ESTADO->SIN RECARGO");
            }
            AppLog.d(TAG,objEstado.getString("id_camarero"));

            // The table's waiter is applied only when optCamareroMesaCambiarPorActual is false. An
            // id of 0 or less clears the selected waiter to id "0" with an empty name.
            if (Globals.optCamareroMesaCambiarPorActual==false)
            {
                if (Integer.valueOf(objEstado.getString("id_camarero"))>0)
            {
            AppLog.d(TAG, "JSON->ESTADO->Camarero->" + objEstado.getString("id_camarero"));

            Tpv.Cargar_Camarero_Seleccionado(Integer.valueOf( objEstado.getString("id_camarero")));

        } else {
            AppLog.d(TAG, "JSON->ESTADO->Camarero0");
            Tpv.selectedWaiter.setId_camarero("0");
            Tpv.selectedWaiter.setNombre("");

        }
            }
            boolean bp=MathFunctions.objectToBool(objEstado.opt("proforma"));
            AppLog.d(TAG, "Proforma->val="+objEstado.getString("proforma"));
            AppLog.d(TAG, "Proforma->bol?"+String.valueOf(bp));

            Tpv.currentSell.setVenta_mesa_proforma(bp);
        }
    } catch (JSONException E) {
        E.printStackTrace();
        AppLog.d(TAG, "JSON->ESTADO->Error en datos");
    }

    // Items are appended to the existing mis_Articulos list, which is not cleared here.
    if (arr != null) {
        try {

            //insertamos los articulos que NO esten enlazados (los enlazados hay que insertarlos en una segunda pasada)
            for (int i = 0; i < arr.length(); i++) {
                JSONObject objArt = arr.getJSONObject(i);
                AppLog.d(TAG, "Obtenido objeto:" + i);

                SellItem articulo = new SellItem(DatabaseProvider.get());
                // Surcharge flag comes from the customer loaded above, so the state block must run
                // before the items.
                articulo.setRecEqActive(Tpv.selectedCustomer.isCustomerRecEq());
                articulo.Montar_Desde_JsonFromLocal(objArt);
                AppLog.d(TAG, "Obtenido objeto:" + i+" "+String.valueOf(articulo.isIvaventaincluido())+" "+String.valueOf(articulo.isIvaIncluido())
                );
                // The first pass adds every item with idd_enlace of 0 or less as a top-level line.
                // Linked items wait for the second pass so their parents are already in the list.
                if (articulo.getIdd_enlace()<=0) {
                    Tpv.currentSell.mis_Articulos.add(articulo);
                } else {
                    AppLog.d(TAG, "Obtenido objeto:" + i + " articulo de menu pendiente de enlazar idd_enlace="+articulo.getIdd_enlace());
                }
            }
            //AHORA RECORREMOS DE NUEVO Y ENCAJAMOS LOS VALORES QUE TENGAN ID_ENLACE EN LUGAR DE CREARLOS
            for (int i = 0; i < arr.length(); i++) {
                JSONObject objArt = arr.getJSONObject(i);
                AppLog.d(TAG, "Obtenido objeto:" + i);
                SellItem articulo = new SellItem(DatabaseProvider.get());
                articulo.setRecEqActive(Tpv.selectedCustomer.isCustomerRecEq());
                articulo.Montar_Desde_JsonFromLocal(objArt);
                if (articulo.getIdd_enlace()==0)
                    continue;
                else
                {
                    AppLog.d(TAG, "idd_enlace="+articulo.getIdd_enlace());

                    if (articulo.getIdd_enlace()!=-1)
                    {
                        AppLog.d(TAG, "idd_enlace->buscando->"+Tpv.currentSell.mis_Articulos.size());
                        boolean encontrado=false;
                        //  buscamos a ver si ya tenemos al articulo alojado en la lista de articulos
                        for (int l = 0; l <Tpv.currentSell.mis_Articulos.size(); l++) {
                            if (Tpv.currentSell.mis_Articulos.get(l).getIdd()==articulo.getIdd_enlace())
                            {
                                encontrado = true;
                                AppLog.d(TAG, "idd_enlace encontrado ="+l);
                                Tpv.currentSell.mis_Articulos.get(l).articulos_del_menu.add(articulo);
                                break;
                            }

                        }

                        // An item whose parent is not found becomes its own line instead of being
                        // dropped.
                        if (encontrado==false)
                        {
                            AppLog.w(TAG, "idd_enlace NO SE ENCUENTRA, se deja articulo de menu como linea independiente idd_enlace="+articulo.getIdd_enlace());
                            Tpv.currentSell.mis_Articulos.add(articulo);
                        }

                    }





                }


            }


        } catch (Exception e) {
            // Any failure ends the item loop, but items already added stay in the sale.
            e.printStackTrace();
        }
    }
    // The total is computed from the items before any payment is added.
    Tpv.currentSell.calculateSellTotal();
    double tot = Tpv.currentSell.getSellTotal(true);
    AppLog.d(TAG, "JSON->ESTADO->total calculado=" + String.valueOf(tot));


    //ahora procesamos todos los pagos

    try {
        //con conexión a la nube los pagos llegan en tablepayments
        if (Globals.versionCloudConnected) {
            AppLog.d(TAG, "JSON->ESTADO->tablepayments");
            // In cloud mode "tablepayments" is optional, and its absence loads no payments. In
            // local mode "mesas_pagos" is required, and its absence reaches the catch below.
            if (salida_objeto.has("tablepayments")) {
                JSONArray mesas_pagos = salida_objeto.getJSONArray("tablepayments");
                AppLog.d(TAG, "JSON->ESTADO->tablepayments");
                AppLog.d(TAG, "JSON->ESTADO->tablepayments->" + String.valueOf(mesas_pagos.length()));
                //por cada pago

                for (int k = 0; k < mesas_pagos.length(); k++) {
                    JSONObject oneTablePayment = mesas_pagos.getJSONObject(k);
                    String persistedNfcPayload = oneTablePayment.optString("nfc_all_data", "");
                    AppLog.d(TAG, "JSON->ESTADO->tablepayments->nfc_all_data=" + persistedNfcPayload);
                    // An empty NFC payload gives a null URI, which sends the amount lookup to the
                    // JSON fields.
                    Uri tapRawUri = TextUtils.isEmpty(persistedNfcPayload) ? null : Uri.parse(persistedNfcPayload);
                    Double payAmount = tablePaymentAmount(oneTablePayment, tapRawUri);
                    // Payments of zero or less are skipped, so applyLoadedPaymentMetadata never
                    // runs for them.
                    if (payAmount<=0) {
                        AppLog.d(TAG, "JSON->ESTADO->tablepayments->SKIP_EMPTY_PAYMENT index=" + k);
                        continue;
                    }

                    AppLog.d(TAG, "JSON->ESTADO->tablepayments->amount=" + payAmount);


                    // Without an NFC amount, this becomes a local payment. Its method id comes
                    // from "id_fdp" or "payment_method_id" (default 0), and its name from "nombre"
                    // or "payment_name" (default "tarjeta_aut"). With an NFC amount, it becomes a
                    // card payment that keeps the URI.
                    if (tapRawUri == null || TextUtils.isEmpty(tapRawUri.getQueryParameter("amount"))) {

                        Integer pFrmPago = (int)Money.parseOrDefault(
                                oneTablePayment.optString("id_fdp", oneTablePayment.optString("payment_method_id", "0")),
                                0
                        );
                        String pNombrePago = oneTablePayment.optString("nombre", oneTablePayment.optString("payment_name", "tarjeta_aut"));
                        Tpv.currentSell.addNewLocalTablePayment(payAmount, pFrmPago, pNombrePago);
                    } else {
                        Tpv.currentSell.addNewTablePayment(payAmount, 0, "tarjeta_aut", tapRawUri);
                    }
                    // Patches the last entry of sellPayments, so it relies on the add call above
                    // having appended the new payment.
                    applyLoadedPaymentMetadata(oneTablePayment, persistedNfcPayload);
                }
            }
        }
        //en la versión local los pagos llegan en mesas_pagos
        else
        {
            org.json.JSONArray mesas_pagos = salida_objeto.getJSONArray("mesas_pagos");
            AppLog.d(TAG, "JSON->ESTADO->mesas_pagos");
            //por cada pago

            for (int k = 0; k < mesas_pagos.length(); k++) {
                JSONObject oneTablePayment = mesas_pagos.getJSONObject(k);
                // In the local format "amount", "paymentName" and "id_fdp" are all required. A
                // missing one ends the loop through the catch, and earlier payments stay.
                String pPreciounitario = oneTablePayment.getString("amount");
                String pNombrePago =oneTablePayment.getString("paymentName");
                Integer pFrmPago = Integer.valueOf(oneTablePayment.getString("id_fdp"));
                AppLog.d(TAG, "JSON->ESTADO->tablepayments->preciounitario="+pPreciounitario);
                Double payAmount=Double.valueOf(pPreciounitario);
                AppLog.d(TAG, "JSON->ESTADO->tablepayments->="+payAmount);
                Tpv.currentSell.addNewLocalTablePayment(payAmount,pFrmPago,pNombrePago);
                applyLoadedPaymentMetadata(oneTablePayment,oneTablePayment.optString("nfc_all_data", ""));
            }
        }
    } catch (JSONException e) {
        AppLog.d(TAG, "JSON->ESTADO->mesas_pagos ERROR");
        e.printStackTrace();
    }

}

/**
 * Marks the most recent payment as already stored and copies its uuid, created_tms (default 0) and
 * stored transaction metadata. The NFC payload and "cupondinero" overwrite only when non-empty.
 * Null JSON or an empty payment list does nothing.
 */
private static void applyLoadedPaymentMetadata(JSONObject pagoJson, String fallbackNfcPayload) {
    if (pagoJson == null || Tpv.currentSell.sellPayments.size() == 0) {
        return;
    }
    Pridario.TpvPayment ultimoPagoCargado = Tpv.currentSell.sellPayments.get(Tpv.currentSell.sellPayments.size() - 1);
    ultimoPagoCargado.setNew_Payment(false);
    ultimoPagoCargado.setPaymentUuid(pagoJson.optString("payment_uuid", ""));
    ultimoPagoCargado.setCreatedTms(pagoJson.optLong("created_tms", 0));
    ultimoPagoCargado.applyStoredTransactionMetadata(pagoJson);
    if (!TextUtils.isEmpty(fallbackNfcPayload)) {
        ultimoPagoCargado.setNfc_all_data(fallbackNfcPayload);
    }
    String cupondineroLoaded = pagoJson.optString("cupondinero", "");
    if (!TextUtils.isEmpty(cupondineroLoaded)) {
        ultimoPagoCargado.setCupondinero(cupondineroLoaded);
    }
}

/**
 * An NFC "amount" parameter is in hundredths: "1250" gives 12.5. Otherwise the first present key
 * among "amount", "importe", "quantity" and "fdp_pagado" is used, with "0" if none exists. A
 * present but empty "amount" is parsed as is and does not fall through to the later keys.
 */
private static double tablePaymentAmount(JSONObject pagoJson, Uri tapRawUri) {
    if (tapRawUri != null) {
        String nfcAmount = tapRawUri.getQueryParameter("amount");
        if (!TextUtils.isEmpty(nfcAmount)) {
            return Money.parseOrDefault(nfcAmount, 0) / 100.0;
        }
    }
    return Money.parseOrDefault(pagoJson.optString("amount",
            pagoJson.optString("importe",
                    pagoJson.optString("quantity",
                            pagoJson.optString("fdp_pagado", "0")))), 0);
}
 }
