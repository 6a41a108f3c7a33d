package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;

import android.app.Activity;
import android.content.Intent;

import com.app.R;
import belriNix.EncodeFunctions;
import belriNix.Money;

import java.io.UnsupportedEncodingException;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

public class Tpv 
{


	
	public static Activity  activity  = null;
	public static AsyncResponse delegate = null;
	
	/**
	 * Pending state for the three cashless flows: direct payment, direct charge and annulation
	 * refund. The fields are static, so only one flow of each kind can be pending at a time.
	 */
	private static String pendingDirectCashlessTransactionUuid = "";
	private static String pendingDirectCashlessDocumentGuid = "";
	private static long pendingDirectCashlessAmountCents = 0L;
	private static boolean pendingDirectCashlessChargeActive = false;
	private static String pendingDirectCashlessChargeTransactionUuid = "";
	private static String pendingDirectCashlessChargeDocumentGuid = "";
	private static String pendingDirectCashlessChargeCardCode = "";
	private static long pendingDirectCashlessChargeMoneyCents = 0L;
	private static long pendingDirectCashlessChargeFreeMoneyCents = 0L;
	private static long pendingDirectCashlessChargeCostCents = 0L;
	private static long pendingDirectCashlessChargeCounter1 = 0L;
	private static long pendingDirectCashlessChargeCounter2 = 0L;
	private static long pendingDirectCashlessChargeCounter3 = 0L;
	private static long pendingDirectCashlessChargeCounter4 = 0L;
	private static boolean pendingCloudAnnulationCashlessRefundActive = false;
	private static String pendingCloudAnnulationDocumentToRefund = "";
	private static String pendingCloudAnnulationVeriFactuTotal = "";
	private static String pendingCloudAnnulationVeriFactuTotalQuote = "";
	private static String pendingCloudAnnulationCashlessTransactionUuid = "";
	private static long pendingCloudAnnulationCashlessMoneyCents = 0L;
	private static long pendingCloudAnnulationCashlessFreeMoneyCents = 0L;
	private static double pendingCloudAnnulationCardRefundAmount = 0D;
	
	public static Visor mi_visor = null;
	
