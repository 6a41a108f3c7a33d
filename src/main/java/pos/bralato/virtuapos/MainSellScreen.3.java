package pos.bralato.virtuapos;

import DorroRex.AsyncResponse;

import android.app.Activity;
import android.content.Intent;

import com.app.R;

import controles.AsyncTPVCallBack;
import controles.Tpv;
import belriNix.Money;

import functions.DialogFunctions;

import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenShowCashlessBalanceActivity;
import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

public class MainSellScreen extends Activity implements AsyncResponse, AsyncTPVCallBack {

    private static String TAG = "MainSellScreen";

    private void finishAfterDojoPaymentOrDocumentAnnulation() {
        // An empty documentToRefund means an ordinary sale, which is simply closed. Any other
        // value routes this payment result into annulling that document.
        if (Globals.documentToRefund.equals("")) {
            Tpv.Cerrar_Venta_Despues_Pago(true);
            return;
        }

        AppLog.d(TAG, "VERIFACTU_REFUND_DOJO:return routed as document annulation -> originalDocument=" + Globals.documentToRefund);
        JSONObject jsonLastPayment = Tpv.currentSell.getJsonLastPayment();
        // When the cloud handler reports it has handled the refund, the local annulation below is
        // skipped so the document is not annulled twice.
        if (GlobalProcess.processCloudAnnulationCardRefundFinishedIfNeeded(Globals.documentToRefund, jsonLastPayment.toString())) {
            return;
        }

        GlobalProcess.processAnulateExistingDocument(Tpv.activity, Tpv.delegate, Globals.documentToRefund, jsonLastPayment.toString(), Globals.documentToRefundveriFactuTotal, Globals.documentToRefundveriFactuTotalQuote);
    }

    private void openCashlessBalanceAfterCharge(Intent intent) {
        try {
            String json = intent.getStringExtra("card_json");
            // Without a usable card_json, an equivalent object is built from the individual extras
            // so the balance screen always receives card_json.
            if (json == null || json.trim().isEmpty()) {
                JSONObject jsonObject = new JSONObject();
                String card = intent.getStringExtra("cashless_card");
                if (card == null) {
                    card = "";
                }
                jsonObject.put("card_name", card);
                jsonObject.put("card_number", card);
                // Each value tries the first extra, then the fallback extra, then 0.
                jsonObject.put("actual_money", resolveLongExtra(intent, "actual_money", resolveLongExtra(intent, "amount_after_payment", 0)));
                jsonObject.put("actual_free_money", resolveLongExtra(intent, "actual_free_money", resolveLongExtra(intent, "free_amount_after_payment", 0)));
                jsonObject.put("counter_1", resolveLongExtra(intent, "counter_1_after_payment", 0));
                jsonObject.put("counter_2", resolveLongExtra(intent, "counter_2_after_payment", 0));
                jsonObject.put("counter_3", resolveLongExtra(intent, "counter_3_after_payment", 0));
                jsonObject.put("counter_4", resolveLongExtra(intent, "counter_4_after_payment", 0));
                json = jsonObject.toString();
                AppLog.d(TAG, "CASHLESS_CHARGE_BALANCE source=extras json=" + json);
            } else {
                AppLog.d(TAG, "CASHLESS_CHARGE_BALANCE source=card_json json=" + json);
            }

            Intent cashlessBalanceIntent = new Intent(this, ScreenShowCashlessBalanceActivity.class);
            cashlessBalanceIntent.putExtra("card_json", json);
            startActivity(cashlessBalanceIntent);
        } catch (JSONException error) {
            AppLog.e(TAG, "No se pudo abrir el saldo tras la recarga cashless", error);
        }
    }

    private String buildCashlessGiftLineName(String cardCode) {
        String giftLineName = getString(R.string.cashless_direct_gift_line_name);
        if (cardCode == null) {
            return giftLineName;
        }
        cardCode = cardCode.trim();
        if (cardCode.isEmpty()) {
            return giftLineName;
        }
        // The " T:" suffix is added only for a non-blank code, and the code is trimmed first.
        return giftLineName + " T:" + cardCode;
    }

