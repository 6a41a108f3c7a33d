package pos.bralato;
import DorroRex.AsyncResponse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.R;
import controles.Tpv;

import functions.DialogFunctions;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.comercia.PaymentDataRequest;
import pos.bralato.testcontrol.TestModalRegistry;
import pos.bralato.virtuapos.SoftposAppLoader;

public class GlobalProcess {



    private static String TAG = "GlobalProcess";


        /**
         * Builds and sends a cancelVeriFactuDocument request for document_name. It gives the
         * annulation a new document number from either the albaran or the VeriFactu series, then
         * clears the pending refund state and the current sell.
         */
        public static void processAnulateExistingDocument(final Activity context, AsyncResponse asyncResponse, String document_name,String JsonPaymentTarjetaAut, String total, String total_quote) {
            SharedPreferences  sharedPref = Prefs.get(context.getApplicationContext());


            JSONObject jsonD = new JSONObject();
            try {


                String veriFactuDocumentDate = Globals.getFormattedDate();
                Globals.veriFactuDocumentYear=Globals.getFormattedYear();
                String veriFactuIsoDate = Globals.getFormattedISODate();

                String uniqueId =  UUID.randomUUID().toString();

                jsonD.put("localDateTime",Globals.getLocalDateTime());
                jsonD.put("utcDateTime",Globals.getUtcDateTime());
                jsonD.put("uniqueID",uniqueId);
                jsonD.put("veriFactuYear",Globals.veriFactuDocumentYear);
                jsonD.put("veriFactuDocumentSerial",Globals.veriFactuDocumentSerial);
                jsonD.put("veriFactuDate",veriFactuDocumentDate);
                jsonD.put("veriFactuNif", Globals.veriFactuNif);
                jsonD.put("veriFactuIsoDate", veriFactuIsoDate);
                jsonD.put("veriFactuTotalQuote", total_quote);
                jsonD.put("veriFactuTotal", total);
                boolean anulatingAlbaran = isAlbaranDocumentName(document_name);

                String e_document_number_full;
                if (anulatingAlbaran) {
                    // The albaran number is read with false and used for the name. The later call
                    // with true runs only for its side effect, and its return value is discarded.
                    String e_document_number_bd = Globals.getNoteDocumentNumber(sharedPref,false);
                    e_document_number_full= Globals.getAlbaranDocumentNumberComplete(e_document_number_bd);
                    Globals.getNoteDocumentNumber(sharedPref,true);
                    jsonD.put("veriFactuDocumentNumber",e_document_number_bd);
                    jsonD.put("veriFactuDocumentName",e_document_number_full);
                    Globals.setLastClosedDocument("albaran", e_document_number_full);
                }else{
                    // The full name is taken before getVeriFactuDocumentNumber(sharedPref, true)
                    // runs on the next line. Keep that order if the two are related.
                    e_document_number_full= Globals.getVeriFactuDocumentNumberComplete();
                    jsonD.put("veriFactuDocumentNumber",Globals.getVeriFactuDocumentNumber(sharedPref,true));
                    jsonD.put("veriFactuDocumentName",e_document_number_full);
                    jsonD.put("veriFactuLastHash",Globals.veriFactuLastHash);

                    String newDocumentType="F2";
                    // A customer with an empty NIF/CIF gets type F2. Any other value gets F1.
                    if (!Tpv.selectedCustomer.getCustomerNifCif().equals(""))
                    {
                        newDocumentType="F1";

                    }

                    // The hash covers the type, the new document name, both date forms and the two
                    // amounts. Any change to these values after this line would not match the hash
                    // that is sent.
                    String veriFactuHash = Globals.getVeriFactuHash(newDocumentType,e_document_number_full,veriFactuDocumentDate,veriFactuIsoDate,total,total_quote);


                    jsonD.put("veriFactuDocumentType",newDocumentType);

                    jsonD.put("veriFactuHash",veriFactuHash);
                    // Only the ticket branch moves the hash chain forward. An albaran annulation
                    // leaves veriFactuLastHash, veriFactuLastDoc and veriFactuLastDocDate
                    // untouched.
                    Globals.veriFactuLastHash=veriFactuHash;
                    Globals.veriFactuLastDoc=e_document_number_full;
                    Globals.veriFactuLastDocDate=veriFactuDocumentDate;
                    Globals.setLastClosedDocument("ticket", e_document_number_full);
                }
                // State is saved before the send starts, so the numbering and hash changes above
                // stay stored whatever the cloud call returns.
                Globals.savePreferences(sharedPref);

                jsonD.put("functionName", "cancelVeriFactuDocument");

                JSONArray jsonArrayPaymentData = Tpv.currentSell.get_Payment_Json_Array(false);

                jsonD.put("JsonPaymentTarjetaAut", JsonPaymentTarjetaAut);
                jsonD.put("fdp", jsonArrayPaymentData);
                jsonD.put("fdp_pagado", Tpv.currentSell.getTotal_Pagado());
                jsonD.put("documentName", document_name);
                logAnnulationDebug("CANCEL_SEND_SUMMARY",
                        "originalDocument=" + document_name +
                                " newDocument=" + e_document_number_full +
                                " anulatingAlbaran=" + anulatingAlbaran +
                                " fdp_pagado=" + Tpv.currentSell.getTotal_Pagado() +
                                " sellTotal=" + Tpv.currentSell.getSellTotal(true) +
                                " JsonPaymentTarjetaAut_len=" + (JsonPaymentTarjetaAut == null ? 0 : JsonPaymentTarjetaAut.length()) +
                                " fdp_is_null=" + (jsonArrayPaymentData == null) +
                                " fdp_count=" + (jsonArrayPaymentData == null ? 0 : jsonArrayPaymentData.length()));
                logAnnulationDebugLong("CANCEL_FDP_RAW", jsonArrayPaymentData == null ? "null" : jsonArrayPaymentData.toString());
                logAnnulationDebugLong("CANCEL_JSON_PAYMENT_TARJETA_AUT_RAW", JsonPaymentTarjetaAut);
                logAnnulationDebugLong("CANCEL_SEND_RAW", jsonD.toString());
                AppLog.d(TAG, "VERIFACTU_CANCEL_DOCUMENT:send originalDocument=" + document_name +
                        " newDocument=" + e_document_number_full +
                        " anulatingAlbaran=" + anulatingAlbaran +
                        " veriFactuTotal=" + total +
                        " veriFactuTotalQuote=" + total_quote +
                        " totalPagado=" + Tpv.currentSell.getTotal_Pagado() +
                        " sellTotal=" + Tpv.currentSell.getSellTotal(true) +
                        " jsonPaymentTarjetaAutEmpty=" + (JsonPaymentTarjetaAut == null || JsonPaymentTarjetaAut.equals("")));

                String url =   Globals.serverUrl + Globals.serverApiProcessTpvFunction;
                String appName= Globals.android_virtuapos_string;

                sendAsyncUrlDataToCloud(context, asyncResponse, url, jsonD, "cancelVeriFactuDocument", context.getResources().getString(R.string.sincronizingData) + " " + String.valueOf(Globals.lineas_enviadas), appName, true,true);


                // These resets run right after the send call returns. The payment data and totals
                // were already copied into jsonD above.
                clearPendingCloudAnnulationRefundProgress();
                clearPendingRefundContext();
                // The current sell is cleared here, so any value still needed from Tpv.currentSell
                // must be read before this line.
                Tpv.currentSell.initializeSell();
            } catch (JSONException e) {
                // If a put fails, the send and the resets are skipped. Global changes made before
                // the failure are kept.
                e.printStackTrace();
            }

        }

