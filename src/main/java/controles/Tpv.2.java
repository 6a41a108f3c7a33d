package controles;

import Pridario.SellData;

import android.app.Activity;
import android.content.Intent;

import com.app.R;
import belriNix.EncodeFunctions;

import functions.DialogFunctions;
import functions.Functions;

import java.io.UnsupportedEncodingException;
import pos.blatta.Globals;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.virtuapos.CashlessNfcCaptureActivity;
import pos.blatta.virtuapos.WayletPayActivity;

/**
 * Static entry points for the POS payment and cashless buttons. activity, mi_visor and currentSell
 * are shared by every method and are dereferenced without null checks, except in
 * blockCashlessPaymentForRechargeIfNeeded, so they must be set before any button handler runs.
 */
public class Tpv {

    public static Activity activity = null;
    /**
     * Read only by the cancel callback of the charge reader-choice dialog. When it is true,
     * dismissing that dialog without choosing a reader runs handlePendingCashlessChargeCancelled.
     */
    private static boolean pendingCashlessChargeFinalization = false;

    public static Visor mi_visor = null;                // Handler del visor del tpv
    public static SellData currentSell = null;          // Handler de la venta a realizar

    /**
     * Charge (recharge) routing. Preferences are reloaded first so a changed cashless manager
     * applies without a restart. Manager "2" uses only the payment app. Manager "1" with local
     * card handling tries the local readers and then falls back to the payment app. Manager "3"
     * with local card handling never falls back.
     */
    public static void pulsado_recarga_directo_datafono_visa() {
        logD("TPV", "pulsado_recarga_directo_datafono_visa");

        Globals.loadPreferences(activity);
        logD("TPV", "CASHLESS_CHARGE_ROUTE manager=" + Globals.preferencesCashlessManager
                + " nfcManager=" + Globals.preferencesCashlessNfcManager
                + " useQr=" + Globals.cashlessUseQr
                + " useNfc=" + Globals.cashlessUseNfc
                + " chargeMoney=" + currentSell.getCashless_to_charge()
                + " chargeCost=" + currentSell.getCashless_cost_to_charge()
                + " counters=" + currentSell.getCashless_to_charge_counter_1()
                + "," + currentSell.getCashless_to_charge_counter_2()
                + "," + currentSell.getCashless_to_charge_counter_3()
                + "," + currentSell.getCashless_to_charge_counter_4());

        // "0" y valores desconocidos: cashless desactivado
        switch (Globals.preferencesCashlessManager)
        {
            case "3":
                // Under manager "3", local handling uses the local readers only. No payment-app
                // fallback is tried here, unlike case "1".
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessChargeAction()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashlessCharge() && !performConfiguredLocalCashlessChargeAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "2":
                if (!tryStartBralatoPaymentCashlessCharge()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "1":
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessChargeAction() && !tryStartBralatoPaymentCashlessCharge()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashlessCharge() && !performConfiguredLocalCashlessChargeAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }

    /**
     * Amount rule: an empty visor text charges the whole pending total, otherwise the typed visor
     * number is charged. It is sent as rounded integer cents, so 12.50 becomes "1250".
     */
    public static void Pulsado_qr_waylet(String qrmessage) {

        String str_action;

        double pagado;

        if (mi_visor.getCurrentVisorTextValue1().equals("")) {
            pagado = currentSell.getTotal_Pendiente();
        } else {
            pagado = mi_visor.getVisorCurrentDoubleNumber1();
        }

        // Prepare to send the message
        str_action = String.valueOf((Math.round(pagado * 100)));
        Intent objIntenta = new Intent(activity, WayletPayActivity.class);
        objIntenta.addCategory(Intent.CATEGORY_DEFAULT);
        objIntenta.setAction(Intent.ACTION_PICK);
        objIntenta.putExtra("qrcode", qrmessage.toString());
        objIntenta.putExtra("paycents", str_action.toString());
        // A fresh UUID is generated per launch, so a retried payment never reuses the previous
        // transaction id.
        objIntenta.putExtra("transactionuuid", String.valueOf(Globals.getRandomUuid()));
        objIntenta.setType("text/plain");
        // Request code 10 identifies this result in the activity's onActivityResult.
        activity.startActivityForResult(objIntenta, 10);
    }

    /**
     * Requires license mode 1. If the payment app is not installed the button does nothing and
     * shows no message.
     */
    public static void pulsado_pago_directo_waylet() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }
        Intent objIntent;

        logD("TPV", "pulsado_pago_directo_waylet com.bralato.payment :");
        if (Functions.isPackageExisted(activity, "com.bralato.payment")) // Si está la apk de pago en el dispositivo
        {
            logD("TPV", "com.bralato.payment :");
            objIntent = new Intent("com.bralato.payment");
            objIntent.addCategory(Intent.CATEGORY_DEFAULT);
            objIntent.setAction(Intent.ACTION_SEND);
            objIntent.setAction(Intent.ACTION_PICK);
            String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
            objIntent.putExtra("transactionuuid", str_transactionuuid);
            logD("TPV", "on Intent transactionuuid" + str_transactionuuid);
            objIntent.putExtra("reponsecode", "wayletbarcode");
            objIntent.setClassName("com.bralato.payment", "com.bralato.payment.ScanActivity");
            objIntent.setType("text/plain");
            objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // Request code 6 is also used by tryStartBralatoPaymentCashless, so a result with code
            // 6 can come from either launch.
            activity.startActivityForResult(objIntent, 6);
        }
    }  // pulsado_pago_directo_waylet

