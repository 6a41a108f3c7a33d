package pos.bralato;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.R;
import controles.Tpv;
import belriNix.Money;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.testcontrol.TestModalRegistry;

public class GlobalProcess {
    private static String TAG = "GlobalProcess";
    private static String pendingCloudAnnulationRefundJsonOutput = "";
    private static String pendingCloudAnnulationRefundDocumentName = "";
    private static String pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
    private static double pendingCloudAnnulationRefundCardAmount = 0.0D;
    private static long pendingCloudAnnulationRefundCashlessMoneyCents = 0L;
    private static long pendingCloudAnnulationRefundCashlessFreeMoneyCents = 0L;
    private static boolean pendingCloudAnnulationRefundCardDone = false;
    private static boolean pendingCloudAnnulationRefundCashlessDone = false;
    private static boolean pendingCloudAnnulationRefundProcessActive = false;

    /* ========================= DOCUMENT ANNULATION DIALOGS = */

    public static void showDocumentAnnulationPreview(Activity activity) {
        // Vista previa del dialogo de anulación con textos de ejemplo; no ejecuta devoluciones ni anula.
        View viewGroup = activity.getLayoutInflater().inflate(R.layout.dialog_comfirm_anulation, null, false);
        TextView mi_textViewDocumentX = viewGroup.findViewById(R.id.textViewDocument);
        TextView mi_textViewDocumentTotalX = viewGroup.findViewById(R.id.textViewDocumentTotal);
        TextView mi_textViewDocumentIsoDateX = viewGroup.findViewById(R.id.textViewDocumentIso);
        LinearLayout mi_layoutLegacyRefundPaymentX = viewGroup.findViewById(R.id.layoutLegacyRefundPayment);
        LinearLayout mi_layoutCloudRefundActionsX = viewGroup.findViewById(R.id.layoutCloudRefundActions);
        LinearLayout mi_layoutCashlessRefundActionX = viewGroup.findViewById(R.id.layoutCashlessRefundAction);
        LinearLayout mi_layoutCardRefundActionX = viewGroup.findViewById(R.id.layoutCardRefundAction);
        TextView mi_textViewCashlessRefundDetailsX = viewGroup.findViewById(R.id.textViewCashlessRefundDetails);
        TextView mi_textViewCardRefundDetailsX = viewGroup.findViewById(R.id.textViewCardRefundDetails);
        Button mi_buttonRefundCashlessX = viewGroup.findViewById(R.id.buttonRefundCashless);
        Button mi_buttonRefundCardX = viewGroup.findViewById(R.id.buttonRefundCard);
        Button mi_ButtonCancelX = viewGroup.findViewById(R.id.ButtonCancel);
        Button mi_buttonConfirmSaleX = viewGroup.findViewById(R.id.buttonConfirm);

        mi_textViewDocumentX.setText(R.string.preview_document_id_2026);
        mi_textViewDocumentTotalX.setText(R.string.preview_sale_total);
        mi_textViewDocumentIsoDateX.setText(R.string.preview_sale_date);
        // The preview always shows the cloud layout with both refund actions and hides the legacy
        // refund panel.
        mi_layoutLegacyRefundPaymentX.setVisibility(View.GONE);
        mi_layoutCloudRefundActionsX.setVisibility(View.VISIBLE);
        mi_layoutCashlessRefundActionX.setVisibility(View.VISIBLE);
        mi_layoutCardRefundActionX.setVisibility(View.VISIBLE);
        mi_textViewCashlessRefundDetailsX.setText(R.string.preview_cashless_refund_details);
        mi_textViewCardRefundDetailsX.setText(R.string.preview_card_refund_details);
        // Styling is applied before the dialog is created so the chosen theme is in place when it
        // is shown.
        applyDocumentAnnulationDialogStyle(activity, viewGroup, mi_ButtonCancelX, mi_buttonConfirmSaleX,
                mi_buttonRefundCashlessX, mi_buttonRefundCardX);

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(viewGroup)
                .create();
        // Neither back nor touching outside can close the preview, so it ends only through its
        // buttons.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Preview buttons only show toasts; no refund or annulation runs from this dialog.
        mi_buttonRefundCashlessX.setOnClickListener(clickedView -> DialogFunctions.showToast(activity, R.string.preview_cashless_refund_not_run));
        mi_buttonRefundCardX.setOnClickListener(clickedView -> DialogFunctions.showToast(activity, R.string.preview_card_refund_not_run));
        mi_ButtonCancelX.setOnClickListener(clickedView -> alertDialog.dismiss());
        mi_buttonConfirmSaleX.setOnClickListener(clickedView -> {
            alertDialog.dismiss();
            DialogFunctions.showToast(activity, R.string.preview_document_not_cancelled);
        });
        // Registers the confirm and cancel buttons for test control, and clears them on any
        // dismiss so no stale buttons stay registered.
        TestModalRegistry.register("document_annulation", mi_buttonConfirmSaleX, null, mi_ButtonCancelX);
        alertDialog.setOnDismissListener(dialog -> TestModalRegistry.clear("document_annulation"));
        DialogFunctions.showStyledDialog(alertDialog);
    }