    public static void configureAndActivateCardPaymentCGPold(Activity activity, AsyncResponse asyncResponse) {
        AppLog.d(TAG, "configureAndActivateCardPaymentCGP");
    }

    public static void configureAndActivateCardPaymentCGP(Activity activity) {
        AppLog.d(TAG, "configureAndActivateCardPaymentCGP");

        // The whole dialog is built only after the config password passes, or right away when no
        // password is set.
        requestPasswordAndExecute(activity, () -> {
            AppLog.d(TAG, "configureAndActivateCardPaymentCGP EXECUTE");
            SharedPreferences sharedPref = Prefs.get(activity);
            // Preferences are reloaded so the fields show the stored CGP values, not stale
            // globals.
            Globals.loadPreferences(sharedPref);


            // Primero crear el builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);

            // Luego inflar la vista
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_config_cgp, null);
            builder.setView(dialogView);

            // Crear el AlertDialog
            AlertDialog alertDialog = builder.create();

            ImageView appStatusIcon = dialogView.findViewById(R.id.app_status_icon);
            EditText inputMerchantId = dialogView.findViewById(R.id.input_merchant_id);
            EditText inputTerminalId = dialogView.findViewById(R.id.input_terminal_id);
            EditText inputActivationCode = dialogView.findViewById(R.id.input_activation_code);
            Button btnRegister = dialogView.findViewById(R.id.btn_register);
            Button btnCgpCancel = dialogView.findViewById(R.id.btn_cgp_cancel);
            Button buttonInstall = dialogView.findViewById(R.id.buttonInstall);
            applyCgpDialogStyle(activity, dialogView, buttonInstall, btnCgpCancel, btnRegister);

            inputMerchantId.setText(Globals.CGP_merchantId);
            inputTerminalId.setText(Globals.CGP_terminalId);
            inputActivationCode.setText(Globals.CGP_activationCode);

            // Both buttons start visible. The install check below hides whichever one does not
            // apply.
            buttonInstall.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);

            // Installed: register is shown and the icon reflects the enabled state. Not installed:
            // only install is offered.
            if (GlobalProcess.isAppInstalled(activity.getApplicationContext(), "com.comercia.app")) {
                buttonInstall.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);
                if (GlobalProcess.isAppEnabled(activity.getApplicationContext(), "com.comercia.app")) {
                    appStatusIcon.setImageResource(R.drawable.ic_app_checked);

                } else {
                    appStatusIcon.setImageResource(R.drawable.ic_app_installed);

                }
            } else {
                btnRegister.setVisibility(View.GONE);
                appStatusIcon.setImageResource(R.drawable.ic_app_not_installed);

            }
            buttonInstall.setOnClickListener(v -> {
                installAppFromMarket(activity, "com.comercia.app");
            });


