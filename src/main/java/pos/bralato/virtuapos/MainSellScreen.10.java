package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.TouchFamilyShortcuts;
import controles.Tpv;
import belriNix.EncodeFunctions;

import functions.DialogFunctions;

import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.TPVProcess;
import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Main sale screen. It routes keypad and toggle events to Tpv, and dispatches the results of
 * asynchronous server operations by operation name.
 */
public class MainSellScreen extends Activity implements
        AsyncResponse, AsyncTPVCallBack {

    private static String TAG="MainSellScreen";

    private TouchFamilyShortcuts touchFamilyShortcuts;
    private boolean horizontalRowsExpanded = false;

    public void toggleSellGridView() {
        Tpv.logSelectionFlowState("MainSellScreen.toggleSellGridView:enter");
        // The legacy branch is used for the horizontal layout, or when the item buttons are
        // missing or not visible.
        if (Globals.opt_montar_pantalla_horizontal || Tpv.botoneraItems == null || !Tpv.botoneraItems.isBotoneraVisible()) {
            if(Globals.ver_grid_articulos_venta_grande){
                AppLog.d("TPV_SELECTION_FLOW", "MainSellScreen.toggleSellGridView legacyBranch collapseGlobalLarge");
                Globals.ver_grid_articulos_venta_grande = false;
                Tpv.botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                resizeMainScreen();
            }else{
                AppLog.d("TPV_SELECTION_FLOW", "MainSellScreen.toggleSellGridView legacyBranch expandOrCloseTables");
                if(Tpv.botoneraVisualMesas.isBotonera_visible()){
                    AppLog.d(TAG, "Click:btn_ver_grid_ventas->viendo mesas apago");
                    // In large visual tables mode the table panel is left as it is.
                    if(!Tpv.useLargeVisualTablesMode()) {
                        Tpv.botonera_Mostrar_Botonera_Visual_Mesas();
                    }
                }

                // The large grid is switched on only if the item or function buttons are showing.
                // Otherwise nothing changes apart from the table handling above.
                if(Tpv.botoneraItems.isBotoneraVisible() || Tpv.botoneraFunctions.isBotonera_visible()) {
                    Globals.ver_grid_articulos_venta_grande = true;
                    Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(Globals.ver_grid_articulos_venta_grande);
                    resizeMainScreen();
                }
            }
            Tpv.logSelectionFlowState("MainSellScreen.toggleSellGridView:exit legacy");
            return;
        }
        // The large-grid flag follows the current maximized state of the item buttons
        boolean verGridVentaGrande = Tpv.botoneraItems.isBotoneraMaximized();
        AppLog.d("TPV_SELECTION_FLOW", "MainSellScreen.toggleSellGridView verticalBranch verGridVentaGrande=" + verGridVentaGrande
                + " currentItemsMaximized=" + Tpv.botoneraItems.isBotoneraMaximized()
                + " currentGlobalLarge=" + Globals.ver_grid_articulos_venta_grande);
        // The flag is copied from the items panel, not inverted, so the panel's own maximized
        // state decides the result.
        Globals.ver_grid_articulos_venta_grande = verGridVentaGrande;
        Tpv.botonera_Mostrar_Botonera_Grid_Venta_grande(verGridVentaGrande);
        resizeMainScreen();
        Tpv.logSelectionFlowState("MainSellScreen.toggleSellGridView:exit verticalBranch");
   }

    @Override
    public void pulsadoArticulo(String value) {

    }

    @Override
    public void pulsadoNumero(String value) {
        Tpv.pulsado_numero(value);
    }
    @Override
    public void pulsadoToggle(boolean selectedColumn) {
        // In the horizontal tablet redesign the toggle only flips row expansion. The article grid
        // goes back to its start before the layout is rebuilt, and the screen is resized after the
        // layout is applied.
        if (useHorizontalTabletRedesign()) {
            returnHorizontalArticleGridToStart();
            horizontalRowsExpanded = !horizontalRowsExpanded;
            applyHorizontalWindowsLayout(true);
            resizeMainScreen();
            return;
        }
        toggleSellGridView();
    }
    @Override
    public void needResize() {
        resizeMainScreen();
    }
    @Override
    public void paymentFunctionsChanged(boolean paymentFlow) {
        // The shortcut bar may not exist yet, so payment mode changes are skipped until it does.
        if (touchFamilyShortcuts != null) {
            touchFamilyShortcuts.setPaymentMode(paymentFlow);
        }
    }

    @Override
    public void pulsadoAditivo(String value) {
        Tpv.Nuevo_Aditivo_Pulsado();
    }

    /**
     * Writes every key of the bundle as "key = value" lines. Nested bundles are written
     * recursively, each level indented two more spaces. A null bundle writes "(sin datos)".
     */
    private void dumpBundle(Bundle bundle, StringBuilder out, String prefix) {
        if (bundle == null) {
            out.append(prefix).append("(sin datos)\n");
            return;
        }

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value instanceof Bundle) {
                out.append(prefix).append(key).append(" = Bundle\n");
                dumpBundle((Bundle) value, out, prefix + "  ");
            } else {
                out.append(prefix).append(key).append(" = ")
                        .append(String.valueOf(value)).append("\n");
            }
        }
    }
    /**
     * Returns the extras Bundle of one payment, or null. The key comes from the
     * "com.dojo.extra.PAYMENT_KEYS" array at paymentIndex. Without that array, or past its end,
     * the key is "KEY_" plus the index; index 2 gives "KEY_2".
     */
    private Bundle getPaymentBundle(Intent intent, int paymentIndex) {
        String key;

        String[] paymentKeys = intent.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");

        if (paymentKeys != null && paymentIndex < paymentKeys.length) {
            key = paymentKeys[paymentIndex];
        } else {
            key = "KEY_" + paymentIndex;
        }

        Bundle paymentBundle = intent.getBundleExtra(key);
        if (paymentBundle != null) {
            return paymentBundle;
        }

        // If no Bundle extra is stored under the key, a Parcelable stored under it is accepted
        // only when it is a Bundle.
        Parcelable parcel = intent.getParcelableExtra(key);
        if (parcel instanceof Bundle) {
            return (Bundle) parcel;
        }

        return null;
    }

    @Override
    public void processFinish(String operation, Boolean status, String output) {
        if("set_customer".equals(operation)) {
            // For "set_customer", a null status counts as a failure just like false, so a null
            // never reaches the unboxing of status further down for this operation.
            boolean saveFailed = status == null || !status.booleanValue();
            String saveMessage = "No se pudo guardar el cliente. Revisa los datos y la conexión antes de repetir.";
            try {
                JSONObject jsonOutput = new JSONObject(output);
                // A reply body with "status":"ko" marks the save as failed even when the transport
                // reported success. Its "message" replaces the default text only when that key is
                // present.
                if("ko".equalsIgnoreCase(jsonOutput.optString("status"))) {
                    saveFailed = true;
                    saveMessage = jsonOutput.optString("message", saveMessage);
                }
            } catch (Exception e) {
                // La respuesta puede no ser JSON; en ese caso mantenemos decisión por status.
            }
            if(saveFailed) {
                // The dialog opens over the customer screen when that screen is loaded and its
                // activity is set. Otherwise it opens over this activity.
                DialogFunctions.InfoDialog(Globals.screeCustomerIsLoad && Globals.screeCustomerActivity != null
                        ? Globals.screeCustomerActivity : this, "Guardar cliente", saveMessage);
                // Returning here ends the call on a failed save, so the cloud "set_customer" case
                // below only ever sees saves that passed this check. The closing log line is
                // skipped too.
                return;
            }
        }

        if(status) {
            AppLog.d(TAG,"processFinish:OK:"+operation);
            if (!Globals.versionCloudConnected) {
                AppLog.d(TAG, "REcibido processFinish= : " + String.valueOf(output.length()));
                AppLog.d(TAG, "REcibido processFinish= : " + output);
                try {
                    JSONObject json = new JSONObject(output);
                    // Outside the cloud version, only "async":"geturl" replies with a non-empty
                    // "data" field are decoded from Base64 and processed. A reply missing "async"
                    // or "data" throws a JSONException, which is only printed.
                    if (json.getString("async").equals("geturl")) {
                        if (json.getString("data").toString().equals("")) {
                            AppLog.d(TAG, "REcibido processFinish Sin datos!= : ");
                        } else {
                            String data_json = EncodeFunctions.decodificar_base64(json.getString("data").toString());
                            TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, data_json);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            //AcA VA TODO LO DE LA VERSION orianlCloud
            if (Globals.versionCloudConnected) {
                AppLog.d(TAG, "Recibido output= : " + output);

                switch (operation) {
                    case "ventacuenta":
                        Globals.send_back_temporal = true;
                        try {
                            JSONObject objRespuesta = new JSONObject(output);
                            // The server copy of the proforma is printed only when the last sent
                            // JSON does not carry "improuter_skip_server_print" set to true. A
                            // null last sent JSON counts as not skipping.
                            boolean skipServerPrint = Globals.lastJsonSendError != null
                                    && Globals.lastJsonSendError.optBoolean("improuter_skip_server_print", false);
                            if (objRespuesta.has("imprimir") && !skipServerPrint) {
                                Tpv.sendAsyncDataToDefaultPrinter(
                                        EncodeFunctions.decodificar_base64(objRespuesta.getString("imprimir").toString()),
                                        "", false);
                            } else if (skipServerPrint) {
                                AppLog.d(TAG, "ventacuenta print skipped: proforma already printed locally by ImpRouter");
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;
                    case "print_saved_last_document":
                        Globals.send_back_temporal = true;
                        try {
                            // This case ignores the response body. It prints from
                            // Globals.lastJsonSendError, which must still hold the "uniqueID" of
                            // the document just sent, or a JSONException is rethrown.
                            String uniqueID = Globals.lastJsonSendError.getString("uniqueID");
                            String ticketData = GlobalProcess.getSimpleTicketToPrint(uniqueID, Globals.lastJsonSendError);
                            AppLog.d(TAG, "PRINT_FLOW:processFinish print_saved_last_document uniqueID=" + uniqueID
                                    + " len=" + ticketData.length()
                                    + " how=" + Globals.preferencesHowToPrint
                                    + " where=" + Globals.preferencesWhereToPrint);
                            Tpv.sendAsyncDataToDefaultPrinter(ticketData, uniqueID, false);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;

                    case "getVeriFactuDocumentExist":
                        GlobalProcess.processConfirmAnulateExistingDocument(Tpv.activity, Tpv.delegate,output);
                        break;
                    case "cancelVeriFactuDocument":
                        AppLog.d(TAG,"cancelVeriFactuDocument ??: ");
                        GlobalProcess.logAnnulationDebugLong("CANCEL_RESPONSE_RAW", output);
                         try {
                            JSONObject objRespuesta = new JSONObject(output);
                            GlobalProcess.logAnnulationDebug("CANCEL_RESPONSE_SUMMARY", "has_funcion="+objRespuesta.has("funcion")+" funcion="+objRespuesta.optString("funcion", "")+" has_imprimir="+objRespuesta.has("imprimir")+" uniqueID="+objRespuesta.optString("uniqueID", ""));
                            // A reply without "funcion" only gets logged. Any "funcion" other than
                            // "imprimir" shows the annulation error dialog. Only "imprimir" prints
                            // and prepares a new sale.
                            if (objRespuesta.has("funcion")) {
                                if (objRespuesta.getString("funcion").equals("imprimir")) {
                                    String pos_uniqueId ="";
                                    if(objRespuesta.has("uniqueID")) {
                                        pos_uniqueId = objRespuesta.getString("uniqueID");
                                    }
                                    Tpv.sendAsyncDataToDefaultPrinter(EncodeFunctions.decodificar_base64(objRespuesta.getString("imprimir").toString()),pos_uniqueId, false);
                                    // The new sale is prepared only after the print data has been
                                    // handed to the printer.
                                    Tpv.prepareNewSaleAfterCloudAnnulation("cancelVeriFactuDocument_print_sent");
                                } else {
                                    DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), Tpv.activity.getResources().getString(R.string.error_anulando_documento_internal_error));
                                    AppLog.d(TAG, "getVeriFactuDocumentExist NO EXISTE: ");
                                }
                            }
                        } catch (JSONException e) {
                           throw new RuntimeException(e);
                        }
                        break;

                    case "venta":{Globals.send_back_temporal = true;
                            // The table is closed from the last sent JSON before the sale response
                            // is processed for printing.
                            TableLocalSyncManager.closeTableAfterSale(this, Globals.lastJsonSendError, true);
                            GlobalProcess.processJsonSellResponseToPrint(output);
                        }
                        break;
                    case "ventadatos":
                        // Cloud v5 table responses are skipped here so they are not processed a
                        // second time by the generic handler.
                        if (TableLocalSyncManager.isCloudV5TableResponse(output)) {
                            AppLog.d(TAG, "ventadatos cloud v5 response already handled by TableLocalSyncManager");
                            break;
                        }
                        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, output);
                        break;
                    case "mesa":
                        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, output);
                        break;

                    case "get_customers":
                        try {
                            Globals.Json_Data_Respuesta =new JSONObject(output);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;

                    case "set_customer":
                        try {
                            Globals.Json_Data_Respuesta =new JSONObject(output);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        try {
                            // When "exist" is true the customer list is left untouched. The
                            // warning appears only if the customer screen is loaded.
                            if(Globals.Json_Data_Respuesta.getBoolean("exist")){
                                if(Globals.screeCustomerIsLoad) {
                                    DialogFunctions.InfoDialog(Globals.screeCustomerActivity,getString(R.string.customer_exists_title),getString(R.string.customer_edit_existing_message));
                                }
                            } else {
                                Tpv.processCustomersJson(Globals.Json_Data_Respuesta.getJSONArray("customers"));
                            }
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        break;

                    case "cloud_budget_load":
                        Tpv.processCloudBudgetLoadResponse(output);
                        break;

                    case "cloud_budget_save":
                        Tpv.processCloudBudgetSaveResponse(output, false);
                        break;

                    case "cloud_budget_save_close":
                        Tpv.processCloudBudgetSaveResponse(output, true);
                        break;

                    case "cloud_budget_list_open":
                    case "cloud_budget_list_all":
                        Tpv.processCloudBudgetListResponse(output, false, false);
                        break;

                    case "cloud_budget_list_delete":
                        Tpv.processCloudBudgetListResponse(output, true, false);
                        break;

                    case "cloud_budget_list_convert":
                        Tpv.processCloudBudgetListResponse(output, false, true);
                        break;

                    case "cloud_document_load":
                        Tpv.processCloudDocumentLoadResponse(output);
                        break;

                    case "cloud_document_save":
                        Tpv.processCloudDocumentSaveResponse(output, false);
                        break;

                    case "cloud_document_save_close":
                        Tpv.processCloudDocumentSaveResponse(output, true);
                        break;

                    case "cloud_document_list_open":
                    case "cloud_document_list_all":
                        Tpv.processCloudDocumentListResponse(output, false, false);
                        break;

                    case "cloud_document_list_delete":
                        Tpv.processCloudDocumentListResponse(output, true, false);
                        break;

                    case "cloud_document_list_convert":
                        Tpv.processCloudDocumentListResponse(output, false, true);
                        break;

                    case "cloud_document_duplicate":
                        Tpv.processCloudDocumentGenericDuplicateResponse(output);
                        break;

                    case "cloud_document_duplicate_to_sale":
                        Tpv.processCloudDocumentDuplicateResponse(output);
                        break;

                    case "cloud_document_create":
                        Tpv.processCloudDocumentCreateResponse(output);
                        break;

                    case "cloud_document_delete":
                        Tpv.processCloudDocumentDeleteResponse(output);
                        break;
                    case "cloud_budget_create":
                        Tpv.processCloudBudgetCreateResponse(output);
                        break;

                    case "cloud_budget_delete":
                        Tpv.processCloudBudgetDeleteResponse(output);
                        break;

                    case "cloud_budget_duplicate_to_sale":
                        Tpv.processCloudBudgetDuplicateResponse(output);
                        break;

                    case "cloud_budget_filter_customers":
                        Tpv.processCloudBudgetFilterCustomersResponse(output);
                        break;

                    case "cashless_direct_info":
                        Tpv.processCashlessBalanceResponse(output);
                        break;

                    case "cashless_cloud_annulation_refund":
                        Tpv.processCloudAnnulationCashlessRefundResponse(output);
                        break;

                    case "cashless_direct_qr_charge":
                        Tpv.processDirectCashlessChargeResponse(output);
                        break;

                    case "cashless_direct_qr_consume":
                        Tpv.processDirectCashlessConsumeResponse(output);
                        break;

                    case "cashless_cancel_refund":
                        Tpv.processCashlessCancelRefundResponse(output);
                        break;

                    case "voucher_generate":
                        Tpv.processVoucherGenerateResponse(output);
                        break;

                    case "voucher_finalize":
                        Tpv.processVoucherFinalizeResponse(output);
                        break;

                    case "voucher_mark":
                        Tpv.processVoucherMarkResponse(output);
                        break;

                    // Any operation not listed above goes to the generic JSON result handler.
                    default:
                        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, output);

                }

            }
        }else{
            // Failed operations that are not listed here get no handling beyond the final log
            // line.
            switch (operation) {
                case "cloud_budget_load":
                case "cloud_budget_save":
                case "cloud_budget_save_close":
                case "cloud_budget_list_open":
                case "cloud_budget_list_all":
                case "cloud_budget_list_delete":
                case "cloud_budget_list_convert":
                case "cloud_document_load":
                case "cloud_document_save":
                case "cloud_document_save_close":
                case "cloud_document_list_open":
                case "cloud_document_list_all":
                case "cloud_document_list_delete":
                case "cloud_document_list_convert":
                case "cloud_document_duplicate":
                case "cloud_document_duplicate_to_sale":
                case "cloud_document_create":
                case "cloud_document_delete":
                case "cloud_budget_create":
                case "cloud_budget_delete":
                case "cloud_budget_duplicate_to_sale":
                    // All cloud document and budget operations share one error handler, which
                    // receives the operation name to tell them apart.
                    Tpv.processCloudDocumentError(operation, output);
                    break;

                case "cashless_cloud_annulation_refund":
                    Tpv.processCloudAnnulationCashlessRefundError(output);
                    break;

                case "cashless_direct_qr_charge":
                    Tpv.processDirectCashlessChargeError(output);
                    break;

                case "cashless_direct_qr_consume":
                    Tpv.processDirectCashlessConsumeError(output);
                    break;

                case "cashless_cancel_refund":
                    Tpv.processCashlessCancelRefundError(output);
                    break;
                case "cloud_budget_filter_customers":
                    Tpv.processCloudBudgetFilterCustomersError(output);
                    break;
                case "cashless_direct_info":
                    Tpv.processCashlessBalanceError(output);
                    break;
                case "cash_movement":
                    Tpv.processCashMovementTransportError(output);
                    break;

                case "voucher_generate":
                    Tpv.processVoucherGenerateError(output);
                    break;

                case "voucher_finalize":
                    Tpv.processVoucherFinalizeError(output);
                    break;

                case "voucher_mark":
                    Tpv.processVoucherMarkError(output);
                    break;

                case "cancelVeriFactuDocument":
                    GlobalProcess.logAnnulationDebugLong("CANCEL_RESPONSE_ERROR_RAW", output);
                    // The error dialog is shown only in the cloud version. Otherwise the error is
                    // only logged.
                    if(Globals.versionCloudConnected){
                        // Error al anular documento
                        AppLog.d(TAG, "Error al anular documento: " + output);
                        DialogFunctions.InfoDialog(
                                Tpv.activity,
                                Tpv.activity.getResources().getString(R.string.error_anulando_documento_title),
                                Tpv.activity.getResources().getString(R.string.error_anulando_documento_internal_error)
                        );
                    }
                    break;

                case "venta":{
                    if(Globals.versionCloudConnected) {
                        AppLog.d(TAG, "Error al enviar venta : " + output);
                        // On a socket timeout the sale may still have reached the server. It is
                        // marked for a status check, and its check counter restarts at 0.
                        if (Globals.isSocketTimeoutConnectionError(output)) {
                            Globals.prepareSellForStatusCheck(Globals.lastJsonSendError, output);
                            if (Globals.lastJsonSendError != null) {
                                try {
                                    Globals.lastJsonSendError.put("_local_check_sell_status_count", 0);
                                } catch (JSONException e) {
                                    AppLog.e(TAG, "PRINT_FLOW:SENDING:direct_timeout_mark_check json error", e);
                                }
                            }
                            AppLog.d(TAG, "PRINT_FLOW:SENDING:direct_timeout_mark_check uniqueID="
                                    + (Globals.lastJsonSendError != null ? Globals.lastJsonSendError.optString("uniqueID", "") : ""));
                        }
                        //Preguntar al cajero que incidencia ha tenido
                        GlobalProcess.sendSellErrorOptions(this, this);
                    }
                }
                break;
            }
        }
        
        AppLog.d(TAG,"REcibido processFinish= : ");
    }

}
