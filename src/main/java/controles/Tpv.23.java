package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;
import Pridario.TpvPayment;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;

import com.app.R;

import belriNix.DateFormats;
import belriNix.Money;

import functions.DialogFunctions;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenGetNumber;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

public class Tpv {

    public static SellGrid sellGrid;
    public static Activity activity = null;
    public static AsyncResponse delegate = null;
    private static boolean pendingVoucherGenerateActive = false;
    private static boolean pendingVoucherGenerateForChange = false;
    private static boolean pendingVoucherMarksActive = false;
    private static boolean pendingVoucherFinalizeActive = false;
    private static boolean pendingVoucherFinalizeForDiscard = false;
    private static boolean pendingVoucherCloseInBackground = true;
    private static boolean pendingVoucherDiscardResume = false;
    private static boolean pendingVoucherDiscardPrintPreTicket = false;
    private static boolean pendingVoucherDiscardTryBackground = false;
    private static String pendingVoucherDiscardSendToTable = "";
    private static long pendingVoucherGenerationAmountCents = 0;
    private static long pendingVoucherChangeAmountCents = 0;
    private static String pendingVoucherDocumentGuid = "";
    public static Waiter selectedWaiter = null;
    public static Visor mi_visor = null;
    public static SellData currentSell = null;

    private static final String VOUCHER_DEVOLUCION_PAYMENT_NAME = "VALE_DEVOLUCION";

    public static void processVoucherGenerateError(String errorMessage) {
        // Must be read before the flags below are cleared. The change amount itself is kept, so
        // retryPendingVoucherChangeIfNeeded can issue the change voucher again.
        boolean restorePrompt = pendingVoucherGenerateForChange || pendingVoucherChangeAmountCents > 0;
        pendingVoucherGenerateActive = false;
        pendingVoucherGenerateForChange = false;
        pendingVoucherGenerationAmountCents = 0;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showVoucherError(voucherErrorMessage(errorMessage));
        if (restorePrompt) {
            if (currentSell != null && currentSell.sellHasData()) {
                restorePaymentPromptAfterCashlessPartial();
            }
        }
    }

