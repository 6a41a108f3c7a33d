package pos.bralato;
import DorroRex.AsyncResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.app.R;
import controles.ModalButtonAppearance;
import controles.Tpv;

import functions.DialogFunctions;
import functions.Functions;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalProcess {
    private static String TAG = "GlobalProcess";
    /**
     * Moves the two refund action layouts into actionsLayout side by side with equal weight. They
     * must be children of actionsLayout or have no parent, or addView throws
     * IllegalStateException. Any null argument makes this a no-op.
     */
    private static void configureDocumentSelectionActions(Activity activity,
            LinearLayout actionsLayout,
            LinearLayout refundCashlessLayout,
            LinearLayout refundCardLayout) {
        if (actionsLayout == null || refundCashlessLayout == null || refundCardLayout == null) {
            return;
        }

        // The modern style returns here, so the fixed and stacked legacy layouts below apply only
        // to the legacy style.
        if (Globals.useModernButtonStyle(activity)) {
            actionsLayout.removeAllViews();
            actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
            actionsLayout.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height)
            );
            actionsLayout.setLayoutParams(actionsParams);
            int index = 0;
            for (LinearLayout action : new LinearLayout[]{refundCashlessLayout, refundCardLayout}) {
                LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                );
                // Only the second action gets a left margin, so the gap falls between the two and
                // not before the first.
                if (index > 0) {
                    weightedParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.ui_space_shared_8dp);
                }
                actionsLayout.addView(action, weightedParams);
                action.setPadding(0, 0, 0, 0);
                action.setMinimumHeight(0);
                index++;
            }
            return;
        }

        actionsLayout.removeAllViews();
        actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        actionsLayout.setPadding(0, dp(activity, 10), 0, dp(activity, 4));
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionsLayout.setLayoutParams(actionsParams);
        LinearLayout.LayoutParams cashlessParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        actionsLayout.addView(refundCashlessLayout, cashlessParams);
        // A 12dp-wide, 1px-tall spacer keeps the two weighted actions apart without adding height.
        actionsLayout.addView(new Space(activity), new LinearLayout.LayoutParams(dp(activity, 12), 1));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        actionsLayout.addView(refundCardLayout, cardParams);

        if (useFixedDocumentSelectionActions(activity)) {
            for (LinearLayout action : new LinearLayout[]{refundCashlessLayout, refundCardLayout}) {
                action.setOrientation(LinearLayout.HORIZONTAL);
                action.setGravity(Gravity.CENTER);
                action.setMinimumHeight(dp(activity, 58));
                action.setPadding(dp(activity, 6), dp(activity, 8), dp(activity, 6), dp(activity, 8));
                // The fixed layout relies on child order: child 0 must be a Button and child 1 a
                // TextView, or these casts throw ClassCastException.
                Button button = (Button) action.getChildAt(0);
                button.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
                if (Globals.useModernButtonStyle(activity)) {
                    button.getBackground().mutate().setColorFilter(activity.getResources().getColor(R.color.ui_navigation_text), PorterDuff.Mode.SRC_IN);
                }
                TextView label = (TextView) action.getChildAt(1);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                labelParams.leftMargin = dp(activity, 8);
                label.setLayoutParams(labelParams);
                label.setTextSize(16f);
                label.setMaxLines(2);
                Functions.fitButtonLabel(label);
            }
        } else {
            for (LinearLayout action : new LinearLayout[]{refundCashlessLayout, refundCardLayout}) {
                action.setOrientation(LinearLayout.VERTICAL);
                action.setMinimumHeight(dp(activity, 80));
                action.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10));
                // Button extends TextView, so the Button test must come first; swapped, the icons
                // would get the full-width label params.
                for (int i = 0; i < action.getChildCount(); i++) {
                    View child = action.getChildAt(i);
                    if (child instanceof Button) {
                        child.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
                    } else if (child instanceof TextView) {
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        labelParams.topMargin = dp(activity, 6);
                        child.setLayoutParams(labelParams);
                    }
                }
            }
        }
    }

    /**
     * In the modern style the icon view is hidden, and modernIcon goes to ModalButtonAppearance on
     * the label. In the legacy style modernIcon is drawn as the icon background, and legacyColor
     * colours the label.
     */
    private static void styleDocumentSelectionAction(Activity activity,
             LinearLayout container,
             Button iconView,
             TextView textView,
             int containerBackground,
             int modernIcon,
             int legacyColor) {
        if (container == null || iconView == null || textView == null) {
            return;
        }

        if (Globals.useModernButtonStyle(activity)) {
            container.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
            container.setPadding(0, 0, 0, 0);
            container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            iconView.setVisibility(View.GONE);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            textView.setLayoutParams(textParams);
            textView.setTextColor(activity.getResources().getColor(R.color.ui_navigation_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ui_type_action_17sp));
            textView.setIncludeFontPadding(false);
            ModalButtonAppearance.apply(textView, modernIcon);
            return;
        }

        container.setBackgroundResource(containerBackground);
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        container.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);

        // Edits the existing layout params in place, so iconView must already have params, for
        // example from inflation.
        ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
        iconParams.width = dp(activity, 30);
        iconParams.height = dp(activity, 30);
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(modernIcon);
        if (Globals.useModernButtonStyle(activity) && iconView.getBackground() != null) {
            iconView.getBackground().mutate().setColorFilter(legacyColor, PorterDuff.Mode.SRC_IN);
        }
        iconView.setMinWidth(0);
        iconView.setMinHeight(0);
        iconView.setPadding(0, 0, 0, 0);
        // Removes the default press elevation animation so the icon stays flat.
        iconView.setStateListAnimator(null);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        textParams.leftMargin = dp(activity, 10);
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.CENTER);
        // Without font padding the label centres on the icon's height and not on the font's extra
        // ascent space.
        textView.setIncludeFontPadding(false);
        textView.setTextColor(legacyColor);
        textView.setTextSize(18f);
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example, 10dp at density 2.75 is
     * 27.5, giving 28 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Sets the tpv, year, serial and number from the device and counters, then overwrites tpv,
     * year and number from lastClosedDocumentName when it matches the delivery note pattern.
     */
    private static void initializeLastAlbaranDocumentSelection() {
        Globals.veriFactuDocumentTpvSelected = Functions.mathIntegerFromString(Globals.android_idtpv, 0);
        Globals.veriFactuDocumentYearSelected = Globals.getFormattedYear();
        Globals.veriFactuDocumentSerialSelected = 0;
        // Falls back to the number before noteDocumentNumber, never below 1. For example, 42 gives
        // 41; 1 or null gives 1.
        Globals.veriFactuDocumentNumberSelected = Math.max(
                Globals.noteDocumentNumber == null ? 1L : Globals.noteDocumentNumber - 1L,
                1L
        );

        // Delivery note names look like W<world>T<tpv>ALB<year>-<number>
        String documentName = Globals.lastClosedDocumentName == null ? "" : Globals.lastClosedDocumentName.trim();
        // find() accepts the pattern anywhere in the name, in any letter case. For example,
        // "W3T12ALB2024-57" gives tpv 12, year 2024 and number 57. The world id and serial are not
        // taken from the name, and serial stays 0.
        Matcher matcher = Pattern.compile("W\\d+T(\\d+)ALB(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE).matcher(documentName);
        if (matcher.find()) {
            Globals.veriFactuDocumentTpvSelected = Functions.mathIntegerFromString(matcher.group(1), Globals.veriFactuDocumentTpvSelected);
            Globals.veriFactuDocumentYearSelected = Functions.mathIntegerFromString(matcher.group(2), Globals.veriFactuDocumentYearSelected);
            Globals.veriFactuDocumentNumberSelected = parseLongOrDefault(matcher.group(3), Globals.veriFactuDocumentNumberSelected);
        }
    }

    /**
     * Returns the default for null, blank, non-numeric or out-of-range input. Surrounding spaces
     * are trimmed and a leading sign is accepted.
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException error) {
            return defaultValue;
        }
    }

    public static void showDocumentComplete(TextView textViewTicket) {
        showDocumentComplete(textViewTicket, false);
    }

    /**
     * Delivery notes give W<world>T<tpv>ALB<year>-<number>, the form parsed back in
     * initializeLastAlbaranDocumentSelection; other documents add a serial. With world 3, tpv 12,
     * year 2024, serial 0 and number 57 this gives "W3T12ALB2024-57" or "W3T12S2024-0-57".
     */
    public static void showDocumentComplete(TextView textViewTicket, boolean isDeliveryNote) {
        String text2 = "W" + Globals.android_world_id + "T" + String.valueOf(Globals.veriFactuDocumentTpvSelected);
        if (isDeliveryNote) {
            text2 += "ALB" + String.valueOf(Globals.veriFactuDocumentYearSelected);
        } else {
            text2 += "S" + String.valueOf(Globals.veriFactuDocumentYearSelected) + "-" + String.valueOf(Globals.veriFactuDocumentSerialSelected);
        }

        text2 += "-" + String.valueOf(Globals.veriFactuDocumentNumberSelected);
        textViewTicket.setText(text2);
    }

    public static void processCloudDocumentExistToAnulate(Activity activity, final AsyncResponse asyncResponse, String fileNameFiscalAux) {
        // An empty name shows the error dialog and sends no request. The name must not be null,
        // since equals is called on it.
        if (fileNameFiscalAux.equals("")) {

            String description = activity.getResources().getString(R.string.error_anulando_documento_description);
            String titulo_dialog = activity.getResources().getString(R.string.error_anulando_documento_title);
            DialogFunctions.InfoDialog(activity, titulo_dialog, description);

        } else {
            JSONObject params3 = new JSONObject();
            try {
                params3.put("functionName", "getVeriFactuDocumentExist");
                params3.put("documentName", fileNameFiscalAux);
                String processTpvFunction = Globals.serverUrl + Globals.serverApiProcessTpvFunction;
                sendAsyncUrlDataToCloud(activity, asyncResponse, processTpvFunction, params3, "getVeriFactuDocumentExist",
                        activity.getResources().getString(R.string.search_document_exist) + " " + Globals.lineas_enviadas, Globals.android_virtuapos_string, true, true);
            } catch (JSONException ex) {
                // On failure only the stack trace is printed; no request is sent and asyncResponse
                // is never called.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the annulation confirmation for a document the server reports as existing, or an error
     * dialog when it reports an error.
     */
    public static void processConfirmAnulateExistingDocument(Activity activity, final AsyncResponse asyncResponse, String output) {
        AppLog.d(TAG, "getVeriFactuDocumentExist Confirm: ");
        logAnnulationDebugLong("GET_EXIST_RAW", output);
        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(output);
            logAnnulationDebug("GET_EXIST_KEYS", String.valueOf(jsonRoot.names()));
            boolean error = jsonRoot.has("error");
            // A response without an "error" key shows no dialog at all; only the final log line
            // runs.
            if (error) {
                // org.json accepts a boolean or the strings "true"/"false" here; any other value
                // throws and ends as a RuntimeException below.
                error = jsonRoot.getBoolean("error");
                if (!error) {
                    AppLog.d(TAG, "getVeriFactuDocumentExist EXISTE: ");
                    logAnnulationDebug("GET_EXIST_SUMMARY", "error=false documentName=" + jsonRoot.optString("documentName", "")
                            + " need_payment_raw=" + jsonRoot.optString("need_payment", "")
                            + " need_cashless_money_cents_raw=" + jsonRoot.optString("need_cashless_money_cents", "")
                            + " need_cashless_free_money_cents_raw=" + jsonRoot.optString("need_cashless_free_money_cents", "")
                            + " need_cashless_money_raw=" + jsonRoot.optString("need_cashless_money", "")
                            + " need_cashless_free_money_raw=" + jsonRoot.optString("need_cashless_free_money", "")
                            + " originVeriFactuTotal=" + jsonRoot.optString("originVeriFactuTotal", "")
                            + " veriFactuTotal=" + jsonRoot.optString("veriFactuTotal", "")
                            + " has_fdp=" + jsonRoot.has("fdp")
                            + " has_payments=" + jsonRoot.has("payments")
                            + " has_cashless=" + jsonRoot.has("cashless")
                            + " has_qr=" + jsonRoot.has("qr"));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
                    View layoutDialog = activity.getLayoutInflater().inflate(R.layout.dialog_comfirm_anulation, null);
                    dialogBuilder.setView(layoutDialog);
                    final AlertDialog dialog = dialogBuilder.create();
                    TextView textViewDocument = layoutDialog.findViewById(R.id.textViewDocument);
                    TextView textViewDocumentTotal = layoutDialog.findViewById(R.id.textViewDocumentTotal);
                    TextView textViewDocumentIso = layoutDialog.findViewById(R.id.textViewDocumentIso);
                    TextView textViewRefundPayment = layoutDialog.findViewById(R.id.textViewRefundPayment);
                    LinearLayout layoutLegacyRefundPayment = layoutDialog.findViewById(R.id.layoutLegacyRefundPayment);
                    LinearLayout layoutCloudRefundActions = layoutDialog.findViewById(R.id.layoutCloudRefundActions);
                    LinearLayout layoutCashlessRefundAction = layoutDialog.findViewById(R.id.layoutCashlessRefundAction);
                    LinearLayout layoutCardRefundAction = layoutDialog.findViewById(R.id.layoutCardRefundAction);
                    TextView textViewCashlessRefundDetails = layoutDialog.findViewById(R.id.textViewCashlessRefundDetails);
                    TextView textViewCardRefundDetails = layoutDialog.findViewById(R.id.textViewCardRefundDetails);
                    Button buttonRefundCashless = layoutDialog.findViewById(R.id.buttonRefundCashless);
                    Button buttonRefundCard = layoutDialog.findViewById(R.id.buttonRefundCard);
                    Button buttonConfirm = layoutDialog.findViewById(R.id.buttonConfirm);
                    Button buttonCancel = layoutDialog.findViewById(R.id.ButtonCancel);

                    final JSONObject data = jsonRoot;
                    // documentName, originVeriFactuTotal and originVeriFactuIsoDate are required;
                    // a missing key throws before the dialog is shown.
                    final String documentName = jsonRoot.getString("documentName");

                    textViewDocument.setText(documentName);
                    textViewDocumentTotal.setText(jsonRoot.getString("originVeriFactuTotal"));
                    textViewDocumentIso.setText(jsonRoot.getString("originVeriFactuIsoDate"));

                    final double needPaymentAmount = getNeedPaymentAmount(jsonRoot);
                    final long needCashlessMoneyCents = getCashlessRefundCents(jsonRoot, "need_cashless_money_cents", "need_cashless_money");
                    final long needCashlessFreeMoneyCents = getCashlessRefundCents(jsonRoot, "need_cashless_free_money_cents", "need_cashless_free_money");
                    final boolean hasCashlessRefund = hasCashlessRefund(needCashlessMoneyCents, needCashlessFreeMoneyCents);
                    final boolean useCloudRefundActions = Globals.versionCloudConnected;

                    // Runs before the refund-done flags are read below, so those reads see the
                    // record this call keeps for the document; keep the order.
                    if (useCloudRefundActions) {
                        ensurePendingCloudAnnulationRefundProcess(output, jsonRoot, needPaymentAmount, needCashlessMoneyCents, needCashlessFreeMoneyCents);
                    }

                    final boolean cashlessRefundDone = isPendingCloudAnnulationCashlessRefundDone(documentName);
                    final boolean cardRefundDone = isPendingCloudAnnulationCardRefundDone(documentName);

                    logAnnulationDebug("GET_EXIST_DECISION", "documentName=" + documentName
                            + " needPaymentAmount=" + needPaymentAmount
                            + " needCashlessMoneyCents=" + needCashlessMoneyCents
                            + " needCashlessFreeMoneyCents=" + needCashlessFreeMoneyCents
                            + " useCloudRefundActions=" + useCloudRefundActions
                            + " cardRefundDone=" + cardRefundDone
                            + " cashlessRefundDone=" + cashlessRefundDone
                            + " willAskCardRefund=" + (needPaymentAmount > 0d)
                            + " willAskCashlessRefund=" + hasCashlessRefund);

                    // Cloud mode shows one action per refund that has an amount. A refund already
                    // done keeps its row but its button is disabled and relabelled. Legacy mode
                    // shows only a text summary.
                    if (useCloudRefundActions) {
                        layoutLegacyRefundPayment.setVisibility(View.GONE);
                        boolean hasAnyRefund = (needPaymentAmount > 0d || hasCashlessRefund);
                        layoutCloudRefundActions.setVisibility(hasAnyRefund ? View.VISIBLE : View.GONE);
                        layoutCashlessRefundAction.setVisibility(hasCashlessRefund ? View.VISIBLE : View.GONE);
                        layoutCardRefundAction.setVisibility(needPaymentAmount > 0d ? View.VISIBLE : View.GONE);
                        textViewCashlessRefundDetails.setText(buildCashlessRefundDetailsText(needCashlessMoneyCents, needCashlessFreeMoneyCents, cashlessRefundDone));
                        textViewCardRefundDetails.setText(buildCardRefundDetailsText(needPaymentAmount, cardRefundDone));
                        buttonRefundCashless.setEnabled(!cashlessRefundDone);
                        buttonRefundCashless.setText(cashlessRefundDone ? R.string.refunded_action : R.string.refund_action);
                        buttonRefundCard.setEnabled(!cardRefundDone);
                        buttonRefundCard.setText(cardRefundDone ? R.string.refunded_action : R.string.refund_action);
                    } else {
                        layoutLegacyRefundPayment.setVisibility(View.VISIBLE);
                        layoutCloudRefundActions.setVisibility(View.GONE);
                        if (needPaymentAmount > 0d || hasCashlessRefund) {
                            textViewRefundPayment.setText(buildRefundSummaryText(needPaymentAmount, needCashlessMoneyCents, needCashlessFreeMoneyCents));
                        } else {
                            textViewRefundPayment.setText("");
                        }
                    }

                    buttonCancel.setVisibility(View.VISIBLE);
                    buttonConfirm.setVisibility(View.VISIBLE);
                    applyDocumentAnnulationDialogStyle(activity, layoutDialog, buttonCancel, buttonConfirm, buttonRefundCashless, buttonRefundCard);

                    buttonRefundCashless.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                logAnnulationDebug("REFUND_DIALOG_CASHLESS_CLICK", "documentName=" + data.optString("documentName", "")
                                        + " needCashlessMoneyCents=" + needCashlessMoneyCents
                                        + " needCashlessFreeMoneyCents=" + needCashlessFreeMoneyCents
                                        + " nextCardRefundAmount=0");
                                // Closed before the refund starts so the dialog does not stay over
                                // the refund flow.
                                dialog.dismiss();
                                // The cashless refund is started with a card amount of 0, so no
                                // card refund follows from this click.
                                startCloudAnnulationCashlessRefund(data, needCashlessMoneyCents, needCashlessFreeMoneyCents, 0d);
                            } catch (JSONException error) {
                                throw new RuntimeException(error);
                            }
                        }
                    });

                    buttonRefundCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                logAnnulationDebug("REFUND_DIALOG_CARD_CLICK", "documentName=" + data.optString("documentName", "")
                                        + " needPaymentAmount=" + needPaymentAmount
                                        + " cashlessPending=" + (hasCashlessRefund && !cashlessRefundDone));
                                dialog.dismiss();
                                startCloudAnnulationCardRefund(data, needPaymentAmount);
                            } catch (JSONException error) {
                                throw new RuntimeException(error);
                            }
                        }
                    });

                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    buttonConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Uses the amounts and done flags captured when the dialog opened,
                                // not values read again on click.
                                boolean hasPendingRefunds = hasPendingRefundsBeforeManualAnnulation(
                                        useCloudRefundActions, needPaymentAmount, cardRefundDone, hasCashlessRefund, cashlessRefundDone);

                                logAnnulationDebug("CONFIRM_CLICK", "documentName=" + data.optString("documentName", "")
                                        + " needPaymentAmount=" + needPaymentAmount
                                        + " needCashlessMoneyCents=" + needCashlessMoneyCents
                                        + " needCashlessFreeMoneyCents=" + needCashlessFreeMoneyCents
                                        + " branch=manual_confirm_cancel"
                                        + " cardRefundDone=" + cardRefundDone
                                        + " cashlessRefundDone=" + cashlessRefundDone
                                        + " hasPendingRefunds=" + hasPendingRefunds);
                                // With refunds still pending, the dialog is handed to a second
                                // confirmation and left open instead of being dismissed.
                                if (hasPendingRefunds) {
                                    showManualAnnulationWithoutRefundsConfirm(activity, dialog, data);
                                    return;
                                }
                                // Dismissed only after the manual annulation call returns, so a
                                // JSONException leaves the dialog open.
                                processCloudAnnulationManualConfirm(data);
                                dialog.dismiss();
                            } catch (JSONException error) {
                                throw new RuntimeException(error);
                            }
                        }
                    });

                    DialogFunctions.showStyledDialog(dialog);
                } else {
                    logAnnulationDebug("GET_EXIST_SUMMARY", "error=true description=" + jsonRoot.optString("description", "")
                            + " rawStatus=" + jsonRoot.optString("status", ""));
                    // Error dialogs are shown on Tpv.activity, not on the activity passed in.
                    if (jsonRoot.has("description")) {
                        DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), jsonRoot.getString("description"));
                    } else {
                        DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), Tpv.activity.getResources().getString(R.string.error_anulando_documento_not_found_description));
                    }
                    AppLog.d(TAG, "getVeriFactuDocumentExist NO EXISTE: ");
                }
            }
        } catch (JSONException e) {
            // Malformed JSON or a missing required key surfaces as an unchecked exception, and the
            // final log line is skipped.
            throw new RuntimeException(e);
        }
        AppLog.d(TAG, "configureAndActivateCardPaymentCGP");
    }

}
