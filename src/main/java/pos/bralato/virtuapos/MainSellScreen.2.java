package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import Pridario.SellItem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.RepairModuleEntry;
import controles.Tpv;

import functions.DialogFunctions;

import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenShowCashlessBalanceActivity;
import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

/**
 * Routes results of activities started from this screen to the shared sale state in Tpv. Card
 * terminal results are keyed by request code; all other results are keyed by which extras are
 * present.
 */
public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {

    private static String TAG = "MainSellScreen";
    private SharedPreferences sharedPrefs = null;

    /**
     * Order matters. Cancellations for a pending voucher entry or cashless charge end the call
     * before anything else runs. The Dojo request codes are handled next. The extra-driven branch
     * runs only when none of those codes matched and the result carried extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.e(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // A voucher entry is checked before a cashless charge, so if both are pending, only the
        // voucher entry is cancelled on this result.
        if (resultCode == Activity.RESULT_CANCELED && Tpv.isVoucherCodeEntryPending()) {
            Tpv.cancelVoucherCodeEntry();
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED && Tpv.hasPendingCashlessChargeFinalization()) {
            AppLog.d(TAG, "CASHLESS_CHARGE_FINALIZE:activity_result_canceled uniqueID=" + Tpv.currentSell.getuniqueID() + " requestCode=" + requestCode);
            Tpv.handlePendingCashlessChargeCancelled();
            return;
        }

        // Stays true only when both the intent and its extras are non-null. It gates the generic
        // branch further down, so a result with an intent but no extras is ignored there.
        boolean logqr = true;

        if (data != null && data.getExtras() != null) {
            Bundle extras = data.getExtras();
            // Pro: Itera sobre las claves
            for (String key : extras.keySet()) {
                AppLog.d(TAG, "LOGQR:Inicio onActivityResult " + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
            }
        } else {
            logqr = false;
            // Intent o extras nulos: no hay datos que procesar
            AppLog.w(TAG, "Intent o extras son null. No hay datos que procesar.");
        }

        // Development-only dump of every extra, shown in a dialog. It is posted to the UI thread
        // and does not change the sale.
        if (Globals.development && data!=null)
            try {
                runOnUiThread(() -> {
                    data.setExtrasClassLoader(getClassLoader());
                    StringBuilder sb = new StringBuilder();

                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        sb.append("=== EXTRAS PRINCIPALES ===\n");
                        for (String key : extras.keySet()) {
                            Object value = extras.get(key);
                            sb.append(key).append(" = ").append(String.valueOf(value)).append("\n");
                        }
                    }

                    // Split bill dumps prefer the PAYMENT_KEYS list. Without it they fall back to
                    // the keys KEY_0 .. KEY_(n-1), with n taken from PAYMENTS_MADE.
                    boolean isSplitBill = data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false);
                    if (isSplitBill) {
                        sb.append("\n=== PAGOS DIVIDIDOS ===\n");

                        String[] keys = data.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");
                        if (keys != null && keys.length > 0) {
                            for (String key : keys) {
                                Bundle pago = data.getBundleExtra(key);
                                // Each payment may arrive either as a Bundle extra or as a
                                // Parcelable that is a Bundle, so both are tried.
                                if (pago == null) {
                                    Parcelable parcel = data.getParcelableExtra(key);
                                    if (parcel instanceof Bundle) {
                                        pago = (Bundle) parcel;
                                    }
                                }

                                sb.append("\n[").append(key).append("]\n");
                                dumpBundle(pago, sb, "  ");
                            }
                        } else {
                            int paymentsMade = data.getIntExtra("com.dojo.extra.PAYMENTS_MADE", 0);
                            sb.append("PAYMENTS_MADE = ")
                                    .append(paymentsMade).append("\n");

                            for (int i = 0; i < paymentsMade; i++) {
                                String key = "KEY_" + i;
                                Bundle pago = data.getBundleExtra(key);
                                if (pago == null) {
                                    Parcelable parcel = data.getParcelableExtra(key);
                                    if (parcel instanceof Bundle) {
                                        pago = (Bundle) parcel;
                                    }
                                }

                                sb.append("\n[").append(key).append("]\n");
                                dumpBundle(pago, sb, "  ");
                            }
                        }
                    }
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Tpv.activity);
                    alertDialogBuilder.setMessage(sb.toString());
                    alertDialogBuilder.setTitle(R.string.debug_payment_title);
                    alertDialogBuilder.setNeutralButton(R.string.tpv_texto_ok, null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    DialogFunctions.showStyledDialog(alertDialog);
                });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }


        // --- DOJO: resultado de inicialización ---
        if (requestCode == 5009 && data!=null) {
            AppLog.d(TAG, "DOJO: RC_DOJO_INIT :Respuesta");
            boolean result = data.getBooleanExtra("com.dojo.extra.INIT_RESULT", false);
            String detail = data.getStringExtra("com.dojo.extra.INIT_RESULT_DETAIL");
            AppLog.d("DOJO", "INIT -> result=" + result + ", detail=" + detail);
            if (result) {
                DialogFunctions.showToast(this, getString(R.string.toast_dojo_init_ok));

                // Marcamos Dojo como inicializado
                Globals.dojoPaymentInitialized = true;
            } else {
                DialogFunctions.showToastLong(this, getString(R.string.toast_dojo_init_error, detail));

                Globals.dojoPaymentInitialized = false;
            }
            Tpv.dojoGetLastTransaction();
        }
        // --- DOJO: última transacción ---
        else if (requestCode == 5011 && data!=null) {
            AppLog.d("DOJO", "RC_DOJO_LAST_TRANSACTION");
            boolean isSplitBill = data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false);
            if (isSplitBill) {
                int paymentsMade = data.getIntExtra("com.dojo.extra.PAYMENTS_MADE", 0);

                // fallback si PAYMENTS_MADE viniera a 0 pero hubiera keys
                if (paymentsMade == 0) {
                    String[] keys = data.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");
                    if (keys != null) paymentsMade = keys.length;
                }

                Handler handler = new Handler(Looper.getMainLooper());

                for (int i = 0; i < paymentsMade; i++) {
                    final int idx = i;

                    // Dialogs are staggered 400 ms apart so each split payment is shown in turn,
                    // e.g. three payments are posted at 0, 400 and 800 ms. Split payments are
                    // shown every time, without checking the stored last transaction id.
                    handler.postDelayed(() -> {
                        Bundle pago = getPaymentBundle(data, idx);
                        if (pago == null) return;

                        String transactionId = pago.getString("com.dojo.extra.TRANSACTION_ID");
                        String transactionResult = pago.getString("com.dojo.extra.TRANSACTION_RESULT");
                        String authCode = pago.getString("com.dojo.extra.AUTH_CODE");
                        String paymentMethod = pago.getString("com.dojo.extra.PAYMENT_METHOD");
                        String verificationHolderMethod = pago.getString("com.dojo.extra.CARDHOLDER_VERIFICATION_METHOD");
                        String cardSchem = pago.getString("com.dojo.extra.CARD_SCHEME");
                        int baseAmountCents = pago.getInt("com.dojo.extra.BASE_AMOUNT", 0);
                        // BASE_AMOUNT is in cents, e.g. 1250 becomes 12.5.
                        double baseAmountEuros = (double) baseAmountCents / 100;

                        Tpv.showPaymentError(Tpv.activity, String.valueOf(baseAmountEuros), transactionResult, authCode, paymentMethod, cardSchem, verificationHolderMethod, transactionId);

                    }, i * 400); // 0ms, 400ms, 800ms...
                }
            } else {
                // 👉 CASO SIMPLE (NO split bill)
                if (data.hasExtra("com.dojo.extra.TRANSACTION_ID")) {
                    String transactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");
                    String transactionResult = data.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
                    String authCode = data.getStringExtra("com.dojo.extra.AUTH_CODE");
                    String paymentMethod = data.getStringExtra("com.dojo.extra.PAYMENT_METHOD");
                    String verificationHolderMethod = data.getStringExtra("com.dojo.extra.CARDHOLDER_VERIFICATION_METHOD");
                    String cardSchem = data.getStringExtra("com.dojo.extra.CARD_SCHEME");
                    int baseAmountCents = data.getIntExtra("com.dojo.extra.BASE_AMOUNT", 0);
                    double baseAmountEuros = baseAmountCents / 100.0;

                    AppLog.d("DOJO", "RC_DOJO_LAST_TRANSACTION ultima=" + Globals.dojoLastTransactionId);
                    AppLog.d("DOJO", "RC_DOJO_LAST_TRANSACTION obtendia de datifono=" + transactionId);
                    // In the simple case, a transaction is shown only if its id differs from the
                    // stored one, and the id is then stored. Repeating the query for the same
                    // transaction therefore shows nothing.
                    if (!Globals.dojoLastTransactionId.equals(transactionId)) {
                        Tpv.showPaymentError(Tpv.activity, String.valueOf(baseAmountEuros), transactionResult, authCode, paymentMethod, cardSchem, verificationHolderMethod, transactionId);
                        Globals.dojoLastTransactionId = transactionId;
                    }
                }
            }
        } else if (requestCode == 5010 && data!=null) {
            AppLog.d(TAG, "DOJO: RC_DOJO_SALE :Respuesta");
            boolean isSplitBill = data.getBooleanExtra("com.dojo.extra.SPLIT_BILL", false);
            if (isSplitBill) {

                int paymentsMade = data.getIntExtra("com.dojo.extra.PAYMENTS_MADE", 0);

                // fallback si PAYMENTS_MADE viniera a 0 pero hubiera keys
                if (paymentsMade == 0) {
                    String[] keys = data.getStringArrayExtra("com.dojo.extra.PAYMENT_KEYS");
                    if (keys != null) paymentsMade = keys.length;
                }

                String lastTransactionId = null;

                for (int i = 0; i < paymentsMade; i++) {
                    Bundle pago = getPaymentBundle(data, i);
                    if (pago == null) continue;

                    String transactionResult = pago.getString("com.dojo.extra.TRANSACTION_RESULT");
                    String refundResult = pago.getString("com.dojo.extra.REFUND_STATUS");

                    // Caso PAGO normal
                    if ("AUTHORISED".equalsIgnoreCase(transactionResult)) {

                        Tpv.currentSell.anadir_forma_de_pago_Dojo(pago);

                    }

                    // Caso DEVOLUCIÓN normal
                    else if ("OK".equalsIgnoreCase(refundResult)) {

                        Tpv.currentSell.anadir_forma_de_pago_Dojo(pago);

                    } else {
                        DialogFunctions.showToast(this, getString(R.string.toast_dojo_pay_index_error, String.valueOf(i)));
                    }

                    // Nos quedamos con el último transaction id
                    lastTransactionId = pago.getString("com.dojo.extra.TRANSACTION_ID");
                }

                if (lastTransactionId != null) {
                    Globals.dojoLastTransactionId = lastTransactionId;
                }


                // The multi-payment success toast and the finish step always run once the loop
                // ends, even if some payments were rejected.
                DialogFunctions.showToast(this, getString(R.string.toast_dojo_multipay_ok));
                finishAfterDojoPaymentOrDocumentAnnulation();

            } else {
                // Stored before the result is checked, so a failed transaction also becomes the
                // last known id.
                Globals.dojoLastTransactionId = data.getStringExtra("com.dojo.extra.TRANSACTION_ID");
                String transactionResult = data.getStringExtra("com.dojo.extra.TRANSACTION_RESULT");
                String refundResult = data.getStringExtra("com.dojo.extra.REFUND_STATUS");

                // --- SI ES PAGO ---
                if ("AUTHORISED".equalsIgnoreCase(transactionResult)) {

                    Tpv.currentSell.anadir_forma_de_pago_Dojo(data);

                    // The same AUTHORISED result is reported as a refund whenever a document to
                    // refund is set.
                    DialogFunctions.showToast(this, getString(Globals.documentToRefund.equals("") ? R.string.toast_dojo_pay_ok : R.string.toast_dojo_refund_ok));
                    finishAfterDojoPaymentOrDocumentAnnulation();
                }
                // --- SI ES DEVOLUCIÓN ---
                else if ("OK".equalsIgnoreCase(refundResult)) {
                    Tpv.currentSell.anadir_forma_de_pago_Dojo(data);
                    DialogFunctions.showToast(this, getString(R.string.toast_dojo_refund_ok));
                    finishAfterDojoPaymentOrDocumentAnnulation();
                } else {
                    DialogFunctions.showToast(this, getString(R.string.toast_dojo_pay_error));
                }
            }
            Globals.savePreferences(sharedPrefs);
        } else if (logqr) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // Pro: Itera sobre las claves
                for (String key : extras.keySet()) {
                    AppLog.d(TAG, "LOGQR:Inicio onActivityResult" + key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
                }
            }
            try {
                if (data.hasExtra("wayletpayment")) {
                    String wayletpayment = data.getStringExtra("wayletpayment");
                    AppLog.e(TAG, "onActivityResult:Cargando wayletpayment:" + wayletpayment);
                    // Amounts arrive as strings in cents. An unparseable value throws
                    // NumberFormatException, which the catch at the end rethrows. The sale is
                    // closed after a successful Waylet result even when both amounts are zero.
                    if (wayletpayment.equals("ok")) {
                        String couponerd = data.getStringExtra("discount_cents");
                        String pagaerd = data.getStringExtra("ticket_cents");
                        String codigo = data.getStringExtra("transactionuuid");

                        AppLog.d(TAG, "onActivityResult:Cargando wayletpayment coupones:" + couponerd);
                        AppLog.d(TAG, "onActivityResult:Cargando wayletpayment waylet_pagado:" + pagaerd);

                        Integer pagadocupones = Integer.valueOf(pagaerd);
                        Integer numcupones = Integer.valueOf(couponerd);
                        Double doblecupon = (0.0d + numcupones) / 100;
                        Double doblepago = (0.0d + pagadocupones) / 100;
                        // The coupon becomes a discount line with quantity -1, priced at the
                        // coupon amount including tax. Its tax rate is copied from the first item,
                        // so the sale must hold at least one item. For example, discount_cents
                        // "250" gives a line of 2.5 x -1.
                        if (doblecupon != 0) {
                            //Añadimos los cupones como una descuento..
                            //Añadir una línea de descuento de coupones
                            double tax1 = Tpv.currentSell.mis_Articulos.get(0).getTax1();
                            SellItem item = new SellItem();
                            item.setNombre(getString(R.string.ui_waylet_coupon));
                            item.setTipo_normal(true);
                            item.setQuantity(-1.0);
                            item.setTax1(tax1);

                            item.setUnitPriceWithOrWithoutTax(doblecupon, true);
                            Tpv.currentSell.mis_Articulos.add(item);
                            Tpv.currentSell.calculateSellTotal();

                        }
                        if (doblepago != 0) {
                            DialogFunctions.showToast(this, getString(R.string.toast_waylet_pay_amount, String.valueOf(doblepago)));
                            Tpv.currentSell.anadir_forma_de_pago_wailet(doblepago, codigo);
                        }
                        Tpv.Cerrar_Venta_Despues_Pago(true);
                    }
                }
                // Barcode routing follows a fixed priority: a pending voucher entry first, then a
                // cashless balance query, otherwise an item lookup.
                if (data.hasExtra("barcode")) {
                    String barcode = data.getStringExtra("barcode");
                    if (Tpv.isVoucherCodeEntryPending()) {
                        Tpv.processVoucherBarcode(barcode);
                    } else if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_saldo) {
                        Tpv.processCashlessBalanceBarcode(barcode);
                    } else {
                        Tpv.functionItemByCodebar(barcode);
                    }
                    AppLog.d(TAG, "onActivityResult:Cargando REcepcionado:" + barcode);

                }
                if (data.hasExtra("offertbarcode")) {
                    String barcode = data.getStringExtra("offertbarcode");
                    Tpv.processOfferCodeBar(barcode);
                    AppLog.d(TAG, "onActivityResult:Cargando offertbarcode:" + barcode);
                }
                if (data.hasExtra("wayletbarcode")) {
                    String barcodeperfil = data.getStringExtra("wayletbarcode");
                    Tpv.Pulsado_qr_waylet(barcodeperfil);
                    AppLog.d(TAG, "onActivityResult:Cargando wayletbarcode:" + barcodeperfil);
                }

                if (data.hasExtra("cashlessbarcode")) {
                    String barcodecashless = data.getStringExtra("cashlessbarcode");
                    Tpv.processDirectCashlessBarcode(barcodecashless);
                    AppLog.d(TAG, "onActivityResult:Cargando cashlessbarcode:" + barcodecashless);
                }

                // The card JSON is forwarded unchanged to the balance screen.
                if (data.hasExtra("cashless_local_info") && "ok".equals(data.getStringExtra("cashless_local_info"))) {
                    Intent openbalanceintent = new Intent(this, ScreenShowCashlessBalanceActivity.class);
                    openbalanceintent.putExtra("card_json", data.getStringExtra("card_json"));
                    startActivity(openbalanceintent);
                }

                if (data.hasExtra("cashless_local_format") && "ok".equals(data.getStringExtra("cashless_local_format"))) {
                    Tpv.processLocalCashlessFormatResult(data.getStringExtra("card_json"));
                }

                //DATA LECTOURA CODEBAR

                if (data.hasExtra("scan")) {
                    if (data.getStringExtra("scan").equals("ok")) {
                        String json = data.getStringExtra("data");

                        AppLog.d(TAG, "onActivityResult: es un scan data!:" + json);
                        //TODO leer código de barras y usarlo en caja abierta...
                    }
                }

                //RECEPCION PAGO
                Double payment_cash = Double.valueOf(0);
                if (data.hasExtra("payment")) {
                    if (data.getStringExtra("payment").equals("ok")) {
                        AppLog.d(TAG, "onActivityResult: es un payment!:" + data.getStringExtra("payment"));
                        AppLog.d(TAG, "onActivityResult: es un payment_amount!:" + data.getStringExtra("payment_amount"));
                        AppLog.d(TAG, "onActivityResult: es un json_text!:" + data.getStringExtra("json_text"));

                        // payment_amount is a string in cents, e.g. "1999" becomes 19.99.
                        payment_cash = Double.valueOf(data.getStringExtra("payment_amount")) / 100;
                        AppLog.i(TAG, "payment_amount" + payment_cash);
                        AppLog.i(TAG, "payment_amount" + data.getStringExtra("payment_amount"));
                        AppLog.d(TAG, "PRINT_FLOW:payment_result start how=" + Globals.preferencesHowToPrint +
                                " where=" + Globals.preferencesWhereToPrint +
                                " payAmount=" + payment_cash +
                                " total=" + Tpv.currentSell.getSellTotal(true) +
                                " totalPagadoBefore=" + Tpv.currentSell.getTotal_Pagado() +
                                " totalPendienteBefore=" + Tpv.currentSell.getTotal_Pendiente() +
                                " uniqueID=" + Tpv.currentSell.getuniqueID());
                        Tpv.currentSell.anadir_forma_de_pago_json_payment(payment_cash, data.getStringExtra("payment_json"));
                        AppLog.d(TAG, "PRINT_FLOW:payment_result after_add totalPagado=" + Tpv.currentSell.getTotal_Pagado() +
                                " totalPendiente=" + Tpv.currentSell.getTotal_Pendiente() +
                                " ventaFinalizada=" + Tpv.currentSell.isVenta_finalizada() +
                                " uniqueID=" + Tpv.currentSell.getuniqueID());
                        // The payment is added before the sale is closed, so the close step sees
                        // the updated paid and pending totals.
                        boolean closeAfterPayment = Tpv.Cerrar_Venta_Despues_Pago(true);
                        AppLog.d(TAG, "PRINT_FLOW:payment_result after_close closeResult=" + closeAfterPayment);
                        AppLog.d(TAG, "onActivityResult:Devuelta de pago!:");
                    } else {
                        AppLog.d(TAG, "onActivityResult:Devuelta de pago erroneo!:");
                    }
                }

                //DECOLUCION PAGO
                if (data.hasExtra("refund")) {
                    if (data.getStringExtra("refund").equals("ok")) {
                        AppLog.d(TAG, "onActivityResult: es un refund!:" + data.getStringExtra("refund"));
                        AppLog.d(TAG, "onActivityResult: es un json_text!:" + data.getStringExtra("refund_json"));
                        try {
                            // Crear un objeto JSONObject
                            JSONObject jsonretorno = new JSONObject(data.getStringExtra("refund_json"));
                            Double payment_cash_return = Double.valueOf(0);

                            // resultCode is compared as the string "0". The ticket is itself a
                            // JSON string nested inside refund_json, and its Amount is in cents.
                            if (jsonretorno.getString("resultCode").equals("0")) {
                                AppLog.d(TAG, "REcepcion de datos OK resultCode=0:" + jsonretorno.getString("ticket"));
                                JSONObject jsonretornoticket = new JSONObject(jsonretorno.getString("ticket"));
                                AppLog.d(TAG, "REcepcion de datos OK Ticket:" + String.valueOf(jsonretornoticket.length()));
                                payment_cash_return = Double.valueOf(jsonretornoticket.getString("Amount")) / 100;
                                AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return refund ok documentToRefund=" + Globals.documentToRefund +
                                        " refundAmount=" + Globals.refundAmount +
                                        " veriFactuTotal=" + Globals.documentToRefundveriFactuTotal +
                                        " veriFactuTotalQuote=" + Globals.documentToRefundveriFactuTotalQuote +
                                        " currentSellTotal=" + Tpv.currentSell.getSellTotal(true) +
                                        " currentPaid=" + Tpv.currentSell.getTotal_Pagado());

                                // Recorded as a negative payment, e.g. an Amount of 500 is added
                                // as -5.0.
                                Tpv.currentSell.anadir_forma_de_pago_json_payment(payment_cash_return * -1, data.getStringExtra("refund_json"));
                                // An empty document to refund means an ordinary refund that closes
                                // the current sale. Otherwise the refund annuls that earlier
                                // document, using the payment just added.
                                if (Globals.documentToRefund.equals("")) {
                                    AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return routed as normal refund -> cerrar venta");
                                    Tpv.Cerrar_Venta_Despues_Pago(true);
                                } else {
                                    AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return routed as document annulation -> originalDocument=" + Globals.documentToRefund);
                                    String jsonPayments = Tpv.currentSell.getJsonLastPayment().toString();
                                    if (GlobalProcess.processCloudAnnulationCardRefundFinishedIfNeeded(Globals.documentToRefund, jsonPayments)) {
                                        // This return leaves onActivityResult entirely, so the
                                        // RepairModuleEntry interception at the end does not run
                                        // for this result.
                                        return;
                                    }
                                    GlobalProcess.processAnulateExistingDocument(Tpv.activity, Tpv.delegate, Globals.documentToRefund, jsonPayments, Globals.documentToRefundveriFactuTotal, Globals.documentToRefundveriFactuTotalQuote);
                                }


                                AppLog.d(TAG, "onResume data devolucion OK");
                            } else {
                                AppLog.d(TAG, "VERIFACTU_REFUND_PAYMENT:return refund error resultCode=" + jsonretorno.getString("resultCode") +
                                        " documentToRefund=" + Globals.documentToRefund);
                                AppLog.d(TAG, "onResume data pago error");
                                DialogFunctions.InfoDialog(Tpv.activity, getString(R.string.payment_error_title), jsonretorno.getString("resultMessage"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            AppLog.d(TAG, "Error en Json despues:");
                        }
                    }
                }


                if (data.hasExtra("cashless_charge") && data.getStringExtra("cashless_charge").equals("ok")) {
                    AppLog.d(TAG, "onActivityResult: es un cashless_charge payment!:" + data.getStringExtra("cashless"));
                    AppLog.d(TAG, "onActivityResult: es un cashless_charge payment_amount!:" + data.getStringExtra("payment_amount"));
                    AppLog.d(TAG, "onActivityResult: es un cashless_charge amount_after_payment!:" + data.getStringExtra("amount_after_payment"));
                    handleSuccessfulCashlessCharge(data);
                }

                //PAGO CASHLESS
                if (data.hasExtra("cashless")) {
                    if (data.getStringExtra("cashless").equals("ok")) {
                        Boolean pagototoken = data.getBooleanExtra("pago_token", false);
                        AppLog.d(TAG, "onActivityResult: es un pago_token!:" + pagototoken);
                        long paymentAmountCents = resolveLongExtra(data, "payment_amount", 0L);
                        long usedFreeMoneyCents = resolveLongExtra(data, "used_free_money", 0L);
                        long usedMoneyCents = resolveLongExtra(data, "used_money", Math.max(0L, paymentAmountCents - usedFreeMoneyCents));

                        Double payment_cashless = usedMoneyCents / 100.0;
                        Double payment_amount_after_payment = Double.valueOf(0);
                        // Parsed from a string. A missing or non-numeric value ends in the
                        // NumberFormatException rethrow below.
                        payment_amount_after_payment = Double.valueOf(data.getStringExtra("amount_after_payment")) / 100;
                        AppLog.i(TAG, "onActivityResult:payment_amount" + payment_cashless);
                        AppLog.i(TAG, "onActivityResult:used_money_cents" + String.valueOf(usedMoneyCents));
                        AppLog.i(TAG, "onActivityResult:used_free_money_cents" + String.valueOf(usedFreeMoneyCents));
                        AppLog.i(TAG, "onActivityResult:amount_after_payment" + payment_amount_after_payment);
                        String cashless_card = data.getStringExtra("cashless_card");
                        AppLog.i(TAG, "onActivityResult:cashless_card" + cashless_card);

                        // A token payment settles the whole sale and ignores the amounts above.
                        // Otherwise free money is applied first as negative lines, and then the
                        // real money is added as a payment; each step is skipped when its amount
                        // is zero.
                        if (pagototoken) {
                            Tpv.currentSell.pagar_todo_con_token();
                        } else {
                            if (usedFreeMoneyCents > 0L) {
                                String giftLineName = buildCashlessGiftLineName(cashless_card);
                                double appliedGiftAmount = Tpv.currentSell.applyCashlessGiftAmountAsNegativeLines(
                                        usedFreeMoneyCents / 100.0,
                                        giftLineName);
                                AppLog.i(TAG, "onActivityResult:cashless_applied_gift_amount=" + appliedGiftAmount);
                            }
                            if (usedMoneyCents > 0L) {
                                Tpv.currentSell.anadir_forma_de_pago_cashless(payment_cashless, cashless_card);
                            }
                        }
                        // Called for every successful cashless result, including one where both
                        // amounts are zero.
                        Tpv.Cerrar_Venta_Despues_Pago(true);

                        AppLog.d(TAG, "onActivityResult:Devuelta de pago!:");
                    } else {
                        AppLog.d(TAG, "onActivityResult:Devuelta de pago erroneo!:");
                    }
                }

            } catch (NumberFormatException ex) {

                throw new RuntimeException(ex);
            }
        }

        // Runs for request codes 5010 and 6 whatever the outcome, even when data is null. It is
        // skipped only by the earlier returns.
        if (requestCode == 5010 || requestCode == 6) {
            RepairModuleEntry.intercept(this, "native_return");
        }
    }

}