            btnCgpCancel.setOnClickListener(v -> {
                alertDialog.dismiss(); // Cierra el diálogo
            });

            btnRegister.setOnClickListener(v -> {


                String merchantId = inputMerchantId.getText().toString().trim();
                String terminalId = inputTerminalId.getText().toString().trim();
                String activationCode = inputActivationCode.getText().toString().trim();

                // Validaciones de campos vacíos
                boolean hasError = false;
                if (merchantId.isEmpty()) {
                    hasError = true;
                    inputMerchantId.setError("Este campo es obligatorio");
                }
                if (terminalId.isEmpty()) {
                    hasError = true;
                    inputTerminalId.setError("Este campo es obligatorio");
                }
                if (activationCode.isEmpty()) {
                    hasError = true;
                    inputActivationCode.setError("Este campo es obligatorio");
                }

                // On any empty field the dialog stays open and nothing is saved.
                if (!hasError) {
                    Globals.CGP_merchantId = merchantId;
                    Globals.CGP_terminalId = terminalId;
                    Globals.CGP_activationCode = activationCode;

                    // The values are saved before registering, so they persist even if
                    // registration does not complete.
                    Globals.savePreferences(sharedPref);
                    PaymentDataRequest req = new PaymentDataRequest();
                    req.setMerchantId(Globals.CGP_merchantId);
                    req.setTerminalId(Globals.CGP_terminalId);
                    req.setActivationCode(Globals.CGP_activationCode);

                    Globals.softposAppLoader = new SoftposAppLoader(activity.getApplicationContext());
                    SoftposAppLoader.getOnlyRegister(req);
                    // The dialog closes right after registration is started, without waiting for
                    // its result.
                    alertDialog.dismiss(); // Cierra el diálogo

                }
            });

