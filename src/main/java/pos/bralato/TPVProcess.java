/*
 * Turns JSON replies into point-of-sale actions: card terminal (CGP) replies in
 * processCGPJsonResult, and general server replies in processJsonResult. The CGP path is chosen by
 * the shared Globals.cgp_operation value. Refund and payment handling is posted to Tpv.activity's
 * UI thread. processJsonResult stores the parsed reply in Globals.Json_Data_Respuesta and
 * dispatches on its "funcion" field. It then checks the pending Globals.Operacion_Pos_Data state.
 * Replies nothing claims are passed to TPVProcessV5 or TPVProcessWindows. The small helpers find a
 * document id across nested objects and write ticket text to the log line by line.
 */
package pos.bralato;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.app.R;

import controles.Tpv;

import belriNix.EncodeFunctions;
import belriNix.MathFunctions;

import functions.DialogFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pantallas.ScreenShowSalon;
import pantallas.ScreenShowSalonVisual;

public class TPVProcess {

    /**
     * Log tag shared by every log call in this class, including the line logger at the end.
     */
    private static String TAG="TPVProcess";

    /**
     * Handles a terminal reply according to Globals.cgp_operation. Registration is handled inline.
     * Refunds and payments run later on the UI thread, and each clears cgp_operation only once a
     * transactionStatus arrives. A reply that is not valid JSON, or lacks a required key read with
     * getString, is rethrown as an unchecked RuntimeException to the caller.
     */
    static public void processCGPJsonResult(String response){
        AppLog.d(TAG,"processCGPJsonResult="+response+"->Globals.cgp_operation="+Globals.cgp_operation.toString());
        // Handle the JSON response
        JSONObject jsonObjectTotal  = null;
        try {
            // Parsing happens before any branch, so a malformed reply never reaches the operation
            // checks; the JSONException is caught at the end and rethrown unchecked.
            jsonObjectTotal  = new JSONObject(response);
            if (Globals.cgp_operation.equals("registering")){
                if (jsonObjectTotal.has("response")) {
                    JSONObject responseObj=jsonObjectTotal.getJSONObject("response");
                    // Only the exact code "1009" sets cgp_registered; a missing a2aCode throws.
                    // The flag is never set back to false here, so a failed attempt keeps any
                    // earlier true value.
                    if (responseObj.getString("a2aCode").equals("1009")) {
                        Globals.cgp_registered = true;
                        AppLog.d(TAG,"cgp_registered OK");
                    }
                    else {
                        AppLog.e(TAG,"cgp_registered ERROR");
                    }
                    // Clearing the operation here means the refund and payment checks below read
                    // an empty value, so a registration reply is never treated as a payment.
                    Globals.cgp_operation="";
                    //Graba
                    SharedPreferences config = Prefs.get(VirtuaposApplication.foregroundActivity().getApplicationContext());
                    AppLog.d(TAG,"Grabar");
                    Globals.savePreferences(config);
                    AppLog.d(TAG,"Grabar FIN");
                }
            }
            AppLog.d(TAG,"__response--Payment>Operacion:"+Globals.cgp_operation);
            if (Globals.cgp_operation.equals("direct_refund")){
                // A final copy is needed because jsonObjectTotal is assigned after its null
                // initialisation, so the anonymous Runnable cannot capture it directly.
                final JSONObject jsonObjectTotal2=jsonObjectTotal;
                // The dialogs and sale changes must run on the UI thread. This method returns
                // before they happen, and cgp_operation is still "direct_refund" at that point, so
                // the payment check below does not match.
                Tpv.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error dialog does not stop processing; if the same reply also has
                        // transactionStatus, a status dialog and the refund handling follow.
                        if (jsonObjectTotal2.has("response") && jsonObjectTotal2.has("a2aMessage")) {
                            try {
                                DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.refund_error_title),jsonObjectTotal2.getString("a2aMessage"));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // Only a reply carrying transactionStatus finishes the refund; without it
                        // cgp_operation keeps "direct_refund", so the next terminal reply is
                        // handled as a refund again.
                        if (jsonObjectTotal2.has("transactionStatus")) {
                            try {
                                DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.refund_status_title),jsonObjectTotal2.getString("transactionStatus"));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            String transactionStatus=jsonObjectTotal2.optString("transactionStatus");
                            AppLog.d(TAG,"VERIFACTU_REFUND_CGP:return transactionStatus="+transactionStatus+" documentToRefund="+Globals.documentToRefund+" refundAmount="+Globals.refundAmount+" currentSellTotal="+Tpv.currentSell.getSellTotal(true)+" currentPaid="+Tpv.currentSell.getTotal_Pagado());
                            // An empty documentToRefund means the refund belongs to the sale being
                            // rung up: the terminal reply is recorded as a payment and the sale is
                            // closed. Otherwise an existing document is being annulled.
                            if (Globals.documentToRefund.equals("")){
                                AppLog.d(TAG,"VERIFACTU_REFUND_CGP:return routed as normal refund -> cerrar venta");
                                //Salen por la forma de pago CGP
                                Tpv.currentSell.addNewTablePaymentSmartphoneTPVPayment(jsonObjectTotal2.toString());
                                Tpv.Cerrar_Venta_Despues_Pago(true);
                            }
                            else {
                                try {
                                    // The comparison with "decline" is exact and case-sensitive;
                                    // every other status value takes the annulation path below.
                                    if (jsonObjectTotal2.getString("transactionStatus").equals("decline")){
                                        AppLog.d(TAG,"VERIFACTU_REFUND_CGP:return decline while annulating document="+Globals.documentToRefund);
                                        DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.document_not_cancelled_title),Tpv.activity.getString(R.string.refund_error_message));

                                        // After a decline the refund selection dialog reopens with
                                        // the same document, amount and VeriFactu totals, so the
                                        // operator can choose again.
                                        GlobalProcess.showRefundSelectionDialog(Tpv.activity, Globals.documentToRefund, Globals.refundAmount,Globals.documentToRefundveriFactuTotal,Globals.documentToRefundveriFactuTotalQuote);

                                    }
                                    else {
                                        // The reply is recorded as a payment first, so
                                        // getJsonLastPayment returns this terminal reply when it
                                        // is handed to processAnulateExistingDocument.
                                        AppLog.d(TAG,"VERIFACTU_REFUND_CGP:return routed as document annulation -> originalDocument="+Globals.documentToRefund);
                                        //Salen por la forma de pago CGP
                                        Tpv.currentSell.addNewTablePaymentSmartphoneTPVPayment(jsonObjectTotal2.toString());

                                        //Lanza el addon de verifactu
                                        GlobalProcess.processAnulateExistingDocument(Tpv.activity,Tpv.delegate, Globals.documentToRefund, Tpv.currentSell.getJsonLastPayment().toString(),Globals.documentToRefundveriFactuTotal,Globals.documentToRefundveriFactuTotalQuote);
                                    }
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            // Cleared on every outcome with a transactionStatus: plain refund,
                            // decline or annulation.
                            Globals.cgp_operation="";
                        }
                    }
                });
            }
            if (Globals.cgp_operation.equals("payment")){
                final JSONObject jsonObjectTotal2=jsonObjectTotal;
                Tpv.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same error dialog rule as the refund branch; a reply with both an error
                        // message and a status shows both.
                        if (jsonObjectTotal2.has("response") && jsonObjectTotal2.has("a2aMessage")) {
                            try {
                                DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.payment_error_title),jsonObjectTotal2.getString("a2aMessage"));
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        // Unlike the refund branch, the status value is not inspected here: any
                        // reply with transactionStatus is recorded as a payment and the sale is
                        // closed.
                        if (jsonObjectTotal2.has("transactionStatus")) {
                            //Salen por la forma de pago CGP
                            Tpv.currentSell.addNewTablePaymentSmartphoneTPVPayment(jsonObjectTotal2.toString());
                            Tpv.Cerrar_Venta_Despues_Pago(true);
                            Globals.cgp_operation="";
                        }
                    }
                });
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Stores the parsed reply globally and reads "funcion", which defaults to "" when absent. Each
     * recognised value sets respuesta_procesada. The Operacion_Pos_Data checks run whatever
     * funcion was. Unclaimed replies go to the V5 or Windows processor. A JSONException thrown
     * outside the inner catches is only printed, and the rest of the method is skipped.
     */
    static public void processJsonResult(Activity activityItem, AsyncResponse delegateItem, String response){
        AppLog.d(TAG,"Procesando datos:processJsonResult"+response+"<<<---END");
        // Handle the JSON response
        try {

            // Kept in Globals so processPing and other code read the same object; each new reply
            // replaces the previous one.
            Globals.Json_Data_Respuesta = new JSONObject(response);
            String value_Function = Globals.Json_Data_Respuesta.optString("funcion","");
            AppLog.d(TAG,"Procesando datos:processJsonResult->"+value_Function);
            boolean respuesta_procesada=false;

            // When status is "ok" and direct_discount is true, global_discount is applied as a
            // fixed global discount; otherwise a toast is shown. The customers array is processed
            // in both cases, and if it is missing the throw skips every later check and the
            // fallback.
            if (value_Function.equals("coupon_data")){
                respuesta_procesada=true;
                String jsonStatus=Globals.Json_Data_Respuesta.getString("status");
                if (jsonStatus.equals("ok")) {
                    JSONObject cupon_response=Globals.Json_Data_Respuesta.getJSONObject("data");

                    boolean direct_discount=cupon_response.getBoolean("direct_discount");
                    if (direct_discount){
                        Tpv.pulsado_dto_global_fijo(cupon_response.getDouble("global_discount"));
                    }
                    else {
                        DialogFunctions.showToastLong(Tpv.activity.getApplicationContext(),Tpv.activity.getString(R.string.toast_coupon_not_active));
                    }
                }
                else{
                    AppLog.d(TAG,"Procesando datos:cupon error->");
                    DialogFunctions.showToastLong(Tpv.activity.getApplicationContext(),Globals.Json_Data_Respuesta.getString("message").toString());
                }
                JSONArray customers_data=Globals.Json_Data_Respuesta.getJSONArray("customers");
                Tpv.processCustomersJson(customers_data);

            }

            if (value_Function.equals("ping")){
                respuesta_procesada=true;
                processPing(Globals.Json_Data_Respuesta);

            }
            if (value_Function.equals("imprimir")){
                respuesta_procesada=true;
                // Looks for the id at the top level, then under "document", then under "data", so
                // nested replies still get an id.
                String uniqueID = resolveDocumentUniqueId(Globals.Json_Data_Respuesta);
                // With a document id and datafono ticket printing enabled the ticket goes to the screen
                Boolean confirmar_e_imprimir=(TextUtils.isEmpty(uniqueID) || !Globals.opt_PrintTicketDatafono);
                // With document printing disabled the method returns at once, so the
                // Operacion_Pos_Data checks and the fallback dispatch do not run for this reply.
                if (!GlobalProcess.documentsPrintingEnabled(activityItem)) {
                    AppLog.d(TAG,"PRINT_FLOW:processJsonResult imprimir skip reason=documents_printing_disabled uniqueID="+uniqueID+" print_direct="+Globals.Json_Data_Respuesta.optString("print_direct","")+" print_windows="+Globals.Json_Data_Respuesta.optString("print_windows",""));
                    return;
                }

                // The "imprimir" field holds base64 text; getString throws if it is absent, which
                // ends the method through the outer catch.
                String decodificado_base64 = EncodeFunctions.decodificar_base64(Globals.Json_Data_Respuesta.getString("imprimir"));
                AppLog.d(TAG,"Datos_a_imprimir"+decodificado_base64);
                // Logs each decoded line with visible spaces, so ticket layout can be checked in
                // the log.
                logTicketLines("ticket_raw",decodificado_base64);

                AppLog.d(TAG,"confirmar_e_imprimir"+confirmar_e_imprimir);
                if (confirmar_e_imprimir){
                    AppLog.d(TAG,"->Inicio->Procesar_Respuesta:Detectado Imprimir");
                    Boolean print_direct=false;
                    Boolean print_windows=false;
                    if (Globals.Json_Data_Respuesta.has("print_windows")) {
                        AppLog.d(TAG,"data print_windows "+Globals.Json_Data_Respuesta.getString("print_windows"));
                        print_windows=true;
                    }
                    if (Globals.Json_Data_Respuesta.has("print_direct")) {
                        AppLog.d(TAG,"data deco "+Globals.Json_Data_Respuesta.getString("print_direct"));
                        String data_print_direct=Globals.Json_Data_Respuesta.getString("print_direct");
                        // The print_direct value is converted with MathFunctions.stringToBool;
                        // only a true value leads to output in this branch.
                        print_direct=MathFunctions.stringToBool(data_print_direct);
                    }
                    AppLog.d("data printDirect ","asdasd"+print_direct);
                    if (print_direct){
                        AppLog.d(TAG,"-Print direct existe");
                        // With a printer selected, the decoded ESC/POS text is sent directly.
                        // Otherwise it is shown on screen under the no-printer title, keeping the
                        // resolved id.
                        if (Tpv.hasConfiguredPrinterSelected()){
                            Tpv.sendEscPosDataDirectToConfiguredPrinter(decodificado_base64);
                        }
                        else {
                            AppLog.d(TAG,"-Print direct sin impresora configurada, mostrando en pantalla");
                                GlobalProcess.sendPrintToScreen(Tpv.activity, decodificado_base64.toString(),Tpv.activity.getResources().getString(R.string.document_print_no_printer),false,false,uniqueID);
                            }
                    }
                }
                else{
                    // The document has an id and datafono printing is on, so the ticket is shown
                    // on screen with the resolved id passed along.
                    GlobalProcess.sendPrintToScreen(Tpv.activity, decodificado_base64.toString(),"",true,false,uniqueID);

                }
            }
            if (value_Function.equals("sincro")){
                respuesta_procesada=true;
                // The synchronisation routine receives the raw response string rather than the
                // parsed global object.
                GlobalProcess.processSincronizeTpvDBFromJson(activityItem,delegateItem,response);

            }
            if (value_Function.equals("error")){
                respuesta_procesada=true;
                AppLog.d(TAG,"Inicio mostrar error");
                String text_show = "";
                String text_title = "";
                // The title is read first, so if texto_titulo is missing texto is never read and
                // both strings stay empty; the screen is still shown.
                try {
                    text_title= Globals.Json_Data_Respuesta.getString("texto_titulo");
                    text_show= Globals.Json_Data_Respuesta.getString("texto");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                GlobalProcess.sendPrintToScreen(Tpv.activity, text_show.toString(),text_title.toString(),false,false,"");
                AppLog.d(TAG,"FinmActivity.getApplicationContext().ostrar error");
            }
            if (value_Function.equals("ventadatos")){
                respuesta_procesada=true;
                AppLog.d(TAG,"->Inicio->Procesar_Respuesta:Detectado VENTADATOS");
            }
            // Replies with this funcion value are handed unchanged to the active visual tables
            // panel.
            if (value_Function.equals("200365")){
                respuesta_procesada=true;
                Tpv.botoneraVisualMesasActive.Pasar_Json(Globals.Json_Data_Respuesta);
            }
            if (value_Function.equals("SALON")){
                respuesta_procesada=true;
                // The salon status is stored before any listener is asked, so a listener that
                // consumes the reply still sees the updated status.
                Globals.set_salon_status(Globals.Json_Data_Respuesta);
                // getString throws when id_salon is missing, which skips the rest of the method
                // through the outer catch.
                String data_id_salon=Globals.Json_Data_Respuesta.getString("id_salon");
                if (!TextUtils.isEmpty(data_id_salon)) {
                    // A listener returning true consumes the reply; the method returns without
                    // opening a screen and without the later checks.
                    if (Globals.notifySalonStatusListener(data_id_salon, Globals.Json_Data_Respuesta)) {
                        return;
                    }
                }

                // An id of "0" or an empty id opens the general salons screen instead of a single
                // salon.
                if (data_id_salon.equals("0") || TextUtils.isEmpty(data_id_salon)) {
                    // Open current salon screen (basic or visual)
                    Tpv.showSalonsScreen();
                } else {
                    // Show selected salon (basic or visual)
                    Globals.loadPreferences(Prefs.get(Tpv.activity.getApplicationContext()));
                    // Preferences are reloaded just above so optSalonBasicMode reflects the saved
                    // setting; basic mode opens ScreenShowSalon, otherwise ScreenShowSalonVisual.
                    Class<?> screen_opened=ScreenShowSalon.class;
                    if (!Globals.optSalonBasicMode) {
                        screen_opened = ScreenShowSalonVisual.class;
                    }
                    Intent intent = new Intent(Tpv.activity.getApplicationContext(), screen_opened);
                    // FLAG_ACTIVITY_NEW_TASK is required by Android when an activity is started
                    // from an application context instead of an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("salon", data_id_salon);
                    Tpv.activity.getApplicationContext().startActivity(intent);
                }
            }
            AppLog.d(TAG,"PreEnlacezs");
            // Expects the sale to already hold at least one payment, because the amount and money
            // coupon are written into the last entry of sellPayments.
            if (value_Function.equals("pagodinerointerno")) {

                try {
                    if (Globals.Json_Data_Respuesta.getString("error").equals("ok")) {
                        double p_importe = Double.valueOf(Globals.Json_Data_Respuesta.getString("importe"));

                        // An amount of zero is treated as a failed payment (error on the display,
                        // text on screen, state Inactivo); a non-zero amount marks the sale as
                        // paid with internal money. Both then go on to update the payment and
                        // close.
                        if (p_importe==0){
                            Tpv.mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_payment),Tpv.activity.getString(R.string.visor_error));
                            GlobalProcess.sendPrintToScreen(Tpv.activity, Globals.Json_Data_Respuesta.getString("texto").toString(),"",true,false,"");
                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        }
                        else {
                            Tpv.mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_payment),Tpv.activity.getString(R.string.visor_correct));
                            Tpv.currentSell.setFdp_dinerointerno(true);
                        }

                        String jsond_cupondinero = Globals.Json_Data_Respuesta.getString("cupondinero");
                        AppLog.d(TAG, "JSON->p_importe" + p_importe);
                        AppLog.d(TAG, "JSON->Pago->Cupn dinero" + p_importe + " " + jsond_cupondinero);
                        // The last payment gets the confirmed amount, and Recalcular_Pagado then
                        // refreshes the paid total before the sale is closed.
                        Tpv.currentSell.sellPayments.get(Tpv.currentSell.sellPayments.size() - 1).setImporte(p_importe);
                        Tpv.currentSell.sellPayments.get(Tpv.currentSell.sellPayments.size() - 1).setCupondinero(jsond_cupondinero);
                        Tpv.currentSell.Recalcular_Pagado();
                        Tpv.currentSell.setId_forma_de_pago_pulsada(0);
                        Tpv.Cerrar_Venta_Despues_Pago(Globals.send_back);

                    } else {
                        AppLog.d(TAG, "JSON->Procesar_Respuesta_Tchip ERROR");
                        Tpv.mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.payment_error_title), "");
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        DialogFunctions.showToastLong(Tpv.activity.getApplicationContext(), Globals.Json_Data_Respuesta.getString("error").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.d(TAG, "JSON->tpv_pago_DineroInterno FIN");
                // Set after the try, so a reply that fails to parse inside this branch still
                // counts as handled and is not passed to the fallback.
                respuesta_procesada=true;
            }
            // This state check does not depend on funcion. The state is reset to ninguna first, so
            // a later reply does not repeat TChip handling even when this one fails to parse.
            if (Globals.Operacion_Pos_Data==Globals.enm_Proceso_Po_Data.tpv_pago_TChip) {
                Globals.Operacion_Pos_Data=Globals.enm_Proceso_Po_Data.ninguna;
                try {
                    if (Globals.Json_Data_Respuesta.getString("error").equals("ok")) {
                        AppLog.d(TAG, "JSON->Procesar_Respuesta_Tchip OK");
                        Tpv.mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_payment),Tpv.activity.getString(R.string.visor_correct));
                        // On success a payment for the whole pending total is added under "TCHIP"
                        // before the sale is closed.
                        Tpv.currentSell.addNewPayment(Tpv.currentSell.getTotal_Pendiente(), 0, "TCHIP");
                        Tpv.currentSell.setId_forma_de_pago_pulsada(0);
                        Tpv.Cerrar_Venta_Despues_Pago(Globals.send_back);
                    } else {
                        AppLog.d(TAG, "JSON->Procesar_Respuesta_Tchip ERROR");
                        Tpv.mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.payment_error_title), "");
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        DialogFunctions.showToastLong(Tpv.activity.getApplicationContext(), Globals.Json_Data_Respuesta.getString("error").toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.d(TAG, "JSON->Procesar_Respuesta_Tchip FIN");
                respuesta_procesada=true;
            }
            // A closed-sale state resets the current sale, leaves the payment screen and shows the
            // final display message; Operacion_Pos_Data is not reset here.
            if (Globals.Operacion_Pos_Data==Globals.enm_Proceso_Po_Data.Venta_Cerrada){
                Tpv.currentSell.initializeSell();
                Tpv.Pulsado_Escape();
                Tpv.mostrar_visor_final_Venta();
                respuesta_procesada=true;
            }

            // Cloud-connected installs use the V5 processor; others use the Windows processor.
            if (!respuesta_procesada) {
                if (Globals.versionCloudConnected) {
                    TPVProcessV5.processFunctionJsonResult(Globals.Json_Data_Respuesta);
                } else {
                    TPVProcessWindows.processFunctionJsonResult(Globals.Json_Data_Respuesta);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries the same five keys in order at the top level, then in "document", then in "data"; the
     * first non-blank trimmed value wins. Example: top-level uniqueID "" and ticketguid " A1 "
     * gives "A1". A null object or no match gives "".
     */
    static String resolveDocumentUniqueId(JSONObject jsonObject) {
        if (jsonObject == null) {
            return "";
        }
        String uniqueID = firstNonEmptyJsonValue(jsonObject, "uniqueID", "ticketguid", "document_uuid", "sale_uuid", "payload_uuid");
        if (!TextUtils.isEmpty(uniqueID)) {
            return uniqueID;
        }
        JSONObject document = jsonObject.optJSONObject("document");
        uniqueID = firstNonEmptyJsonValue(document, "uniqueID", "ticketguid", "document_uuid", "sale_uuid", "payload_uuid");
        if (!TextUtils.isEmpty(uniqueID)) {
            return uniqueID;
        }
        JSONObject data = jsonObject.optJSONObject("data");
        return firstNonEmptyJsonValue(data, "uniqueID", "ticketguid", "document_uuid", "sale_uuid", "payload_uuid");
    }

    /**
     * Returns the first key whose value, after trimming, is not empty. A null object, which
     * optJSONObject gives for a missing nested key, returns "".
     */
    private static String firstNonEmptyJsonValue(JSONObject jsonObject, String... keys) {
        if (jsonObject == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            String value = jsonObject.optString(key, "").trim();
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Reads "error" from the global reply rather than the argument. "ok" shows the success dialog
     * and any other value shows the error dialog; a missing key only prints the exception, and no
     * dialog is shown.
     */
    private static void processPing(JSONObject jsonResponse){
        try {
            if (Globals.Json_Data_Respuesta.getString("error").equals("ok")) {
                DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.connection_test_title),Tpv.activity.getString(R.string.connection_test_success),R.drawable.ping_check);
            }
            else{
                DialogFunctions.InfoDialog(Tpv.activity,Tpv.activity.getString(R.string.connection_title),Tpv.activity.getString(R.string.connection_test_error),R.drawable.ping_info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void logTicketLines(String tag, String ticket) {
        if (ticket == null) {
            return;
        }
        // "\r\n" must be replaced before "\r", otherwise each Windows line break would become two
        // lines; "$enter$" is treated as a line break as well.
        String normalized = ticket.replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("$enter$", "\n");
        // The limit of -1 keeps trailing empty strings, so "A\r\nB$enter$" logs three lines: "A",
        // "B" and "<empty>".
        String[] lines = normalized.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            AppLog.d(TAG, tag + "[" + i + "]=\"" + visibleLogText(lines[i]) + "\"");
        }
    }

    /**
     * Spaces become middle dots and tabs become \t, so padding and alignment show in the log; null
     * or empty text logs as "<empty>".
     */
    private static String visibleLogText(String value) {
        if (value == null || value.isEmpty()) {
            return "<empty>";
        }
        return value.replace(" ", "\u00b7").replace("\t", "\\t");
    }
}
