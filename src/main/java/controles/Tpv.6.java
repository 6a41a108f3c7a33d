package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;
import Pridario.TpvPayment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.app.R;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import pos.blatta.GlobalProcess;
import pos.blatta.Globals;
import pos.blatta.comercia.PaymentDataRequest;
import pos.blatta.comercia.StateClass;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.virtuapos.SoftposAppLoader;

public class Tpv {
    public static SellGrid sellGrid;
    /**
     * Used for resources, dialogs and launching intents. Must be set before any method here runs.
     */
    public static Activity activity=null;

    public static AsyncResponse delegate=null;

    private static String pendingDirectCashlessTransactionUuid = "";
    private static String pendingDirectCashlessDocumentGuid = "";
    private static long pendingDirectCashlessAmountCents = 0;
    private static boolean pendingDirectCashlessChargeActive = false;
    private static String pendingDirectCashlessChargeTransactionUuid = "";
    private static String pendingDirectCashlessChargeDocumentGuid = "";
    private static String pendingDirectCashlessChargeCardCode = "";
    private static long pendingDirectCashlessChargeMoneyCents = 0;
    private static long pendingDirectCashlessChargeFreeMoneyCents = 0;
    private static long pendingDirectCashlessChargeCostCents = 0;
    private static long pendingDirectCashlessChargeCounter1 = 0;
    private static long pendingDirectCashlessChargeCounter2 = 0;
    private static long pendingDirectCashlessChargeCounter3 = 0;
    private static long pendingDirectCashlessChargeCounter4 = 0;

    /**
     * Queue of per-card refunds for a cancelled sale. The head entry is the one in flight, and it
     * is removed only after the cloud answers "ok". This keeps requests strictly one at a time and
     * in order.
     */
    private static final List<CashlessCancelRefundData> pendingCashlessCancelRefunds = new ArrayList<>();
    private static boolean pendingCloudAnnulationCashlessRefundActive = false;
    private static String pendingCloudAnnulationDocumentToRefund = "";
    private static String pendingCloudAnnulationVeriFactuTotal = "";
    private static String pendingCloudAnnulationVeriFactuTotalQuote = "";
    private static String pendingCloudAnnulationCashlessTransactionUuid = "";
    private static long pendingCloudAnnulationCashlessMoneyCents = 0;
    private static long pendingCloudAnnulationCashlessFreeMoneyCents = 0;
    private static double pendingCloudAnnulationCardRefundAmount = 0;

    /**
     * Most flows write to the display without a null check, so it must be set first.
     */
    public static Visor mi_visor = null;
    public static SellData currentSell = null;

    /**
     * Refund totals for one card, in cents.
     */
    private static class CashlessCancelRefundData {
        private final String cardNumber;
        private long moneyCents = 0;
        private long freeMoneyCents = 0;

        private CashlessCancelRefundData(String card_number) {
            cardNumber = card_number;
        }
    }

    /**
     * Returns "" unless the payment is positive and its form is DINERO_INTERNO (case and
     * surrounding spaces ignored). The card comes from the transaction authorization, falling back
     * to AutLine1 when that is blank.
     */
    private static String getCashlessCardFromPayment(TpvPayment payment) {
        if (payment == null || payment.getImporte() == null || payment.getImporte() <= 0) return "";
        String fdp_nombre = payment.getFdp_nombre();
        if (fdp_nombre == null || !"DINERO_INTERNO".equalsIgnoreCase(fdp_nombre.trim())) return "";
        String card_number = payment.getTransactionAuthorization();
        if (card_number == null || card_number.trim().isEmpty()) card_number = payment.getAutLine1();
        if (card_number == null) return "";
        return card_number.trim();
    }

    /**
     * Merges amounts per card so each card gets one refund request. Card numbers are compared
     * exactly, without trimming. Negative amounts count as 0. Example: 500 and 300 cents on the
     * same card give one entry of 800 cents.
     */
    private static void addCashlessCancelRefundAmount(List<CashlessCancelRefundData> data, String card_number, long money_cents, long free_money_cents) {
        if (card_number == null || card_number.trim().isEmpty()) return;
        CashlessCancelRefundData selected = null;
        for (int i = 0; i < data.size(); i++) {
            if (card_number.equals(data.get(i).cardNumber)) {
                selected = data.get(i);
                break;
            }
        }
        if (selected == null) {
            selected = new CashlessCancelRefundData(card_number);
            data.add(selected);
        }
        selected.moneyCents += Math.max(0, money_cents);
        selected.freeMoneyCents += Math.max(0, free_money_cents);
    }