    /**
     * Cashless payment routing. It follows the same manager rules as the charge route but uses the
     * payment actions. Sales holding recharge items are rejected before any preference is read.
     */
    public static void pulsado_pago_directo_datafono_cashless() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }

        logD("TPV", "pulsado_pago_directo_datafono_cashless com.bralato.payment :");

        // Checked here and again in startLocalCashlessNfcPayment, because the reader-choice dialog
        // reaches the NFC payment later and through a separate path.
        if (blockCashlessPaymentForRechargeIfNeeded()) {
            return;
        }

        Globals.loadPreferences(activity);
        logD("TPV", "CASHLESS_ROUTE manager=" + Globals.preferencesCashlessManager
                + " nfcManager=" + Globals.preferencesCashlessNfcManager
                + " useQr=" + Globals.cashlessUseQr
                + " useNfc=" + Globals.cashlessUseNfc
                + " estado=" + Globals.Ultimo_Estado);

        // "0" y valores desconocidos: cashless desactivado
        switch (Globals.preferencesCashlessManager)
        {
            case "3":
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessPaymentAction()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashless() && !performConfiguredLocalCashlessPaymentAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "2":
                if (!tryStartBralatoPaymentCashless()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "1":
                if (prefersLocalCashlessCardHandling()) {
                    if (!performConfiguredLocalCashlessPaymentAction() && !tryStartBralatoPaymentCashless()) {
                        showCashlessInfoDialog(R.string.cashless_direct_no_local_reader_enabled);
                    }
                } else if (!tryStartBralatoPaymentCashless() && !performConfiguredLocalCashlessPaymentAction()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }  // pulsado_pago_directo_datafono_cashless

    /**
     * Both managers "1" and "2" query status through the payment app. Manager "3" with local
     * handling only shows the QR-only message and has no local status lookup.
     */
    public static void pulsado_cashless_status() {
        logD("TPV", "pulsado_cashless_status com.bralato.payment :");

        Globals.loadPreferences(activity);
        switch (Globals.preferencesCashlessManager) {
            case "1":
            case "2":
                if (!tryStartBralatoPaymentCashlessStatus()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            case "3":
                if (prefersLocalCashlessCardHandling()) {
                    showCashlessInfoDialog(R.string.cashless_direct_qr_only_message);
                } else if (!tryStartBralatoPaymentCashlessStatus()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                }
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }  // pulsado_cashless_status

    /**
     * Token reads go only through the payment app. Availability is checked first so the user gets
     * a message instead of a failed launch.
     */
    public static void pulsado_pago_directo_datafono_token() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }

        logD("TPV", "pulsado_pago_directo_datafono_token com.bralato.payment :");

        Globals.loadPreferences(activity);
        switch (Globals.preferencesCashlessManager) {
            case "1":
            case "2":
                if (!isBralatoPaymentAvailable()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                    return;
                }
                launchBralatoPaymentCashlessToken();
                break;
            case "3":
                if (prefersLocalCashlessCardHandling()) {
                    showCashlessInfoDialog(R.string.cashless_direct_qr_only_message);
                    return;
                }
                if (!isBralatoPaymentAvailable()) {
                    showCashlessInfoDialog(R.string.cashless_bralato_not_available);
                    return;
                }
                launchBralatoPaymentCashlessToken();
                break;
            default:
                showCashlessInfoDialog(R.string.cashless_disabled_message);
                break;
        }
    }  // pulsado_pago_directo_datafono_token

    /**
     * NFC manager "2" means card handling is local. Any other value, including null, prefers the
     * payment app.
     */
    private static boolean prefersLocalCashlessCardHandling() {
        return "2".equals(Globals.preferencesCashlessNfcManager);
    }

    /**
     * Returns true when the payment is blocked. A null currentSell is never blocked. Pending
     * direct-cashless state is cleared before the dialog is shown, so a later flow does not resume
     * a stale payment.
     */
    private static boolean blockCashlessPaymentForRechargeIfNeeded() {
        if (currentSell != null && currentSell.hasRechargeItems()) {
            clearPendingDirectCashlessState();
            logD("TPV", "CASHLESS_RECHARGE_VALIDATE:cashless_payment_blocked uniqueID="
                    + currentSell.getuniqueID()
                    + " rechargeOnly=" + currentSell.hasOnlyRechargeItems()
                    + " mixed=" + currentSell.hasMixedRechargeAndRegularItems());
            showCashlessInfoDialog(R.string.cashless_recharge_cashless_payment_not_allowed_message);
            return true;
        }
        return false;
    }

    private static boolean hasConfiguredLocalCashlessReader() {
        return Globals.cashlessUseQr || Globals.cashlessUseNfc;
    }

    /**
     * A true result means the action was dispatched, not completed. With both readers enabled it
     * returns true as soon as the choice dialog is shown. With QR only it either submits the card
     * code already being queried, or starts a new QR flow.
     */
    private static boolean performConfiguredLocalCashlessPaymentAction() {
        if (!hasConfiguredLocalCashlessReader()) {
            return false;
        }

        if (Globals.cashlessUseQr && Globals.cashlessUseNfc) {
            showLocalCashlessReaderChoiceDialog(true);
            return true;
        }

        if (Globals.cashlessUseNfc) {
            startLocalCashlessNfcPayment();
            return true;
        }

        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
            submitCurrentCashlessCardCode();
        } else {
            startDirectCashlessQrFlow();
        }
        return true;
    }

    /**
     * Same reader priority as the payment action: both readers show a dialog, NFC alone uses NFC,
     * QR alone does a balance lookup.
     */
    private static boolean performConfiguredLocalCashlessBalanceAction() {
        if (!hasConfiguredLocalCashlessReader()) {
            return false;
        }

        if (Globals.cashlessUseQr && Globals.cashlessUseNfc) {
            showLocalCashlessReaderChoiceDialog(false);
            return true;
        }

        if (Globals.cashlessUseNfc) {
            startLocalCashlessNfcInfo();
            return true;
        }

        startCashlessBalanceLookup();
        return true;
    }

    /**
     * Unlike the payment action, QR charging does not depend on Globals.Ultimo_Estado and always
     * starts a new QR charge flow.
     */
    private static boolean performConfiguredLocalCashlessChargeAction() {
        if (!hasConfiguredLocalCashlessReader()) {
            return false;
        }

        if (Globals.cashlessUseQr && Globals.cashlessUseNfc) {
            showLocalCashlessChargeReaderChoiceDialog();
            return true;
        }

        if (Globals.cashlessUseNfc) {
            startLocalCashlessNfcCharge();
            return true;
        }

        startDirectCashlessQrChargeFlow();
        return true;
    }

    /**
     * Option index 0 is QR and any other index is NFC, matching the order of readerOptions.
     * paymentMode false selects the balance actions.
     */
    private static void showLocalCashlessReaderChoiceDialog(final boolean paymentMode) {
        CharSequence[] readerOptions = new CharSequence[]{
                activity.getResources().getString(R.string.cashless_local_reader_choice_qr),
                activity.getResources().getString(R.string.cashless_local_reader_choice_nfc)
        };

        DialogFunctions.showOptionListDialog(
                activity,
                activity.getResources().getString(R.string.cashless_local_reader_choice_title),
                readerOptions,
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int selectedIndex) {
                        if (selectedIndex == 0) {
                            if (paymentMode) {
                                if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
                                    submitCurrentCashlessCardCode();
                                } else {
                                    startDirectCashlessQrFlow();
                                }
                            } else {
                                startCashlessBalanceLookup();
                            }
                        } else {
                            if (paymentMode) {
                                startLocalCashlessNfcPayment();
                            } else {
                                startLocalCashlessNfcInfo();
                            }
                        }
                    }
                }
        );
    }

    /**
     * This dialog alone passes a cancel callback, so an abandoned reader choice can finalize a
     * pending charge.
     */
    private static void showLocalCashlessChargeReaderChoiceDialog() {
        CharSequence[] readerOptions = new CharSequence[]{
                activity.getResources().getString(R.string.cashless_local_reader_choice_qr),
                activity.getResources().getString(R.string.cashless_local_reader_choice_nfc)
        };

        DialogFunctions.showOptionListDialog(
                activity,
                activity.getResources().getString(R.string.cashless_local_reader_choice_title),
                readerOptions,
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int selectedIndex) {
                        if (selectedIndex == 0) {
                            startDirectCashlessQrChargeFlow();
                        } else {
                            startLocalCashlessNfcCharge();
                        }
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        if (pendingCashlessChargeFinalization) {
                            handlePendingCashlessChargeCancelled();
                        }
                    }
                }
        );
    }

    /**
     * The amount must be at least one cent. A blank or null token_format stops the flow before the
     * NFC activity starts, because it is passed as the card base key.
     */
    private static void startLocalCashlessNfcPayment() {
        if (blockCashlessPaymentForRechargeIfNeeded()) {
            return;
        }

        long amountCents = resolveCurrentCashlessAmountCents();
        if (amountCents <= 0) {
            showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
            return;
        }

        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "payment");
        intent.putExtra("cashless_base_key", Globals.token_format);
        intent.putExtra("cashless_amount_cents", amountCents);
        // Request code 9 is shared by every NFC mode. The "cashless_mode" extra tells payment,
        // charge, info and format apart.
        activity.startActivityForResult(intent, 9);
    }

    /**
     * Money values are converted to rounded cents, so 10.00 becomes 1000. The charge proceeds if
     * money, free money or any counter is positive. Cost alone does not count, so a charge with
     * only a cost shows the invalid amount dialog.
     */
    private static void startLocalCashlessNfcCharge() {
        long chargeMoneyCents = Math.round(currentSell.getCashless_to_charge() * 100);
        long chargeFreeMoneyCents = Math.round(currentSell.getCashless_to_charge_free() * 100);
        long chargeCostCents = Math.round(currentSell.getCashless_cost_to_charge() * 100);
        long chargeCounter1 = currentSell.getCashless_to_charge_counter_1();
        long chargeCounter2 = currentSell.getCashless_to_charge_counter_2();
        long chargeCounter3 = currentSell.getCashless_to_charge_counter_3();
        long chargeCounter4 = currentSell.getCashless_to_charge_counter_4();

        if (chargeMoneyCents <= 0
                && chargeFreeMoneyCents <= 0
                && chargeCounter1 <= 0
                && chargeCounter2 <= 0
                && chargeCounter3 <= 0
                && chargeCounter4 <= 0) {
            showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
            return;
        }

        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "charge");
        intent.putExtra("cashless_base_key", Globals.token_format);
        // The charge money reuses the same extra key as the payment amount.
        intent.putExtra("cashless_amount_cents", chargeMoneyCents);
        intent.putExtra("cashless_charge_free_money_cents", chargeFreeMoneyCents);
        intent.putExtra("cashless_charge_cost_cents", chargeCostCents);
        intent.putExtra("cashless_charge_counter_1", chargeCounter1);
        intent.putExtra("cashless_charge_counter_2", chargeCounter2);
        intent.putExtra("cashless_charge_counter_3", chargeCounter3);
        intent.putExtra("cashless_charge_counter_4", chargeCounter4);
        activity.startActivityForResult(intent, 9);
    }

    private static void startLocalCashlessNfcInfo() {
        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "info");
        intent.putExtra("cashless_base_key", Globals.token_format);
        activity.startActivityForResult(intent, 9);
    }

    /**
     * Formatting needs NFC enabled even when QR is configured. Each cap is 999999: for the money
     * fields that is 9999.99 in cents, for the counter it is 999999 units.
     */
    private static void startLocalCashlessNfcFormat() {
        if (!Globals.cashlessUseNfc) {
            showCashlessInfoDialog(R.string.cashless_format_requires_nfc);
            return;
        }

        if (Globals.token_format == null || Globals.token_format.trim().isEmpty()) {
            showCashlessInfoDialog(R.string.cashless_nfc_missing_key);
            return;
        }

        Intent intent = new Intent(activity, CashlessNfcCaptureActivity.class);
        intent.putExtra("cashless_mode", "format");
        intent.putExtra("cashless_base_key", Globals.token_format);
        intent.putExtra(
                "cashless_format_max_money_cents",
                999999L
        );
        intent.putExtra(
                "cashless_format_max_free_money_cents",
                999999L
        );
        intent.putExtra(
                "cashless_format_max_counter",
                999999L
        );
        activity.startActivityForResult(intent, 9);
    }

    /**
     * Returns false only when the payment app is missing. Once it is present the launch always
     * happens and the method returns true. The amount follows the same visor or pending-total rule
     * as Pulsado_qr_waylet.
     */
    private static boolean tryStartBralatoPaymentCashless() {
        if (!isBralatoPaymentAvailable()) {
            return false;
        }

        String str_action;
        double pagado;

        if (mi_visor.getCurrentVisorTextValue1().equals("")) {
            pagado = currentSell.getTotal_Pendiente();
            logD("TPV", "PAgar cashless: pendiente :" + String.valueOf(pagado));
        } else {
            pagado = mi_visor.getVisorCurrentDoubleNumber1();
            logD("TPV", "PAgar cashless: visor :" + String.valueOf(pagado));
        }

        str_action = String.valueOf((Math.round(pagado * 100)));
        logD("TPV", "PAgar cashless: pagadoEx :" + str_action);

        Intent objIntent;
        logD("TPV", "com.bralato.payment :");
        objIntent = new Intent("com.bralato.payment");
        objIntent.addCategory(Intent.CATEGORY_DEFAULT);
        objIntent.setAction(Intent.ACTION_SEND);
        objIntent.setAction(Intent.ACTION_PICK);
        String str_transactionuuid = String.valueOf(Globals.getRandomUuid());
        objIntent.putExtra("transactionuuid", str_transactionuuid);
        logD("TPV", "on Intent transactionuuid" + str_transactionuuid);
        // These extras tie the payment to this sale's document and to this terminal's identity and
        // version.
        objIntent.putExtra("document_guid", currentSell.getuniqueID());
        objIntent.putExtra("app_mochila", Globals.android_mochila);
        objIntent.putExtra("app_ntpv", Globals.android_ntpv);
        objIntent.putExtra("app_idtpv", Globals.android_idtpv);
        objIntent.putExtra("app_version", Globals.versionName);
        objIntent.putExtra("action", "cashless");
        objIntent.putExtra("pay_amount", str_action);

        try {
            // Both tokens are sent as the UTF-8 bytes rendered as hex and then base64.
            // Globals.token_format and Globals.token_fidelier must be non-null here, since
            // getBytes is called on them directly.
            objIntent.putExtra("key_a",
                    EncodeFunctions.codificar_base64(
                            EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
            objIntent.putExtra("token_fidelier",
                    EncodeFunctions.codificar_base64(
                            EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run in
            // practice. When it does, only key_a is sent and token_fidelier is left out.
            e.printStackTrace();
            objIntent.putExtra("key_a",
                    EncodeFunctions.codificar_base64(
                            EncodeFunctions.byteArrayToHexString(new byte[]{
                                    (byte) 0xff, (byte) 0xff, (byte) 0xff,
                                    (byte) 0xff, (byte) 0xff, (byte) 0xff })));
        }

        // El token no se escribe en el log, solo si está presente
        logD("TPV", "on Intent Globals.token_fidelier" + (Globals.token_fidelier != null ? "***" : "null"));
        logD("TPV", "on Intent Globals.token_fidelier" + (Globals.token_fidelier != null ? "***" : "null"));
        logD("TPV", "on Intent str_action" + str_action);
        logD("TPV", "on Intent str_action" + String.valueOf(currentSell.getTotal_Pendiente()));
        logD("TPV", "on Intent str_action" + String.valueOf(mi_visor.getVisorCurrentDoubleNumber1()));

        logD("TPV", "LOGQR:Inicio setClassName payment");
        // The explicit class name sends the intent straight to CashlessActivity in the payment
        // package, whatever action and type are set.
        objIntent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
        objIntent.setType("text/plain");
        objIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        objIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivityForResult(objIntent, 6);
        return true;
    }  // tryStartBralatoPaymentCashless

}
