package pos.bralato;
import DorroRex.AsyncResponse;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.improuter.ImpRouterConfigSync;
import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Static helpers for three jobs: server calls for ping, expiry and tax ID checks; the VeriFactu
 * status and error dialogs and their previews; and building the printer markup for the simple QR
 * ticket.
 */
public class GlobalProcess {
        /*
               * *****************************************************************************************
               *                               COMUNICACIÓN CON SERVIDOR
               * *****************************************************************************************
               * */

        private static String TAG = "GlobalProcess";

        /**
         * Obtiene la versión de expiración del programa
         **/
        public static void getCurrentExpireVersion(Activity activity, AsyncResponse delegate) {
                // If building the JSON throws, nothing is sent and the delegate is never called,
                // so the caller gets no callback at all.
                JSONObject jsonToSend = new JSONObject();
                try {
                        jsonToSend.put("funcion", "ping");
                        jsonToSend.put("funcion2", "tpv");
                        // The progress text has Globals.lineas_enviadas appended, so the message
                        // shows that counter's value at call time.
                        sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.serverApiPingTpvData, jsonToSend, "getExire", activity.getResources().getString(R.string.getExpireCall) + " " + String.valueOf(Globals.lineas_enviadas), Globals.android_virtuapos_string, false, false);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Valida el NIF en la nube.
         */
        public static void ValidateESCIF(Activity activity, AsyncResponse delegate, String nif, String name, String veriFactuIDType, String countryCode) {
                // If any put throws, no request is made and the delegate is never called.
                JSONObject jsonToSend = new JSONObject();
                try {
                        jsonToSend.put("funcion", "validateCIF");
                        jsonToSend.put("nif", nif);
                        jsonToSend.put("name", name);
                        jsonToSend.put("veriFactuIDType", veriFactuIDType);
                        jsonToSend.put("countryCode", countryCode);
                        sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.serverApiValidateNIF, jsonToSend, "validateCIF", activity.getResources().getString(R.string.validating_es_nif) + " " + String.valueOf(Globals.lineas_enviadas), Globals.android_virtuapos_string, true, false);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        public static void sendPingToSystem(Activity activity, AsyncResponse delegate) {
                // When the terminal is not configured, this does nothing and the delegate is not
                // called.
                if (testIfConfigured(activity)) {
                        /** PREGUNTAMOS PRIMERO SI TENEMOS INTERNET **/
                        boolean hayInternet = HttpUtils.hayInternet(activity.getApplicationContext());
                        // With no connection, the user sees an info dialog and the method returns
                        // without calling the delegate.
                        if (!hayInternet) {
                                DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.errorNoInternetDescription), activity.getResources().getString(R.string.errorNoInternet_title), R.drawable.broken_link_256);
                                return;
                        }

                        JSONObject jsonToSend = new JSONObject();
                        try {
                                jsonToSend.put("funcion", "ping");
                                jsonToSend.put("funcion2", "tpv");
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                        // Url_Data holds this same JSON object, not a copy, and is set before the
                        // request starts.
                        Globals.Url_Data = jsonToSend;
                        Globals.Url_Funcion = "venta";
                        sendAsyncUrlDataToSystem(activity, delegate, Globals.serverUrl + Globals.serverApiPingTpvData, jsonToSend, "ping", activity.getResources().getString(R.string.connectionTextDescription), true, false, 0);
                }
        }

        /**
         * Shows the connecting-step variant with the error intro text. The delegate hears
         * "startPosNow" only after the user ticks the confirmation box and taps continue.
         */
        public static void veriFactuConnectionError(Activity activity, AsyncResponse delegate) {
                showVeriFactuStatusDialog(activity, delegate, true, true);
        }

        /**
         * includeIntroText picks the error title and text or the plain information ones.
         * duringConnectingStep decides whether the confirm checkbox and continue button are shown
         * at all.
         */
        private static void showVeriFactuStatusDialog(Activity activity, AsyncResponse delegate, boolean includeIntroText, boolean duringConnectingStep) {
                // Preferences are reloaded first, and the Globals.veriFactu* values below are read
                // only after that.
                Globals.loadPreferences(Prefs.get(activity));
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
                final View finalDialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_confirm_data, null);
                dialogBuilder.setView(finalDialogLayout);
                // The scroll is posted so it runs after layout, when fullScroll has measured
                // content to work with. The null check lets layouts without mi_scrollview pass.
                finalDialogLayout.post(new Runnable() {
                        @Override
                        public void run() {
                                final ScrollView mScroll = finalDialogLayout.findViewById(R.id.mi_scrollview);
                                if (mScroll != null)
                                        mScroll.fullScroll(View.FOCUS_UP);
                        }
                });
                final CheckBox checkboxVerifactuConfirmed = finalDialogLayout.findViewById(R.id.checkboxVerifactuConfirmed);
                final TextView textVeriFactuDialogTitle = finalDialogLayout.findViewById(R.id.textVeriFactuDialogTitle);
                final TextView textVeriFactuDialogDescription = finalDialogLayout.findViewById(R.id.textVeriFactuDialogDescription);
                final TextView textVeriFactuDialogExtraDescription = finalDialogLayout.findViewById(R.id.textVeriFactuDialogExtraDescription);
                final TextView verifactuConfirmNif = finalDialogLayout.findViewById(R.id.verifactuConfirmNif);
                final TextView verifactuConfirmDocument = finalDialogLayout.findViewById(R.id.verifactuConfirmDocument);
                final TextView verifactuConfirmLastHash = finalDialogLayout.findViewById(R.id.verifactuConfirmLastHash);
                if (includeIntroText) {
                        textVeriFactuDialogTitle.setText(R.string.verifactu_connection_error_title);
                        textVeriFactuDialogDescription.setText(R.string.verifactu_connection_error_description);
                } else {
                        textVeriFactuDialogTitle.setText(R.string.verifactu_information_title);
                        textVeriFactuDialogDescription.setText(R.string.verifactu_information_description);
                }
                verifactuConfirmLastHash.setText(Globals.veriFactuLastHash);
                verifactuConfirmNif.setText(Globals.veriFactuNif);
                verifactuConfirmDocument.setText(Globals.getVeriFactuDocumentNumberComplete());

                final AlertDialog dialog = dialogBuilder.create();
                LinearLayout linearLayoutContinue = finalDialogLayout.findViewById(R.id.linearLayoutContinue);
                LinearLayout linearLayoutCancel = finalDialogLayout.findViewById(R.id.linearLayoutCancel);
                // Both dialogs apply the same styling. It looks up fixed view IDs, so the inflated
                // layout must contain all of them.
                applyVeriFactuStatusStyle(activity, finalDialogLayout, linearLayoutCancel, linearLayoutContinue);

                // Outside the connecting step only cancel is left visible. The continue handler
                // below still checks the flag, so it just dismisses if reached.
                if (!duringConnectingStep) {
                        checkboxVerifactuConfirmed.setVisibility(View.GONE);
                        textVeriFactuDialogExtraDescription.setVisibility(View.GONE);
                        linearLayoutContinue.setVisibility(View.GONE);
                }
                linearLayoutContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                if (!duringConnectingStep) {
                                        dialog.dismiss();
                                        return;
                                }
                                boolean isConfirm = checkboxVerifactuConfirmed.isChecked();
                                // An unticked box leaves the dialog open with an error on the
                                // checkbox, and the delegate is not called.
                                if (!isConfirm) {
                                        checkboxVerifactuConfirmed.setError("Válidar los datos!");
                                        checkboxVerifactuConfirmed.requestFocus();
                                        return;
                                } else {
                                        // The dialog is dismissed before the delegate runs, so the
                                        // callback never sees it on screen.
                                        dialog.dismiss();
                                        delegate.processFinish("startPosNow", true, "");
                                }
                        }
                });
                // Cancel only dismisses, so the delegate gets no callback on this path.
                linearLayoutCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                        }
                });
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Modern or classic look is chosen once per call. Cancel gets the secondary background and
         * continue the primary one in the modern style. Classic uses the same button background
         * and text colour for both.
         */
        private static void applyVeriFactuStatusStyle(Activity activity, View dialogLayout, LinearLayout cancelButton, LinearLayout continueButton) {
                boolean modernStyle = Globals.useModernButtonStyle(activity);
                LinearLayout panel = dialogLayout.findViewById(R.id.verifactuStatusPanel);
                TextView title = dialogLayout.findViewById(R.id.textVeriFactuDialogTitle);

                panel.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
                title.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
                title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));
                // Title padding is 16 dp horizontally and 10 dp vertically, converted for the
                // device density.
                title.setPadding(dp(activity, 16), dp(activity, 10),
                        dp(activity, 16), dp(activity, 10));

                CheckBox checkbox = dialogLayout.findViewById(R.id.checkboxVerifactuConfirmed);
                checkbox.setTextColor(activity.getResources().getColor(modernStyle ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));

                styleDocumentSelectionAction(activity,
                        cancelButton,
                        dialogLayout.findViewById(R.id.verifactuStatusCancelIcon),
                        dialogLayout.findViewById(R.id.verifactuStatusCancelLabel),
                        modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));

                styleDocumentSelectionAction(activity,
                        continueButton,
                        dialogLayout.findViewById(R.id.verifactuStatusContinueIcon),
                        dialogLayout.findViewById(R.id.verifactuStatusContinueLabel),
                        modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_confirm_white : R.drawable.classic_action_confirm_icon,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));
        }

        /**
         * Error dialog counterpart. Save is styled as the secondary action and print as the
         * primary one.
         */
        private static void applyVeriFactuErrorStyle(Activity activity, View dialogLayout, LinearLayout saveButton, LinearLayout printButton) {
                boolean modernStyle = Globals.useModernButtonStyle(activity);
                LinearLayout panel = dialogLayout.findViewById(R.id.verifactuErrorPanel);
                TextView title = dialogLayout.findViewById(R.id.verifactuErrorTitle);

                panel.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
                title.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
                title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));
                title.setPadding(dp(activity, 16), dp(activity, 10),
                        dp(activity, 16), dp(activity, 10));

                styleDocumentSelectionAction(activity,
                        saveButton,
                        dialogLayout.findViewById(R.id.verifactuErrorSaveIcon),
                        dialogLayout.findViewById(R.id.verifactuErrorSaveLabel),
                        modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_fn_download : R.drawable.import_database_256,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));

                styleDocumentSelectionAction(activity,
                        printButton,
                        dialogLayout.findViewById(R.id.verifactuErrorPrintIcon),
                        dialogLayout.findViewById(R.id.verifactuErrorPrintLabel),
                        modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_fn_impresora : R.drawable.posprinterdriver,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));
        }

        /**
         * Preview with placeholder strings and the box already ticked. Both buttons only dismiss,
         * and no delegate is involved.
         */
        public static void showVeriFactuStatusPreview(Activity activity) {
                View dialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_confirm_data, null, false);
                ((TextView) dialogLayout.findViewById(R.id.textVeriFactuDialogTitle)).setText(R.string.verifactu_connection_error_title);
                ((TextView) dialogLayout.findViewById(R.id.textVeriFactuDialogDescription)).setText(R.string.verifactu_connection_error_description);
                ((TextView) dialogLayout.findViewById(R.id.verifactuConfirmNif)).setText(R.string.preview_tax_id);
                ((TextView) dialogLayout.findViewById(R.id.verifactuConfirmDocument)).setText(R.string.preview_document_id);
                ((TextView) dialogLayout.findViewById(R.id.verifactuConfirmLastHash)).setText(R.string.preview_hash_previous);
                ((CheckBox) dialogLayout.findViewById(R.id.checkboxVerifactuConfirmed)).setChecked(true);

                LinearLayout linearLayoutCancel = dialogLayout.findViewById(R.id.linearLayoutCancel);
                LinearLayout linearLayoutContinue = dialogLayout.findViewById(R.id.linearLayoutContinue);
                applyVeriFactuStatusStyle(activity, dialogLayout, linearLayoutCancel, linearLayoutContinue);

                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(dialogLayout).create();
                linearLayoutCancel.setOnClickListener(v -> dialog.dismiss());
                linearLayoutContinue.setOnClickListener(v -> dialog.dismiss());
                // The continue button is passed before cancel, the primary-styled button first.
                // The error preview below keeps the same order with print before save.
                registerPreviewDialog("verifactu_status_preview", dialog, linearLayoutContinue, linearLayoutCancel);
                DialogFunctions.showStyledDialog(dialog);
        }

        public static void showVeriFactuErrorPreview(Activity activity) {
                View dialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_shell_error_data, null, false);
                ((TextView) dialogLayout.findViewById(R.id.verifactuNif)).setText(R.string.preview_tax_id);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocument)).setText(R.string.preview_document_id_next);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocumentHash)).setText(R.string.preview_hash_current);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocumentDate)).setText(R.string.preview_date_time);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocumentTotal)).setText(R.string.preview_total_amount);

                LinearLayout saveButton = dialogLayout.findViewById(R.id.linearLayoutSaveContinue);
                LinearLayout printButton = dialogLayout.findViewById(R.id.linearLayoutSimplePrintSaveContinue);
                applyVeriFactuErrorStyle(activity, dialogLayout, saveButton, printButton);

                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(dialogLayout).create();
                saveButton.setOnClickListener(v -> dialog.dismiss());
                printButton.setOnClickListener(v -> dialog.dismiss());
                registerPreviewDialog("verifactu_error_preview", dialog, printButton, saveButton);
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Cloud ticket annulations are not queued for background sending. The method returns
         * before touching send_back_temporal or showing any dialog.
         */
        public static void sendSellErrorOptions(Activity activity, AsyncResponse delegate) {
                if (isCloudTicketAnnulationJson(Globals.lastJsonSendError)) {
                        logAnnulationDebug("CANCEL_NOT_QUEUED_AFTER_ERROR",
                                "No se guarda la anulacion en background porque necesita confirmacion del servidor. uniqueID=" + saleCloseQueueUuid(Globals.lastJsonSendError)
                                        + " documentName=" + Globals.lastJsonSendError.optString("documentName", ""));
                        return;
                }
                // This must be read before send_back_temporal is forced to true on the next lines.
                // Otherwise silentBackground would always be true and the error dialog would never
                // show.
                boolean silentBackground = Globals.send_back || Globals.send_back_temporal;
                AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellErrorOptions enter silentBackgroundMode=" + silentBackground
                        + " sendBack=" + Globals.send_back
                        + " sendBackTemporal=" + Globals.send_back_temporal
                        + " how=" + Globals.preferencesHowToPrint);
                Globals.send_back_temporal = true; //Indicamos que estamos en modo guardado temporal
                String uniqueID = saleCloseQueueUuid(Globals.lastJsonSendError);
                // With no ID in the failed sale, a random UUID is used so the queued entry still
                // has a key.
                if (uniqueID.equals("")) {
                        uniqueID = UUID.randomUUID().toString();
                }

                // The sale is queued before any dialog or early return below. Every later path
                // therefore leaves it saved for retry.
                Globals.saveSellToSendInBackground(uniqueID, Globals.lastJsonSendError.toString());
                // When the table close handles the failed sale, the error dialog is skipped
                // entirely.
                if (TableLocalSyncManager.closeTableAfterSale(activity, Globals.lastJsonSendError, false)) {
                        AppLog.d(TAG, "TABLE_SYNC_CLOSE_ERROR_DIALOG_SUPPRESSED uniqueID=" + uniqueID
                                + " mesa=" + Globals.lastJsonSendError.optString("mesa_numero", ""));
                        return;
                }
                // En envío en segundo plano no se muestra la ventana manual:
                // la venta ya quedó guardada para reintento.
                if (silentBackground) {
                        AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellErrorOptions silentReturnAfterSave");
                        return;
                }

                /*IMPRESIÓN DE TICKET EN CASO DE ERROR*/
                //Con el modo de impresión "2" se muestra directamente el último documento
                if (Globals.preferencesHowToPrint.equals("2")) {
                        showLastDocument(activity);
                        return;
                }
                //Leemos las preferencias
                Globals.loadPreferences(Prefs.get(activity));
                AlertDialog.Builder myDialog = new AlertDialog.Builder(
                        activity, R.style.CustomDialogStyle);
                final View finalDialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_shell_error_data, null);
                myDialog.setView(finalDialogLayout);

                finalDialogLayout.post(new Runnable() {
                        @Override
                        public void run() {
                                final ScrollView mScroll = finalDialogLayout.findViewById(R.id.mi_scrollview);
                                if (mScroll != null)
                                        mScroll.fullScroll(View.FOCUS_UP);
                        }
                });

                final TextView verifactuNif = finalDialogLayout.findViewById(R.id.verifactuNif);
                final TextView verifactuDocument = finalDialogLayout.findViewById(R.id.verifactuDocument);
                final TextView verifactuDocumentHash = finalDialogLayout.findViewById(R.id.verifactuDocumentHash);
                final TextView verifactuDocumentDate = finalDialogLayout.findViewById(R.id.verifactuDocumentDate);
                final TextView verifactuDocumentTotal = finalDialogLayout.findViewById(R.id.verifactuDocumentTotal);

                // Each field passes a camelCase and a snake_case key name for the same value.
                verifactuNif.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuNif", "verifactu_nif"));
                verifactuDocument.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuDocumentName", "document_name"));
                verifactuDocumentHash.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuHash", "verifactu_hash"));
                verifactuDocumentDate.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuIsoDate", "verifactu_iso_date"));
                verifactuDocumentTotal.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuTotal", "verifactu_total"));

                final AlertDialog dialog = myDialog.create();
                LinearLayout linearLayoutContinue = finalDialogLayout.findViewById(R.id.linearLayoutSaveContinue);
                LinearLayout linearLayoutSimplePrintSaveContinue = finalDialogLayout.findViewById(R.id.linearLayoutSimplePrintSaveContinue);
                applyVeriFactuErrorStyle(activity, finalDialogLayout, linearLayoutContinue, linearLayoutSimplePrintSaveContinue);
                // Save-and-continue only dismisses, because the sale is already queued.
                linearLayoutContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                        }
                });
                linearLayoutSimplePrintSaveContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Here the delegate runs before dismiss, the reverse of the
                                // VeriFactu continue button.
                                delegate.processFinish("print_saved_last_document", true, "");
                                dialog.dismiss();
                        }
                });
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Sale lines are added only when the print mode is "6".
         */
        public static String getSimpleTicketToPrint(String uniqueMachineID, JSONObject serverDocument) {
                return getSimpleTicketToPrint(uniqueMachineID, serverDocument, shouldIncludeSellLinesInWebQrTicket());
        }

        private static String getSimpleTicketToPrint(String uniqueMachineID, JSONObject serverDocument, boolean includeSellLines) {
                // A null or blank machine ID falls back to the first available of uniqueID,
                // sale_uuid and payload_uuid in the document. A given ID is trimmed.
                String uuid = uniqueMachineID == null || uniqueMachineID.trim().isEmpty()
                        ? getFirstAvailableValue(serverDocument, "uniqueID", "sale_uuid", "payload_uuid")
                        : uniqueMachineID.trim();
                StringBuilder ticketBuilder = new StringBuilder();
                String documentUrl = getDocumentWebUrl(uuid);
                String documentName = getSimpleTicketDocumentName(serverDocument, uuid);
                String documentTotal = getSimpleTicketDocumentTotal(serverDocument);
                String documentDate = getSimpleTicketDocumentDate(serverDocument);
                String companyName = getSimpleTicketCompanyName(serverDocument);
                String companyNif = getSimpleTicketCompanyNif(serverDocument);

                // The $...$ tokens are printer markup passed through as literal text, and every
                // printed line ends with $enter$.
                ticketBuilder.append("$letragh$$guarda$QR DESCARGA DOCUMENTO$centrar$$enter$");
                // An empty URL prints a fallback line instead of a QR code, so the header is never
                // left without a line below it.
                if (!documentUrl.isEmpty())
                        ticketBuilder.append("$letrap$$qr-4-50-").append(documentUrl).append("$$enter$");
                else
                        ticketBuilder.append("$letrap$Documento web no disponible$enter$");

                // Empty fields are left out completely, with no blank line in their place.
                if (!companyName.isEmpty())
                        ticketBuilder.append("$letrag$").append(companyName).append("$enter$");
                if (!companyNif.isEmpty())
                        ticketBuilder.append("$letrag$CIF: ").append(companyNif).append("$enter$");
                if (!documentName.isEmpty())
                        ticketBuilder.append("$letragh$Doc: ").append(documentName).append("$enter$");
                if (!documentTotal.isEmpty())
                        ticketBuilder.append("$letragh$Tot: ").append(documentTotal).append("$enter$");
                if (!documentDate.isEmpty())
                        ticketBuilder.append("$letragh$Fecha: ").append(documentDate).append("$enter$");
                if (includeSellLines)
                        appendSimpleTicketSellLines(ticketBuilder, serverDocument);
                // The cut suffix always comes last, after any sale lines.
                ticketBuilder.append(ImpRouterConfigSync.webDocumentCutSuffix());
                return ticketBuilder.toString();
        }

        private static boolean shouldIncludeSellLinesInWebQrTicket() {
                return "6".equals(Globals.preferencesHowToPrint);
        }

        private static void appendSimpleTicketSellLines(StringBuilder ticketBuilder, JSONObject serverDocument) {
                // A null document gives no lines. "lines" is tried only for cloud v5 sale-close
                // JSON when "articulos" is missing or empty.
                JSONArray lines = serverDocument == null ? null : serverDocument.optJSONArray("articulos");
                if ((lines == null || lines.length() == 0) && isCloudV5SaleCloseJson(serverDocument))
                        lines = serverDocument.optJSONArray("lines");
                // With no lines, neither the separator nor the blank line is printed.
                if (lines == null || lines.length() == 0)
                        return;
                ticketBuilder.append("$enter$");
                ticketBuilder.append("$letrag$--------------------------------$enter$");
                for (int i = 0; i < lines.length(); i++)
                        appendSimpleTicketSellItem(ticketBuilder, lines.optJSONObject(i), 0, true);
        }

        /**
         * Prints one item, then its children one level deeper, recursing through menus with no
         * depth limit. For example, a level 0 item's additives and menu lines print at level 1,
         * and a menu line's own additives print at level 2.
         */
        private static void appendSimpleTicketSellItem(StringBuilder ticketBuilder, JSONObject sellItem, int level, boolean includeQuantity) {
                // A skipped item also skips its additives and menu children.
                if (!isSimpleTicketPrintableSellItem(sellItem))
                        return;
                String line = buildSimpleTicketSellLine(sellItem, level, includeQuantity);
                // An empty text still lets the item's additives and menu children print.
                if (!line.isEmpty())
                        ticketBuilder.append("$letrag$").append(line).append("$enter$");
                // Nested "aditivos" and flat "additives" both print at the child level.
                JSONArray additives = sellItem == null ? null : sellItem.optJSONArray("aditivos");
                int childLevel = level + 1;
                appendSimpleTicketAdditives(ticketBuilder, additives, childLevel);
                JSONArray additionalAdditives = sellItem == null ? null : sellItem.optJSONArray("additives");
                appendSimpleTicketFlatAdditives(ticketBuilder, additionalAdditives, childLevel);
                // "linked_lines" is used only when "menus" is missing or empty. Menu children are
                // printed without quantity.
                JSONArray menuLines = sellItem == null ? null : sellItem.optJSONArray("menus");
                if (menuLines == null || menuLines.length() == 0)
                        menuLines = sellItem == null ? null : sellItem.optJSONArray("linked_lines");
                if (menuLines == null || menuLines.length() == 0)
                        return;
                for (int i = 0; i < menuLines.length(); i++)
                        appendSimpleTicketSellItem(ticketBuilder, menuLines.optJSONObject(i), childLevel, false);
        }

}