    private void handleSuccessfulCashlessCharge(Intent intent) {
        double chargeArticleAmount = resolveDoubleAmountFromCents(intent, "payment_amount", Tpv.currentSell.getCashless_cost_to_charge());
        double loadedRealAmount = resolveDoubleAmountFromCents(intent, "charge_amount", Tpv.currentSell.getCashless_to_charge());
        double loadedGiftAmount = resolveDoubleAmountFromCents(intent, "charge_free_amount", Tpv.currentSell.getCashless_to_charge_free());
        String cardCode = resolveCashlessChargeCardCode(intent);
        // A mismatch is flagged only when a real amount was loaded. Both sides are rounded to
        // cents so floating-point noise does not count, for example 10.0 and 9.999999 both round
        // to 10.00. The gift amount is never compared.
        boolean amountMismatch = loadedRealAmount > 0
                && Money.roundToTwoDecimals(loadedRealAmount) != Money.roundToTwoDecimals(chargeArticleAmount);

        AppLog.d(TAG, "CASHLESS_CHARGE_FINALIZE:success uniqueID=" + Tpv.currentSell.getuniqueID()
                + " chargedArticleAmount=" + chargeArticleAmount
                + " loadedRealAmount=" + loadedRealAmount
                + " loadedGiftAmount=" + loadedGiftAmount
                + " card=" + cardCode
                + " amountMismatch=" + amountMismatch);

        Runnable finishSuccessfulCharge = new Runnable() {
            @Override
            public void run() {
                // Accounting is applied first, and the balance screen opens last, after the
                // pending charge is completed and sent.
                Tpv.currentSell.applyCashlessRechargeAccounting(loadedRealAmount, loadedGiftAmount, cardCode);
                if (Globals.opt_PrintTicketDatafono) {
                    Tpv.pulsado_print_directo_datafono_visa();
                }
                Tpv.completePendingCashlessChargeAndSend();
                openCashlessBalanceAfterCharge(intent);
            }
        };

        // On a mismatch, finishing is handed to the dialog as its callback, so it waits on that
        // dialog instead of running immediately.
        if (amountMismatch) {
            DialogFunctions.InfoDialogWithCallback(this,
                    getString(R.string.cashless_recharge_amount_mismatch_title),
                    getString(R.string.cashless_recharge_amount_mismatch_message,
                            Money.formatForScreen(chargeArticleAmount),
                            Money.formatForScreen(loadedRealAmount)),
                    finishSuccessfulCharge);
        } else {
            finishSuccessfulCharge.run();
        }
    }

    private String resolveCashlessChargeCardCode(Intent intent) {
        String cardNumber = intent.getStringExtra("cashless_card");
        // A non-blank cashless_card extra wins over card_json. Inside the JSON, card_name is
        // preferred over card_number.
        if (cardNumber != null && !cardNumber.trim().equals("")) {
            return cardNumber.trim();
        }
        String json = intent.getStringExtra("card_json");
        if (json == null || json.trim().equals("")) {
            return "";
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            String cardName = jsonObject.optString("card_name", "");
            if (cardName.trim().equals("")) {
                cardName = jsonObject.optString("card_number", "");
            }
            return cardName == null ? "" : cardName.trim();
        } catch (JSONException error) {
            AppLog.e(TAG, "No se pudo leer el codigo cashless de la recarga", error);
            return "";
        }
    }

    // The extra holds the amount in cents; the default is already in currency units.
    private double resolveDoubleAmountFromCents(Intent intent, String extraName, double defaultAmount) {
        if (!intent.hasExtra(extraName)) {
            return Money.roundToTwoDecimals(defaultAmount);
        }

        try {
            double centsAmount = Double.valueOf(intent.getStringExtra(extraName));
            // For example, the extra "1250" gives 12.50.
            return Money.roundToTwoDecimals(centsAmount / 100);
        } catch (NumberFormatException ignored) {
            return Money.roundToTwoDecimals(defaultAmount);
        }
    }

    private long resolveLongExtra(Intent intent, String extraName, long defaultValue) {
        if (!intent.hasExtra(extraName)) {
            return defaultValue;
        }

        try {
            // A missing string value becomes "null" here, which fails to parse and falls back to
            // the default.
            return Long.parseLong(String.valueOf(intent.getStringExtra(extraName)));
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

}
