package controles;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pos.bralato.AppLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterConfigSync;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.virtuapos.VisorQuickActionsConfig;

@SuppressWarnings("ALL")
public class Tpv {

    /**
     * Shared by most methods here, which return early or fall back to it when null.
     */
    public static Activity activity = null;


    // ##########################################################################################################################
    // #  Variables de Programa Generales                                                                                       #
    // ##########################################################################################################################
    private static boolean  show_log;

    // #################################################################
    // # Barras para aceptar direccion o ticket                        #
    // #################################################################

    private static Timer      timer_barras = null;
    /**
     * Period in ms of the timer that checks for the end of a scanner read. The end itself is the
     * 150 ms gap tested at 369.
     */
    private static int        cst_tiempo_barras         = 50; // Tiempo de espera para que se complete una lectura de  barras
    private static boolean    cst_barras_auto_ean13     = true; // lee de forma automatica cuando tenemos los 13 digitos
    private static Handler    handler_barras            = null;
    private static boolean    iniciado_timer_barras     = false;
    private static boolean    iniciado_handler_barras   = false;
    private static String    leido_barras              = "";
    private static long          barrar_tmr_ini         = 0; // Timer para saber cuanto tiempo a pasado desde que se pulso el primer numero
    private static long          barrar_tmr_fin         = 0; // Timer para saber cuanto tiempo a pasado  

    // ####################################################################################
    // ## Variables para gestionar los datos cuando el cliente selecciona que se vea en   #
    // ## pantalla antes de imprimir                                                      #
    // ####################################################################################
    private static volatile boolean  documentsToScreenActive = false;

    // ############################################
    // # Ventana visor                            #
    // ############################################
    public static Visor                   mi_visor = null;
    public static HorizontalScrollView    scrollViewVisor              = null;
    public static LinearLayout            buttonVisorBack              = null;
    public static LinearLayout            visorQuickActionsContainer = null;
    public static LinearLayout            visorQuickDynamicActionsContainer = null;


    // # Fin de visor #

    public static void applyConfiguredVisorQuickActionsLayout() {
        hideLegacyQuickActionViews();
        styleVisorBackQuickActionButton();

        if (activity == null || visorQuickDynamicActionsContainer == null) {
            return;
        }

        // Cleared first because the whole set is rebuilt on every visibility change; without this,
        // cards would pile up.
        visorQuickDynamicActionsContainer.removeAllViews();
        android.view.LayoutInflater inflater = android.view.LayoutInflater.from(activity);
        List<VisorQuickActionsConfig.QuickActionItem> configuredItems =
                VisorQuickActionsConfig.loadSelectedItems(activity);
        boolean horizontalMenu = Globals.opt_montar_pantalla_horizontal;
        boolean functionsPanelAdded = false;

        // The functions-panel card goes just before the item whose id is "__functions_panel__", at
        // most once and only in vertical mode. That item still gets its own card after it.
        for (VisorQuickActionsConfig.QuickActionItem item : configuredItems) {
            if (!horizontalMenu && !functionsPanelAdded
                    && "__functions_panel__".equals(item.id)) {
                visorQuickDynamicActionsContainer.addView(buildVisorFxQuickActionCard(inflater));
                functionsPanelAdded = true;
            }
            View actionView = inflater.inflate(R.layout.item_visor_quick_action,
                    visorQuickDynamicActionsContainer, false);
            styleVisorQuickActionCard(actionView,
                    resolveQuickActionIconResource(item.iconName),
                    item.label,
                    item.backgroundColor,
                    item.textColor);
            // Cards start hidden; setConfiguredVisorQuickActionsVisible sets their visibility
            // after each rebuild.
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(v -> executeVisorQuickAction(item));
            visorQuickDynamicActionsContainer.addView(actionView);
            // Only items with a non-blank function code are registered, keyed by the trimmed code.
            if (item.functionCode != null && !item.functionCode.trim().isEmpty()) {
                DemoTargetRegistry.register("visor_function:" + item.functionCode.trim(), actionView, item.label);
            }
        }

        // In vertical mode with no such item, the functions-panel card goes last.
        if (!horizontalMenu && !functionsPanelAdded) {
            visorQuickDynamicActionsContainer.addView(buildVisorFxQuickActionCard(inflater));
        }

        resizeConfiguredVisorQuickActions();
    }

