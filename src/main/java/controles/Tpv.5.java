package controles;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.TpvPayment;

import android.app.Activity;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.Globals;

public class Tpv {

    public static SellGrid sellGrid;
    public static Activity activity = null;
    private static String pendingDirectCashlessTransactionUuid = "";
    private static long pendingDirectCashlessAmountCents = 0L;
    private static boolean pendingDirectCashlessChargeActive = false;
    private static String pendingDirectCashlessChargeCardCode = "";
    private static long pendingDirectCashlessChargeMoneyCents = 0L;
    private static long pendingDirectCashlessChargeFreeMoneyCents = 0L;
    private static long pendingDirectCashlessChargeCostCents = 0L;
    private static final List<CashlessCancelRefundData> pendingCashlessCancelRefunds = new ArrayList<>();
    private static boolean cashlessCancelRefundCollectionBlocked = false;
    public static Visor mi_visor = null;
    public static SellData currentSell;

    /**
     * Balance figures in cents from an insufficient-balance reply, used to offer or run a partial
     * payment.
     */
    private static class CashlessInsufficientBalanceInfo {
        private final long requestedCents;
        private final long actualMoneyCents;
        private final long actualFreeMoneyCents;
        private final String errorMessage;

        private CashlessInsufficientBalanceInfo(long requestedCents, long actualMoneyCents, long actualFreeMoneyCents, String errorMessage) {
            this.requestedCents = requestedCents;
            this.actualMoneyCents = actualMoneyCents;
            this.actualFreeMoneyCents = actualFreeMoneyCents;
            // A null message is stored as "", so getDisplayMessage can call trim safely.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }

        private long getAvailableCents() {
            return actualMoneyCents + actualFreeMoneyCents;
        }

        /**
         * Falls back to the generic error text when the server gave no message.
         */
        private String getDisplayMessage() {
            if (!errorMessage.trim().isEmpty()) {
                return errorMessage;
            }
            return activity.getResources().getString(R.string.cashless_direct_generic_error);
        }
    }

    /**
     * Refund amounts for one card, kept apart as real money and free money, in cents.
     */
    private static class CashlessCancelRefundData {
        private final String cardNumber;
        private long moneyCents = 0L;
        private long freeMoneyCents = 0L;

        private CashlessCancelRefundData(String cardNumber) {
            this.cardNumber = cardNumber;
        }
    }