    public static void processVoucherMarkResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            String status = responseObject.optString("status", "");
            if (!"ok".equalsIgnoreCase(status)) {
                processVoucherMarkError(resolveDirectCashlessErrorMessage(responseObject, status));
                return;
            }
            JSONObject dataObject = responseObject.optJSONObject("data");
            // money_quantity wins, and actual_money is read only when that is missing or not
            // positive. A response with no positive amount or no barcode falls through to the
            // invalid-response error.
            long amountCents = optCashlessCents(dataObject, "money_quantity", 0L);
            if (amountCents <= 0) {
                amountCents = optCashlessCents(dataObject, "actual_money", 0L);
            }
            String barcode = voucherResponseValue(dataObject, responseObject, "barcode");
            String uniqueName = voucherResponseValue(dataObject, responseObject, "uniquename");
            // The voucher is only applied to the sell that requested it
            if (amountCents > 0 && !barcode.equals("")
                    && pendingVoucherDocumentGuid.equals(currentSell.getuniqueID())) {
                // Cents go back to currency units, e.g. 1250 becomes 12.50. The unique name is
                // stored as the transaction id and the barcode as the authorization.
                addVoucherPayment(amountCents / 100d, VOUCHER_DEVOLUCION_PAYMENT_NAME, barcode, uniqueName, false);
                // Marks the voucher as used, so closing or discarding this sale must first
                // finalize it with the service.
                pendingVoucherMarksActive = true;
                currentSell.calculateSellTotal();
                if (sellGrid != null) {
                    sellGrid.Mostrar_adaptador_items_Venta();
                }
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                // A voucher that does not cover the total returns to the payment prompt; one that
                // covers it closes the sale at once.
                if (sellHasPendingAmountAfterPayment()) {
                    restorePaymentPromptAfterCashlessPartial();
                    return;
                }
                Cerrar_Venta_Despues_Pago(Globals.send_back);
                return;
            }
            processVoucherMarkError(activity.getString(R.string.voucher_invalid_response));
        } catch (JSONException ex) {
            logE("TPV", "Respuesta inv\u00e1lida al marcar vale", ex);
            processVoucherMarkError(activity.getString(R.string.voucher_invalid_response));
        }
    }

    public static void processVoucherMarkError(String errorMessage) {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showVoucherError(voucherErrorMessage(errorMessage));
        if (currentSell != null && currentSell.sellHasData()) {
            restorePaymentPromptAfterCashlessPartial();
        }
    }

    private static void showVoucherError(String message) {
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.voucher_title), message);
    }

    private static String voucherErrorMessage(String errorMessage) {
        // A null or blank error shows the generic text. A JSON body is resolved into the service's
        // message, and any other text is shown as it arrives.
        if (errorMessage == null || errorMessage.trim().equals("")) {
            return activity.getString(R.string.voucher_generic_error);
        }
        try {
            JSONObject response = new JSONObject(errorMessage);
            return resolveDirectCashlessErrorMessage(response, response.optString("status", ""));
        } catch (JSONException ignored) {
            return errorMessage;
        }
    }

    /**
     * Leaves the marked flag and the change amount alone; only the generation in flight and the
     * document link are cleared.
     */
    private static void clearVoucherTransientState() {
        pendingVoucherGenerateActive = false;
        pendingVoucherGenerateForChange = false;
        pendingVoucherGenerationAmountCents = 0;
        pendingVoucherDocumentGuid = "";
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
    }

    private static void addVoucherPayment(double importe, String formaPago, String voucherCode,
                                          String voucherUniqueName, boolean includeVoucherNumber) {
        currentSell.addNewPayment(importe, 0, formaPago);
        // Takes the last payment, so this relies on addNewPayment appending to sellPayments.
        TpvPayment payment = currentSell.sellPayments.get(currentSell.sellPayments.size() - 1);
        // This flag only swaps whether the code or the unique name goes into transaction id versus
        // authorization. The coupon field always gets the code.
        if (includeVoucherNumber) {
            payment.setTransactionId(voucherCode);
            payment.setTransactionAuthorization(voucherUniqueName);
        } else {
            payment.setTransactionId(voucherUniqueName);
            payment.setTransactionAuthorization(voucherCode);
        }
        payment.setCupondinero(voucherCode);
        currentSell.Recalcular_Pagado();
    }

    private static String voucherResponseValue(JSONObject dataResponse, JSONObject rootResponse,
                                               String field) {
        // The data object is read first, and the root only when the field there is empty or blank.
        // A null data object is allowed. The result is trimmed and never null.
        String value = dataResponse == null ? "" : dataResponse.optString(field, "");
        if (value.trim().equals("")) {
            value = rootResponse.optString(field, "");
        }
        return value == null ? "" : value.trim();
    }

    private static boolean voucherTokenIsConfigured() {
        return Globals.token_fidelier != null
                && !Globals.token_fidelier.trim().equals("");
    }

    private static void deliverVoucherReceipt(String voucherCode, String reference, long amountCents,
                                              boolean forChange) {
        String title = forChange ? activity.getString(R.string.voucher_receipt_change_title)
                : activity.getString(R.string.voucher_receipt_title);
        String receipt = buildVoucherReceipt(title, voucherCode, reference, amountCents);
        // Prints only when document printing is on and a printer is selected; otherwise the
        // receipt is shown on screen.
        if (GlobalProcess.documentsPrintingEnabled(activity) && hasConfiguredPrinterSelected()) {
            sendSingleDocumentToConfiguredPrinter(receipt);
            return;
        }
        GlobalProcess.sendPrintToScreen(activity, receipt, title, hasConfiguredPrinterSelected(), false,
                pendingVoucherDocumentGuid);
    }

    private static String buildVoucherReceipt(String title, String voucherCode, String reference,
                                              long amountCents) {
        StringBuilder builder = new StringBuilder();
        builder.append("$letragh$$guarda$$centrar$");
        builder.append(title);
        builder.append("$enter$$enter$$letrag$");
        builder.append(Money.formatForScreenWithSymbol(amountCents / 100d));
        // The voucher code goes out twice, once inside the qr token and once as plain text.
        builder.append("$enter$$enter$$qr-4-50-");
        builder.append(voucherCode);
        builder.append("$$enter$$enter$");
        builder.append(voucherCode);
        builder.append("$enter$$enter$$izquierda$$letrap$");
        appendCashMovementReceiptLine(builder, "FECHA", DateFormats.now("dd/MM/yyyy HH:mm"));
        // The voucher expires 30 days after being issued
        Calendar expiration = Calendar.getInstance();
        expiration.add(Calendar.DAY_OF_YEAR, 30);
        appendCashMovementReceiptLine(builder, "CADUCA", DateFormats.format("dd/MM/yyyy", expiration.getTime()));
        appendCashMovementReceiptLine(builder, "CAMARERO", selectedWaiter == null ? "" : selectedWaiter.getNombre());
        // With no terminal name set, "TPV " plus the terminal id is printed instead.
        String terminalName = Globals.android_ntpv == null ? "" : Globals.android_ntpv.trim();
        appendCashMovementReceiptLine(builder, "TERMINAL",
                terminalName.equals("") ? "TPV " + Globals.android_idtpv : terminalName);
        appendCashMovementReceiptLine(builder, "REFERENCIA", reference);
        appendCashMovementReceiptLine(builder, "DOCUMENTO", pendingVoucherDocumentGuid);
        return builder.append("$enter$$enter$$cut$").toString();
    }

    private static boolean startVoucherFinalize(boolean cancelUnusedChange,
                                                boolean closeInBackground) {
        // Returns false only when no voucher is marked or a finalize is already in flight, so
        // callers carry on with their own flow. True means this call took over, even when it only
        // showed an error.
        if (!pendingVoucherMarksActive || pendingVoucherFinalizeActive) {
            return false;
        }
        if (!voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_missing_token));
            return true;
        }

        pendingVoucherFinalizeActive = true;
        pendingVoucherFinalizeForDiscard = cancelUnusedChange;
        pendingVoucherCloseInBackground = closeInBackground;
        if (!cancelUnusedChange) {
            // Change owed is the negative of the pending total in cents, and never below zero. A
            // pending -3.40 gives -round(-340) = 340; a pending 5.00 gives max(0, -500) = 0. It is
            // computed only for a normal close. A discard keeps the previous value until
            // removeUsedVoucherPayments clears it.
            pendingVoucherChangeAmountCents =
                    Math.max(0l, -Math.round(currentSell.getTotal_Pendiente() * 100d));
        }
        // Set before the request goes out, so voucherStateIsBlockingEscape holds the screen until
        // the response or error arrives.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Finalizando;
        JSONObject payload = buildVoucherRequestBase("FINALIZE_MONEY");
        try {
            payload.put("cancel", cancelUnusedChange ? "1" : "0");
        } catch (JSONException ex) {
            processVoucherFinalizeError(activity.getString(R.string.voucher_generic_error));
            return true;
        }
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                "https://gestion.fidelier.com/v1/api/finalice_money", payload,
                "voucher_finalize", activity.getString(R.string.voucher_finalize_processing),
                Globals.token_fidelier, true, true);
        return true;
    }

    public static void processVoucherFinalizeResponse(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            String status = responseObject.optString("status", "");
            if (!"ok".equalsIgnoreCase(status)) {
                processVoucherFinalizeError(resolveDirectCashlessErrorMessage(responseObject, status));
                return;
            }
        } catch (JSONException ex) {
            processVoucherFinalizeError(activity.getString(R.string.voucher_invalid_response));
            return;
        }

        // Read these flags before clearing them, because the branches below still depend on what
        // this finalize was started for.
        boolean wasCancel = pendingVoucherFinalizeForDiscard;
        boolean closeInBackground = pendingVoucherCloseInBackground;
        pendingVoucherFinalizeActive = false;
        pendingVoucherFinalizeForDiscard = false;
        pendingVoucherMarksActive = false;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;

        // On a discard, the used voucher payments are dropped and the discard waiting on this
        // finalize resumes with its saved arguments. Those arguments are reset first, so a later
        // finalize cannot replay them.
        if (wasCancel) {
            removeUsedVoucherPayments();
            pendingVoucherDiscardResume = true;
            boolean printPreTicket = pendingVoucherDiscardPrintPreTicket;
            String sendToTable = pendingVoucherDiscardSendToTable;
            boolean tryBackground = pendingVoucherDiscardTryBackground;
            pendingVoucherDiscardPrintPreTicket = false;
            pendingVoucherDiscardSendToTable = "";
            pendingVoucherDiscardTryBackground = false;
            sendTableDataAndInitializeSell(printPreTicket, sendToTable, tryBackground);
            return;
        }

        // On a normal close that left change owed, a new voucher for that change is issued before
        // the sale closes. Otherwise the sale closes now.
        if (pendingVoucherChangeAmountCents > 0) {
            startVoucherGeneration(pendingVoucherChangeAmountCents, true);
        } else {
            Cerrar_Venta_Despues_Pago(closeInBackground);
        }
    }

    public static void processVoucherFinalizeError(String message) {
        // The marks stay active, so a later close or discard can try the finalize again.
        pendingVoucherFinalizeActive = false;
        pendingVoucherFinalizeForDiscard = false;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        showVoucherError(voucherErrorMessage(message));
        if (currentSell != null && currentSell.sellHasData()) {
            restorePaymentPromptAfterCashlessPartial();
        }
    }

    private static void removeUsedVoucherPayments() {
        // Walks backwards so that remove(i) does not shift entries not yet checked. Payments match
        // by name, ignoring case.
        for (int i = currentSell.sellPayments.size() - 1; i >= 0; i--) {
            if (VOUCHER_DEVOLUCION_PAYMENT_NAME.equalsIgnoreCase(
                    currentSell.sellPayments.get(i).getFdp_nombre())) {
                currentSell.sellPayments.remove(i);
            }
        }
        // Both totals are recomputed so the pending amount reflects the dropped vouchers.
        currentSell.Recalcular_Pagado();
        currentSell.calculateSellTotal();
        pendingVoucherChangeAmountCents = 0;
        pendingVoucherDocumentGuid = "";
    }

    private static boolean startVoucherCancelBeforeDiscardIfNeeded() {
        return startVoucherFinalize(true, false);
    }

    private static boolean closeNeedsVoucherFinalization() {
        if (!pendingVoucherMarksActive) {
            return false;
        }
        double pendingTotal = currentSell.getTotal_Pendiente();
        double sellTotal = currentSell.getSellTotal(true);
        // A finalize is needed once the pending amount is zero or has the opposite sign to the
        // sale total. For a total of 20.00, a pending 0 or -5.00 (change) needs it, while a
        // pending 5.00 still owed keeps the voucher open. Always false when no voucher is marked.
        return !(pendingTotal > 0d && sellTotal > 0d)
                && !(pendingTotal < 0d && sellTotal < 0d);
    }

    /**
     * Resets every voucher field except pendingVoucherCloseInBackground, which is set again on
     * each finalize.
     */
    private static void clearVoucherAfterCompletedSale() {
        pendingVoucherMarksActive = false;
        pendingVoucherFinalizeActive = false;
        pendingVoucherFinalizeForDiscard = false;
        pendingVoucherGenerateActive = false;
        pendingVoucherGenerateForChange = false;
        pendingVoucherGenerationAmountCents = 0;
        pendingVoucherChangeAmountCents = 0;
        pendingVoucherDocumentGuid = "";
        pendingVoucherDiscardResume = false;
        pendingVoucherDiscardPrintPreTicket = false;
        pendingVoucherDiscardSendToTable = "";
        pendingVoucherDiscardTryBackground = false;
    }

    private static boolean voucherStateIsBlockingEscape() {
        return Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Generando
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Marcando
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Finalizando;
    }

    private static void notifyVoucherOperationInProgress() {
        mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.voucher_title),
                activity.getString(R.string.voucher_operation_wait));
    }

    private static boolean hasPendingVoucherChange() {
        return pendingVoucherChangeAmountCents > 0;
    }

    /**
     * Retries only when change is still owed and no generation is running, so a second request is
     * not started alongside the first.
     */
    private static void retryPendingVoucherChangeIfNeeded() {
        if (hasPendingVoucherChange() && !pendingVoucherGenerateActive) {
            startVoucherGeneration(pendingVoucherChangeAmountCents, true);
        }
    }

    /**
     * Unlike voucherStateIsBlockingEscape, this also counts the active flags and a code prompt on
     * screen, not only the state value.
     */
    private static boolean voucherOperationIsBusy() {
        return pendingVoucherGenerateActive
                || pendingVoucherFinalizeActive
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Pidiendo_Codigo
                || Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Marcando;
    }

    public static void pulsado_Pagar_Con_Tarjeta_Chip(String PedirTarjetausuaroSINO) {
        // Card payment needs an empty visor. Any typed amount would be a partial payment, which is
        // refused.
        if (mi_visor.getCurrentVisorTextValue1().equals("")) {//Sin nada escrito

            // Two-step flow: the first call opens ScreenGetNumber for the client card. The second
            // call, made while the state is still Pedir_Tarjeta_Cliente, carries the number read,
            // or "" on cancel.
            if(Globals.Ultimo_Estado != Globals.Posicion_Actual.Pedir_Tarjeta_Cliente) {//Si no estamos pidiendo  datos del cliente llamamos a la clase que los pide
                //Comprobamos si hay algo que pagar
                if(currentSell.getTotal_Pendiente()>0 ){
                Globals.Peticion_Numero_comparar_con_Clave="";
                // The state is set before the activity starts, so the callback lands in the else
                // branch below.
                Globals.Ultimo_Estado= Globals.Posicion_Actual.Pedir_Tarjeta_Cliente;

                Intent intento1 = new Intent(activity, ScreenGetNumber.class);
                intento1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intento1.putExtra("title", activity.getResources().getString(R.string.tpv_texto_introduzca_tarjeta_de_cliente));
                activity.startActivity(intento1);//Nos vamos a la clase que pide los datos de la tarjeta del cliente
                logD("TPV","Pedir_Tarjeta_Cliente");
                }else{
                    //No hay nada que pagar
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_importe_a_pagar), activity.getResources().getString(R.string.tpv_texto_incorrecto));
                    Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
                    mi_visor.setCurrentVisorTextValue1("");
                    logD("TPV","getTotal_Pendiente: "+currentSell.getTotal_Pendiente());
                }

            }else{//Estabamos en Pedir_Tarjeta_Cliente por lo que PedirTarjetausuaroSINO contiene algo si no hemos cancelado
                if(!PedirTarjetausuaroSINO.equals("")) {
                    // Charges the whole pending amount.
                    enviar_pago_tchip(currentSell.getTotal_Pendiente(),PedirTarjetausuaroSINO);
                } else {//El usuario ha cancelado
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_numero), activity.getResources().getString(R.string.tpv_texto_incorrecto));
                    Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
                    mi_visor.setCurrentVisorTextValue1("");
                }
            }
        }else{
            //Pedimos un pago parcial o pagamos de otra manera no permitido
            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_pago_parcial_no_permitido_1), activity.getResources().getString(R.string.tpv_texto_pago_parcial_no_permitido_2));
            Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
            mi_visor.setCurrentVisorTextValue1("");
        }
    }

    public static void Leido_Pedir_Dinero_Interno(String PedirClave)
    {

        logD("TPV","Leido_Pedir_Dinero_Interno: cerrar_venta_pago"+ Globals.Posicion_Actual.Pedir_Dinero_Interno);
        // Same two-step flow as the card payment. A code already passed on the first call is sent
        // at once, without opening the prompt.
        if(Globals.Ultimo_Estado != Globals.Posicion_Actual.Pedir_Dinero_Interno) {//Si no estamos pidiendo el codigo llamamos a la clase que lo pide

            if(PedirClave.equals("")) {

                Globals.Peticion_Numero_comparar_con_Clave = "";
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Dinero_Interno;

                Intent intento1 = new Intent(activity, ScreenGetNumber.class);
                intento1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intento1.putExtra("title", activity.getResources().getString(R.string.tpv_texto_introduzca_codigo_dinero_interno));
                activity.startActivity(intento1);// Nos vamos a la clase que pide el codigo de dinero interno

                logD("TPV","Pedir_Tarjeta_Cliente");
            }else{
                enviar_pago_dinero_interno(PedirClave);
                // Only this direct path moves to the waiting state. The branch below sends the
                // code and leaves the state as it is.
                Globals.Ultimo_Estado=Globals.Posicion_Actual.Pedir_Dinero_Interno_Esperando;
                mi_visor.setCurrentVisorTextValue1("");
                logD("TPV","getTotal_Pendiente: "+currentSell.getTotal_Pendiente());
            }
        }else{//Estabamos en Pedir_Dinero_Interno por lo que PedirClave contiene algo si no hemos cancelado

            if(!PedirClave.equals("")) {

                enviar_pago_dinero_interno(PedirClave);

            } else {//El usuario ha cancelado
                mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_numero), activity.getResources().getString(R.string.tpv_texto_incorrecto));
                Globals.Ultimo_Estado= Globals.Posicion_Actual.Inactivo;
                mi_visor.setCurrentVisorTextValue1("");
            }
        }
    }

    public static void pulsadoReimprimirZ() {
        logD("TPV", "Pulsado pulsadoReimprimirZ Z: ue= "+ Globals.Ultimo_Estado);

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Reimprimir_Z;
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    // The current sale is cleared only when the prompt is shown.
                    currentSell.initializeSell();
                    mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_cierre), Visor.QuestionType.NOTHING);
                    mi_visor.setCurrentVisorTextValue1("");
                    mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_NumeroDeCierre), mi_visor.getCurrentVisorStringQuestion());
                } else {
                    //Ya hay un numero de cierre escrito: se procesa directamente
                    pulsadoReimprimirZ();
                }
                break;
            case Reimprimir_Z:
                // An empty number only warns and keeps waiting in Reimprimir_Z.
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_NumeroDeCierre), activity.getResources().getString(R.string.tpv_texto_total_real));
                } else {
                    String reporte =mi_visor.getCurrentVisorTextValue1();
                    sendFuntionToSystem("100210",reporte,"",true,true,0);
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                    mi_visor.setCurrentVisorTextValue1("");
                    Pulsado_Escape();
                }
                break;
            default:
                //Se envia la venta en curso antes de continuar
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    pulsadoReimprimirZ();
                } else {
                    logD("TPV", "No se ha podido enviar, cancelado");
                }
                break;
        }
    }

    public static void pulsadoHacerZ() {
        logD("TPV", "Pulsado HAcer Z: ue= "+ Globals.Ultimo_Estado);

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Cantidad_Real;
                if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                    currentSell.initializeSell();
                    mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_texto_total_real), Visor.QuestionType.DOUBLE);
                    mi_visor.setCurrentVisorTextValue1("");
                    mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_Real_en_Caja), mi_visor.getCurrentVisorStringQuestion());
                } else {
                    //Ya hay una cantidad escrita: se procesa directamente
                    pulsadoHacerZ();
                }
                break;
            case Pedir_Cantidad_Real://Escribo la cantidad total real
                sendFuntionToSystem("100200",mi_visor.getCurrentVisorTextValue1(),"",true,true,0);
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                mi_visor.setCurrentVisorTextValue1("");
                Pulsado_Escape();
                break;
            default:
                //Se envia la venta en curso antes de continuar
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    pulsadoHacerZ();
                } else {
                    logD("TPV", "No se ha podido enviar, cancelado");
                }
                break;
        }
    }

}