    private static void applyDocumentAnnulationDialogStyle(Activity activity,
                                                           View root,
                                                           Button cancelButton,
                                                           Button confirmButton,
                                                           Button cashlessButton,
                                                           Button cardButton) {
        // Este bloque aplica los fondos e iconos del tema moderno o clásico al dialogo de anulación.
        boolean isModernTheme = Globals.useModernButtonStyle(activity);
        LinearLayout root_layout = root.findViewById(R.id.annulationDialogRoot);
        LinearLayout header_layout = root.findViewById(R.id.annulationDialogHeader);
        LinearLayout document_layout = root.findViewById(R.id.annulationDocumentPanel);
        LinearLayout legacy_refund_layout = root.findViewById(R.id.layoutLegacyRefundPayment);
        LinearLayout cashless_refund_layout = root.findViewById(R.id.layoutCashlessRefundAction);
        LinearLayout card_refund_layout = root.findViewById(R.id.layoutCardRefundAction);
        TextView title = root.findViewById(R.id.annulationDialogTitle);

        // The same summary background is shared by the document panel and all three refund panels.
        root_layout.setBackgroundResource(isModernTheme ? R.drawable.modern_kitchen_modal_bg : R.drawable.dialog_question_panel);
        header_layout.setBackgroundResource(isModernTheme ? R.drawable.modern_kitchen_header_bg : R.drawable.dialog_question_title_bg);
        int summaryBackground = isModernTheme ? R.drawable.modern_kitchen_item_bg : R.drawable.dialog_form_field_bg;
        document_layout.setBackgroundResource(summaryBackground);
        legacy_refund_layout.setBackgroundResource(summaryBackground);
        cashless_refund_layout.setBackgroundResource(summaryBackground);
        card_refund_layout.setBackgroundResource(summaryBackground);

        title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        if (isModernTheme) {
            stylePaymentSelectionCancel(activity, cancelButton, R.drawable.config_screen_action_secondary,
                    R.drawable.modern_fn_cancelar,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 24);
            stylePaymentSelectionCancel(activity, confirmButton, R.drawable.config_screen_action_primary,
                    R.drawable.modern_confirm_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 24);
            stylePaymentSelectionCancel(activity, cashlessButton, R.drawable.config_screen_action_primary,
                    R.drawable.modern_cashless_refund_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 0, 22);
            stylePaymentSelectionCancel(activity, cardButton, R.drawable.config_screen_action_primary,
                    R.drawable.modern_fn_creditcard,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 22);
            // Returns so the classic styling below does not overwrite the modern one.
            return;
        }

        int iconColor = activity.getResources().getColor(R.color.colorGlobalTitleText);
        stylePaymentSelectionCancel(activity, cancelButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_cancel_icon, iconColor, 0, 28);
        stylePaymentSelectionCancel(activity, confirmButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_confirm_icon, iconColor, 0, 28);
        stylePaymentSelectionCancel(activity, cashlessButton, R.drawable.classic_bottom_action_button,
                R.drawable.cashless_nfc_contactless, iconColor, 0, 24);
        stylePaymentSelectionCancel(activity, cardButton, R.drawable.classic_bottom_action_button,
                R.drawable.creditcard, iconColor, 0, 24);
    }

