package pos.blatta;
import DorroRex.AsyncResponse;

import Pridario.PaymentMethod;

import adapters.PaymentMethodAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.R;
import controles.Tpv;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.List;

import pantallas.ScreenGetNumber;
import pos.blatta.licensing.AutonoposLicensePolicy;
import pos.blatta.testcontrol.TestModalRegistry;
import pos.blatta.virtuapos.ConfigExportVisualActivity;
import pos.blatta.virtuapos.ConfigImportVisualActivity;
import pos.blatta.virtuapos.ConfigTPVFunctionsActivity;
import pos.blatta.virtuapos.RootCertificateActivity;
import pos.blatta.virtuapos.SettingGlobalActivity;
import pos.blatta.virtuapos.SettingPrintingActivity;
import pos.blatta.virtuapos.SettingScreenActivity;
import pos.blatta.virtuapos.SettingSecurityActivity;
import pos.blatta.virtuapos.SettingSyncActivity;
import pos.blatta.virtuapos.SettingWorkingActivity;

import sincronizar.generar_bases_datos;

public class GlobalProcess {

    private static String TAG = "GlobalProcess";

    private interface PaymentMethodSelectionHandler {
        void onSelected(PaymentMethod paymentMethod);
    }

    public static void showPaymentSelectionDialog (Activity context) {

        // With exactly one method the dialog is skipped and that method runs at once. Unlike the
        // dialog path, the password flag check is not applied here.
        if (Tpv.listPaymentMethods.size() == 1) {
            PaymentMethod metodoPagoDirecto = Tpv.listPaymentMethods.get(0);
            if (metodoPagoDirecto.getFunctionName().equals("creditCardCGPSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_CGPSmartphoneTPV();
                return;
            }
            else if (metodoPagoDirecto.getFunctionName().equals("creditCardDojoSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_DojoSmartphoneTPV();
                return;
            }
            else if (metodoPagoDirecto.getFunctionName().equals("creditCardBralatoPayment")) {
                Tpv.pulsado_pago_directo_datafono_visa_blattapayment();
                return;
            }else{
                Tpv.pulsado_forma_de_pago(metodoPagoDirecto.getFunctionName().toString());
                return;
            }

        }

        // A copy is passed, so the dialog works on the methods as they were when it opened.
        showPaymentMethodsDialog(context, new ArrayList<>(Tpv.listPaymentMethods), metodoPago -> {
            if (metodoPago.getFunctionName().equals("creditCardCGPSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_CGPSmartphoneTPV();
                return;
            }

            if (metodoPago.getFunctionName().equals("creditCardDojoSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_DojoSmartphoneTPV();
                return;
            }

            if (metodoPago.getFunctionName().equals("creditCardBralatoPayment")) {
                Tpv.pulsado_pago_directo_datafono_visa_blattapayment();
                return;
            }

            // With this flag set, the method is not run here. Its function name and a state are
            // stored, and a number entry screen opens with the supervisor password. The payment
            // continues from that state later.
            if (Globals.optAllowCardPaymentWithoutPayPassword) {
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_ask_supervisor_password_for_card;
                Globals.payment_after_ask_password_name = metodoPago.getFunctionName().toString();

                Intent cintent = new Intent(context, ScreenGetNumber.class);
                cintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cintent.putExtra("title", context.getApplicationContext().getResources().getString(R.string.supervisor_ask_password));
                cintent.putExtra("defaultValue", "");
                cintent.putExtra("password", Globals.supervisorPassword);
                context.startActivity(cintent);

            }else {
                Tpv.pulsado_forma_de_pago(metodoPago.getFunctionName().toString());
            }
        }, null);
    }

    public static void showPaymentSelectionPreview(Activity context) {
        ArrayList<PaymentMethod> previewMethods = new ArrayList<>();
        previewMethods.add(buildPreviewPaymentMethod(context.getString(R.string.preview_payment_card), "creditcard"));
        previewMethods.add(buildPreviewPaymentMethod(context.getString(R.string.preview_payment_tap_terminal), "ic_app_installed"));
        previewMethods.add(buildPreviewPaymentMethod(context.getString(R.string.preview_payment_dojo_terminal), "dojo_payment"));

        // The preview registers under "payment_selection" so the test control can find its cancel
        // button.
        showPaymentMethodsDialog(
                context,
                previewMethods,
                metodoPago -> DialogFunctions.showToast(context, R.string.preview_payment_not_run),
                "payment_selection"
        );
    }

    /**
     * The "preview" function name matches no real payment branch, and the preview handler only
     * shows a toast.
     */
    private static PaymentMethod buildPreviewPaymentMethod(String name, String icon) {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setName(name);
        paymentMethod.setIcon(icon);
        paymentMethod.setFunctionName("preview");
        return paymentMethod;
    }

    /**
     * Builds, sizes and shows the method list and returns the dialog already shown. A null handler
     * makes a row tap only close the dialog. A null or empty testModalId skips test registration.
     */
    private static AlertDialog showPaymentMethodsDialog(Activity context,
                                                        List<PaymentMethod> paymentMethods,
                                                        PaymentMethodSelectionHandler selectionHandler,
                                                        final String testModalId) {
        View paymentSelectionView = context.getLayoutInflater().inflate(R.layout.dialog_payment_selection, null, false);
        ListView listView = paymentSelectionView.findViewById(R.id.list_payment_options);
        Button cancelButton = paymentSelectionView.findViewById(R.id.paymentSelectionCancel);
        listView.setAdapter(new PaymentMethodAdapter(context, paymentMethods));

        // Classic sizing gives 70dp per row, clamped to 70..300dp. For example, 3 methods give
        // 210dp, 6 or more give 300dp, and an empty list still gets 70dp.
        int availableListHeight = Math.max(dp(context, 70), Math.min(dp(context, 300), dp(context, paymentMethods.size() * 70)));
        if (Globals.useModernButtonStyle(context)) {
            int actionHeight = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
            int actionGap = context.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap);
            int modalMargin = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
            int headerHeight = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_header_height);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
            // Modern sizing fits every row exactly: rows, plus the gaps between rows, plus top and
            // bottom padding. With action 60, gap 8 and padding 12, 3 rows give 180 + 16 + 24 =
            // 220px.
            int contentHeight = (paymentMethods.size() * actionHeight)
                    + (Math.max(0, paymentMethods.size() - 1) * actionGap)
                    + (padding * 2);
            int availableScreenHeight = context.getResources().getDisplayMetrics().heightPixels
                    - (modalMargin * 2)
                    - headerHeight
                    - (padding * 2)
                    - actionGap;
            // The list is capped by the screen height left after margins, header, padding and one
            // gap, but never below one action row. A short screen therefore scrolls rather than
            // hiding every row.
            availableListHeight = Math.min(contentHeight, Math.max(actionHeight, availableScreenHeight));
        }
        listView.getLayoutParams().height = availableListHeight;
        applyPaymentSelectionStyle(context, paymentSelectionView, cancelButton);

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogStyle)
                .setView(paymentSelectionView)
                .create();
        // Back and outside taps are ignored, so only a row or the cancel button closes the
        // selector.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Rows are looked up in the list passed in, not in Tpv.listPaymentMethods. This keeps
            // positions matching the adapter even if the global list is reloaded while the dialog
            // is open.
            PaymentMethod metodoPago = paymentMethods.get(position);
            // The dialog closes before the handler runs, because the handler may open another
            // activity or dialog.
            dialog.dismiss();
            if (selectionHandler != null) {
                selectionHandler.onSelected(metodoPago);
            }
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        if (testModalId != null && !testModalId.equals("")) {
            TestModalRegistry.register(testModalId, null, null, cancelButton);
            // The registration lasts as long as the dialog: any dismiss, by row or by cancel,
            // clears it.
            dialog.setOnDismissListener(d -> TestModalRegistry.clear(testModalId));
        }

        DialogFunctions.showStyledDialog(dialog);

        return dialog;
    }

    private static void applyPaymentSelectionStyle(Activity context, View paymentSelectionView, Button cancelButton) {
        boolean modern = Globals.useModernButtonStyle(context);
        LinearLayout botonera = paymentSelectionView.findViewById(R.id.paymentSelectionRoot);
        LinearLayout headerLayout = paymentSelectionView.findViewById(R.id.paymentSelectionHeader);
        TextView titleText = paymentSelectionView.findViewById(R.id.paymentSelectionTitle);
        botonera.setBackgroundResource(modern ? R.drawable.modern_kitchen_modal_bg : R.drawable.dialog_question_panel);
        headerLayout.setBackgroundResource(modern ? R.drawable.modern_kitchen_header_bg : R.drawable.dialog_question_title_bg);
        titleText.setTextColor(context.getResources().getColor(R.color.ui_header_text));

        int cancelBackgroundId = modern ? R.drawable.modern_nav_button_bg : R.drawable.classic_bottom_action_button;
        int cancelIconId = modern ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon;
        int textColor = modern
                ? context.getResources().getColor(R.color.ui_navigation_text)
                : context.getResources().getColor(R.color.colorGlobalTitleText);
        int iconTint = modern ? context.getResources().getColor(R.color.ui_navigation_text) : Color.TRANSPARENT;
        int iconSizeDp = modern ? 24 : 28;
        stylePaymentSelectionCancel(context, cancelButton, cancelBackgroundId, cancelIconId, textColor, iconTint, iconSizeDp);
    }

    private static void stylePaymentSelectionCancel(Activity context, Button cancelButton, int backgroundId, int iconId, int textColor, int iconTint, int iconSizeDp) {
        cancelButton.setBackgroundResource(backgroundId);
        cancelButton.setTextColor(textColor);
        cancelButton.setAllCaps(false);
        cancelButton.setGravity(android.view.Gravity.CENTER);
        cancelButton.setIncludeFontPadding(false);
        // Zero minimum sizes let the custom padding and icon decide the button size.
        cancelButton.setMinHeight(0);
        cancelButton.setMinWidth(0);
        cancelButton.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        // Removes the default press elevation animation so it does not clash with the custom
        // background.
        cancelButton.setStateListAnimator(null);
        cancelButton.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        // mutate() keeps the tint and bounds from changing other users of the same drawable
        // resource.
        Drawable iconDrawable = context.getResources().getDrawable(iconId).mutate();
        int iconSizePx = dp(context, iconSizeDp);
        iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
        // TRANSPARENT means no tint: the classic icon keeps its own colours.
        if (iconTint != Color.TRANSPARENT) {
            iconDrawable.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        cancelButton.setCompoundDrawables(iconDrawable, null, null, null);
        cancelButton.setCompoundDrawablePadding(dp(context, 8));
    }

    public static void showRefundSelectionDialog(Activity context, String documentToRefund, Double totalRefundAmount, String veriFactuTotal, String veriFactuTotalQuote) {
        // A null amount becomes 0. At refund start, 0 leaves the visor value untouched for the
        // terminal methods.
        double amount = totalRefundAmount != null ? totalRefundAmount : 0.0;
        // A refund of a document offers only the three terminal card methods. Without a document,
        // every loaded method is offered.
        boolean isDocumentRefund = documentToRefund != null && !documentToRefund.equals("");
        // The pending refund context is stored before any method is chosen, so the refund flow
        // started later can read it.
        setPendingRefundContext(documentToRefund, amount, veriFactuTotal, veriFactuTotalQuote);

        // La pantalla de devoluciones debe usar las formas de pago actuales del TPV.
        Tpv.loadPaymentMethods();
        logAnnulationDebug("REFUND_SELECTOR_CONTEXT", "documentToRefund=" + documentToRefund + " amount=" + amount + " veriFactuTotal=" + veriFactuTotal + " veriFactuTotalQuote=" + veriFactuTotalQuote + " loadedMethods=" + describePaymentMethods(Tpv.listPaymentMethods));

        ArrayList<PaymentMethod> automaticRefundMethods = new ArrayList<>();
        for (int i = 0; i < Tpv.listPaymentMethods.size(); i++) {
            PaymentMethod metodoPago = Tpv.listPaymentMethods.get(i);
            if (!isDocumentRefund || isAutomaticCardRefundMethod(metodoPago)) {
                automaticRefundMethods.add(metodoPago);
            }
        }

        // When no method qualifies for a document refund, the user is told and the pending context
        // is cleared. Without a document, it returns silently and keeps the context.
        if (automaticRefundMethods.size() == 0) {
            logAnnulationDebug("REFUND_SELECTOR_EMPTY", "documentToRefund=" + documentToRefund + " amount=" + amount + " loadedMethods=" + describePaymentMethods(Tpv.listPaymentMethods));
            if (isDocumentRefund) {
                DialogFunctions.InfoDialog(
                        context,
                        context.getResources().getString(R.string.devolucion_tarjeta_necesaria),
                        context.getString(R.string.refund_terminal_not_configured)
                );
                clearPendingRefundContext();
            }
            return;
        }

        // A single qualifying method starts straight away with no selector.
        if (automaticRefundMethods.size() == 1) {
            logAnnulationDebug("REFUND_SELECTOR_AUTO", "selectedMethods=" + describePaymentMethods(automaticRefundMethods) + " amount=" + amount);
            startRefundForPaymentMethod(context, automaticRefundMethods.get(0), amount);
            return;
        }

        final double refundAmount = amount;
        showPaymentMethodsDialog(context, automaticRefundMethods, metodoPago -> startRefundForPaymentMethod(context, metodoPago, refundAmount), null);
    }

    /**
     * Log text such as "[name:functionName, null]". A null list gives "null", and null entries are
     * written as null instead of failing.
     */
    private static String describePaymentMethods(List<PaymentMethod> paymentMethods) {
        if (paymentMethods == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod paymentMethod = paymentMethods.get(i);
            if (i > 0) {
                builder.append(", ");
            }
            if (paymentMethod == null) {
                builder.append("null");
            } else {
                builder.append(paymentMethod.getName());
                builder.append(":");
                builder.append(paymentMethod.getFunctionName());
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * These names must stay the same as the branches in startRefundForPaymentMethod. A method
     * accepted here but not handled there would fall through to the normal payment function.
     */
    private static boolean isAutomaticCardRefundMethod(PaymentMethod paymentMethod) {
        if (paymentMethod == null || paymentMethod.getFunctionName() == null) {
            return false;
        }
        String functionName = paymentMethod.getFunctionName();
        return functionName.equals("creditCardCGPSmartphoneTPV")
                || functionName.equals("creditCardDojoSmartphoneTPV")
                || functionName.equals("creditCardBralatoPayment");
    }

    private static void startRefundForPaymentMethod(Activity context, PaymentMethod paymentMethod, double amount) {
        String functionName = paymentMethod.getFunctionName();
        logAnnulationDebug("REFUND_START", "methodName=" + paymentMethod.getName() + " functionName=" + functionName + " amount=" + amount + " documentToRefund=" + Globals.documentToRefund);
        // CGP takes the amount as typed text, for example 12.5 gives "12.5". It also switches the
        // state to asking for the refund amount, but only when the amount is positive.
        if (functionName.equals("creditCardCGPSmartphoneTPV")) {
            if (amount > 0) {
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(amount));
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enmAskAmountToRefund;
            }
            Tpv.pulsado_pago_directo_CGPSmartphoneTPVRefund();
            return;
        }

        if (functionName.equals("creditCardDojoSmartphoneTPV")) {
            if (amount > 0) {
                // Dojo has no separate refund call, so the refund is the normal payment with a
                // negative visor value. For example, 12.5 gives "-12.5".
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(Math.abs(amount) * -1.0d));
            }
            Tpv.pulsado_pago_directo_DojoSmartphoneTPV();
            return;
        }

        if (functionName.equals("creditCardBralatoPayment")) {
            // This terminal gets the amount directly, including 0.
            Tpv.pulsado_devolucion_directo_datafono_visa_blattapayment(amount);
            return;
        }

        // Methods that are not terminals go through the normal payment function.
        Tpv.pulsado_forma_de_pago(functionName);
    }




    /**
     * The password is asked only when the terminal passes the configured check.
     */
    public static void Mostrar_Pantalla_Configuracion_Funciones(Activity contexto) {
        if(testIfConfigured(contexto)) {
            requestPasswordAndExecute(contexto, () -> {
                Intent cintent = new Intent(contexto, ConfigTPVFunctionsActivity.class);
                contexto.startActivity(cintent);
            });
        }
    }



    public static void showConfigurationDialog(Activity activity, AsyncResponse asyncResponse) {
        // Crear un AlertDialog con CustomDialogStyle
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_main_config, null);
        RootCertificateActivity.bindEntry(activity, dialogView.findViewById(R.id.installRootCertificate));

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        // Botón Exit que cierra el diálogo
        Button exitButton = dialogView.findViewById(R.id.mainConfigExit);
        exitButton.setOnClickListener(v -> dialog.dismiss());
        int exitButtonTextColor = activity.getResources().getColor(R.color.ui_config_title_text);
        // Mutated before tinting so the shared exit icon elsewhere keeps its colour.
        Drawable exitIcon = activity.getResources().getDrawable(R.drawable.ui_icon_exit).mutate();
        int exitIconSize = activity.getResources().getDimensionPixelSize(R.dimen.ui_config_icon_size);
        exitIcon.setBounds(0, 0, exitIconSize, exitIconSize);
        exitIcon.setTint(exitButtonTextColor);
        exitButton.setCompoundDrawables(exitIcon, null, null, null);
        exitButton.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.ui_config_icon_gap));

        int actionColor = activity.getResources().getColor(R.color.ui_config_action_text);
        for (int actionButtonId : new int[]{
                R.id.buttonExportVisualConfig,
                R.id.buttonImportVisualConfig}) {
            Button actionButton = dialogView.findViewById(actionButtonId);
            if (actionButton != null) {
                Drawable[] actionIcons = actionButton.getCompoundDrawablesRelative();
                for (Drawable actionIcon : actionIcons) {
                    if (actionIcon != null) {
                        // Tints the existing icons of the export and import buttons. Each icon is
                        // mutated first for the same reason as above.
                        actionIcon.mutate().setTint(actionColor);
                    }
                }
            }
        }

        // Obtener referencias a los botones
        Button btnTPV = dialogView.findViewById(R.id.buttonConfigTpv);
        Button btnFunctions = dialogView.findViewById(R.id.buttonConfigFunctionAvailable);
        Button btnProgramFunction = dialogView.findViewById(R.id.buttonProgramFunction);
        Button btnScreen = dialogView.findViewById(R.id.buttonConfigScreen);
        Button btnWorking = dialogView.findViewById(R.id.buttonConfigWorking);
        Button btnSync = dialogView.findViewById(R.id.buttonConfigSync);
        View syncSectionTitle = dialogView.findViewById(R.id.configSyncSectionTitle);
        View syncDescription = dialogView.findViewById(R.id.configSyncDescription);
        Button btnPrinting = dialogView.findViewById(R.id.buttonConfigPrinting);
        Button btnSecurity = dialogView.findViewById(R.id.buttonConfigSecurity);
        Button btnExportVisualConfig = dialogView.findViewById(R.id.buttonExportVisualConfig);
        Button btnImportVisualConfig = dialogView.findViewById(R.id.buttonImportVisualConfig);
        Button btnExportDiagnostics = dialogView.findViewById(R.id.buttonExportDiagnostics);

        btnFunctions.setOnClickListener(v -> Mostrar_Pantalla_Configuracion_Funciones(activity));

        btnProgramFunction.setOnClickListener(v -> {
            boolean reconfigure = DialogFunctions.askQuestion(
                    activity,
                    activity.getString(R.string.reconfigure_functions_title),
                    activity.getString(R.string.reconfigure_functions_question),
                    activity.getString(R.string.refund_confirm_annulation_without_refunds_yes),
                    activity.getString(R.string.refund_confirm_annulation_without_refunds_no)
            );
            if (reconfigure) {
                // All function family rows are removed and then regenerated. The dialog closes
                // whether or not the user confirms.
                DatabaseProvider.get().execSQL("DELETE from familias_funciones");
                AppLog.d(TAG, "SQL ejecutado: DELETE from familias_funciones");
                generar_bases_datos.Programar_funciones(activity, asyncResponse, "mago", false);
            }
            dialog.dismiss();
        });

        btnTPV.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingGlobalActivity.class)));
        btnScreen.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingScreenActivity.class)));
        btnWorking.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingWorkingActivity.class)));
        // The sync section shows only in the Autonopos build or when the cloud version is
        // connected. These views are null-checked, as are the export, import and diagnostics
        // buttons.
        int syncVisibility = AutonoposLicensePolicy.isAutonoposBuild() || Globals.versionCloudConnected ? View.VISIBLE : View.GONE;
        if (syncSectionTitle != null) {
            syncSectionTitle.setVisibility(syncVisibility);
        }
        if (syncDescription != null) {
            syncDescription.setVisibility(syncVisibility);
        }
        if (btnSync != null) {
            btnSync.setVisibility(syncVisibility);
            btnSync.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingSyncActivity.class)));
        }
        btnPrinting.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingPrintingActivity.class)));
        btnSecurity.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingSecurityActivity.class)));
        if (btnExportVisualConfig != null) {
            btnExportVisualConfig.setOnClickListener(v -> activity.startActivity(new Intent(activity, ConfigExportVisualActivity.class)));
        }
        if (btnImportVisualConfig != null) {
            btnImportVisualConfig.setOnClickListener(v -> activity.startActivity(new Intent(activity, ConfigImportVisualActivity.class)));
        }
        if (btnExportDiagnostics != null) {
            btnExportDiagnostics.setOnClickListener(v -> DiagnosticLog.share(activity));
        }

        DialogFunctions.showStyledDialog(dialog);
            // The classic style fills the whole screen. The size is set after the dialog is shown,
            // because showing applies the dialog's own window layout.
            if (!Globals.useModernButtonStyle(activity) && dialog.getWindow() != null) {
                dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT);
            }

    }


}
