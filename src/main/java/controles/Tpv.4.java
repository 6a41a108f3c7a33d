package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.SellData;

import android.app.Activity;
import android.content.Intent;

import com.app.R;
import belriNix.EncodeFunctions;

import functions.DialogFunctions;
import functions.Functions;

import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenShowCashlessBalanceActivity;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

/**
 * All state is static and shared. activity and mi_visor must be set before any method here runs,
 * since none of them checks either for null.
 */
public class Tpv {

    public static Activity activity = null;
    public static AsyncResponse delegate = null;
    /**
     * Empty strings and a zero amount mean no direct cashless charge is pending.
     * submitDirectCashlessPayment needs all three set.
     */
    private static String pendingDirectCashlessTransactionUuid = "";
    private static String pendingDirectCashlessDocumentGuid = "";
    private static long pendingDirectCashlessAmountCents = 0L;
    private static boolean pendingCashlessChargeFinalization = false;
    /**
     * Defaults to true and is restored to true whenever the pending finalization is cleared.
     */
    private static boolean pendingCashlessChargeSendInBackground = true;
    public static Customer selectedCustomer = new Customer();
    public static Visor mi_visor = null;
    public static SellData currentSell = null;

    private static final String TAG = "TPV";

    private static void submitDirectCashlessPayment() {
        // Stops here when a recharge has to happen first.
        if (blockCashlessPaymentForRechargeIfNeeded()) {
            return;
        }
        String cardNumber = mi_visor.getCurrentVisorTextValue1();
        // A null display value is treated as empty.
        if (cardNumber == null) {
            cardNumber = "";
        }
        cardNumber = cardNumber.trim();

        if (cardNumber.equals("")) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_direct_enter_code),
                    activity.getResources().getString(R.string.cashless_direct_question)
            );
            return;
        }

        // All three pending values must be set together. If any one is missing, everything is
        // cleared and the terminal goes back to Inactivo, so a half-filled charge is never sent.
        if (pendingDirectCashlessAmountCents <= 0
                || pendingDirectCashlessDocumentGuid.equals("")
                || pendingDirectCashlessTransactionUuid.equals("")) {
            clearPendingDirectCashlessState();
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
            return;
        }

        // The token is passed to the cloud call, so a blank one stops the request before it is
        // built.
        if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_direct_missing_token);
            return;
        }

        // The trimmed code is written back, so the display shows exactly what is sent.
        mi_visor.setCurrentVisorTextValue1(cardNumber);
        updateDirectCashlessPrompt();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("funcion", "CONSUME_QR");
            jsonObject.put("usereaddevice", "1");
            jsonObject.put("transaction_uuid", pendingDirectCashlessTransactionUuid);
            jsonObject.put("card_number", cardNumber);
            jsonObject.put("tpv", buildDirectCashlessTpvDescription());
            jsonObject.put("app", "virtuapos");
            jsonObject.put("app_mochila_id", Globals.android_mochila);
            jsonObject.put("app_ntpv", Globals.android_ntpv);
            jsonObject.put("app_version", Globals.versionName);
            jsonObject.put("app_idtpv", Globals.android_idtpv);
            jsonObject.put("document_guid", pendingDirectCashlessDocumentGuid);
            // The amount goes out as whole cents in text form, e.g. 1250 is sent as "1250".
            jsonObject.put("money_quantity", String.valueOf(pendingDirectCashlessAmountCents));
            jsonObject.put("counter_1", "0");
            jsonObject.put("counter_2", "0");
            jsonObject.put("counter_3", "0");
            jsonObject.put("counter_4", "0");
            // This is the text form of an empty object, "{}", not a nested JSON object.
            jsonObject.put("pay_json", String.valueOf(new JSONObject()));
            jsonObject.put("description", "ITOS GASTO:");
        } catch (JSONException e) {
            logE(TAG, "No se pudo construir el JSON de cashless directo", e);
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
            return;
        }

        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                delegate,
                "https://backoffice.loyalty.example/v1/api/try_remove_money_from_card/",
                jsonObject,
                "cashless_direct_qr_consume",
                activity.getResources().getString(R.string.cashless_direct_processing),
                Globals.token_fidelier,
                true,
                true
        );
    }

    public static void processDirectCashlessBarcode(String qrCard) {
        logD(TAG, "processDirectCashlessBarcode qrCard=" + qrCard);
        // Codes that arrive outside a pending cashless payment are logged and dropped.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.consultando_pago_cashless) {
            logW(TAG, "Se ha recibido un cashlessbarcode sin estado activo");
            return;
        }

        if (qrCard == null || qrCard.trim().isEmpty()) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_direct_invalid_qr),
                    activity.getResources().getString(R.string.cashless_direct_question)
            );
            return;
        }

        mi_visor.setCurrentVisorTextValue1(qrCard.trim());
        updateCurrentCashlessPrompt();
        submitCurrentCashlessCardCode();
    }

    private static String buildDirectCashlessTpvDescription() {
        // Falls back to the Android id when no device uuid is known
        String deviceId = Globals.android_uuid;
        // An id of "0" counts as unknown, like null or blank.
        if (deviceId == null || deviceId.trim().isEmpty() || "0".equals(deviceId.trim())) {
            deviceId = Globals.android_id;
        }
        // For example, idtpv 3, mochila 7, ntpv 2 and device ABC give "[3] [7] 2 SN-ABC".
        return "[" + Globals.android_idtpv + "] [" + Globals.android_mochila + "] "
                + Globals.android_ntpv + " SN-" + deviceId;
    }

    private static void pulsado_cashless_balance_lookup() {
        logD(TAG, "pulsado_cashless_balance_lookup estado=" + Globals.Ultimo_Estado);
        // Preferences are reloaded on each press so that changed settings take effect. A manager
        // value of "0" means cashless is off.
        Globals.loadPreferences(activity);
        if (!Globals.cashless_activo || "0".equals(Globals.preferencesCashlessManager)) {
            showCashlessInfoDialog(R.string.cashless_disabled_message);
            return;
        }

        if (!hasConfiguredLocalCashlessReader()) {
            showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
            return;
        }

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                if (currentSell != null && currentSell.sellHasData()) {
                    // The active sale is flushed first. On success the state is set to Inactivo
                    // and the method re-enters, so every check runs again before the lookup.
                    if (sendTableDataAndInitializeSell(false, "", false)) {
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        pulsado_cashless_balance_lookup();
                    } else {
                        logD(TAG, "Consulta saldo cancelada por venta activa");
                    }
                    return;
                }
                performConfiguredLocalCashlessBalanceAction();
                return;
            case consultando_saldo:
                submitCashlessBalanceLookup();
                return;
            default:
                // From any other state, pending table data is sent and the state is reset before
                // the local balance action. If that fails, nothing else happens.
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    performConfiguredLocalCashlessBalanceAction();
                } else {
                    logD(TAG, "No se ha podido preparar la consulta de saldo");
                }
                break;
        }
    }

    private static void startCashlessBalanceLookup() {
        // This state makes processCashlessBalanceBarcode accept codes and routes the next press to
        // submitCashlessBalanceLookup.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.consultando_saldo;
        mi_visor.setCurrentVisorStringQuestion(
                activity.getResources().getString(R.string.cashless_balance_question),
                Visor.QuestionType.NOTHING);
        // Any code left from an earlier lookup is cleared.
        mi_visor.setCurrentVisorTextValue1("");
        updateCashlessBalancePrompt();
        launchCashlessBalanceQrReaderIfConfigured();
    }

    private static void launchCashlessBalanceQrReaderIfConfigured() {
        Globals.loadPreferences(activity);
        // The QR reader opens only when configured. Otherwise the code is typed on the display.
        if (Globals.cashlessUseQr) {
            launchConfiguredQrReader("barcode");
        }
    }

    private static void updateCashlessBalancePrompt() {
        String cardNumber = mi_visor.getCurrentVisorTextValue1();
        if (cardNumber == null) {
            cardNumber = "";
        }
        String question = activity.getResources().getString(R.string.cashless_balance_question);

        // The prompt shows the question followed by the code typed so far.
        mi_visor.setCurrentVisorStringQuestion(question, Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(
                activity.getResources().getString(R.string.cashless_balance_title),
                question + cardNumber
        );
    }

    private static void submitCashlessBalanceLookup() {
        String cardNumber = mi_visor.getCurrentVisorTextValue1();
        if (cardNumber == null) {
            cardNumber = "";
        }
        cardNumber = cardNumber.trim();

        if (cardNumber.equals("")) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_balance_enter_code),
                    activity.getResources().getString(R.string.cashless_balance_question)
            );
            return;
        }

        // The same token check as the direct payment. Without a token no lookup is sent.
        if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_direct_missing_token);
            return;
        }

        mi_visor.setCurrentVisorTextValue1(cardNumber);
        updateCashlessBalancePrompt();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("funcion", "INFO_CARD");
            jsonObject.put("card_number", cardNumber);
            jsonObject.put("tpv", buildDirectCashlessTpvDescription());
            jsonObject.put("app", "virtuapos");
            jsonObject.put("app_mochila_id", Globals.android_mochila);
            jsonObject.put("app_ntpv", Globals.android_ntpv);
            jsonObject.put("app_version", Globals.versionName);
            jsonObject.put("app_idtpv", Globals.android_idtpv);
            // addDataToSend's result is assigned back, so whatever object it returns is the one
            // sent.
            jsonObject = Globals.addDataToSend(jsonObject);
        } catch (JSONException e) {
            logE(TAG, "No se pudo construir el JSON de consulta cashless", e);
            showCashlessInfoDialog(R.string.cashless_balance_generic_error);
            return;
        }

        GlobalProcess.sendAsyncUrlDataToCloud(
                activity,
                delegate,
                "https://backoffice.loyalty.example/v1/api/info_card",
                jsonObject,
                "cashless_direct_info",
                activity.getResources().getString(R.string.cashless_balance_processing),
                Globals.token_fidelier,
                true,
                true
        );
    }

    public static void processCashlessBalanceBarcode(String qrCard) {
        logD(TAG, "processCashlessBalanceBarcode qrCard=" + qrCard);
        // Codes that arrive outside a balance lookup are logged and dropped, so a stray scan can't
        // start a query.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.consultando_saldo) {
            logW(TAG, "Se ha recibido un codigo de saldo sin estado activo");
            return;
        }

        if (qrCard == null || qrCard.trim().isEmpty()) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.cashless_direct_invalid_qr),
                    activity.getResources().getString(R.string.cashless_balance_question)
            );
            return;
        }

        mi_visor.setCurrentVisorTextValue1(qrCard.trim());
        updateCashlessBalancePrompt();
        submitCashlessBalanceLookup();
    }

    public static void processCashlessBalanceResponse(String jsonString) {
        try {
            JSONObject jsonResponse = new JSONObject(jsonString);
            // Status is compared without regard to case. On failure the server's error_message is
            // shown, else the status text, else the generic error when status is absent.
            if (!"ok".equalsIgnoreCase(jsonResponse.optString("status"))) {
                JSONObject errorData = jsonResponse.optJSONObject("data");
                if (errorData != null) {
                    showCashlessInfoDialog(errorData.optString(
                            "error_message",
                            activity.getResources().getString(R.string.cashless_balance_generic_error)
                    ));
                } else {
                    showCashlessInfoDialog(jsonResponse.optString(
                            "status",
                            activity.getResources().getString(R.string.cashless_balance_generic_error)
                    ));
                }
                return;
            }

            JSONObject data = jsonResponse.optJSONObject("data");
            if (data == null) {
                showCashlessInfoDialog(R.string.cashless_balance_generic_error);
                return;
            }

            // State is reset before the screen opens, so the terminal is idle again whatever the
            // screen does.
            resetCashlessBalanceLookupState();
            openCashlessBalanceScreen(data);
        } catch (JSONException e) {
            logE(TAG, "Respuesta no valida en consulta cashless", e);
            showCashlessInfoDialog(R.string.cashless_balance_generic_error);
        }
    }

    public static void processCashlessBalanceError(String errorMessage) {
        logE(TAG, "Error consultando saldo cashless:" + errorMessage);
        // A blank error falls back to the generic message.
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_balance_generic_error);
            return;
        }

        showCashlessInfoDialog(errorMessage);
    }

    private static void openCashlessBalanceScreen(JSONObject cardData) {
        Intent intent = new Intent(activity, ScreenShowCashlessBalanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The card data travels as a JSON string under "card_json".
        intent.putExtra("card_json", cardData.toString());
        activity.startActivity(intent);
    }

    private static void resetCashlessBalanceLookupState() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");
        Iniciar_Visor_Hora_Activar(true);
    }

    public static void processLocalCashlessFormatResult(String formattedCardJson) {
        // The lookup state is reset first in every case. An empty or unparsable payload still
        // reports success, only without the card summary.
        resetCashlessBalanceLookupState();
        if (formattedCardJson == null || formattedCardJson.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_format_success);
            return;
        }
        try {
            JSONObject formattedCard = new JSONObject(formattedCardJson);
            openCashlessBalanceScreen(formattedCard);
            DialogFunctions.showToast(activity, activity.getResources().getString(R.string.cashless_format_success));
        } catch (JSONException e) {
            logE(TAG, "No se pudo abrir el resumen de la tarjeta formateada", e);
            showCashlessInfoDialog(R.string.cashless_format_success);
        }
    }

    private static void pulsado_cashless_format_card() {
        logD(TAG, "pulsado_cashless_format_card estado=" + Globals.Ultimo_Estado);
        // Preferences are reloaded here too. Formatting also needs NFC enabled, not just cashless.
        Globals.loadPreferences(activity);
        if (!Globals.cashless_activo || "0".equals(Globals.preferencesCashlessManager)) {
            showCashlessInfoDialog(R.string.cashless_disabled_message);
            return;
        }
        if (!Globals.cashlessUseNfc) {
            showCashlessInfoDialog(R.string.cashless_format_requires_nfc);
            return;
        }

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                if (currentSell != null && currentSell.sellHasData()) {
                    if (sendTableDataAndInitializeSell(false, "", false)) {
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        pulsado_cashless_format_card();
                    } else {
                        logD(TAG, "Formateo cashless cancelado por venta activa");
                    }
                    return;
                }
                startLocalCashlessNfcFormat();
                break;
            default:
                // The same flush-then-reset as the balance lookup. Formatting starts only if the
                // sale could be sent.
                if (sendTableDataAndInitializeSell(false, "", false)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    startLocalCashlessNfcFormat();
                } else {
                    logD(TAG, "No se ha podido preparar el formateo cashless");
                }
                break;
        }
    }

    private static boolean tryStartBralatoPaymentCashlessStatus() {
        // False means nothing was launched, because the payment app is missing.
        if (!isBralatoPaymentAvailable()) {
            return false;
        }

        String str_action_type = String.valueOf(0);

        logD(TAG, "Pagar cashless pulsado_cashless_status :" + str_action_type);
        Intent intent = new Intent("com.bralato.payment");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_PICK);

        String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
        intent.putExtra("transactionuuid", str_transactionuuid);
        logD(TAG, "on Intent transactionuuid" + str_transactionuuid);

        intent.putExtra("action", "cashlessinfo");

        try {
            // Each token is turned into UTF-8 bytes, then hex, then base64. For example, "ab"
            // becomes hex "6162" before encoding.
            intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
            intent.putExtra("token_fidelier", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(new byte[]{0, 0, 0, 0, 0, 0})));
        }

        intent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // Both Bralato launches use request code 6, so the code alone does not tell the two results
        // apart.
        activity.startActivityForResult(intent, 6);

        return true;
    }


    private static void launchBralatoPaymentCashlessToken() {
        // Token payment is allowed only while nothing has been paid yet. Any partial payment
        // blocks it.
        if (!(currentSell.getTotal_Pagado() == 0)) {
            logD(TAG, "Pagar cashless TOKEN: ERROR :");
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.payment_not_possible_title),
                    activity.getString(R.string.token_partial_payment_error));
        } else {
            logD(TAG, "Pagar cashless TOKEN: OK :");
            // Both a needed recharge and a sale that allows token payment are required. Either
            // failing shows the same message.
            if (currentSell.necesito_recargar(selectedCustomer.getCustomerRecEq())) {
                if (currentSell.se_puede_pagar_con_token) {
                    String str_money_quantity = String.valueOf(0);

                    logD(TAG, "Pagar cashless TOKEN: pagadoEx :" + str_money_quantity);

                    Intent intent = new Intent("com.bralato.payment");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setAction(Intent.ACTION_PICK);

                    String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
                    intent.putExtra("transactionuuid", str_transactionuuid);
                    logD(TAG, "on Intent transactionuuid" + str_transactionuuid);

                    logD(TAG, "on Intent transactionuuid json =" + currentSell.pagos_token);
                    intent.putExtra("action", "cashless");
                    intent.putExtra("pay_amount", str_money_quantity);
                    intent.putExtra("pay_amount_counter_1", "0");
                    intent.putExtra("pay_amount_counter_2", "0");
                    intent.putExtra("pay_amount_counter_3", "0");
                    intent.putExtra("pay_amount_counter_4", "0");
                    intent.putExtra("pay_json_token", String.valueOf(currentSell.pagos_token));

                    try {
                        intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
                        intent.putExtra("token_fidelier", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        intent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(new byte[]{0, 0, 0, 0, 0, 0})));
                    }


                    logD(TAG, "on Intent str_action" + String.valueOf(currentSell.getTotal_Pendiente()));
                    logD(TAG, "on Intent str_action" + String.valueOf(mi_visor.getVisorCurrentDoubleNumber1()));

                    intent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    activity.startActivityForResult(intent, 6);

                } else
                    DialogFunctions.InfoDialog(activity, activity.getString(R.string.payment_not_possible_title), activity.getString(R.string.token_all_items_required));
            } else
                DialogFunctions.InfoDialog(activity, activity.getString(R.string.payment_not_possible_title), activity.getString(R.string.token_all_items_required));
        }
    }

    private static boolean isBralatoPaymentAvailable() {
        // Both package checks must pass.
        return Functions.isPackageInstalled(activity, "com.bralato.payment")
                && Functions.isPackageExisted(activity, "com.bralato.payment");
    }

    public static boolean hasPendingCashlessChargeFinalization() {
        return pendingCashlessChargeFinalization;
    }

    private static void startPendingCashlessChargeFinalization(boolean sendInBackground) {
        // While this flag is set, hasPendingCashlessChargeFinalization reports true and a cancel
        // triggers the confirm dialog.
        pendingCashlessChargeFinalization = true;
        pendingCashlessChargeSendInBackground = sendInBackground;
        logD(TAG, "CASHLESS_CHARGE_FINALIZE:pending_start uniqueID=" + currentSell.getuniqueID()
                + " sendInBackground=" + sendInBackground
                + " chargeMoney=" + currentSell.getCashless_to_charge()
                + " chargeGift=" + currentSell.getCashless_to_charge_free()
                + " chargeCost=" + currentSell.getCashless_cost_to_charge());
    }

    private static void clearPendingCashlessChargeFinalization() {
        logD(TAG, "CASHLESS_CHARGE_FINALIZE:pending_clear uniqueID=" + currentSell.getuniqueID());
        pendingCashlessChargeFinalization = false;
        pendingCashlessChargeSendInBackground = true;
    }

    public static void handlePendingCashlessChargeCancelled() {
        // A cancel is ignored unless a charge finalization is pending.
        if (!pendingCashlessChargeFinalization) {
            return;
        }

        DialogFunctions.askQuestionWithCallback(
                activity,
                activity.getResources().getString(R.string.cashless_recharge_cancel_title),
                activity.getResources().getString(R.string.cashless_recharge_cancel_message),
                activity.getResources().getString(android.R.string.yes),
                activity.getResources().getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        // "Yes" sends the sale without the recharge. "No" starts the card-terminal
                        // recharge again.
                        logD(TAG, "CASHLESS_CHARGE_FINALIZE:cancel_confirmed_send_without_recharge uniqueID=" + currentSell.getuniqueID());
                        completePendingCashlessChargeAndSend();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        logD(TAG, "CASHLESS_CHARGE_FINALIZE:cancel_rejected_retry uniqueID=" + currentSell.getuniqueID());
                        pulsado_recarga_directo_datafono_visa();
                    }
                }
        );
    }

    public static void completePendingCashlessChargeAndSend() {
        // Read this before clearPendingCashlessChargeFinalization runs, because that call resets
        // the flag to true and the sale would then always go out in the background.
        boolean sendInBackground = pendingCashlessChargeSendInBackground;
        logD(TAG, "CASHLESS_CHARGE_FINALIZE:send uniqueID=" + currentSell.getuniqueID()
                + " sendInBackground=" + sendInBackground
                + " sellTotal=" + currentSell.getSellTotal(true)
                + " totalPagado=" + currentSell.getTotal_Pagado()
                + " accountingApplied=" + currentSell.isCashlessRechargeAccountingApplied());
        // Mark the sale finished before sending, so the server receives it as closed.
        // initializeSell must come after the send, since the send takes currentSell as its data.
        currentSell.setVenta_finalizada(true);
        GlobalProcess.sendSellToServer(activity, delegate, currentSell, sendInBackground);
        // Pending flags are cleared only after the send is started. A cancel arriving before this
        // point still finds a finalization to ask about.
        clearPendingCashlessChargeFinalization();
        clearPendingDirectCashlessChargeState();
        // The sale is reset before the display returns to its end-of-sale view.
        currentSell.initializeSell();

        Pulsado_Escape();
        mostrar_visor_final_Venta();
    }

}
