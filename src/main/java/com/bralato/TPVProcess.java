/*
 * Routes JSON replies from a payment terminal app and from the backend server into point-of-sale
 * state kept in static fields of Tpv and Globals. processCGPJsonResult uses Globals.cgp_operation
 * to decide whether a terminal reply completes a registration, a direct refund or a card payment,
 * and ends that operation by clearing it. processJsonResult parses a server reply into
 * Globals.Json_Data_Respuesta, dispatches on its "funcion" string, then checks
 * Globals.Operacion_Pos_Data for terminal payment and closed-sale steps. processAccessToTable and
 * processTableResponseObject rebuild the current sale from a table's stored state, items and
 * payments.
 */
package com.bralato;

import DorroRex.AsyncResponse;

import Pridario.SellItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.bralato.virtuapos.R;

import controles.Tpv;

import belriNix.EncodeFunctions;
import belriNix.MathFunctions;

import functions.DialogFunctions;
import functions.colorFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pantallas.ScreenShowSalon;

public class TPVProcess {

    /**
     * Log tag built from the class name and shared by the logging calls in this class.
     */
    private static String TAG=TPVProcess.class.getSimpleName();

    /**
     * Parses a terminal reply and acts on the operation pending in Globals.cgp_operation;
     * malformed JSON is rethrown as RuntimeException. Registration runs on the calling thread,
     * while refund and payment post their work to the UI thread because they show dialogs and
     * change the current sale.
     */
    public static void processCGPJsonResult( String tpv_response)
    {
        //Procesar respuesta
        Log.d(TAG,"processCGPJsonResult="+tpv_response+"->Globals.cgp_operation="+Globals.cgp_operation.toString());
        // This try covers parsing and the registering branch; JSON errors inside the posted
        // Runnables are thrown later, on the UI thread, by their own catches.
        try {
            // Declared final so the anonymous Runnables below can still read the parsed reply when
            // they run after this method has returned.
            final JSONObject jsonObjectTotal = new JSONObject(tpv_response);

            // A registration reply without a "response" object leaves cgp_operation as
            // "registering", so nothing is cleared or saved in that case.
            if (Globals.cgp_operation.equals("registering"))
            {
                //si operacion es reg
                if (jsonObjectTotal.has("response")) {
                    JSONObject jsonObjectResponse=jsonObjectTotal.getJSONObject("response");
                    if (jsonObjectTotal.has("a2aMessage")) {
                    }
                    // Only a2aCode "1009" marks the device as registered; any other code logs an
                    // error, yet the operation is still cleared and preferences saved, so the
                    // pending registration ends either way.
                    if (jsonObjectResponse.getString("a2aCode").equals("1009")) {
                        Globals.cgp_registered=true;
                        Log.d(TAG, "cgp_registered OK");
                    }
                    else {
                        Log.e(TAG, "cgp_registered ERROR");
                    }
                    // Clearing the operation here also stops the same reply from matching the
                    // refund or payment checks further down.
                    Globals.cgp_operation="";
                    // Preferences are written through the application context of Tpv.activity, so
                    // that activity must already be set when a reply arrives.
                    SharedPreferences myprefs = PreferenceManager.getDefaultSharedPreferences(Tpv.activity.getApplicationContext());
                    Log.d(TAG,"Grabar");
                    Globals.savePreferences(myprefs);
                    Log.d(TAG,"Grabar FIN");

                }

            }

            Log.d(TAG,"__response--Payment>Operacion:"+Globals.cgp_operation);

            // Only the check happens now; the body runs on the UI thread, and cgp_operation is
            // cleared there after the dialogs, not at this point.
            if (Globals.cgp_operation.equals("direct_refund")){

                        Tpv.activity.runOnUiThread(new Runnable() {
                            public void run() {
                //DEVOLUCION DE IMPORTES EN SMARTPHONE
                if (jsonObjectTotal.has("response")) {
                    if (jsonObjectTotal.has("a2aMessage")) {
                        try {
                            DialogFunctions.InfoDialog(Tpv.activity, "ERROR EN LA DEVOLUCIÓN", jsonObjectTotal.getString("a2aMessage"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                // Only a reply carrying transactionStatus completes the refund and clears the
                // operation; without it cgp_operation stays "direct_refund".
                if (jsonObjectTotal.has("transactionStatus")) {
                   try {
                            DialogFunctions.InfoDialog(Tpv.activity, "Estado devolución", jsonObjectTotal.getString("transactionStatus"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                    // An empty documentToRefund means no stored document is being cancelled: any
                    // status other than "decline" is recorded as a terminal payment and the sale
                    // is closed, while a decline only shows the status dialog.
                    if (Globals.documentToRefund.equals(""))
                    {
                        if (!"decline".equals(jsonObjectTotal.optString("transactionStatus"))) {
                            Tpv.currentSell.addNewTablePaymentSmartphoneTPVPayment(jsonObjectTotal.toString());
                            Tpv.Cerrar_Venta_Despues_Pago(true);
                        }
                    }
                    else
                    {
                        //idTicket sell data > get uniqueid for anulatededocument
                        try {
                            // With a document to refund, a decline reopens the refund selection
                            // dialog with the same document, amount and totals so the user can
                            // choose again; any other status records the payment and cancels the
                            // document.
                            if (jsonObjectTotal.getString("transactionStatus").equals("decline")) {
                                DialogFunctions.InfoDialog(Tpv.activity, "Documento NO anulado", "Error al devolver");
                                //Documento no modificado, no se devuelve. Seguir con el proceso de devolucion.
                                GlobalProcess.showRefundSelectionDialog(Tpv.activity, Globals.documentToRefund, Globals.refundAmount, Globals.documentToRefundveriFactuTotal, Globals.documentToRefundveriFactuTotalQuote);
                            }
                            else //ok
                                {
                                Tpv.currentSell.addNewTablePaymentSmartphoneTPVPayment(jsonObjectTotal.toString());
                                // Must follow the previous line, because getJsonLastPayment
                                // returns the payment just added from this reply and that JSON is
                                // passed on to the cancellation.
                                GlobalProcess.processAnulateExistingDocument(Tpv.activity, Tpv.delegate, Globals.documentToRefund, Tpv.currentSell.getJsonLastPayment().toString(), Globals.documentToRefundveriFactuTotal, Globals.documentToRefundveriFactuTotalQuote);
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    Globals.cgp_operation = "";
                }
                    }

                        });
            }
                       //PAGO ARTICULOS
            if (Globals.cgp_operation.equals("payment")){

                // Works like the refund branch: an a2aMessage is shown as a payment error, then
                // transactionStatus decides; "decline" shows an error dialog, anything else is
                // stored on the sale and closes it, and the operation is cleared in both cases
                // only when transactionStatus is present.
                Tpv.activity.runOnUiThread(new Runnable() {
                    public void run() {

                //PAGO DE IMPORTES EN SMARTPHONE
                if (jsonObjectTotal.has("response")) {
                    if (jsonObjectTotal.has("a2aMessage")) {
                        try {
                            DialogFunctions.InfoDialog(Tpv.activity, "ERROR EN EL PAGO", jsonObjectTotal.getString("a2aMessage"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                if (jsonObjectTotal.has("transactionStatus")) {
                   //------------------anadir-----------------
                   if ("decline".equals(jsonObjectTotal.optString("transactionStatus"))) {
                       DialogFunctions.InfoDialog(Tpv.activity, "ERROR EN EL PAGO", jsonObjectTotal.optString("transactionStatus"));
                   } else {
                       // The whole terminal reply is stored as JSON text on the new payment, so
                       // later steps can read its fields.
                       Tpv.currentSell.addNewTablePaymentSmartphoneTPVPayment(jsonObjectTotal.toString());
                       Tpv.Cerrar_Venta_Despues_Pago(true);
                   }
                   Globals.cgp_operation = "";
                }

                    }

                });
            }


        } catch (JSONException e) {
            // Bad JSON and missing keys in the registering branch surface as unchecked exceptions,
            // unlike processJsonResult, which only prints them.
            throw new RuntimeException(e);
        }

    }

    /**
     * Parses a server reply and runs the branch matching its "funcion" value; the checks are
     * separate ifs, but each compares against a different string, so at most one matches. The
     * Operacion_Pos_Data checks at the end run whatever the funcion was. A missing "funcion" or
     * unparsable JSON stops everything and is only printed.
     */
    public static void processJsonResult(Activity activity, AsyncResponse responder, String response) {
        Log.d(TAG,"Procesando datos:processJsonResult"+response+"<<<---END");
        try {
            // Stored globally before dispatch because processPing and several branches read
            // Globals.Json_Data_Respuesta rather than a local copy.
            Globals.Json_Data_Respuesta = new JSONObject(response);
            String tipo_funcion_actual = "";
            tipo_funcion_actual = Globals.Json_Data_Respuesta.getString("funcion");
            Log.d(TAG,"Procesando datos:processJsonResult->"+tipo_funcion_actual);
            if (tipo_funcion_actual.equals("mesa")) {
                // Receives the raw string, which processAccessToTable parses again on its own.
                processAccessToTable(response);
            }

            // Status "ok" with direct_discount true applies global_discount as a fixed global
            // discount; "ok" without it shows an inactive-coupon toast; any other status shows the
            // server message. The customers array is read in every case, and if it is missing the
            // outer catch ends processing after the toast.
            if (tipo_funcion_actual.equals("coupon_data")) {
                String resultado_tr="ok";
                resultado_tr=Globals.Json_Data_Respuesta.getString("status");
                if (resultado_tr.equals("ok")){

                    JSONObject dato=Globals.Json_Data_Respuesta.getJSONObject("data");
                    if (dato.getBoolean("direct_discount")){
                        Tpv.pulsado_dto_global_fijo(dato.getDouble("global_discount"));
                    }
                    else
                    {
                        Toast.makeText(Tpv.activity.getApplicationContext(), "el cupon no esta activo", Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Log.d(TAG,"Procesando datos:cupon error->");
                    Toast.makeText(Tpv.activity.getApplicationContext(), Globals.Json_Data_Respuesta.getString("message").toString(), Toast.LENGTH_LONG).show();
                }
                //Obteniendo clientes
                Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));

            }

            if (tipo_funcion_actual.equals("ping")) {
                processPing(Globals.Json_Data_Respuesta);
            }

            // The base64 "imprimir" text goes to the on-screen print view with its uniqueID when
            // the reply has a uniqueID and opt_PrintTicketDatafono is set; otherwise it is sent to
            // the default printer only if print_direct converts to true, and with print_direct
            // absent or false this branch only logs.
            if (tipo_funcion_actual.equals("imprimir")) {
                Boolean printDirect = false;
                String uniqueID = "";
                Boolean confirmar_e_imprimir = true;

                if (Globals.Json_Data_Respuesta.has("uniqueID")) {
                    uniqueID = Globals.Json_Data_Respuesta.getString("uniqueID");
                    if (Globals.opt_PrintTicketDatafono) {
                        confirmar_e_imprimir = false;
                    }
                }

                String Datos_a_imprimir;
                // Decoded before any branch is chosen, so a missing "imprimir" field aborts the
                // whole reply through the outer catch.
                Datos_a_imprimir = EncodeFunctions.decodificar_base64(Globals.Json_Data_Respuesta.getString("imprimir"));
                Log.d(TAG,"Datos_a_imprimir" + Datos_a_imprimir);
                Log.d(TAG,"confirmar_e_imprimir" + confirmar_e_imprimir);

                if (confirmar_e_imprimir) {
                    Log.d(TAG,"->Inicio->Procesar_Respuesta:Detectado Imprimir");

                    if (Globals.Json_Data_Respuesta.has("print_windows")) {
                        Log.d(TAG,"data print_windows " + Globals.Json_Data_Respuesta.getString("print_windows"));
                    }

                    if (Globals.Json_Data_Respuesta.has("print_direct")) {
                        Log.d(TAG,"data deco " + Globals.Json_Data_Respuesta.getString("print_direct"));

                        // print_direct arrives as a string and is turned into a boolean by
                        // MathFunctions.stringToBool.
                        printDirect=MathFunctions.stringToBool(Globals.Json_Data_Respuesta.getString( "print_direct"));
                    }
                    Log.d("data printDirect ", "asdasd" + printDirect + "");
                    if (printDirect ){
                        Log.d(TAG,"-Print direct existe");

                        Tpv.sendAsyncDataToDefaultPrinter(Datos_a_imprimir , uniqueID, false);

                    }

                }
                else {
                    GlobalProcess.sendPrintToScreen(Tpv.activity, Datos_a_imprimir.toString(), "", true, false, uniqueID);
                }

            }

            if (tipo_funcion_actual.equals("sincro")) {
                // Database sync gets the raw reply together with the activity and responder; this
                // is the only place those two parameters are used.
                GlobalProcess.processSincronizeTpvDBFromJson(activity,responder,response);
            }

            if (tipo_funcion_actual.equals("error")) {
                Log.d(TAG,"Inicio mostrar error");
                String texto_err = "";
                String texto_titulo = "";

                // Own try so a missing field still shows a dialog: if texto_titulo is absent,
                // texto is never read and both stay empty; if only texto is absent, the title is
                // shown with empty text.
                try {
                    texto_titulo = Globals.Json_Data_Respuesta.getString("texto_titulo");
                    texto_err = Globals.Json_Data_Respuesta.getString("texto");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GlobalProcess.sendPrintToScreen(Tpv.activity,texto_err.toString(),texto_titulo.toString(),false,false,"");
                Log.d(TAG,"FinmActivity.getApplicationContext().ostrar error");

            }

            if (tipo_funcion_actual.equals("ventadatos")) {
                Log.d(TAG,"->Inicio->Procesar_Respuesta:Detectado VENTADATOS");
            }
            if (tipo_funcion_actual.equals("200360")) {

                if (Globals.opt_VerMesasSoloActivas) {
                    Tpv.mi_visual_mesas_activas.Pasar_Json(Globals.Json_Data_Respuesta);
                } else {
                    Tpv.botoneraVisualMesas.Pasar_Json(Globals.Json_Data_Respuesta);
                }
            }
            if (tipo_funcion_actual.equals("200365")) {
                Tpv.mi_visual_mesas_activas.Pasar_Json(Globals.Json_Data_Respuesta);
            }

            if (tipo_funcion_actual.equals("SALON")) {
                // Salon status is stored first; an id of "0" or "" opens the salon list, and any
                // other id starts ScreenShowSalon for that salon.
                Globals.set_salon_status(Globals.Json_Data_Respuesta);
                if ((Globals.Json_Data_Respuesta.getString("id_salon").equals("0")) || (Globals.Json_Data_Respuesta.getString("id_salon").equals("")))
                {
                    Tpv.showSalonsScreen();
                }
                else {

                    Intent mnuItemIntent = new Intent(Tpv.activity.getApplicationContext(), ScreenShowSalon.class);
                    // Starting an activity from the application context, which is not an Activity,
                    // requires FLAG_ACTIVITY_NEW_TASK on Android.
                    mnuItemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mnuItemIntent.putExtra("salon", Globals.Json_Data_Respuesta.getString("id_salon"));

                    Tpv.activity.getApplicationContext().startActivity(mnuItemIntent);
                }
              }

            //----------- pago dinero interno ---------------------


            Log.d(TAG, "PreEnlacezs");
            // When "error" is "ok", an importe of 0 counts as a failed payment and shows the
            // server text, while a non-zero amount marks the sale as paid with internal money; in
            // both cases the sale's last payment receives the amount and coupon, the paid total is
            // recalculated, and the sale is closed without the flag used for terminal payments.
            if (tipo_funcion_actual.equals("pagodinerointerno")) {
                try {

                    if (Globals.Json_Data_Respuesta.getString("error").equals("ok")) {

                        // The amount arrives as text, e.g. "12.50" becomes 12.5; non-numeric text
                        // makes Double.valueOf throw NumberFormatException, which the
                        // JSONException catches here do not handle.
                        double p_importe=Double.valueOf(Globals.Json_Data_Respuesta.getString("importe"));
                        if (p_importe == 0) {
                            Tpv.mi_visor.Cadena_Visor_Sonido("PAGO", "ERROR");
                            GlobalProcess.sendPrintToScreen(Tpv.activity, Globals.Json_Data_Respuesta.getString("texto").toString(), "", true, false, "");

                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        } else {

                            Tpv.mi_visor.Cadena_Visor_Sonido("PAGO", "CORRECTO");
                            Tpv.currentSell.setFdp_dinerointerno(true);
                        }

                        String cupondinero=Globals.Json_Data_Respuesta.getString("cupondinero");


                        Log.d(TAG,"JSON->p_importe"+p_importe);
                        Log.d(TAG,"JSON->Pago->Cupn dinero"+p_importe+" "+cupondinero);
                        // The sale must already hold at least one payment, because the last entry
                        // is overwritten; with an empty list, get(-1) throws
                        // IndexOutOfBoundsException, which none of the catches here handle.
                        Tpv.currentSell.sellPayments.get(Tpv.currentSell.sellPayments.size()-1).setImporte(p_importe);
                        Tpv.currentSell.sellPayments.get(Tpv.currentSell.sellPayments.size()-1).setCupondinero(cupondinero);
                        Tpv.currentSell.Recalcular_Pagado();
                        Tpv.currentSell.setId_forma_de_pago_pulsada(0);
                        Tpv.Cerrar_Venta_Despues_Pago(false);


                    } else {
                        Log.d(TAG,"JSON->Procesar_Respuesta_Tchip ERROR");

                        Tpv.mi_visor.Cadena_Visor_Sonido("ERROR EN EL PAGO", "");
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

                        Toast.makeText(Tpv.activity.getApplicationContext(), Globals.Json_Data_Respuesta.getString("error").toString(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"JSON->tpv_pago_DineroInterno FIN");
            }

            //---------------------------------------------
            if (Globals.Operacion_Pos_Data==Globals.enm_Proceso_Po_Data.tpv_pago_TChip ){
                // This check and the closed-sale one depend on Globals.Operacion_Pos_Data, not on
                // funcion, so they act on any reply that arrives while that mode is set; a missing
                // "error" field only prints a trace.
                try {

                    if (Globals.Json_Data_Respuesta.getString("error").equals("ok")) {
                        Log.d(TAG,"JSON->Procesar_Respuesta_Tchip OK");

                        Tpv.mi_visor.Cadena_Visor_Sonido("PAGO", "CORRECTO");
                        // A successful TChip payment covers the whole pending amount, e.g. 30.00
                        // still pending gives a 30.00 "TCHIP" payment, before the sale is closed.
                        Tpv.currentSell.addNewPayment(Tpv.currentSell.getTotal_Pendiente(), 0,"TCHIP");
                        Tpv.currentSell.setId_forma_de_pago_pulsada(0);
                        Tpv.Cerrar_Venta_Despues_Pago(false);
                    } else {
                        Log.d(TAG,"JSON->Procesar_Respuesta_Tchip ERROR");

                        Tpv.mi_visor.Cadena_Visor_Sonido("ERROR EN EL PAGO", "");
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

                        Toast.makeText(Tpv.activity.getApplicationContext(), Globals.Json_Data_Respuesta.getString("error").toString(), Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d(TAG,"JSON->Procesar_Respuesta_Tchip FIN");
            }
            //---------------------------------------------

            if (Globals.Operacion_Pos_Data==Globals.enm_Proceso_Po_Data.Venta_Cerrada){
                // The sale is reset first, then the screen leaves the current input and shows the
                // end-of-sale display.
                Tpv.currentSell.initializeSell();
                Tpv.Pulsado_Escape();
                Tpv.mostrar_visor_final_Venta();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the sale grid and subtotal, then reads mesas_estado, mesa_numero and mesa_subtipo,
     * which are required; a missing one becomes a RuntimeException. State "0" is a new table, and
     * any other state loads the stored table through processTableResponseObject; the table number
     * and venta_mesa flag are set last in both cases.
     */
    public static void processAccessToTable(String response) {
        try {
            Log.d(TAG,"Procesando datos:processJsonResult->MESA");
            JSONObject Json_data_mesa = new JSONObject(response);
            JSONObject mesas_estado;
            String mesa_numero;
            String mesa_subtipo;

            //Cuando abrimos una mesa, reseteo la vista para mostrar sin fijaciones, leyendo.
            Tpv.mi_grid_venta.Mostrar_adaptador_items_Venta();
            Tpv.funcion_subtotal();

            mesas_estado = Json_data_mesa.getJSONObject("mesas_estado");
            mesa_numero = Json_data_mesa.getString("mesa_numero");
            mesa_subtipo = Json_data_mesa.getString("mesa_subtipo");
            Log.d(TAG, "Procesando datos:Metiendo mesa subtipo");

            // Reset to "0" first; only a new table takes the reply's subtype, so a table loaded
            // with data keeps "0" from this method.
            Tpv.currentSell.setVenta_mesa_subtipo_str("0");
            if (mesas_estado.getString("mesas_estado").equals("0")) {
                Log.d(TAG, "MESA NUEVA");
                Tpv.currentSell.setVenta_mesa_subtipo_str(mesa_subtipo);

                //----------RESERVAS-----------------------
                boolean pasaAlaSiguiente = true;

                Tpv.currentSell.isUsar_sar_precio_de_venta();
                if (!Tpv.selectedWaiter.getId_camarero().equals("0")) {

                }
                if (pasaAlaSiguiente) {
                    // When diners are asked for, the state is set to Inactivo before the diners
                    // prompt opens, and the customer display is also opened unless the layout is
                    // horizontal.
                    if (Globals.opt_PreguntaComensales) {
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        Tpv.Pulsado_comensales();
                        if (!Globals.opt_montar_pantalla_horizontal) {
                            Tpv.pulsado_visor(false);
                        }
                    }
                }
            }
            else {
                Log.d(TAG, "Procesando datos:processJsonResult->MESA CON DATOS enviado a procesar");

                processTableResponseObject(Json_data_mesa);
                Tpv.mi_grid_venta.Mostrar_adaptador_items_Venta();
                Tpv.funcion_subtotal();
            }

            Tpv.currentSell.setVenta_mesa_numero(mesa_numero);
            Tpv.currentSell.setVenta_mesa(true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the current sale from table JSON in three stages, each with its own catch: header
     * state, items, then payments. A failure in one stage keeps what it already set, and later
     * stages are still attempted. Items are appended to mis_Articulos, which this method does not
     * clear.
     */
    public static void processTableResponseObject (JSONObject jsonObject ) {
        Log.d(TAG, "Procesar_respuesta_Mesa" + jsonObject.length());

        JSONArray jsonArrayTicketItems = null;
        JSONObject state = null;

        try {
            // If mesas_data is missing, mesas_estado is never read, so state and items both stay
            // null and only the totals and payments stages run.
            jsonArrayTicketItems = jsonObject.getJSONArray("mesas_data");
            JSONObject mesas_estado2 = jsonObject.getJSONObject("mesas_estado");

            // Header data is applied only when the nested mesas_estado value is "1".
            if (mesas_estado2.getString("mesas_estado").equals("1")) {
                state = mesas_estado2.getJSONObject("mesas_estado_data");


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (state != null){
            try {
                Log.d(TAG, "JSON->ESTADO->");
                // Each header field is required; the first missing one ends the block, keeping the
                // fields set before it, e.g. a missing id_cliente leaves the discount applied but
                // the customer unchanged.
                Tpv.currentSell.setGlobalDiscount(state.getDouble("descuento"));

                Tpv.selectedCustomr.setCustomerId(Integer.valueOf(state.getString("id_cliente"))) ;
                Tpv.selectedCustomr.setCustomerUuid(String.valueOf(state.getString("cliguid")));

                // The name is cleared first so a table with neither name field shows no name
                // rather than the previous customer's; cliente_nombre takes priority over nombre.
                Tpv.selectedCustomr.setCustomerName("");
                if (state.has("cliente_nombre"))
                    {
                    Tpv.selectedCustomr.setCustomerName(state.getString("cliente_nombre"));

                }
                else
                {
                    if (state.has("nombre")) {
                        Tpv.selectedCustomr.setCustomerName(state.getString("nombre"));
                    }
                }
                Tpv.selectedCustomr.setCustomerRecEq(false);
                // Any receq value other than "0" turns on the equivalence surcharge, e.g. "1"
                // gives true.
                if (!state.getString("receq").equals("0")) {
                    Log.d(TAG, "JSON->ESTADO->receq" + state.getString("receq"));
                    Tpv.selectedCustomr.setCustomerRecEq(true);
                }

                Log.d(TAG, state.getString("id_camarero"));
                // A waiter id above 0 loads that waiter; 0 or a negative id resets the selection
                // to id "0" with an empty name.
                if (Integer.valueOf(state.getString("id_camarero"))>0) {

                    Log.d(TAG, "JSON->ESTADO->Camarero->" + state.getString("id_camarero"));
                    Tpv.Cargar_Camarero_Seleccionado(Integer.valueOf(state.getString("id_camarero")));
                }
                else
                {
                    Log.d(TAG, "JSON->ESTADO->Camarero0");
                    Tpv.selectedWaiter.setId_camarero("0");
                    Tpv.selectedWaiter.setNombre("");
                }

                boolean sit = false;
                // Proforma is true only for the exact string "-1"; every other value, including
                // "1", gives false.
                sit = state.getString("proforma").equals("-1");

                Log.d(TAG, "Proforma->val=" + state.getString("proforma"));
                Log.d(TAG, "Proforma->bol?" + String.valueOf(sit));

                Tpv.currentSell.setVenta_mesa_proforma(sit);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d(TAG, "JSON->ESTADO->Error en datos");
            }
        }
        try {
            // Items are read in two passes over the same array, each building fresh SellItem
            // objects from the JSON. The first pass adds lines whose idd_enlace is 0 or -1 as main
            // lines in array order, and the second attaches every other item to a menu line.
            if (jsonArrayTicketItems != null) {
                // Primera pasada: articulos principales
                for (int i = 0; i < jsonArrayTicketItems.length(); i++) {
                    int progreso = (i * 50) / jsonArrayTicketItems.length();

                    JSONObject jobject = jsonArrayTicketItems.getJSONObject(i);
                    Log.d(TAG, "Obtenido objeto:" + i);

                    SellItem art1 = new SellItem(Tpv.db);
                    Log.d(TAG, "Obtenido objeto:" + i + " " + art1.isIvaventaincluido() + " " + art1.isIvaIncluido());
                    art1.Montar_Desde_Json(jobject);
                    // Any idd_enlace other than 0 or -1 marks a linked menu item, which is skipped
                    // here and handled in the second pass.
                    if (art1.getIdd_enlace() == 0) {
                        Tpv.currentSell.mis_Articulos.add(art1);
                    } else {
                        if (art1.getIdd_enlace() == -1) {
                            Tpv.currentSell.mis_Articulos.add(art1);
                        }
                    }
                }
                // Segunda pasada: articulos enlazados a un menu
                for (int i = 0; i < jsonArrayTicketItems.length(); i++) {
                    int progreso = (i * 50) / jsonArrayTicketItems.length();

                    JSONObject jobject = jsonArrayTicketItems.getJSONObject(i);
                    Log.d(TAG, "Obtenido objeto:" + i);

                    SellItem art1 = new SellItem(Tpv.db);
                    art1.Montar_Desde_Json(jobject);

                    // A linked item is added to every main line whose idd equals its idd_enlace,
                    // e.g. a line with idd 7 gets each item whose idd_enlace is 7; running after
                    // the first pass finds menu heads that appear later in the array, and an item
                    // with no match is not added.
                    if (art1.getIdd_enlace() != 0) {
                        Log.d(TAG, "idd_enlace=" + art1.getIdd_enlace());
                        if (art1.getIdd_enlace() != -1) {
                            Log.d(TAG, "idd_enlace->buscando->" + Tpv.currentSell.mis_Articulos.size());
                            for (int p = 0; p < Tpv.currentSell.mis_Articulos.size(); p++) {

                                if (Tpv.currentSell.mis_Articulos.get(p).getIdd() == art1.getIdd_enlace()) {
                                    Log.d(TAG, "idd_enlace encontrado =" + p);
                                    Tpv.currentSell.mis_Articulos.get(p).articulos_del_menu.add(art1);
                                }
                            }
                            Log.d(TAG, "idd_enlace NO SE ENCUENTRA ");
                        }
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

        // The total is computed after the items are loaded and before the table payments are
        // added.
        double c = Tpv.currentSell.calculaTotalYDevuelveValor();

          Log.d(TAG,"JSON->ESTADO->total calculado="+String.valueOf(c));
         try {

                 // In cloud mode "tablepayments" is optional; each entry's nfc_all_data is parsed
                 // as a URI whose amount query parameter is in cents, e.g. amount=1250 gives
                 // 12.50, recorded as "tarjeta_aut" together with the URI.
                 if (Globals.versionCloudConnected){//OfflineOnline
                     Log.d(TAG,"JSON->ESTADO->tablepayments");
                     if (jsonObject.has("tablepayments")) {

                         JSONArray jsonArrayTablePayments = jsonObject.getJSONArray("tablepayments");
                         Log.d(TAG,"JSON->ESTADO->tablepayments");
                         Log.d(TAG,"JSON->ESTADO->tablepayments->"+String.valueOf(jsonArrayTablePayments.length()));
                         for (int i = 0; i < jsonArrayTablePayments.length(); i++) {
                             JSONObject state2 = jsonArrayTablePayments.getJSONObject(i);
                             String nfc_all_data=state2.getString("nfc_all_data");
                             Log.d(TAG,"JSON->ESTADO->tablepayments->nfc_all_data="+nfc_all_data);
                             Uri nfc_all_data_uri = Uri.parse(nfc_all_data);
                             Double p_importe=0.0;
                             String query2 = nfc_all_data_uri.getQueryParameter("amount");
                             // El importe viene en centimos
                             p_importe=Double.valueOf(query2)/100;
                             Log.d(TAG,"JSON->ESTADO->tablepayments->nfc_all_data_uri="+p_importe);

                             Tpv.currentSell. addNewTablePayment(p_importe, 0, "tarjeta_aut", nfc_all_data_uri);

                         }

                     }

                 }
                 else
                 { //Local
                     // In local mode "mesas_pagos" is required, and a missing array is caught
                     // below; each entry's amount is already in currency units and is added with
                     // its id_fdp and paymentName.
                     JSONArray jsonArrayTablePayments = jsonObject.getJSONArray("mesas_pagos");
                     Log.d(TAG,"JSON->ESTADO->mesas_pagos");

                     for (int i = 0; i < jsonArrayTablePayments.length(); i++) {
                         JSONObject state2 = jsonArrayTablePayments.getJSONObject(i);
                         String importe = state2.getString("amount");
                         String NombrefdP = state2.getString("paymentName");
                         Integer idfdp = Integer.valueOf(state2.getString("id_fdp"));
                         Log.d(TAG,"JSON->ESTADO->tablepayments->preciounitario="+importe);
                         Double p_importe=0.0;
                         p_importe=Double.valueOf(importe);
                         Log.d(TAG,"JSON->ESTADO->tablepayments->="+p_importe);
                         Tpv.currentSell.addNewLocalTablePayment(p_importe, idfdp, NombrefdP);
                     }

                 }

        } catch (JSONException e) {
            Log.d(TAG,"JSON->ESTADO->mesas_pagos ERROR");
            e.printStackTrace();
        }

    }

    /**
     * Reads "error" from Globals.Json_Data_Respuesta, the same object processJsonResult passes in;
     * "ok" shows a success dialog with a 128-pixel icon, and any other value shows a connection
     * error with a 64-pixel icon.
     */
    private static void processPing(JSONObject Json_data_ping){
        try {
            if (Globals.Json_Data_Respuesta.getString("error").equals("ok")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Tpv.activity);
                // El mensaje a mostrar
                builder.setMessage("Prueba de conexión o Ping realizado correctamente");
                // Que tenga por título...
                builder.setTitle("Realizando Ping ");
                // Y un icono
                builder.setIcon(colorFunctions.getIconsWithSize(Tpv.activity.getResources(),R.drawable.ping_check,128,128));
                // Un botón neutral que se limitará a cerrar el diálogo...
                builder.setNeutralButton("OK", null);
                // Y crear y mostrar el diálogo...
                builder.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(Tpv.activity);
                // El mensaje a mostrar
                builder.setMessage("Error al realizar la Conexión");
                // Que tenga por título...
                builder.setTitle("Conexion");
                // Y un icono
                builder.setIcon(colorFunctions.getIconsWithSize(Tpv.activity.getResources(), R.drawable.ping_info, 64, 64));
                // Un botón neutral que se limitará a cerrar el diálogo...
                builder.setNeutralButton("OK", null);
                // Y crear y mostrar el diálogo...
                builder.show();
            }
        }catch (JSONException e) {
            // A reply without an "error" field shows no dialog at all.
            e.printStackTrace();
        }
    }

}