    /**
     * Applies a direct cashless consume reply to the current sale. The sale is then either closed
     * or left waiting for the remaining amount.
     */
    public static void processDirectCashlessConsumeResponse(String output) {
        logD("TPV", "processDirectCashlessConsumeResponse output=" + output);
        // Procesar JSON
        try {
            JSONObject obj = new JSONObject(output);

            String status = obj.optString("status");
            if ("ok".equalsIgnoreCase(status)) {
                JSONObject data = obj.optJSONObject("data");
                String cardName = data != null ? data.optString("card_name", "") : "";
                if (cardName.trim().isEmpty()) {
                    cardName = obj.optString("card_name", "");
                }
                boolean pagoToken = obj.optBoolean("pago_token", false);
                long usedMoneyCents = optCashlessCents(obj, "used_money", 0L);
                long usedFreeMoneyCents = optCashlessCents(obj, "used_free_money", 0L);

                // The response can report zero used money even though free money was spent. The
                // rest of the request is then taken as real money, e.g. request 1000, free 300
                // gives 700.
                if (usedMoneyCents <= 0 && pendingDirectCashlessAmountCents > 0 && usedFreeMoneyCents > 0) {
                    long fallbackUsedMoneyCents = Math.max(0L, pendingDirectCashlessAmountCents - usedFreeMoneyCents);
                    if (fallbackUsedMoneyCents > 0) {
                        logW("TPV", "CASHLESS_INSUFFICIENT:used_money_fallback responseUsedMoney=" + usedMoneyCents
                                + " request=" + pendingDirectCashlessAmountCents
                                + " usedFreeMoney=" + usedFreeMoneyCents
                                + " fallbackUsedMoney=" + fallbackUsedMoneyCents);
                        usedMoneyCents = fallbackUsedMoneyCents;
                    }
                }

                logI("TPV", "processDirectCashlessConsumeResponse usedMoney=" + usedMoneyCents + " usedFreeMoney=" + usedFreeMoneyCents + " card=" + cardName + " pagoToken=" + pagoToken);

                // A token payment settles the whole sale, and the used amounts are then not
                // applied.
                if (pagoToken) {
                    currentSell.pagar_todo_con_token();
                } else {
                    // Free money goes in as negative sale lines, while real money is added as a
                    // cashless payment.
                    if (usedFreeMoneyCents > 0) {
                        String giftLineName = buildCashlessGiftLineName(cardName);
                        logI("TPV", "processDirectCashlessConsumeResponse appliedGiftAmount="
                                + currentSell.applyCashlessGiftAmountAsNegativeLines(usedFreeMoneyCents / 100.0, giftLineName));
                    }
                    if (usedMoneyCents > 0) {
                        currentSell.anadir_forma_de_pago_cashless(usedMoneyCents / 100.0, cardName);
                    }
                }
                currentSell.calculateSellTotal();
                if (sellGrid != null) {
                    sellGrid.Mostrar_adaptador_items_Venta();
                }
                // Pending state is cleared before deciding between closing the sale and asking for
                // the remainder.
                clearPendingDirectCashlessState();
                if (sellHasPendingAmountAfterPayment()) {
                    logD("TPV", "CASHLESS_INSUFFICIENT:partial_payment_applied_show_payment_prompt total=" + currentSell.getSellTotal(true) + " totalPagado=" + currentSell.getTotal_Pagado() + " totalPendiente=" + currentSell.getTotal_Pendiente());
                    restorePaymentPromptAfterCashlessPartial();
                } else {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    Cerrar_Venta_Despues_Pago(true);
                }
            } else {
                String errorMessage = resolveDirectCashlessErrorMessage(obj, status);
                CashlessInsufficientBalanceInfo insufficientBalanceInfo = buildCashlessInsufficientBalanceInfo(obj, errorMessage);
                // When the insufficient-balance handler takes over, the generic error dialog is
                // skipped.
                if (!handleCashlessInsufficientBalanceIfConfigured(insufficientBalanceInfo)) {
                    showCashlessInfoDialog(errorMessage);
                    updateDirectCashlessPrompt();
                }
            }
        } catch (JSONException e) {
            logE("TPV", "Respuesta invalida en cashless directo", e);
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
            updateDirectCashlessPrompt();
        }
    }