    private static View buildVisorFxQuickActionCard(android.view.LayoutInflater inflater) {
        View actionView = inflater.inflate(R.layout.item_visor_quick_action,
                visorQuickDynamicActionsContainer, false);
        String label = activity.getResources().getString(R.string.tpv_horizontal_fx);
        styleVisorQuickActionCard(actionView, R.drawable.ic_visor_fx, label);
        actionView.setVisibility(View.GONE);
        actionView.setOnClickListener(v -> executeVisorFxFunction());
        DemoTargetRegistry.register("fx", actionView, label);
        return actionView;
    }

    private static void executeVisorFxFunction() {
        if (mi_visor == null) {
            return;
        }
        // The number typed on the visor is used as the function code; it is cleared before
        // dispatch, and a blank value does nothing.
        String functionCode = mi_visor.getVisorCurrentStringNumber1().trim();
        if (functionCode.equals("")) {
            return;
        }
        mi_visor.pulsado_numero("");
        Funcion_Pulsada(functionCode);
    }

    public static void resizeConfiguredVisorQuickActions() {
        if (visorQuickDynamicActionsContainer == null) {
            return;
        }
        // Horizontal sizing applies when the horizontal option is set or the visorSimpleMode
        // resource is false; otherwise the height stays 0 and goes unused.
        boolean horizontal = Globals.opt_montar_pantalla_horizontal
                || (activity != null && !activity.getResources().getBoolean(R.bool.visorSimpleMode));
        int quickActionHeight = horizontal ? resolveHorizontalVisorButtonSize() : 0;
        if (horizontal) {
            setQuickActionsContainerHeight(visorQuickActionsContainer, quickActionHeight);
            setQuickActionsContainerHeight(visorQuickDynamicActionsContainer, quickActionHeight);
            resizeVisorQuickActionCardContent(buttonVisorBack, quickActionHeight);
        }

        // Only LinearLayout children are resized; other views keep their size.
        for (int index = 0; index < visorQuickDynamicActionsContainer.getChildCount(); index++) {
            View child = visorQuickDynamicActionsContainer.getChildAt(index);
            if (child instanceof LinearLayout) {
                if (horizontal) {
                    resizeConfiguredVisorQuickActionHorizontal(child, quickActionHeight);
                } else {
                    Functions.setLinearLayoutSizeInCell((LinearLayout) child, 2, 2);
                }
            }
        }
    }