    /**
     * Sends only the head of the queue and leaves it there. processCashlessCancelRefundResponse
     * removes it and calls back here for the next one. With an empty queue the sale is discarded
     * at once. currentSell and activity must be set.
     */
    private static void sendNextCashlessCancelRefund() {
        if (pendingCashlessCancelRefunds.size() == 0) {
            finishDiscardCurrentSellAfterCashlessRefund();
            return;
        }

        CashlessCancelRefundData refund = pendingCashlessCancelRefunds.get(0);
        JSONObject sendData = new JSONObject();
        try {
            sendData.put("funcion", "ADD_MONEY_TO_CARD");
            // A fresh uuid on every send, so each card's credit is a separate transaction.
            sendData.put("transaction_uuid", String.valueOf(Globals.getRandomUuid()));
            sendData.put("card_number", refund.cardNumber);
            sendData.put("tpv", buildDirectCashlessTpvDescription());
            sendData.put("app", "virtuapos");
            sendData.put("app_mochila_id", Globals.android_mochila);
            sendData.put("app_ntpv", Globals.android_ntpv);
            sendData.put("app_version", Globals.versionName);
            sendData.put("app_idtpv", Globals.android_idtpv);
            sendData.put("document_guid", currentSell.getuniqueID());
            sendData.put("money_quantity", String.valueOf(refund.moneyCents));
            sendData.put("free_money_quantity", String.valueOf(refund.freeMoneyCents));
            // Only money and free money are credited. The charge amount and all counters are sent
            // as zero.
            sendData.put("pay_amount", "0");
            sendData.put("counter_1", "0");
            sendData.put("counter_2", "0");
            sendData.put("counter_3", "0");
            sendData.put("counter_4", "0");
            sendData.put("pay_json", String.valueOf(new JSONObject()));
            sendData.put("description", "VIRTUAPOS CANCELA VENTA:");
        } catch (JSONException e) {
            logE("TPV", "CASHLESS_CANCEL_REFUND:build_json_error", e);
            processCashlessCancelRefundError(activity.getResources().getString(R.string.cashless_cancel_refund_error));
            return;
        }

        // pending includes the refund being sent now.
        logD("TPV", "CASHLESS_CANCEL_REFUND:send card=" + refund.cardNumber + " money=" + refund.moneyCents + " free=" + refund.freeMoneyCents + " pending=" + pendingCashlessCancelRefunds.size());
        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                delegate,
                "https://gestion.fidelier.com/v1/api/add_money_to_card/",
                sendData,
                "cashless_cancel_refund",
                activity.getResources().getString(R.string.cashless_cancel_refund_processing),
                Globals.token_fidelier,
                true,
                true);
    }

    public static void processCloudAnnulationCashlessRefundResponse(String output) {
        GlobalProcess.logAnnulationDebugLong("CASHLESS_REFUND_RESPONSE_RAW", output);
        try {
            JSONObject data = new JSONObject(output);
            String status = data.optString("status", "");
            // A missing status reads as "" and is treated as an error, like any value other than
            // "ok" (case ignored).
            if (!"ok".equalsIgnoreCase(status)) {
                processCloudAnnulationCashlessRefundError(resolveDirectCashlessErrorMessage(data, status));
                return;
            }
        } catch (JSONException e) {
            logE("TPV", "CASHLESS_REFUND:invalid_response", e);
            processCloudAnnulationCashlessRefundError(activity.getResources().getString(R.string.cashless_cancel_refund_error));
            return;
        }
        finishCloudAnnulationCashlessRefundAfterSuccess();
    }

    public static void processCloudAnnulationCashlessRefundError(String error_message) {
        GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_ERROR", String.valueOf(error_message));
        String message = activity.getResources().getString(R.string.cashless_cancel_refund_error);
        if (error_message != null && !error_message.trim().isEmpty())
            message = message + "\n" + error_message;
        // State is cleared before the dialog, so the annulation refund cannot be resumed after an
        // error.
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showCashlessInfoDialog(message);
    }

    /**
     * Copy the pending values into locals first. clearPendingCloudAnnulationCashlessRefund resets
     * them to "" and 0 before they are used below.
     */
    private static void finishCloudAnnulationCashlessRefundAfterSuccess() {
        String document_to_refund = pendingCloudAnnulationDocumentToRefund;
        String veri_factu_total = pendingCloudAnnulationVeriFactuTotal;
        String veri_factu_total_quote = pendingCloudAnnulationVeriFactuTotalQuote;
        double card_refund_amount = pendingCloudAnnulationCardRefundAmount;
        GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_OK", "documentToRefund=" + document_to_refund
                + " moneyCents=" + pendingCloudAnnulationCashlessMoneyCents
                + " freeMoneyCents=" + pendingCloudAnnulationCashlessFreeMoneyCents
                + " nextCardRefundAmount=" + card_refund_amount);
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        // When this returns true, the annulation is handled there and nothing below runs.
        if (GlobalProcess.processCloudAnnulationCashlessRefundFinishedIfNeeded(document_to_refund)) return;
        // A positive card amount still to return goes to the refund selection dialog. Otherwise
        // the document is annulled directly, with an empty second argument.
        if (card_refund_amount > 0) {
            GlobalProcess.showRefundSelectionDialog(activity, document_to_refund, card_refund_amount, veri_factu_total, veri_factu_total_quote);
        } else {
            GlobalProcess.processAnulateExistingDocument(activity, delegate, document_to_refund, "", veri_factu_total, veri_factu_total_quote);
        }
    }

    public static void processCashlessCancelRefundResponse(String output) {
        logD("TPV", "CASHLESS_CANCEL_REFUND:response output=" + output);
        try {
            JSONObject data = new JSONObject(output);
            String status = data.optString("status", "");
            if (!"ok".equalsIgnoreCase(status)) {
                processCashlessCancelRefundError(resolveDirectCashlessErrorMessage(data, status));
                return;
            }
        } catch (JSONException e) {
            logE("TPV", "CASHLESS_CANCEL_REFUND:invalid_response", e);
            processCashlessCancelRefundError(activity.getResources().getString(R.string.cashless_cancel_refund_error));
            return;
        }

        // The size check keeps a late or repeated "ok" from failing on an empty queue.
        if (pendingCashlessCancelRefunds.size() > 0) pendingCashlessCancelRefunds.remove(0);
        if (pendingCashlessCancelRefunds.size() > 0) {
            sendNextCashlessCancelRefund();
            return;
        }
        finishDiscardCurrentSellAfterCashlessRefund();
    }

    public static void processCashlessCancelRefundError(String error_message) {
        logE("TPV", "CASHLESS_CANCEL_REFUND:error output=" + error_message);
        // Dropping the queue stops the remaining cards from being refunded. Cards already answered
        // "ok" were removed earlier and stay credited. The sale is kept and the payment prompt
        // comes back, so a partial refund leaves the sale open.
        pendingCashlessCancelRefunds.clear();
        String msg = activity.getResources().getString(R.string.cashless_cancel_refund_error);
        if (error_message != null && !error_message.trim().isEmpty())
            msg = msg + "\n" + error_message;
        showCashlessInfoDialog(msg);
        restorePaymentPromptAfterCashlessPartial();
    }

    /**
     * Ends a cancel with cashless refunds: empties the queue, resets the sale and shows the start
     * screen. currentSell must not be null.
     */
    private static void finishDiscardCurrentSellAfterCashlessRefund() {
        logD("TPV", "CASHLESS_CANCEL_REFUND:finish_discard uniqueID=" + currentSell.getuniqueID());
        pendingCashlessCancelRefunds.clear();
        currentSell.initializeSell();
        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.pulsado_numero("");
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        if (sellGrid != null) sellGrid.Mostrar_adaptador_items_Venta();
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
    }

    private static void clearPendingDirectCashlessState() {
        pendingDirectCashlessTransactionUuid = "";
        pendingDirectCashlessDocumentGuid = "";
        pendingDirectCashlessAmountCents = 0;
    }

    private static void clearPendingDirectCashlessChargeState() {
        pendingDirectCashlessChargeActive = false;
        pendingDirectCashlessChargeTransactionUuid = "";
        pendingDirectCashlessChargeDocumentGuid = "";
        pendingDirectCashlessChargeCardCode = "";
        pendingDirectCashlessChargeMoneyCents = 0;
        pendingDirectCashlessChargeFreeMoneyCents = 0;
        pendingDirectCashlessChargeCostCents = 0;
        pendingDirectCashlessChargeCounter1 = 0;
        pendingDirectCashlessChargeCounter2 = 0;
        pendingDirectCashlessChargeCounter3 = 0;
        pendingDirectCashlessChargeCounter4 = 0;
    }

    private static void clearPendingCloudAnnulationCashlessRefund() {
        pendingCloudAnnulationCashlessRefundActive = false;
        pendingCloudAnnulationDocumentToRefund = "";
        pendingCloudAnnulationVeriFactuTotal = "";
        pendingCloudAnnulationVeriFactuTotalQuote = "";
        pendingCloudAnnulationCashlessTransactionUuid = "";
        pendingCloudAnnulationCashlessMoneyCents = 0;
        pendingCloudAnnulationCashlessFreeMoneyCents = 0;
        pendingCloudAnnulationCardRefundAmount = 0;
    }

    /**
     * Clears every pending cashless, annulation and refund context before starting over. A null
     * currentSell is allowed, but mi_visor and activity must be set.
     */
    public static void prepareNewSaleAfterCloudAnnulation(String reason) {
        logD("TPV", "VERIFACTU_CANCEL_DOCUMENT:prepare_new_sale reason=" + reason
                + " currentSellNull=" + (currentSell == null)
                + " documentToRefund=" + Globals.documentToRefund
                + " estado=" + Globals.Ultimo_Estado);
        clearPendingDirectCashlessState();
        clearPendingDirectCashlessChargeState();
        clearPendingCloudAnnulationCashlessRefund();
        GlobalProcess.clearPendingCloudAnnulationRefundProgress();
        GlobalProcess.clearPendingRefundContext();
        if (currentSell != null) currentSell.initializeSell();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
        Iniciar_Visor_Hora_Activar(true);
    }

    /**
     * Goes back to the subtotal when the sale has data, and to the idle start screen otherwise.
     */
    private static void cancelCashlessBalanceLookup() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        if (currentSell != null && currentSell.sellHasData()) {
            Pulsado_subtotal();
        } else {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        }
    }

    /**
     * Read the flag before the clears below reset it to false. An annulation refund always returns
     * to the start screen, even when the current sale has lines.
     */
    private static void cancelDirectCashlessFlowFromDelete() {
        boolean cloudAnnulationCashlessRefund = pendingCloudAnnulationCashlessRefundActive;
        clearPendingDirectCashlessState();
        clearPendingDirectCashlessChargeState();
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        if (cloudAnnulationCashlessRefund) {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        } else if (currentSell != null && currentSell.sellHasData()) {
            Cerrar_Venta();
        } else {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        }
    }

    /**
     * Unlike the delete path, a sale with data returns to the subtotal instead of being closed.
     */
    private static void cancelDirectCashlessFlow() {
        clearPendingDirectCashlessState();
        clearPendingDirectCashlessChargeState();
        clearPendingCloudAnnulationCashlessRefund();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        if (currentSell != null && currentSell.sellHasData()) {
            Pulsado_subtotal();
        } else {
            mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
            Iniciar_Visor_Hora_Activar(true);
        }
    }

    private static void showCashlessInfoDialog(int string_id) {
        DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.cashless_dialog_title), activity.getResources().getString(string_id));
    }

    /**
     * Appends " T:" and the trimmed card number. A null or blank card gives just the base name.
     */
    private static String buildCashlessGiftLineName(String card_number) {
        String line_name = activity.getResources().getString(R.string.cashless_direct_gift_line_name);
        if (card_number == null) return line_name;
        String sanitized_card_number = card_number.trim();
        if (sanitized_card_number.isEmpty()) return line_name;
        return line_name + " T:" + sanitized_card_number;
    }

    private static void showCashlessInfoDialog(CharSequence message) {
        DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.cashless_dialog_title), String.valueOf(message));
    }
    /*
        pulsado_pago_directo_CGPSmartphoneTPV
        Pago directo con la app virtual pos
    */
    public static void pulsado_pago_directo_CGPSmartphoneTPV()
    {

        // Runs only when the license mode check passes.
        if(AutonoposLicenseUi.requireMode(activity, 1))
        {
            double importePago =  0;
            PaymentDataRequest paymentDataRequest ;
            // When CGP is not registered the press does nothing.
            if (Globals.cgp_registered) {

                //Obtiene el valor por si se ha puesto algo en el visor
                if(mi_visor.getCurrentVisorTextValue1().equals(""))  importePago =currentSell.getTotal_Pendiente();  else importePago = mi_visor.getVisorCurrentDoubleNumber1();

                // Amount in cents as a string, rounded: 12.5 gives "1250" and 12.345 gives "1235".
                paymentDataRequest = Tpv.getPaymentDataRequest(String.valueOf((long) Math.round(importePago * 100)));
                StateClass.setRegisterPayment(true);
                StateClass.setRegisterGotoList(false);
                StateClass.setRegisterLastTxt(false);

                //Activa la lalamda para pagar
                Globals.softposAppLoader = new SoftposAppLoader(activity.getApplicationContext());
                SoftposAppLoader.getPayment(paymentDataRequest);
            }
        }

    }

    /*
        Evento para inicializar el POS Dojo
    */
    public static void dojoInitialicePay (){

        logD("TPV", "DOJO: initDojoPay :");

        //Si ya esta iniciado al pago sale directamente
        if (!Globals.dojoPaymentInitialized){
            // Request codes tell the results apart in onActivityResult: 5009 init, 5010
            // sale/refund, 5011 last transaction.
            Intent initIntent = new Intent("com.dojo.action.INIT");
            initIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                activity.startActivityForResult(initIntent,5009);
            } catch (ActivityNotFoundException e)
            {
                DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_not_installed));
            }
        }
        else{ logD("TPV", "DOJO: initDojoPay :Ya esta iniciado!"); }

    }

    /*
        Pide al POS Dojo la última transacción
     */
    public static void dojoGetLastTransaction (){

        logD("TPV", "DOJO: getLastTransactionDojo :");

        //Solo se consulta si ya esta iniciado
        if (Globals.dojoPaymentInitialized){
            Intent intent = new Intent("com.dojo.action.LAST_TX");
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                activity.startActivityForResult(intent, 5011);
            } catch (ActivityNotFoundException e) {
                DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_not_installed));
            }
        }
        else
            logD("TPV", "DOJO: getLastTransaction :No esta iniciado!");
    }


    /*
        Evento cuando se pulsa usar Dojo Tap
    */
    public static void pulsado_pago_directo_DojoSmartphoneTPV()
    {

        if(AutonoposLicenseUi.requireMode(activity, 1))
        {
            double importePago =  0;

            //Si no esta iniciado, lo inicia en lugar de cobrar
            if(!Globals.dojoPaymentInitialized){
                logD("TPV", "DOJO: initDojoPay :" + "No esta iniciado, lo inicio!");
                dojoInitialicePay();
            }
            else
            {
                // When Dojo is initialised but not active, the press does nothing.
                if(Globals.dojoPaymentActive) {
                                logD("TPV", "DOJO: pulsado_pago_directo_DojoSmartphoneTPV :" + "Inicio pago");

                                //Obtiene el valor por si se ha puesto algo en el visor
                                if (mi_visor.getCurrentVisorTextValue1().equals(""))
                                    importePago = currentSell.getTotal_Pendiente();
                                else
                                    importePago = mi_visor.getVisorCurrentDoubleNumber1();

                                // Cents as int: 12.34 gives 1234.
                                int monto = (int) Math.round(importePago * 100);

                                // Activa la lalamda para pagar
                                Intent intent;

                                // Positive amounts charge with SALE. Anything else is sent as
                                // REFUND.
                                if(importePago>0)
                                    intent = new Intent("com.dojo.action.SALE");
                                else
                                    intent = new Intent("com.dojo.action.REFUND");

                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                // The action already carries the direction, so the amount is sent
                                // unsigned: -5.00 gives 500.
                                intent.putExtra("com.dojo.extra.BASE_AMOUNT", Math.abs(monto));

                                try {
                                    activity.startActivityForResult(intent, 5010); // capturaremos la respuesta
                                } catch (ActivityNotFoundException e) {
                                    logE("DOJO", "Dojo Tap no instalado: " + e.getMessage(), e);
                                    DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_not_installed));
                                } catch (Exception e) {
                                    logE("DOJO", "Error al iniciar Dojo Tap: " + e.getMessage(), e);
                                    DialogFunctions.showToast(activity, activity.getString(R.string.toast_dojo_tap_start_error));
                                }

                }

            }

        }

    }

}