    public static void processDirectCashlessConsumeError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            // The error text may be JSON or plain text; both are checked for an insufficient
            // balance.
            CashlessInsufficientBalanceInfo insufficientBalanceInfo = buildCashlessInsufficientBalanceInfo(error);
            if (handleCashlessInsufficientBalanceIfConfigured(insufficientBalanceInfo)) {
                return;
            }
            showCashlessInfoDialog(error);
            updateDirectCashlessPrompt();
        } else {
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
            updateDirectCashlessPrompt();
        }
    }

    /**
     * Books a successful direct cashless recharge into the current sale and completes it.
     */
    public static void processDirectCashlessChargeResponse(String output) {
        logD("TPV", "processDirectCashlessChargeResponse output=" + output);

        try {
            JSONObject obj = new JSONObject(output);
            String status = obj.optString("status", "");

            if (!"ok".equalsIgnoreCase(status)) {
                processDirectCashlessChargeError(resolveDirectCashlessErrorMessage(obj, status));
                return;
            }

            // With no sale to book against, pending charge state is dropped and an error shown.
            if (currentSell == null) {
                clearPendingDirectCashlessChargeState();
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                showCashlessInfoDialog(R.string.cashless_direct_generic_error);
                return;
            }

            // Pending charge amounts are kept in cents and converted to units here.
            double rechargedRealMoney = pendingDirectCashlessChargeMoneyCents / 100.0;
            double paymentAmount = pendingDirectCashlessChargeFreeMoneyCents / 100.0;
            JSONObject chargeData = obj.optJSONObject("data");
            String cardNumber = pendingDirectCashlessChargeCardCode;
            // Card precedence is the pending card code, then data card_name, then data
            // card_number.
            if ((cardNumber == null || cardNumber.trim().equals(""))
                    && chargeData != null) {
                cardNumber = chargeData.optString("card_name", "");
                if (cardNumber.trim().equals("")) {
                    cardNumber = chargeData.optString("card_number", "");
                }
            }
            if (cardNumber == null) {
                cardNumber = "";
            } else {
                cardNumber = cardNumber.trim();
            }

                logD("TPV", "CASHLESS_DIRECT_CHARGE:ok uniqueID=" + currentSell.getuniqueID() +
                    " real=" + rechargedRealMoney +
                    " gift=" + paymentAmount +
                    " card=" + cardNumber +
                    " costCents=" + pendingDirectCashlessChargeCostCents);

                currentSell.applyCashlessRechargeAccounting(rechargedRealMoney, paymentAmount, cardNumber);

            if (Globals.opt_PrintTicketDatafono) {
                pulsado_print_directo_datafono_visa();
            }
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            completePendingCashlessChargeAndSend();
            if (chargeData != null) {
                openCashlessBalanceScreen(chargeData);
            }

        } catch (JSONException e) {
            logE("TPV", "Respuesta invalida en recarga cashless directa", e);
            processDirectCashlessChargeError(activity.getResources().getString(R.string.cashless_direct_generic_error));
        }
    }

    public static void processDirectCashlessChargeError(String error) {
        logE("TPV", "CASHLESS_DIRECT_CHARGE:error output=" + error);
        // The prompt is only redrawn while a charge is still pending and the screen is still
        // waiting on cashless.
        if (pendingDirectCashlessChargeActive && Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
            updateDirectCashlessChargePrompt();
        }
        if (error != null && !error.trim().isEmpty()) {
            showCashlessInfoDialog(error);
        } else {
            showCashlessInfoDialog(R.string.cashless_direct_generic_error);
        }
    }

    /**
     * Something is still owed only when the pending amount has the same sign as the total, so
     * negative (refund) sales are handled the same way as positive ones.
     */
    private static boolean sellHasPendingAmountAfterPayment() {
        return (currentSell.getTotal_Pendiente() > 0d && currentSell.getSellTotal(true) > 0d)
                || (currentSell.getTotal_Pendiente() < 0d && currentSell.getSellTotal(true) < 0d);
    }

    /**
     * Precedence is top-level error_message, then data error_message, then status, then the
     * generic text.
     */
    private static String resolveDirectCashlessErrorMessage(JSONObject obj, String status) {
        String errorMessage = obj.optString("error_message", "");
        JSONObject data = obj.optJSONObject("data");
        if ((errorMessage == null || errorMessage.trim().isEmpty()) && data != null) {
            errorMessage = data.optString("error_message", "");
        }

        if (errorMessage != null && !errorMessage.trim().isEmpty()) {
            return errorMessage;
        }

        if (status != null && !status.trim().isEmpty()) {
            return status;
        }

        return activity.getResources().getString(R.string.cashless_direct_generic_error);
    }

    private static CashlessInsufficientBalanceInfo buildCashlessInsufficientBalanceInfo(String errorOutput) {
        if (errorOutput == null || errorOutput.trim().isEmpty()) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(errorOutput);
            return buildCashlessInsufficientBalanceInfo(obj, resolveDirectCashlessErrorMessage(obj, obj.optString("status", "")));
        } catch (JSONException ignored) {
            // Not JSON, so the balances can only come from the message text.
            return buildCashlessInsufficientBalanceInfoFromMessage(errorOutput);
        }
    }

    private static CashlessInsufficientBalanceInfo buildCashlessInsufficientBalanceInfo(JSONObject obj, String errorMessage) {
        String status = obj.optString("status", "");
        if (!isCashlessInsufficientBalanceStatus(status, errorMessage)) {
            return null;
        }

        JSONObject data = obj.optJSONObject("data");
        // -1 marks "not found". Lookup order is the data object, then the top level, then the
        // error message text.
        long actualMoneyCents = optCashlessCents(data, "actual_money", -1L);
        long actualFreeMoneyCents = optCashlessCents(data, "actual_free_money", -1L);

        if (actualMoneyCents < 0) {
            actualMoneyCents = optCashlessCents(obj, "actual_money", -1L);
        }
        if (actualFreeMoneyCents < 0) {
            actualFreeMoneyCents = optCashlessCents(obj, "actual_free_money", -1L);
        }

        if (actualMoneyCents < 0) {
            actualMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DI");
        }
        if (actualFreeMoneyCents < 0) {
            actualFreeMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DIR");
        }

        // The requested amount is the pending direct cashless amount in cents.
        return normalizeCashlessInsufficientBalanceInfo(pendingDirectCashlessAmountCents, actualMoneyCents, actualFreeMoneyCents, errorMessage);
    }

    private static CashlessInsufficientBalanceInfo buildCashlessInsufficientBalanceInfoFromMessage(String errorMessage) {
        if (!isCashlessInsufficientBalanceStatus("", errorMessage)) {
            return null;
        }

        long actualMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DI");
        long actualFreeMoneyCents = parseCashlessMoneyFromErrorMessage(errorMessage, "DIR");
        return normalizeCashlessInsufficientBalanceInfo(pendingDirectCashlessAmountCents, actualMoneyCents, actualFreeMoneyCents, errorMessage);
    }

    private static CashlessInsufficientBalanceInfo normalizeCashlessInsufficientBalanceInfo(
            long requestedCents, long actualMoneyCents, long actualFreeMoneyCents, String errorMessage) {
        if (requestedCents <= 0) {
            return null;
        }

        // Missing (-1) or negative balances count as 0.
        long normalizedMoney = Math.max(0L, actualMoneyCents);
        long normalizedFreeMoney = Math.max(0L, actualFreeMoneyCents);
        long availableCents = normalizedMoney + normalizedFreeMoney;
        // There is no partial offer when nothing is available or the balance already covers the
        // request.
        if (availableCents <= 0 || availableCents >= requestedCents) {
            return null;
        }

        return new CashlessInsufficientBalanceInfo(requestedCents, normalizedMoney, normalizedFreeMoney, errorMessage);
    }

    /**
     * Case-insensitive substring match on status or message.
     */
    private static boolean isCashlessInsufficientBalanceStatus(String status, String message) {
        String normalizedStatus = status == null ? "" : status.toLowerCase();
        String normalizedMessage = message == null ? "" : message.toLowerCase();
        return normalizedStatus.contains("insuficient")
                || normalizedStatus.contains("insufficient")
                || normalizedMessage.contains("insuficient")
                || normalizedMessage.contains("insufficient")
                || normalizedMessage.contains("saldo insuficiente");
    }

    private static long optCashlessCents(JSONObject obj, String key, long fallback) {
        if (obj == null || !obj.has(key)) {
            return fallback;
        }

        Object value = obj.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }

        if (value instanceof Number) {
            // Response values are taken as cents already and only rounded, unlike message values,
            // which are multiplied by 100.
            return Math.round(((Number) value).doubleValue());
        }

        try {
            // A comma decimal separator is accepted.
            return Math.round(Double.parseDouble(String.valueOf(value).replace(",", ".").trim()));
        } catch (NumberFormatException e) {
            logW("TPV", "CASHLESS_INSUFFICIENT:invalid_cent_value field=" + key + " value=" + value);
            return fallback;
        }
    }

    private static long parseCashlessMoneyFromErrorMessage(String errorMessage, String fieldName) {
        if (errorMessage == null || errorMessage.trim().isEmpty()) {
            return -1L;
        }

        // The value must follow the field name, optional spaces and "=", so "DI" does not match
        // "DIR=..."; only the first match counts. Message values are in whole units, so "DI=3,50"
        // gives 350 cents.
        Pattern pattern = Pattern.compile(fieldName + "\\s*=\\s*([-+]?\\d+(?:[\\.,]\\d+)?)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(errorMessage);
        if (!matcher.find()) {
            return -1L;
        }

        try {
            return Math.round(Double.parseDouble(matcher.group(1).replace(",", ".")) * 100.0);
        } catch (NumberFormatException e) {
            logW("TPV", "CASHLESS_INSUFFICIENT:invalid_message_value field=" + fieldName + " message=" + errorMessage);
            return -1L;
        }
    }

    private static boolean handleCashlessInsufficientBalanceIfConfigured(CashlessInsufficientBalanceInfo insufficientBalanceInfo) {
        if (insufficientBalanceInfo == null) {
            return false;
        }

        // Preferences are reloaded so the mode read below is the stored one at this moment.
        Globals.loadPreferences(activity);
        String mode = Globals.preferencesCashlessInsufficientBalanceMode;
        // Empty setting defaults to "2". "1" shows the plain error, "3" retries with the available
        // balance at once, and any other value asks the user.
        if (mode == null || mode.trim().isEmpty()) {
            mode = "2";
        }
        mode = mode.trim();

        logD("TPV", "CASHLESS_INSUFFICIENT:mode=" + mode +
                " requested=" + insufficientBalanceInfo.requestedCents +
                " available=" + insufficientBalanceInfo.getAvailableCents() +
                " actualMoney=" + insufficientBalanceInfo.actualMoneyCents +
                " actualFreeMoney=" + insufficientBalanceInfo.actualFreeMoneyCents +
                " message=" + insufficientBalanceInfo.errorMessage);

        if ("1".equals(mode)) {
            return false;
        }

        if ("3".equals(mode)) {
            retryDirectCashlessPaymentWithAvailableBalance(insufficientBalanceInfo);
            return true;
        }

        showCashlessSpendAvailableBalanceDialog(insufficientBalanceInfo);
        return true;
    }

    private static void showCashlessSpendAvailableBalanceDialog(final CashlessInsufficientBalanceInfo insufficientBalanceInfo) {
        String message = activity.getString(R.string.cashless_insufficient_balance_ask_message,
                formatCashlessCents(insufficientBalanceInfo.requestedCents),
                formatCashlessCents(insufficientBalanceInfo.getAvailableCents()),
                formatCashlessCents(insufficientBalanceInfo.actualMoneyCents),
                formatCashlessCents(insufficientBalanceInfo.actualFreeMoneyCents));

        DialogFunctions.askQuestionWithCallback(activity,
                activity.getResources().getString(R.string.cashless_insufficient_balance_title),
                message,
                activity.getResources().getString(android.R.string.yes),
                activity.getResources().getString(android.R.string.no),
                new Runnable() {
                    @Override
                    public void run() {
                        retryDirectCashlessPaymentWithAvailableBalance(insufficientBalanceInfo);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        logD("TPV", "CASHLESS_INSUFFICIENT:partial_spend_rejected");
                        restorePaymentPromptAfterCashlessPartial();
                    }
                });
    }

    /**
     * Shows the pending amount again and waits for another payment amount.
     */
    private static void restorePaymentPromptAfterCashlessPartial() {
        clearPendingDirectCashlessState();
        currentSell.calculateSellTotal();

        String visorText = Money.formatForScreen(currentSell.getTotal_Pendiente()) + " " + activity.getResources().getString(R.string.tpv_texto_pendiente);
        if (currentSell.isVenta_mesa()) {
            visorText = activity.getResources().getString(R.string.tpv_texto_mesa) + " " + currentSell.getVenta_mesa_numero_nombre() + " " + visorText;
        }

        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_pagado), Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(visorText, mi_visor.getCurrentVisorStringQuestion());

        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_importe_pago;
        String btn02 = "2";
        montar_botonera_funciones(btn02, false);
        refreshCurrentTablePaymentsUi(false);
        botonera_Mostrar_Botonera_Funciones(true);
        botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);

        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
    }

    /**
     * Resubmits the direct payment for at most the available balance.
     */
    private static void retryDirectCashlessPaymentWithAvailableBalance(CashlessInsufficientBalanceInfo insufficientBalanceInfo) {
        long availableCents = insufficientBalanceInfo.getAvailableCents();
        // Never retry for more than was first requested. A new UUID makes the retry a separate
        // transaction.
        long retryAmountCents = Math.min(availableCents, pendingDirectCashlessAmountCents);
        if (retryAmountCents <= 0) {
            showCashlessInfoDialog(insufficientBalanceInfo.getDisplayMessage());
            updateDirectCashlessPrompt();
            return;
        }

        pendingDirectCashlessAmountCents = retryAmountCents;
        pendingDirectCashlessTransactionUuid = String.valueOf(Globals.getRandomUuid());
        logD("TPV", "CASHLESS_INSUFFICIENT:retry_partial amountCents=" + pendingDirectCashlessAmountCents +
                " transactionUuid=" + pendingDirectCashlessTransactionUuid);
        updateDirectCashlessPrompt();
        submitDirectCashlessPayment();
    }

    private static String formatCashlessCents(long cents) {
        return Money.formatForScreen(cents / 100.0);
    }

    /**
     * Returns true when discarding must not go on now (refunds started, token missing or
     * collection blocked), and false when there is nothing to refund.
     */
    private static boolean startCashlessCancelRefundBeforeDiscardIfNeeded() {
        List<CashlessCancelRefundData> refundList = collectCashlessCancelRefundsForCurrentSell();
        // Check the blocked flag before the list size: a blocked collection also returns an empty
        // list, and reading that as nothing to refund would let the discard go ahead.
        if (cashlessCancelRefundCollectionBlocked) {
            return true;
        }
        if (refundList.size() == 0) {
            return false;
        }

        if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_direct_missing_token);
            return true;
        }

        // Replaces any earlier queue with this sale's refunds before sending the first one.
        pendingCashlessCancelRefunds.clear();
        pendingCashlessCancelRefunds.addAll(refundList);
        logD("TPV", "CASHLESS_CANCEL_REFUND:start count=" + pendingCashlessCancelRefunds.size() +
             " uniqueID=" + currentSell.getuniqueID());
        sendNextCashlessCancelRefund();
        return true;
    }

    private static List<CashlessCancelRefundData> collectCashlessCancelRefundsForCurrentSell() {
        // Reset for each collection, so an earlier block does not persist.
        cashlessCancelRefundCollectionBlocked = false;
        List<CashlessCancelRefundData> refundList = new ArrayList<>();
        String singleCard = getSingleCashlessPaymentCard();

        for (int i = 0; i < currentSell.sellPayments.size(); i++) {
            TpvPayment payment = currentSell.sellPayments.get(i);
            String cardNumber = getCashlessCardFromPayment(payment);
            // Payments are rounded to two decimals before converting to cents, e.g. 12.30 becomes
            // 1230.
            long paymentMoneyCents = Math.round(Money.roundToTwoDecimals(payment.getImporte().doubleValue()) * 100.0);
            if (paymentMoneyCents > 0 && !cardNumber.trim().isEmpty()) {
                addCashlessCancelRefundAmount(refundList, cardNumber, paymentMoneyCents, 0L);
            }
        }

        // Recalculate so the item totals read below are current.
        currentSell.calculateSellTotal();

        String giftLineName = activity.getResources().getString(R.string.cashless_direct_gift_line_name);
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            SellItem item = currentSell.mis_Articulos.get(i);
            String nombreVenta = item.getNombreNormal();
            // Gift lines are found by PLU and name prefix, and the text after the prefix is the
            // card. With no card in the name, the single payment card is used; with several
            // different cards there is none, and collection stops.
            if (!"DINERO_INTERNO".equalsIgnoreCase(item.getPlu()) || nombreVenta == null || !nombreVenta.startsWith(giftLineName)) {
                continue;
            }

            String giftCardNumber = nombreVenta.substring(giftLineName.length()).trim();
            if (giftCardNumber.isEmpty()) {
                giftCardNumber = singleCard;
            }

            // Gift lines are stored as negative amounts, so the absolute value is refunded.
            long freeMoneyCents = Math.round(Math.abs(Money.roundToTwoDecimals(item.getTotal())) * 100.0);
            if (freeMoneyCents <= 0) {
                continue;
            }

            if (giftCardNumber == null || giftCardNumber.trim().isEmpty()) {
                logE("TPV", "CASHLESS_CANCEL_REFUND:missing_card_for_gift amountCents=" + freeMoneyCents +
                        " line=" + nombreVenta);
                cashlessCancelRefundCollectionBlocked = true;
                showCashlessInfoDialog(R.string.cashless_cancel_refund_missing_card);
                return new ArrayList<>();
            }

            addCashlessCancelRefundAmount(refundList, giftCardNumber, 0L, freeMoneyCents);
        }

        for (int i = 0; i < refundList.size(); i++) {
            CashlessCancelRefundData data = refundList.get(i);
            logD("TPV", "CASHLESS_CANCEL_REFUND:collect card=" + data.cardNumber +
                    " money=" + data.moneyCents + " free=" + data.freeMoneyCents);
        }

        return refundList;
    }

    /**
     * Returns the one cashless card used by all payments, or "" when there is none or more than
     * one.
     */
    private static String getSingleCashlessPaymentCard() {
        String singleCard = "";
        for (int i = 0; i < currentSell.sellPayments.size(); i++) {
            String cardNumber = getCashlessCardFromPayment(currentSell.sellPayments.get(i));
            if (cardNumber.trim().isEmpty()) {
                continue;
            }

            if (singleCard.trim().isEmpty()) {
                singleCard = cardNumber;
            } else if (!singleCard.equals(cardNumber)) {
                return "";
            }
        }
        return singleCard;
    }
}