    private static void resizeConfiguredVisorQuickActionHorizontal(View actionView, int quickActionHeight) {
        ViewGroup.LayoutParams layoutParams = actionView.getLayoutParams();
        if (layoutParams == null) {
            return;
        }
        // Cards are 1.25 times as wide as tall, e.g. 80 px high gives 100 px wide. Weight 0 stops
        // the LinearLayout from stretching that fixed size.
        layoutParams.width = Math.round(1.25f * quickActionHeight);
        layoutParams.height = quickActionHeight;
        if (layoutParams instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) layoutParams;
            linearParams.weight = 0f;
        }
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            int horizontalMargin = useAutonoposTpvButtonStyle() ? dp(4f) : 0;
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(horizontalMargin, 0, horizontalMargin, 0);
        }
        actionView.setLayoutParams(layoutParams);
        resizeVisorQuickActionCardContent(actionView, quickActionHeight);
    }

    private static void setQuickActionsContainerHeight(View container, int heightPx) {
        // Non-positive heights are ignored so a failed size lookup never collapses the container.
        if (container == null || heightPx <= 0) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, heightPx);
        } else {
            layoutParams.height = heightPx;
            if (layoutParams instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) layoutParams).weight = 0f;
            }
        }
        container.setLayoutParams(layoutParams);
    }

    /**
     * Tries in order: scroll view height, static container height, the back button's smaller
     * positive layout dimension, its measured width, then its height, and finally 50 dp.
     */
    private static int resolveHorizontalVisorButtonSize() {
        int scrollHeight = resolveViewHeight(scrollViewVisor);
        if (scrollHeight > 0) {
            return scrollHeight;
        }
        int staticHeight = resolveViewHeight(visorQuickActionsContainer);
        if (staticHeight > 0) {
            return staticHeight;
        }
        if (buttonVisorBack != null) {
            ViewGroup.LayoutParams layoutParams = buttonVisorBack.getLayoutParams();
            int size = 0;
            if (layoutParams != null) {
                if (layoutParams.width > 0) {
                    size = layoutParams.width;
                }
                if (layoutParams.height > 0) {
                    size = size > 0 ? Math.min(size, layoutParams.height) : layoutParams.height;
                }
            }
            if (size <= 0 && buttonVisorBack.getWidth() > 0) {
                size = buttonVisorBack.getWidth();
            }
            if (size <= 0 && buttonVisorBack.getHeight() > 0) {
                size = buttonVisorBack.getHeight();
            }
            if (size > 0) {
                return size;
            }
        }
        if (activity != null) {
            // 50 dp rounded to pixels, e.g. density 1.5 gives 75 px and 2.0 gives 100 px; never
            // below 1.
            return Math.max(1, (int) (50f * activity.getResources().getDisplayMetrics().density + 0.5f));
        }
        return 1;
    }

    private static int resolveViewHeight(View view) {
        if (view == null) {
            return 0;
        }
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Only positive layout heights count. MATCH_PARENT and WRAP_CONTENT are negative constants
        // and fall through to the measured height, which is 0 before layout.
        if (layoutParams != null && layoutParams.height > 0) {
            return layoutParams.height;
        }
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        return 0;
    }

    public static void setConfiguredVisorQuickActionsVisible(boolean visible) {
        hideLegacyQuickActionViews();
        if (activity != null) {
            // Rebuilds every card on each call, so the visibility loop below always acts on
            // freshly inflated views.
            applyConfiguredVisorQuickActionsLayout();
        }
        if (visorQuickDynamicActionsContainer == null) {
            return;
        }
        for (int index = 0; index < visorQuickDynamicActionsContainer.getChildCount(); index++) {
            visorQuickDynamicActionsContainer.getChildAt(index).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public static void pulsado_visor (Boolean Apagar) {

        logD("TPV", "pulsado_visor: Apagar=" + Apagar + " Bloqueado=" + Globals.visorFunctionBlocked);

        // A null Apagar counts as false and shows the visor.
        boolean apagarVisor = Boolean.TRUE.equals(Apagar);

        // Si la pantalla está bloqueada, se ignora la pulsación que oculta el visor (Apagar=true).
        if (apagarVisor && Globals.visorFunctionBlocked) {
            return;
        }
        // En Venta Rápida (Globals.optionFastSell) tampoco se oculta el visor (Apagar=true se ignora).
        if (apagarVisor && Globals.optionFastSell) {
            return;
        }
        if (mi_visor != null) {
            if (apagarVisor) {
                mi_visor.setVisible(false);
                if (buttonVisorBack != null) {
                    buttonVisorBack.setVisibility(View.VISIBLE);
                }
                setConfiguredVisorQuickActionsVisible(true);
                resetVisorQuickActionsScroll(true);
            } else {
                logD("TPV", "Visor ocultar botones");
                mi_visor.setVisible(true);
                if (buttonVisorBack != null) {
                    buttonVisorBack.setVisibility(View.GONE);
                }
                setConfiguredVisorQuickActionsVisible(false);
                resetVisorQuickActionsScroll(false);
            }
        } else {
            // Without a visor only the show path acts; a hide request does nothing.
            if (!apagarVisor) {
                if (buttonVisorBack != null) {
                    buttonVisorBack.setVisibility(View.GONE);
                }
                setConfiguredVisorQuickActionsVisible(false);
            }
        }
    }

    private static void resetVisorQuickActionsScroll(final boolean animateHint) {
        if (scrollViewVisor == null) {
            return;
        }
        // Scrolled now and again in a posted runnable, so the reset also holds once the rebuilt
        // cards are laid out. Only the hide path adds the nudge hint.
        scrollViewVisor.scrollTo(0, 0);
        scrollViewVisor.post(new Runnable() {
            @Override
            public void run() {
                scrollViewVisor.scrollTo(0, 0);
                if (animateHint) {
                    Functions.nudgeHorizontal(scrollViewVisor);
                }
            }
        });
    }


    public static void pulsado_numero_desde_teclado (String numero) {
        
        // Tomaremos muestras para saber el tiempo que tarda el proceso global
        if (barrar_tmr_ini == 0) {
            barrar_tmr_ini  = Functions.timestampMiliSeconds();
        }
        // Cargamos en el leido numeros recibidos por la pistola calculando los tiempos, si lo recibido son 13 caracteres lo interpretaremos
        // Como que es un código de barras.
        leido_barras = leido_barras + numero ;

        if (cst_barras_auto_ean13 == true) {
           
            // Exactly 13 characters are sent as a barcode at once, without waiting for the idle
            // gap, and the buffer and start time are reset.
            if (leido_barras.length() == 13) {
                // Enviamos la lectura de barras para que lo procese TPV
                functionItemByCodebar(leido_barras);
                leido_barras = "";


                timer_barras.cancel();
                barrar_tmr_ini  = 0;
                return;
            }
        }

        // Utilizamos un handler  para que el timer pueda acceder al control de handler
        if (iniciado_handler_barras == false) {
            // Created once, lazily, by the first call; new Handler() binds to the calling thread's
            // Looper, so that thread receives every later scan result.
            handler_barras = new Handler();
            iniciado_handler_barras = true;
        }

        
        // Si ya hemos inicilizado el timer quiere de decir que ya hemos recibido algun caracter por lo que "resetearemos" el proceso timer
        if (iniciado_timer_barras == true) {
            timer_barras.cancel();          
        }
        iniciado_timer_barras = true;
        
        TimerTask timer_barras_scan_USB = new TimerTask() {
            @Override
            public void run() {

                // Work is posted to handler_barras so it runs on the thread whose Looper created
                // the handler, not on the Timer thread.
                handler_barras.post(new Runnable() {
                    public void run() {
                        
                        barrar_tmr_fin  = Functions.timestampMiliSeconds();
                        
                        // Si el tiempo es > 150 miliSegundos desde la ultima lectura consideraremos que es el final de lectura y 
                        // pondremos a valor el control principal e iniciaremos el "proceso"
                        if ((barrar_tmr_fin - barrar_tmr_ini) > 150) {

                            if (!leido_barras.equals("")) {
                               
                                // For a single character, pulsado_numero is called only at the
                                // quantity prompt; outside it the character is dropped. For longer
                                // reads at the prompt, Pulsado_subtotal runs first. Any read of
                                // two or more characters is then entered as a number, followed by
                                // functionItemByCodebar("").
                                if (leido_barras.length() <13 ) {
                                    if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Pregunta_Cantidad) {
                                        if (leido_barras.length() == 1) {
                                            pulsado_numero(leido_barras);
                                        } else {
                                            Pulsado_subtotal();
                                        }
                                    }
                                    if (leido_barras.length() != 1) {
                                        pulsado_numero(leido_barras);
                                        functionItemByCodebar("");
                                    }
                                } else {
                                    // Reads longer than 13 characters, possible since one call can
                                    // append several, go through whole as a barcode.
                                    functionItemByCodebar(leido_barras);
                                }
                            }


                            // Buffer, timer and start time are reset only once the gap has
                            // elapsed; an empty buffer also stops polling here.
                            leido_barras = "";
                            timer_barras.cancel();          
                            barrar_tmr_ini  = 0;
                        }
                    }
                });

            }
        };

        timer_barras = new Timer();
        // Polls every 50 ms on a new Timer. Each new character cancels the previous timer at 354,
        // so only the latest one runs.
        timer_barras.schedule(timer_barras_scan_USB, cst_tiempo_barras, cst_tiempo_barras);
        // The start time is overwritten on every character, so the 150 ms gap below is measured
        // from the last character received, not the first.
        barrar_tmr_ini  = Functions.timestampMiliSeconds();
    }

    // ############################################
    // # Imprimir Ticket
    // ############################################
    public static void sendAsyncDataToUSBPrinter (String usb_drirver, String s) {

        logD("TPV", "Send printer data" + s.toString());
                
        String pckg="com.fidelier.posprinterdriver";
        // Hands the text to an external printer driver app through its launch intent; if that
        // package is missing, a toast is shown instead.
        if (Functions.isPackageExisted(activity, pckg)) {
            Intent intent_print = activity.getPackageManager().getLaunchIntentForPackage(pckg);
            intent_print.putExtra(android.content.Intent.EXTRA_TEXT, s); 
            intent_print.putExtra("config","1");
            intent_print.setType("text/plain");
            activity.startActivity(intent_print);
        } else {
            DialogFunctions.showStyledToast(activity.getString(R.string.usb_printer_driver_required),
                    4, activity);
        }

    }


    // Imprime en la impresora de la configuración.
    // printFromShowScreen = true envía directamente a la impresora configurada;
    // printFromShowScreen = false sigue el modo de impresión configurado

    public static void sendAsyncDataToDefaultPrinter(String s, String uniqueID, boolean printFromShowScreen) {
       sendAsyncDataToDefaultPrinter(activity, s, uniqueID, printFromShowScreen);
    }


    public static void sendAsyncDataToDefaultPrinter(Activity printActivity, String s, String uniqueID, boolean printFromShowScreen) {

        logD("TPV", "sendAsyncDataToDefaultPrinter :" + s);
        // Falls back to the static activity when none is passed.
        Activity context = printActivity != null ? printActivity : activity;
        SharedPreferences prefs = Prefs.get(context);

        // Settings are re-read on every call so a change applies to the next document.
        Globals.optPrintTickets = prefs.getBoolean("optPrintTickets", true);
        Globals.preferencesTicketCopies = resolveTicketCopies();

        logD("TPV", "PRINT_FLOW:"
                + "sendAsyncDataToDefaultPrinter enter uniqueID=" + uniqueID
                + " printFromShowScreen=" + printFromShowScreen
                + " how=" + Globals.preferencesHowToPrint
                + " where=" + Globals.preferencesWhereToPrint
                + " optPrintTickets=" + Globals.optPrintTickets
                + " copies=" + Globals.preferencesTicketCopies
                + " len=" + (s == null ? 0 : s.length()));

        // si esta en modo documentos en pantalla se envia a pantalla sin preguntar
        if (documentsToScreenActive && printFromShowScreen == false) {
            // Screen mode wins even over the disabled-printing check below; null text and ID are
            // sent as empty strings.
            GlobalProcess.sendPrintToScreen(context, s == null ? "" : s, "Documento en pantalla", true, false, uniqueID == null ? "" : uniqueID);
            logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter route=forced_screen");
            return;
        }

        // impresión de tickets desactivada y no viene de pantalla: avisar y no imprimir
        if (!Globals.optPrintTickets && !printFromShowScreen) {

            DialogFunctions.showToast(context.getApplicationContext(),
                    context.getResources().getString(R.string.printTicketsDisabledMessage));

            logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter aborted printTicketsDisabled");

            return;
        }


        // desde pantalla se envía directamente a la impresora configurada
        if (printFromShowScreen) {
            logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter directConfiguredPrinter");
            // Printing from the screen ignores the print mode and always sends one copy, with the
            // configured document end appended.
            sendDataToConfiguredPrinter(ImpRouterConfigSync.withConfiguredDocumentEnd(s), 1, context, false);
            return;
        }

        // Only modes "2", "5" and "6" act; any other value leaves the document unprinted here.
        switch (Globals.preferencesHowToPrint) {
            case "2":
                logD("TPV", "No imprimir");
                logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter mode=NoPrint");
                // Mode "2" prints nothing and shows the last document instead.
                GlobalProcess.showLastDocument(Tpv.activity);
                break;
            case "5": {

                // Imprimir ticket basico
                String oTicket = GlobalProcess.getSimpleTicketToPrint(uniqueID, Globals.lastJsonSendError);
                logD("TPV", "Enviar impresora Qr acceso Web Ticket basico" + oTicket.toString());
                logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter mode=SimpleWebQr len="
                        + oTicket.length());
                sendDataToConfiguredPrinterCopies(oTicket.toString());
                break;
            }
            case "6": {
                // Mode "6" builds its ticket with the same call and arguments as mode "5".
                String oTicket = GlobalProcess.getSimpleTicketToPrint(uniqueID, Globals.lastJsonSendError);
                logD("TPV", "Enviar impresora Qr acceso Web Ticket con lineas venta" + oTicket.toString());
                logD("TPV", "PRINT_FLOW:sendAsyncDataToDefaultPrinter mode=SimpleWebQrWithItems len="
                        + oTicket.length());
                sendDataToConfiguredPrinterCopies(oTicket);
                break;
            }
            default:
                break;
        }
    }


    /**
     * All logging is gated by show_log. Callers still build their message strings when it is
     * false.
     */
    private static void logD(String tag, String message) {
        if (show_log) {
            AppLog.d(tag, message);
        }
    }

    private static void logE(String tag, String message) {
        if (show_log) {
            AppLog.e(tag, message);
        }
    }

    private static void logE(String tag, String message, Throwable throwable) {
        if (show_log) {
            AppLog.e(tag, message, throwable);
        }
    }

    private static void logW(String tag, String message) {
        if (show_log) {
            AppLog.w(tag, message);
        }
    }

    private static void logW(String tag, Throwable throwable) {
        if (show_log) {
            AppLog.w(tag, throwable);
        }
    }

    private static void logI(String tag, String message) {
        if (show_log) {
            AppLog.i(tag, message);
        }
    }

    private static void Mostrar_Iconos_Formato_Vertical() {
    }

    /**
     * Only cancel and ok are remapped; any other resource is returned unchanged.
     */
    private static int classicCloudDialogIcon(int drawableResId) {
        if (drawableResId == R.drawable.cancelar) {
            return R.drawable.classic_action_cancel_icon;
        }
        if (drawableResId == R.drawable.ok) {
            return R.drawable.classic_action_confirm_icon;
        }
        return drawableResId;
    }

    /**
     * Five drawables are remapped, and borderIcon picks the white confirm variant; anything else
     * is returned unchanged.
     */
    private static int modernCloudDialogIcon(int drawableResId, boolean borderIcon) {
        if (drawableResId == R.drawable.cancelar) {
            return R.drawable.modern_fn_cancelar;
        }
        if (drawableResId == R.drawable.ok) {
            return borderIcon ? R.drawable.modern_confirm_white : R.drawable.modern_confirm;
        }
        if (drawableResId == R.drawable.buscar) {
            return R.drawable.modern_fn_buscar;
        }
        if (drawableResId == R.drawable.cliente) {
            return R.drawable.modern_fn_cliente;
        }
        if (drawableResId == R.drawable.borrador) {
            return R.drawable.modern_fn_borrador;
        }
        return drawableResId;
    }

    private static class CashlessInsufficientBalanceInfo {
        private final long requestedCents;
        private final long actualMoneyCents;
        private final long actualFreeMoneyCents;
        private final String errorMessage;

        private CashlessInsufficientBalanceInfo(long requestedCents, long actualMoneyCents,
                                                long actualFreeMoneyCents, String errorMessage) {
            this.requestedCents = requestedCents;
            this.actualMoneyCents = actualMoneyCents;
            this.actualFreeMoneyCents = actualFreeMoneyCents;
            // Null becomes empty so getDisplayMessage can trim without a null check.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }

        /**
         * Available balance is money plus free money, e.g. 500 + 250 = 750 cents.
         */
        private long getAvailableCents() {
            return actualMoneyCents + actualFreeMoneyCents;
        }

        /**
         * A blank message falls back to the generic cashless error string.
         */
        private String getDisplayMessage() {
            if (!errorMessage.trim().isEmpty()) {
                return errorMessage;
            }
            return Tpv.activity.getResources().getString(R.string.cashless_direct_generic_error);
        }
    }

    private static class CashlessCancelRefundData {
        private final String cardNumber;
        private long moneyCents = 0;
        private long freeMoneyCents = 0;

        private CashlessCancelRefundData(String cardNumber) {
            this.cardNumber = cardNumber;
        }
    }

}