	public static SellData currentSell = null;
	


	
	/**
	 * Returns false when the external payment activity is not available, so the caller can choose
	 * another route. Amounts are sent as cent strings and counters as plain numbers.
	 */
	private static boolean tryStartBralatoPaymentCashlessCharge() {
		if (!isBralatoPaymentAvailable())
			return false;

		double importe_recargar = currentSell.getCashless_to_charge();
		double importe_coste_recarga = currentSell.getCashless_cost_to_charge();
		long recargar_countr_1 = currentSell.getCashless_to_charge_counter_1();
		long recargar_countr_2 = currentSell.getCashless_to_charge_counter_2();
		long recargar_countr_3 = currentSell.getCashless_to_charge_counter_3();
		long recargar_countr_4 = currentSell.getCashless_to_charge_counter_4();
		// Rounding to whole cents avoids truncation error: 10.10 * 100 is 1009.9999999999999 in
		// double, which Math.round turns into 1010.
		String importe_recargar_extended = String.valueOf(Math.round(importe_recargar * 100));
		String importe_coste_recarga_extended = String.valueOf(Math.round(importe_coste_recarga * 100));

		logD("TPV", "com.bralato.payment :");
		logD("TPV","com.bralato.payment importe_recargar:" + importe_recargar);
		logD("TPV","com.bralato.payment importe_recargar pagadoEx:" + importe_recargar_extended);
		logD("TPV","com.bralato.payment importe_recargar importe_coste_recarga:" + importe_coste_recarga_extended);
		logD("TPV","com.bralato.payment recargar_countr_1:" + recargar_countr_1);
		logD("TPV","com.bralato.payment recargar_countr_2:" + recargar_countr_2);
		logD("TPV","com.bralato.payment recargar_countr_3:" + recargar_countr_3);
		logD("TPV","com.bralato.payment recargar_countr_4:" + recargar_countr_4);

		Intent mIntent = new Intent("com.bralato.payment");
		mIntent.addCategory(Intent.CATEGORY_DEFAULT);
		mIntent.setAction(Intent.ACTION_SEND);
		// Each setAction call replaces the previous one, so the intent is sent with the PICK
		// action and the ACTION_SEND line has no effect.
		mIntent.setAction("android.intent.action.PICK");
		String transactionuuid = String.valueOf(Globals.getRandomUuid());
		mIntent.putExtra("transactionuuid", transactionuuid);
		mIntent.putExtra("document_guid", currentSell.getuniqueID());
		mIntent.putExtra("app_mochila", Globals.android_mochila);
		mIntent.putExtra("app_ntpv", Globals.android_ntpv);
		mIntent.putExtra("app_idtpv", Globals.android_idtpv);
		mIntent.putExtra("app_version", Globals.versionName);
		logD("TPV", "on Intent transactionuuid" + transactionuuid);
		mIntent.putExtra("action", "cashless_charge");
		mIntent.putExtra("charge_amount", importe_recargar_extended);
		mIntent.putExtra("pay_amount", importe_coste_recarga_extended);
		mIntent.putExtra("charge_amount_counter_1", String.valueOf(recargar_countr_1));
		mIntent.putExtra("charge_amount_counter_2", String.valueOf(recargar_countr_2));
		mIntent.putExtra("charge_amount_counter_3", String.valueOf(recargar_countr_3));
		mIntent.putExtra("charge_amount_counter_4", String.valueOf(recargar_countr_4));
		try {

			// Each token is turned into UTF-8 bytes, then a hex string, then base64.
			mIntent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_format.getBytes("UTF-8"))));
			mIntent.putExtra("token_fidelier", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(Globals.token_fidelier.getBytes("UTF-8"))));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			mIntent.putExtra("key_a", EncodeFunctions.codificar_base64(EncodeFunctions.byteArrayToHexString(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF})));
		}

		mIntent.setClassName("com.bralato.payment", "com.bralato.payment.CashlessActivity");
		mIntent.setType("text/plain");
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		// The result comes back through this activity's onActivityResult with request code 6, so
		// the code there must match this value.
		activity.startActivityForResult(mIntent, 6);
		return true;
	}

	private static void startDirectCashlessQrFlow() {
		// When the sale has to be blocked for a recharge, the method returns without touching the
		// pending state.
		if (blockCashlessPaymentForRechargeIfNeeded())
			return;
		// A zero or negative amount clears any pending payment so a stale one can't be submitted
		// later.
		final long amountCents = resolveCurrentCashlessAmountCents();
		if (amountCents <= 0) {
			clearPendingDirectCashlessState();
			showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			clearPendingDirectCashlessState();
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// These values are fixed now and reused by the later submit, even if the display changes
		// in the meantime.
		pendingDirectCashlessAmountCents = amountCents;
		pendingDirectCashlessDocumentGuid = currentSell.getuniqueID();
		pendingDirectCashlessTransactionUuid = String.valueOf(Globals.getRandomUuid());
		logD("TPV", "startDirectCashlessQrFlow amountCents=" + pendingDirectCashlessAmountCents
				+ " documentGuid=" + pendingDirectCashlessDocumentGuid
				+ " transactionUuid=" + pendingDirectCashlessTransactionUuid);
		startDirectCashlessCardLookup();
	}

	private static void startDirectCashlessQrChargeFlow() {
		// Both pending states are cleared first so that values from an earlier payment or charge
		// can't leak into this one. After any early return below, no charge is active.
		clearPendingDirectCashlessState();
		clearPendingDirectCashlessChargeState();
		final long moneyCents = Math.round(currentSell.getCashless_to_charge() * 100);
		final long freeMoneyCents = Math.round(currentSell.getCashless_to_charge_free() * 100);
		final long costCents = Math.round(currentSell.getCashless_cost_to_charge() * 100);
		final long counter1 = currentSell.getCashless_to_charge_counter_1();
		final long counter2 = currentSell.getCashless_to_charge_counter_2();
		final long counter3 = currentSell.getCashless_to_charge_counter_3();
		final long counter4 = currentSell.getCashless_to_charge_counter_4();
		// The charge is rejected only when every amount and every counter is zero or below. The
		// cost is not checked, so a charge made up only of counters still goes through.
		if (moneyCents <= 0 && freeMoneyCents <= 0 && counter1 <= 0 && counter2 <= 0 && counter3 <= 0 && counter4 <= 0) {
			showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// The charge is marked active only after every check has passed, so a rejected attempt
		// never sends card submits down the charge route.
		pendingDirectCashlessChargeActive = true;
		pendingDirectCashlessChargeTransactionUuid = String.valueOf(Globals.getRandomUuid());
		pendingDirectCashlessChargeDocumentGuid = currentSell.getuniqueID();
		pendingDirectCashlessChargeMoneyCents = moneyCents;
		pendingDirectCashlessChargeFreeMoneyCents = freeMoneyCents;
		pendingDirectCashlessChargeCostCents = costCents;
		pendingDirectCashlessChargeCounter1 = counter1;
		pendingDirectCashlessChargeCounter2 = counter2;
		pendingDirectCashlessChargeCounter3 = counter3;
		pendingDirectCashlessChargeCounter4 = counter4;
		logD("TPV", "startDirectCashlessQrChargeFlow documentGuid=" + pendingDirectCashlessChargeDocumentGuid
				+ " transactionUuid=" + pendingDirectCashlessChargeTransactionUuid
				+ " money=" + pendingDirectCashlessChargeMoneyCents
				+ " freeMoney=" + pendingDirectCashlessChargeFreeMoneyCents
				+ " cost=" + pendingDirectCashlessChargeCostCents
				+ " counters=" + pendingDirectCashlessChargeCounter1 + "," + pendingDirectCashlessChargeCounter2
				+ "," + pendingDirectCashlessChargeCounter3 + "," + pendingDirectCashlessChargeCounter4);
		startDirectCashlessCardLookup();
	}

	private static void startDirectCashlessCardLookup() {
		// The terminal is marked as waiting for a cashless card code. The display is reset to an
		// empty input before the prompt is drawn.
		Globals.Ultimo_Estado = Globals.Posicion_Actual.consultando_pago_cashless;
		mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.cashless_direct_question), Visor.QuestionType.NOTHING);
		mi_visor.setCurrentVisorTextValue1("");
		updateCurrentCashlessPrompt();
		launchDirectCashlessQrReaderIfConfigured();
	}

	/**
	 * The order of the checks sets the priority. An active annulation refund wins over an active
	 * charge, and a plain payment is the fallback. A flag left set from an earlier flow would send
	 * the card code to the wrong request.
	 */
	private static void submitCurrentCashlessCardCode() {
		if (pendingCloudAnnulationCashlessRefundActive) {
			submitCloudAnnulationCashlessRefund();
		} else if (pendingDirectCashlessChargeActive) {
			submitDirectCashlessCharge();
		} else {
			submitDirectCashlessPayment();
		}
	}

	private static void launchDirectCashlessQrReaderIfConfigured() {
		// Preferences are reloaded on every launch so a changed QR setting takes effect without a
		// restart.
		Globals.loadPreferences(activity);
		if (Globals.cashlessUseQr) {
			String action_launch = "cashlessbarcode";
			launchConfiguredQrReader(action_launch);
		}
	}

	private static void updateDirectCashlessPrompt() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		String sellTotalWithDiscountString = activity.getResources().getString(R.string.cashless_direct_title)
				+ " " + Money.formatForScreen((double) pendingDirectCashlessAmountCents / 100D);
		String sellHeaderWithoutTotalString = activity.getResources().getString(R.string.cashless_direct_question);
		mi_visor.setCurrentVisorStringQuestion(sellHeaderWithoutTotalString, Visor.QuestionType.NOTHING);
		mi_visor.Cadena_Visor(sellTotalWithDiscountString, sellHeaderWithoutTotalString + cardCode);
	}

	private static void updateDirectCashlessChargePrompt() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		String sellTotalWithDiscountString = "Recarga Cashless "
				+ formatCashlessCents(pendingDirectCashlessChargeMoneyCents)
				+ " + regalo "
				+ formatCashlessCents(pendingDirectCashlessChargeFreeMoneyCents);
		String sellHeaderWithoutTotalString = activity.getResources().getString(R.string.cashless_direct_question);
		mi_visor.setCurrentVisorStringQuestion(sellHeaderWithoutTotalString, Visor.QuestionType.NOTHING);
		mi_visor.Cadena_Visor(sellTotalWithDiscountString, sellHeaderWithoutTotalString + cardCode);
	}

	private static void updateCurrentCashlessPrompt() {
		if (pendingCloudAnnulationCashlessRefundActive) {
			updateCloudAnnulationCashlessRefundPrompt();
		} else if (pendingDirectCashlessChargeActive) {
			updateDirectCashlessChargePrompt();
		} else {
			updateDirectCashlessPrompt();
		}
	}

	private static void submitDirectCashlessCharge() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		cardCode = cardCode.trim();
		if (cardCode.equals("")) {
			mi_visor.Cadena_Visor_Sonido(
					activity.getResources().getString(R.string.cashless_direct_enter_code),
					activity.getResources().getString(R.string.cashless_direct_question));
			return;
		}
		// A submit without a started charge, document guid or transaction uuid is dropped. The
		// terminal goes back to Inactivo so it stops waiting for a card.
		if (!pendingDirectCashlessChargeActive || pendingDirectCashlessChargeDocumentGuid.equals("") || pendingDirectCashlessChargeTransactionUuid.equals("")) {
			clearPendingDirectCashlessChargeState();
			Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
			showCashlessInfoDialog(R.string.cashless_direct_invalid_amount);
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// The trimmed code is written back to the display so the prompt redraw below shows exactly
		// what is being sent.
		mi_visor.setCurrentVisorTextValue1(cardCode);
		pendingDirectCashlessChargeCardCode = cardCode;
		updateDirectCashlessChargePrompt();

		String url = "https://gestion.cashless.example/v1/api/add_money_to_card/";
		JSONObject dataToSend = new JSONObject();
		try {
			dataToSend.put("funcion", "ADD_MONEY_TO_CARD");
			// The uuid is fixed when the flow starts, so every retry of this submit with the same
			// pending state sends the same value.
			dataToSend.put("transaction_uuid", pendingDirectCashlessChargeTransactionUuid);
			dataToSend.put("card_number", cardCode);
			dataToSend.put("tpv", buildDirectCashlessTpvDescription());
			dataToSend.put("app", "virtuapos");
			dataToSend.put("app_mochila_id", Globals.android_mochila);
			dataToSend.put("app_ntpv", Globals.android_ntpv);
			dataToSend.put("app_version", Globals.versionName);
			dataToSend.put("app_idtpv", Globals.android_idtpv);
			dataToSend.put("document_guid", pendingDirectCashlessChargeDocumentGuid);
			dataToSend.put("money_quantity", String.valueOf(pendingDirectCashlessChargeMoneyCents));
			dataToSend.put("free_money_quantity", String.valueOf(pendingDirectCashlessChargeFreeMoneyCents));
			dataToSend.put("pay_amount", String.valueOf(pendingDirectCashlessChargeCostCents));
			dataToSend.put("counter_1", String.valueOf(pendingDirectCashlessChargeCounter1));
			dataToSend.put("counter_2", String.valueOf(pendingDirectCashlessChargeCounter2));
			dataToSend.put("counter_3", String.valueOf(pendingDirectCashlessChargeCounter3));
			dataToSend.put("counter_4", String.valueOf(pendingDirectCashlessChargeCounter4));
			dataToSend.put("pay_json", String.valueOf(new JSONObject()));
			dataToSend.put("description", "VIRTUAPOS RECARGA CASHLESS:");
		} catch (JSONException e) {
			logE("TPV", "No se pudo construir el JSON de recarga cashless directa", e);
			showCashlessInfoDialog(R.string.cashless_direct_generic_error);
			return;
		}

		logD("TPV", "CASHLESS_DIRECT_CHARGE:send card=" + cardCode
				+ " documentGuid=" + pendingDirectCashlessChargeDocumentGuid
				+ " money=" + pendingDirectCashlessChargeMoneyCents
				+ " freeMoney=" + pendingDirectCashlessChargeFreeMoneyCents
				+ " cost=" + pendingDirectCashlessChargeCostCents);
		// The response goes to the shared delegate together with this tag string.
		GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
				url,
				dataToSend,
				"cashless_direct_qr_charge",
				activity.getResources().getString(R.string.cashless_direct_charge_processing),
				Globals.token_fidelier,
				true,
				true);
	}

	public static void startCloudAnnulationCashlessRefund(
			String documentToRefund,
			long cashlessMoneyCents,
			long cashlessFreeMoneyCents,
			double cardRefundAmount,
			String veriFactuTotal,
			String veriFactuTotalQuote) {
		// Negative cashless amounts are clamped to zero and null strings become empty. The card
		// refund amount and the VeriFactu values are kept as given.
		pendingCloudAnnulationCashlessMoneyCents = Math.max(0L, cashlessMoneyCents);
		pendingCloudAnnulationCashlessFreeMoneyCents = Math.max(0L, cashlessFreeMoneyCents);
		pendingCloudAnnulationCardRefundAmount = cardRefundAmount;
		pendingCloudAnnulationDocumentToRefund = documentToRefund == null ? "" : documentToRefund;
		pendingCloudAnnulationVeriFactuTotal = veriFactuTotal == null ? "" : veriFactuTotal;
		pendingCloudAnnulationVeriFactuTotalQuote = veriFactuTotalQuote == null ? "" : veriFactuTotalQuote;
		pendingCloudAnnulationCashlessTransactionUuid = String.valueOf(Globals.getRandomUuid());
		GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_START",
				"documentToRefund=" + pendingCloudAnnulationDocumentToRefund
						+ " moneyCents=" + pendingCloudAnnulationCashlessMoneyCents
						+ " freeMoneyCents=" + pendingCloudAnnulationCashlessFreeMoneyCents
						+ " cardRefundAmount=" + pendingCloudAnnulationCardRefundAmount);

		// When there is nothing to return to a cashless card, the refund finishes at once, with no
		// card prompt and no token check.
		if (pendingCloudAnnulationCashlessMoneyCents <= 0L && pendingCloudAnnulationCashlessFreeMoneyCents <= 0L) {
			finishCloudAnnulationCashlessRefundAfterSuccess();
			return;
		}

		// Without a token the pending refund is dropped entirely rather than left half set up.
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			clearPendingCloudAnnulationCashlessRefund();
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// This flag makes submitCurrentCashlessCardCode and updateCurrentCashlessPrompt route to
		// the refund until the state is cleared.
		pendingCloudAnnulationCashlessRefundActive = true;
		Globals.Ultimo_Estado = Globals.Posicion_Actual.consultando_pago_cashless;
		mi_visor.setCurrentVisorTextValue1("");
		mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.cashless_direct_question), Visor.QuestionType.NOTHING);
		updateCloudAnnulationCashlessRefundPrompt();
		launchDirectCashlessQrReaderIfConfigured();
	}

	private static void updateCloudAnnulationCashlessRefundPrompt() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		String sellTotalWithDiscountString = "Devolver Cashless "
				+ formatCashlessCents(pendingCloudAnnulationCashlessMoneyCents)
				+ " + regalo "
				+ formatCashlessCents(pendingCloudAnnulationCashlessFreeMoneyCents);
		String sellHeaderWithoutTotalString = activity.getResources().getString(R.string.cashless_direct_question);
		mi_visor.setCurrentVisorStringQuestion(sellHeaderWithoutTotalString, Visor.QuestionType.NOTHING);
		mi_visor.Cadena_Visor(sellTotalWithDiscountString, sellHeaderWithoutTotalString + cardCode);
	}

	private static void submitCloudAnnulationCashlessRefund() {
		String cardCode = mi_visor.getCurrentVisorTextValue1();
		if (cardCode == null) cardCode = "";
		cardCode = cardCode.trim();
		if (cardCode.equals("")) {
			mi_visor.Cadena_Visor_Sonido(
					activity.getResources().getString(R.string.cashless_direct_enter_code),
					activity.getResources().getString(R.string.cashless_direct_question));
			return;
		}
		if (Globals.token_fidelier == null || Globals.token_fidelier.trim().isEmpty()) {
			showCashlessInfoDialog(R.string.cashless_direct_missing_token);
			return;
		}

		// A refund uses the same add-money call as a charge, crediting the card with the refunded
		// amounts. Pay amount and counters are sent as zero so nothing is charged and no counter
		// moves. The document guid is the document being annulled.
		String url = "https://gestion.cashless.example/v1/api/add_money_to_card/";
		JSONObject dataToSend = new JSONObject();
		try {
			dataToSend.put("funcion", "ADD_MONEY_TO_CARD");
			dataToSend.put("transaction_uuid", pendingCloudAnnulationCashlessTransactionUuid);
			dataToSend.put("card_number", cardCode);
			dataToSend.put("tpv", buildDirectCashlessTpvDescription());
			dataToSend.put("app", "virtuapos");
			dataToSend.put("app_mochila_id", Globals.android_mochila);
			dataToSend.put("app_ntpv", Globals.android_ntpv);
			dataToSend.put("app_version", Globals.versionName);
			dataToSend.put("app_idtpv", Globals.android_idtpv);
			dataToSend.put("document_guid", pendingCloudAnnulationDocumentToRefund);
			dataToSend.put("money_quantity", String.valueOf(pendingCloudAnnulationCashlessMoneyCents));
			dataToSend.put("free_money_quantity", String.valueOf(pendingCloudAnnulationCashlessFreeMoneyCents));
			dataToSend.put("pay_amount", "0");
			dataToSend.put("counter_1", "0");
			dataToSend.put("counter_2", "0");
			dataToSend.put("counter_3", "0");
			dataToSend.put("counter_4", "0");
			dataToSend.put("pay_json", String.valueOf(new JSONObject()));
			dataToSend.put("description", "VIRTUAPOS ANULA DOCUMENTO:");
		} catch (JSONException e) {
			logE("TPV", "No se pudo construir el JSON de devolucion cashless de anulacion", e);
			showCashlessInfoDialog(R.string.cashless_cancel_refund_error);
			return;
		}

		GlobalProcess.logAnnulationDebug("CASHLESS_REFUND_SEND",
				"documentToRefund=" + pendingCloudAnnulationDocumentToRefund
						+ " card=" + cardCode
						+ " moneyCents=" + pendingCloudAnnulationCashlessMoneyCents
						+ " freeMoneyCents=" + pendingCloudAnnulationCashlessFreeMoneyCents);
		GlobalProcess.logAnnulationDebugLong("CASHLESS_REFUND_SEND_RAW", String.valueOf(dataToSend));
		GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
				url,
				dataToSend,
				"cashless_cloud_annulation_refund",
				activity.getResources().getString(R.string.cashless_cancel_refund_processing),
				Globals.token_fidelier,
				true,
				true);
	}

	/**
	 * Returns the amount to pay in cents, either from the typed value or from the whole pending
	 * total. For example, 7.5 becomes 750.
	 */
	private static long resolveCurrentCashlessAmountCents() {
		String currentVisorNumberString = mi_visor.getCurrentVisorTextValue1();
		// An empty display means the whole pending total is taken
		double amount = currentVisorNumberString.equals("") ? currentSell.getTotal_Pendiente() : mi_visor.getVisorCurrentDoubleNumber1();
		return Math.round(amount * 100D);
	}

}