    /**
     * Confirming runs the annulation with whatever card authorization is pending, then dismisses
     * the parent dialog. If the annulation throws, the parent dialog stays open and the error is
     * rethrown unchecked. Declining only logs; nothing is annulled.
     */
    private static void showManualAnnulationWithoutRefundsConfirm(Activity activity,
                                                                  AlertDialog alertDialog,
                                                                  JSONObject jsonObject) {
        // Este bloque obliga a confirmar explicitamente la anulación cloud sin devoluciones detectadas.
        DialogFunctions.askQuestionWithCallback(
                activity,
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_title),
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_message),
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_yes),
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_no),
                () -> {
                    try {
                        logAnnulationDebug("CONFIRM_WITHOUT_REFUNDS_ACCEPTED",
                                "documentName=" + jsonObject.optString("documentName", ""));
                        processCloudAnnulationManualConfirm(jsonObject);
                        alertDialog.dismiss();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> logAnnulationDebug("CONFIRM_WITHOUT_REFUNDS_CANCELLED",
                        "documentName=" + jsonObject.optString("documentName", "")));
    }

    /**
     * A missing, null or negative need_payment counts as 0. A value that cannot be read as a
     * number also gives 0 through optDouble.
     */
    private static double getNeedPaymentAmount(JSONObject jsonObject) {
        // Este bloque lee need_payment; si falta, es null o negativo cuenta como 0.
        if (jsonObject == null || !jsonObject.has("need_payment") || jsonObject.isNull("need_payment")) {
            return 0.0D;
        }
        return Math.max(0.0D, jsonObject.optDouble("need_payment", 0.0D));
    }

    /**
     * Keeps the done flags and the saved card authorization only while the same document is still
     * active. A repeat call for that document then does not lose finished refunds. A different
     * document, or no active process, starts fresh. The process only becomes active if there is a
     * card amount or a cashless amount. With nothing to refund it stays inactive, and both
     * finished callbacks then return false.
     */
    private static void ensurePendingCloudAnnulationRefundProcess(String jsonOutput,
                                                                  JSONObject jsonObject,
                                                                  double cardRefundAmount,
                                                                  long cashlessRefundCents,
                                                                  long freeCashlessRefundCents) {
        // Este bloque mantiene el estado de devoluciones pendientes del documento entre llamadas.
        String documentName = jsonObject.optString("documentName", "");
        boolean sameProcess = pendingCloudAnnulationRefundProcessActive
                && pendingCloudAnnulationRefundDocumentName.equals(documentName);
        if (!sameProcess) {
            pendingCloudAnnulationRefundProcessActive = cardRefundAmount > 0.0D || hasCashlessRefund(cashlessRefundCents, freeCashlessRefundCents);
            pendingCloudAnnulationRefundDocumentName = documentName;
            pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
            pendingCloudAnnulationRefundCardDone = false;
            pendingCloudAnnulationRefundCashlessDone = false;
        }
        // Amounts and the JSON output are always overwritten, even for the same document. A null
        // output is stored as an empty string, which cannot be parsed later.
        pendingCloudAnnulationRefundJsonOutput = jsonOutput == null ? "" : jsonOutput;
        pendingCloudAnnulationRefundCardAmount = cardRefundAmount;
        pendingCloudAnnulationRefundCashlessMoneyCents = cashlessRefundCents;
        pendingCloudAnnulationRefundCashlessFreeMoneyCents = freeCashlessRefundCents;
        // A refund that is no longer required cannot stay marked as done.
        if (cardRefundAmount <= 0.0D) pendingCloudAnnulationRefundCardDone = false;
        if (!hasCashlessRefund(cashlessRefundCents, freeCashlessRefundCents)) pendingCloudAnnulationRefundCashlessDone = false;
        logAnnulationDebug("REFUND_PROCESS_STATE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " active=" + pendingCloudAnnulationRefundProcessActive
                        + " sameProcess=" + sameProcess
                        + " cardAmount=" + pendingCloudAnnulationRefundCardAmount
                        + " cashlessMoneyCents=" + pendingCloudAnnulationRefundCashlessMoneyCents
                        + " cashlessFreeMoneyCents=" + pendingCloudAnnulationRefundCashlessFreeMoneyCents
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
    }

    public static void clearPendingCloudAnnulationRefundProgress() {
        logAnnulationDebug("REFUND_PROCESS_CLEAR",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " active=" + pendingCloudAnnulationRefundProcessActive);
        pendingCloudAnnulationRefundProcessActive = false;
        pendingCloudAnnulationRefundJsonOutput = "";
        pendingCloudAnnulationRefundDocumentName = "";
        pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
        pendingCloudAnnulationRefundCardAmount = 0.0D;
        pendingCloudAnnulationRefundCashlessMoneyCents = 0L;
        pendingCloudAnnulationRefundCashlessFreeMoneyCents = 0L;
        pendingCloudAnnulationRefundCardDone = false;
        pendingCloudAnnulationRefundCashlessDone = false;
    }

    private static boolean isPendingCloudAnnulationCashlessRefundDone(String documentName) {
        // Este bloque evita volver a pedir cashless cuando ya acabó en el flujo actual.
        return pendingCloudAnnulationRefundProcessActive
                && pendingCloudAnnulationRefundDocumentName.equals(documentName)
                && pendingCloudAnnulationRefundCashlessDone;
    }

    private static boolean isPendingCloudAnnulationCardRefundDone(String documentName) {
        // Este bloque evita volver a pedir tarjeta cuando ya se guardó autorización en el flujo actual.
        return pendingCloudAnnulationRefundProcessActive
                && pendingCloudAnnulationRefundDocumentName.equals(documentName)
                && pendingCloudAnnulationRefundCardDone;
    }

    /**
     * Returns false when the callback does not belong to the active document, leaving it to the
     * caller. The done flag is set before continuing because the next step reads it to decide what
     * is still pending.
     */
    public static boolean processCloudAnnulationCashlessRefundFinishedIfNeeded(String cloudDocumentName) {
        // Este bloque marca el cashless como devuelto y continúa la cadena de devoluciones.
        if (!isPendingCloudAnnulationRefundForDocument(cloudDocumentName)) return false;
        pendingCloudAnnulationRefundCashlessDone = true;
        logAnnulationDebug("REFUND_PROCESS_CASHLESS_DONE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
        continuePendingCloudAnnulationAfterRefund();
        return true;
    }

    public static boolean processCloudAnnulationCardRefundFinishedIfNeeded(String cloudDocumentName,
                                                                           String jsonPaymentTarjetaAut) {
        // Este bloque guarda la autorización de tarjeta y continúa la cadena de devoluciones.
        if (!isPendingCloudAnnulationRefundForDocument(cloudDocumentName)) return false;
        // Set before continuing for the same reason as the cashless flag. A null authorization is
        // kept as an empty string.
        pendingCloudAnnulationRefundCardDone = true;
        pendingCloudAnnulationRefundJsonPaymentTarjetaAut = jsonPaymentTarjetaAut == null ? "" : jsonPaymentTarjetaAut;
        logAnnulationDebug("REFUND_PROCESS_CARD_DONE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " jsonPaymentLen=" + pendingCloudAnnulationRefundJsonPaymentTarjetaAut.length()
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
        continuePendingCloudAnnulationAfterRefund();
        return true;
    }

    /**
     * Rejects null and empty names, so a callback without a name never matches even when the
     * stored name is also empty. A name from another document also fails the match, so a late
     * callback cannot advance the current one.
     */
    private static boolean isPendingCloudAnnulationRefundForDocument(String cloudDocumentName) {
        // Este bloque evita mezclar el callback tardío de un documento anterior con el actual.
        return pendingCloudAnnulationRefundProcessActive
                && cloudDocumentName != null
                && !cloudDocumentName.equals("")
                && pendingCloudAnnulationRefundDocumentName.equals(cloudDocumentName);
    }

    /**
     * Runs after each finished refund. If any required refund is still open, it re-enters
     * processConfirmAnulateExistingDocument with the saved JSON output. Only when nothing is
     * pending does it go on to annul the document. A refund counts as required only when its
     * amount is above zero.
     */
    private static void continuePendingCloudAnnulationAfterRefund() {
        // Este bloque decide el siguiente paso real una vez terminado un refund pendiente.
        boolean cardPending = pendingCloudAnnulationRefundCardAmount > 0.0D && !pendingCloudAnnulationRefundCardDone;
        boolean cashlessPending = hasCashlessRefund(pendingCloudAnnulationRefundCashlessMoneyCents,
                pendingCloudAnnulationRefundCashlessFreeMoneyCents)
                && !pendingCloudAnnulationRefundCashlessDone;
        logAnnulationDebug("REFUND_PROCESS_CONTINUE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " cardPending=" + cardPending
                        + " cashlessPending=" + cashlessPending
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
        if (cardPending || cashlessPending) {
            processConfirmAnulateExistingDocument(Tpv.activity, Tpv.delegate, pendingCloudAnnulationRefundJsonOutput);
            return;
        }
        try {
            processCloudAnnulationManualConfirm(getPendingCloudAnnulationRefundJsonObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An empty or malformed saved output throws an unchecked exception rather than returning null.
     */
    private static JSONObject getPendingCloudAnnulationRefundJsonObject() {
        // Este bloque parsea el JSON guardado para llamar a processAnulateExistingDocument al final de la cadena.
        try {
            return new JSONObject(pendingCloudAnnulationRefundJsonOutput);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the saved card authorization before clearing the pending state, because the clear
     * empties it. Moving the clear above this line would send an empty authorization. When no
     * process is active the authorization is always empty. getString throws JSONException if
     * documentName, veriFactuTotal or veriFactuTotalQuote is missing.
     */
    private static void processCloudAnnulationManualConfirm(JSONObject jsonObject) throws JSONException {
        // Este bloque pasa la autorización de tarjeta guardada a la anulación del documento y limpia el estado pendiente.
        String jsonPaymentTarjetaAut = pendingCloudAnnulationRefundProcessActive
                ? pendingCloudAnnulationRefundJsonPaymentTarjetaAut
                : "";
        logAnnulationDebug("REFUND_PROCESS_MANUAL_CONFIRM",
                "documentName=" + jsonObject.optString("documentName", "")
                        + " cardRequired=" + (pendingCloudAnnulationRefundCardAmount > 0.0D)
                        + " cashlessRequired=" + hasCashlessRefund(pendingCloudAnnulationRefundCashlessMoneyCents,
                        pendingCloudAnnulationRefundCashlessFreeMoneyCents)
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone
                        + " jsonPaymentLen=" + jsonPaymentTarjetaAut.length());
        // Clearing before processAnulateExistingDocument means late refund callbacks for this
        // document no longer match and return false.
        clearPendingCloudAnnulationRefundProgress();
        processAnulateExistingDocument(
                Tpv.activity,
                Tpv.delegate,
                jsonObject.getString("documentName"),
                jsonPaymentTarjetaAut,
                jsonObject.getString("veriFactuTotal"),
                jsonObject.getString("veriFactuTotalQuote")
        );
    }

    /**
     * The display shows the cashless detail with the status always pending, since the refund has
     * only just started.
     */
    private static void startCloudAnnulationCashlessRefund(JSONObject jsonObject,
                                                           long cashlessRefundCents,
                                                           long freeCashlessRefundCents,
                                                           double needPaymentAmount) throws JSONException {
        // Este bloque muestra el aviso en el visor y arranca la devolución cashless.
        Tpv.mi_visor.Cadena_Visor(
                Tpv.activity.getString(R.string.cashless_refund_required),
                buildCashlessRefundDetailsText(cashlessRefundCents, freeCashlessRefundCents, false)
        );
        AppLog.d(TAG, "getVeriFactuDocumentExist EXISTE:  detectado cashless a devolver");
        Tpv.Iniciar_Visor_Hora_Activar(false);
        Tpv.startCloudAnnulationCashlessRefund(
                jsonObject.getString("documentName"),
                cashlessRefundCents,
                freeCashlessRefundCents,
                needPaymentAmount,
                jsonObject.getString("veriFactuTotal"),
                jsonObject.getString("veriFactuTotalQuote")
        );
    }

    /**
     * The display shows the need_payment amount, which is also the amount passed to the refund
     * selection dialog.
     */
    private static void startCloudAnnulationCardRefund(JSONObject jsonObject,
                                                       double needPaymentAmount) throws JSONException {
        // Este bloque muestra el aviso en el visor y abre el dialogo de devolución de tarjeta.
        Tpv.mi_visor.Cadena_Visor(Tpv.activity.getResources().getString(R.string.devolucion_tarjeta_necesaria),
                formatRefundAmount(needPaymentAmount));
        AppLog.d(TAG, "getVeriFactuDocumentExist EXISTE:  detectado pago a devolver");
        Tpv.Iniciar_Visor_Hora_Activar(false);
        showRefundSelectionDialog(Tpv.activity, jsonObject.getString("documentName"), needPaymentAmount,
                jsonObject.getString("veriFactuTotal"), jsonObject.getString("veriFactuTotalQuote"));
    }

    /**
     * A missing, null, empty or negative cents value falls back to the decimal amount key,
     * multiplied by 100 and rounded. For example, an amount of "3.5" gives 350 cents. Negative
     * results from either source become 0.
     */
    private static long getCashlessRefundCents(JSONObject jsonObject, String centsKey, String amountKey) {
        // Este bloque lee cents cloud y mantiene compatibilidad si el backend manda importe decimal.
        long cents = optLongFromJson(jsonObject, centsKey, -1L);
        if (cents >= 0L) {
            return Math.max(0L, cents);
        }
        return Math.max(0L, Math.round(optDoubleFromJson(jsonObject, amountKey, 0.0D) * 100.0D));
    }

    /**
     * Numbers are rounded, so 12.6 gives 13. Integer text such as "42" is parsed directly. Other
     * text goes through Money.parseOrDefault and is rounded at the same scale as the text, not
     * converted to cents. Missing, null or blank values return the fallback unchanged.
     */
    private static long optLongFromJson(JSONObject jsonObject, String key, long fallback) {
        // Este bloque acepta número o texto; si el texto no es entero lo interpreta como importe y lo redondea.
        if (jsonObject == null || key == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return fallback;
        }
        Object value = jsonObject.opt(key);
        if (value instanceof Number) {
            return Math.round(((Number) value).doubleValue());
        }
        String text = String.valueOf(value).trim();
        if (text.equals("")) {
            return fallback;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return Math.round(Money.parseOrDefault(text, fallback));
        }
    }

    /**
     * Unlike optLongFromJson, values are not rounded here.
     */
    private static double optDoubleFromJson(JSONObject jsonObject, String key, double fallback) {
        // Este bloque devuelve el valor por defecto cuando falta la clave, llega null o vacío; acepta número o texto decimal.
        if (jsonObject == null || key == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return fallback;
        }
        Object value = jsonObject.opt(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = String.valueOf(value).trim();
        if (text.equals("")) {
            return fallback;
        }
        return Money.parseOrDefault(text, fallback);
    }

    private static String buildCashlessRefundDetailsText(long cashlessRefundCents,
                                                         long freeCashlessRefundCents,
                                                         boolean refunded) {
        // Este bloque prepara el texto de detalle de la devolución cashless.
        return "Dinero=" + formatRefundCents(cashlessRefundCents)
                + "\nRegalado=" + formatRefundCents(freeCashlessRefundCents)
                + "\nEstado=" + (refunded ? "Devuelto" : "Pendiente");
    }

    private static String buildCardRefundDetailsText(double cardRefundAmount, boolean completed) {
        // Este bloque prepara el texto de detalle de la devolución de tarjeta.
        return "Importe=" + formatRefundAmount(cardRefundAmount)
                + "\nEstado=" + (completed ? "Devuelto" : "Pendiente");
    }

    /**
     * Divides by 100, so 1250 cents is shown as 12.50.
     */
    private static String formatRefundCents(long cents) {
        // Este bloque muestra importes cashless como euros para el operario.
        return formatRefundAmount(cents / 100.0D);
    }

    /**
     * Uses the device locale, so the decimal separator may be a comma, as in "12,50".
     */
    private static String formatRefundAmount(double amount) {
        // Este bloque formatea el importe con dos decimales.
        return String.format(Locale.getDefault(), "%.2f", amount);
    }

    /**
     * Lists only amounts above zero, in the order card, real cashless, gift cashless. With nothing
     * to refund it returns an empty string. For example, a card amount of 12.5 and 300 gift cents
     * give "Tarjeta aut: 12.50" and "Cashless regalo: 3.00" on two lines.
     */
    private static String buildRefundSummaryText(double cardAmount, long realCashlessCents, long freeCashlessCents) {
        // Este bloque resume solo las devoluciones que existen realmente en el documento.
        List<String> lines = new ArrayList<>();
        if (cardAmount > 0.0D) {
            lines.add("Tarjeta aut: " + formatRefundAmount(cardAmount));
        }
        if (realCashlessCents > 0L) {
            lines.add("Cashless real: " + formatRefundCents(realCashlessCents));
        }
        if (freeCashlessCents > 0L) {
            lines.add("Cashless regalo: " + formatRefundCents(freeCashlessCents));
        }
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                summary.append("\n");
            }
            summary.append(lines.get(i));
        }
        return summary.toString();
    }

    /**
     * Matches "ALB" anywhere in the name, ignoring case. Locale.ROOT keeps the upper-casing the
     * same on every device locale.
     */
    private static boolean isAlbaranDocumentName(String documentName) {
        // Este bloque detecta albaranes por contener "ALB" en el nombre del documento.
        return documentName != null && documentName.toUpperCase(Locale.ROOT).contains("ALB");
    }
}