            DialogFunctions.showStyledDialog(alertDialog);


        });
    }


    /**
     * Case-insensitive match over the installed list. On recent Android versions only packages
     * visible to this app are listed, so an installed app can still give false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        for (PackageInfo pi : packs) {
            if (pi.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the package is missing or the lookup throws for any other reason.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void installAppFromMarket(Activity activity, String packageName) {

        AppLog.d(TAG, "ir a descarga posprinterdriver :");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(android.net.Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }

    /**
     * Runs onSuccess only after the user enters the config password. An empty password runs it at
     * once, on the calling thread, with no dialog.
     */
    public static void requestPasswordAndExecute(Activity activity, Runnable onSuccess) {

        AppLog.d(TAG, "Globals.optClaveAccesoConfig: " + Globals.optClaveAccesoConfig);
        // The action is gated only while the configured password is non-empty.
        if (Globals.optClaveAccesoConfig.equals(""))
        {
            onSuccess.run();
        }else {
            // Crear el builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);

            // Inflar la vista
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_password_request, null);
            builder.setView(dialogView);

            // Crear el AlertDialog
            AlertDialog alertDialog = builder.create();

            // Obtener elementos de la vista
            EditText passwordInput = dialogView.findViewById(R.id.input_password);
            ImageButton btnTogglePassword = dialogView.findViewById(R.id.btn_toggle_password);
            Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
            Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
            applyPasswordDialogStyle(activity, dialogView, btnTogglePassword, btnCancel, btnConfirm);

            // The field always starts empty, so no earlier entry is shown.
            passwordInput.setText("");

            // Mostrar/Ocultar contraseña
            btnTogglePassword.setOnClickListener(new View.OnClickListener() {
                // The visibility state belongs to this listener and starts hidden, which matches
                // the field's initial password input type.
                private boolean isPasswordVisible = false;

                @Override
                public void onClick(View v) {
                    if (isPasswordVisible) {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        btnTogglePassword.setImageResource(R.drawable.ic_eye_closed);
                    } else {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        btnTogglePassword.setImageResource(R.drawable.ic_eye_open);
                    }
                    // Mover el cursor al final del texto
                    passwordInput.setSelection(passwordInput.getText().length());
                    isPasswordVisible = !isPasswordVisible; // Alternar estado
                }
            });

            // Confirmar contraseña
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String enteredPassword = passwordInput.getText().toString();
                    // Exact, case-sensitive match. A wrong entry keeps the dialog open and shows
                    // an error, so the user can retry.
                    if (Globals.optClaveAccesoConfig.equals(enteredPassword)) {
                        // The dialog is closed before the action runs, so any dialog the action
                        // opens is not stacked under this one.
                        alertDialog.dismiss(); // Cierra el diálogo
                        onSuccess.run(); // Ejecuta la acción
                    } else {
                        DialogFunctions.InfoDialog(activity, activity.getString(R.string.generic_error_title), activity.getString(R.string.incorrect_password_message));

                    }
                }
            });

            // Cancelar acción
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel never runs onSuccess.
                    alertDialog.dismiss(); // Cierra el diálogo
                }
            });

            DialogFunctions.showStyledDialog(alertDialog);
        }
    }

    /**
     * Both dialog styles depend on the layout having these root and header ids, and on the header
     * being a TextView because of the cast below.
     */
    private static void applyCgpDialogStyle(Activity activity,
                                            View dialogView,
                                            Button buttonInstall,
                                            Button btnCgpCancel,
                                            Button btnRegister) {
        boolean modernStyle = Globals.useModernButtonStyle(activity);
        View container = dialogView.findViewById(R.id.cgpDialogRoot);
        View title = dialogView.findViewById(R.id.cgpDialogHeader);

        container.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.classic_dialog_panel);
        title.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.style_title_show_screen);
        ((TextView) title).setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        stylePaymentSelectionCancel(activity,
                buttonInstall,
                modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_fn_download : R.drawable.import_database_256,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : 0,
                24);
        stylePaymentSelectionCancel(activity,
                btnCgpCancel,
                modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : 0,
                24);
        stylePaymentSelectionCancel(activity,
                btnRegister,
                modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_confirm_white : R.drawable.classic_action_confirm_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : 0,
                24);
    }

    private static void applyPasswordDialogStyle(Activity activity,
                                                 View dialogView,
                                                 ImageButton btnTogglePassword,
                                                 Button btnCancel,
                                                 Button btnConfirm) {
        boolean modernStyle = Globals.useModernButtonStyle(activity);
        View container = dialogView.findViewById(R.id.passwordDialogRoot);
        View title = dialogView.findViewById(R.id.passwordDialogHeader);

        container.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.classic_dialog_panel);
        title.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.style_title_show_screen);
        ((TextView) title).setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        btnTogglePassword.setBackgroundResource(modernStyle
                ? R.drawable.config_screen_action_secondary
                : R.drawable.classic_bottom_action_button);
        // Removing the state list animator drops the default press elevation animation on the
        // toggle button.
        btnTogglePassword.setStateListAnimator(null);

        stylePaymentSelectionCancel(activity,
                btnCancel,
                modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : 0,
                24);
        stylePaymentSelectionCancel(activity,
                btnConfirm,
                modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_confirm_white : R.drawable.classic_action_confirm_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : 0,
                24);
    }

    /**
     * Shows the CGP dialog with sample values and an installed icon. No button saves or registers
     * anything.
     */
    public static void showCgpDialogPreview(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_config_cgp, null, false);
        ((ImageView) dialogView.findViewById(R.id.app_status_icon)).setImageResource(R.drawable.ic_app_checked);
        ((EditText) dialogView.findViewById(R.id.input_merchant_id)).setText(R.string.preview_merchant_id);
        ((EditText) dialogView.findViewById(R.id.input_terminal_id)).setText(R.string.preview_terminal_id);
        ((EditText) dialogView.findViewById(R.id.input_activation_code)).setText(R.string.preview_activation_code);
        Button buttonInstall = dialogView.findViewById(R.id.buttonInstall);
        Button btnCgpCancel = dialogView.findViewById(R.id.btn_cgp_cancel);
        Button btnRegister = dialogView.findViewById(R.id.btn_register);
        buttonInstall.setText(R.string.cgp_app_installed);
        applyCgpDialogStyle(activity, dialogView, buttonInstall, btnCgpCancel, btnRegister);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(dialogView)
                .create();
        buttonInstall.setOnClickListener(v -> DialogFunctions.showToast(activity, activity.getString(R.string.preview_test_notice)));
        btnCgpCancel.setOnClickListener(v -> dialog.dismiss());
        btnRegister.setOnClickListener(v -> dialog.dismiss());
        registerPreviewDialog("cgp_config_preview", dialog, btnRegister, btnCgpCancel);
        DialogFunctions.showStyledDialog(dialog);
    }

    /**
     * Preview only. The toggle here only reveals the text and never hides it again.
     */
    public static void showPasswordDialogPreview(Activity activity) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_password_request, null, false);
        EditText passwordInput = dialogView.findViewById(R.id.input_password);
        passwordInput.setText(R.string.preview_password);
        ImageButton btnTogglePassword = dialogView.findViewById(R.id.btn_toggle_password);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        applyPasswordDialogStyle(activity, dialogView, btnTogglePassword, btnCancel, btnConfirm);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(dialogView)
                .create();
        btnTogglePassword.setOnClickListener(v -> {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        });
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> dialog.dismiss());
        registerPreviewDialog("password_preview", dialog, btnConfirm, btnCancel);
        DialogFunctions.showStyledDialog(dialog);
    }

    /**
     * The dialog stays in TestModalRegistry until it is dismissed. This replaces any dismiss
     * listener set earlier on the same dialog.
     */
    private static void registerPreviewDialog(String name,
                                              AlertDialog dialog,
                                              View primaryButton,
                                              View secondaryButton) {
        TestModalRegistry.register(name, primaryButton, null, secondaryButton);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear(name));
    }

}
