package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.TpvPayment;

import android.app.Activity;
import android.content.Intent;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.Locale;
import pantallas.ScreenSelectRate;
import pos.blatta.DatabaseProvider;
import pos.blatta.GlobalProcess;
import pos.blatta.Globals;
import pos.blatta.Prefs;
import pos.blatta.licensing.AutonoposLicenseUi;

public class Tpv {

    public static SellGrid sellGrid;
    public static Activity activity = null;
    public static AsyncResponse delegate = null;

    // Tarifa elegida para el siguiente artículo.
    private static int pendingNextItemRateId = 0;

    /**
     * These flags are volatile so that a toggle made on the UI thread is seen by any other thread
     * that reads them, without locking.
     */
    private static volatile boolean documentsToScreenActive = false;
    private static volatile boolean commandsToScreenActive = false;

    public static BotoneraItems botoneraItems = null;
    public static BotoneraFunctions botoneraFunctions = null;
    public static Visor mi_visor = null;
    public static SellData currentSell = null;

    /**
     * Logging helpers catch every exception and fall back to 0 or false, so a log call cannot
     * break the sale flow.
     */
    private static int currentSellItemCountForLog() {
        try {
            return currentSell != null && currentSell.mis_Articulos != null
                    ? currentSell.mis_Articulos.size()
                    : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean currentSellHasSelectionForLog() {
        try {
            return currentSell != null && currentSell.isAlgun_articulo_seleccionado();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null item gives "item=null" instead of failing.
     */
    private static String describeSellItemForLog(SellItem item) {
        if (item == null)
            return "item=null";

        return "selected=" + item.isSeleccionado()
                + " borrado=" + item.isBorrado()
                + " modificado=" + item.isModificado()
                + " idd=" + item.getIdd()
                + " uuid=" + item.getExistingItemUuid()
                + " item=" + item.getid_articulo()
                + " plu=" + item.getPlu()
                + " name=" + item.getNombreNormal()
                + " qty=" + item.getQuantity()
                + " impRouterProcessed=" + item.isImpRouterCommandProcessed();
    }

    /**
     * Each field is read inside its own try block. One failing read changes only that value in the
     * log line, and the rest is still written.
     */
    public static void logSelectionFlowState(String origin) {
        boolean autonoposMode = false;
        int selectedCount = 0;
        int total = 0;

        try {
            autonoposMode = activity != null && Globals.useModernButtonStyle(activity);
        } catch (Exception e) {
            autonoposMode = false;
        }

        try {
            if (currentSell != null && currentSell.mis_Articulos != null) {
                total = currentSell.mis_Articulos.size();
                for (int idx = 0; idx < currentSell.mis_Articulos.size(); idx++) {
                    if (currentSell.mis_Articulos.get(idx).isSeleccionado())
                        selectedCount++;
                }
            }
        } catch (Exception e) {
            logD("TPV_SELECTION_FLOW", "stateCountError origin=" + origin + " error=" + e.getClass().getSimpleName());
        }

        String functionsGroup = "-";
        try {
            functionsGroup = (botoneraFunctions != null) ? botoneraFunctions.getFuntionsGroupViewing() : "-";
        } catch (Exception e) {
            functionsGroup = "error";
        }

        logD("TPV_SELECTION_FLOW", "state origin=" + origin
                + " vertical=" + !Globals.opt_montar_pantalla_horizontal
                + " autonopos=" + autonoposMode
                + " selected=" + selectedCount + "/" + total
                + " ultimoEstado=" + Globals.Ultimo_Estado
                + " globalLarge=" + Globals.ver_grid_articulos_venta_grande
                + " itemsNull=" + (botoneraItems == null)
                + " itemsVisible=" + (botoneraItems != null && botoneraItems.isBotoneraVisible())
                + " itemsMaximized=" + (botoneraItems != null && botoneraItems.isBotoneraMaximized())
                + " functionsNull=" + (botoneraFunctions == null)
                + " functionsVisible=" + (botoneraFunctions != null && botoneraFunctions.isBotonera_visible())
                + " functionsGroup=" + functionsGroup
                + " sellGridVisible=" + (sellGrid != null && sellGrid.isSellGridVisible()));
    }

    /** Recalcula los pagos de la mesa abierta y refresca visor y botonera de funciones. */
    public static void refreshCurrentTablePaymentsUi(boolean showVisor) {
        // This only applies to table sales. Any other sale, or no sale, is a no-op.
        if (currentSell == null || !currentSell.isVenta_mesa())
            return;

        // Paid and total amounts are recalculated before any of them are read for display.
        currentSell.Recalcular_Pagado();
        currentSell.calculateSellTotal();

        int paymentCount = currentSell.getPaymentCount();

        if (showVisor && mi_visor != null) {
            String tableName = currentSell.getVenta_mesa_numero_nombre();
            if (tableName == null || tableName.trim().equals(""))
                tableName = activity.getString(R.string.table_short_name, currentSell.getVenta_mesa_numero());

            tableName = tableName.trim();

            // The table name is cut to 9 characters, so "Terraza Norte" shows as "Terraza N".
            if (tableName.length() > 9)
                tableName = tableName.substring(0, 9);

            String mainMessage = paymentCount > 0
                    ? activity.getString(R.string.visor_table_payments_count, tableName, paymentCount)
                    : activity.getString(R.string.visor_table_no_payments, tableName);

            String subMessage = paymentCount > 0
                    ? activity.getString(R.string.visor_paid_pending,
                            Money.formatForScreen(currentSell.getTotal_Pagado()),
                            Money.formatForScreen(currentSell.getTotal_Pendiente()))
                    : activity.getString(R.string.visor_pending,
                            Money.formatForScreen(currentSell.getTotal_Pendiente()));

            mi_visor.setCurrentVisorTextValue1("");
            mi_visor.Cadena_Visor(mainMessage, subMessage);
        }

        // The function buttons are rebuilt only while group "2" is on screen. Other groups are
        // left untouched.
        if (botoneraFunctions != null && "2".equals(botoneraFunctions.getFuntionsGroupViewing())) {
            botoneraFunctions.mountFuntionsGroups();
        }
    }

    public static void showCurrentTablePayments() {
        if (currentSell == null || !currentSell.isVenta_mesa()) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.table_payments_title),
                    activity.getString(R.string.table_payments_no_open_table));
            return;
        }

        currentSell.Recalcular_Pagado();
        currentSell.calculateSellTotal();

        // Maps each dialog row to its index in sellPayments. Null and zero-amount payments get no
        // row, so row numbers and list indexes differ. For example, with payments [10, null, 0,
        // 5], rows 0 and 1 map to indexes 0 and 3.
        final ArrayList<Integer> paymentIndexes = new ArrayList<>();
        ArrayList<CharSequence> items = new ArrayList<>();

        for (int i = 0; i < currentSell.sellPayments.size(); i++) {
            TpvPayment payment = currentSell.sellPayments.get(i);

            // Zero-amount payments are left out of the list and cannot be chosen for removal.
            if (payment == null || payment.getImporte().doubleValue() == 0.0)
                continue;

            paymentIndexes.add(i);

            String name = payment.getFdp_nombre();
            if (name == null || name.trim().equals(""))
                name = activity.getString(R.string.table_payment_default_name);

            items.add(activity.getString(R.string.table_payment_row,
                    items.size() + 1,
                    name.trim(),
                    Money.formatForScreenWithSymbol(payment.getImporte().doubleValue())));
        }

        if (items.size() == 0) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.table_payments_title),
                    activity.getString(R.string.table_payments_none));
            // Even with no rows to show, totals and the function buttons are refreshed, but the
            // visor is not.
            refreshCurrentTablePaymentsUi(false);
            return;
        }

        String summary = activity.getString(R.string.table_payments_summary,
                Money.formatForScreenWithSymbol(currentSell.getTotal_Pagado()),
                Money.formatForScreenWithSymbol(currentSell.getTotal_Pendiente()));

        DialogFunctions.showOptionListDialog(activity,
                activity.getString(R.string.table_payments_list_title, currentSell.getVenta_mesa_numero_nombre()),
                summary,
                items.toArray(new CharSequence[items.size()]),
                new DialogFunctions.OptionSelectedCallback() {
                    @Override
                    public void onSelected(int which) {
                        // Positions outside the mapped rows are ignored.
                        if (which < 0 || which >= paymentIndexes.size())
                            return;

                        confirmRemoveCurrentTablePayment(paymentIndexes.get(which));
                    }
                },
                null);
    }

    private static void confirmRemoveCurrentTablePayment(final int paymentIndex) {
        // The index is checked again because the payment list can change between building the
        // dialog and the user's choice.
        if (currentSell == null || paymentIndex < 0 || paymentIndex >= currentSell.sellPayments.size())
            return;

        final TpvPayment payment = currentSell.sellPayments.get(paymentIndex);

        // Protected payments only get an info dialog, after which the list reopens. They never
        // reach the removal question.
        if (isExternallyManagedTablePayment(payment)) {
            DialogFunctions.InfoDialogWithCallback(
                    activity,
                    activity.getString(R.string.protected_payment_title),
                    activity.getString(R.string.protected_payment_message),
                    new Runnable() {
                        @Override
                        public void run() {
                            showCurrentTablePayments();
                        }
                    });
            return;
        }

        String paymentName = payment.getFdp_nombre();
        if (paymentName == null || paymentName.trim().equals(""))
            paymentName = activity.getString(R.string.table_payment_default_name);

        DialogFunctions.askQuestionWithCallback(activity,
                activity.getString(R.string.remove_payment_title),
                activity.getString(R.string.remove_payment_question,
                        paymentName.trim(),
                        Money.formatForScreenWithSymbol(payment.getImporte().doubleValue()),
                        currentSell.getVenta_mesa_numero_nombre()),
                activity.getString(R.string.remove_action),
                activity.getString(R.string.textCancel),
                new Runnable() {
                    @Override
                    public void run() {
                        removeCurrentTablePayment(paymentIndex);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        showCurrentTablePayments();
                    }
                });
    }

    /*
     * Pagos con estado externo (tarjeta, datáfono, vales, dinero interno, NFC o
     * cupones) que no se pueden borrar desde la lista de pagos de la mesa.
     */
    private static boolean isExternallyManagedTablePayment(TpvPayment payment) {
        if (payment == null)
            return false;

        String paymentName = safePaymentValue(payment.getFdp_nombre()).toUpperCase(Locale.ROOT);

        // Any single match makes the payment protected. The name is compared trimmed and
        // uppercased with Locale.ROOT, so " tarjeta_aut" matches and the device locale cannot
        // change the casing.
        return "TARJETA_AUT".equals(paymentName)
                || "VALE_GENERADO".equals(paymentName)
                || "VALE_DEVOLUCION".equals(paymentName)
                || payment.isFdp_dinerointerno()
                || !safePaymentValue(payment.getFdp_datafono_nombre()).equals("")
                || !safePaymentValue(payment.getTransactionId()).equals("")
                || !safePaymentValue(payment.getTransactionAuthorization()).equals("")
                || !safePaymentValue(payment.getNfc_all_data()).equals("")
                || !safePaymentValue(payment.getCupondinero()).equals("");
    }

    private static String safePaymentValue(String value) {
        // Null becomes "", and text made only of spaces also counts as empty.
        return value == null ? "" : value.trim();
    }

    private static void removeCurrentTablePayment(int paymentIndex) {
        if (currentSell == null)
            return;

        // A null result means nothing was removed. In that case the grid is not refreshed, nothing
        // is saved and no toast is shown.
        TpvPayment removed = currentSell.removePaymentAt(paymentIndex);
        if (removed == null)
            return;

        if (sellGrid != null)
            sellGrid.Mostrar_adaptador_items_Venta();

        // The local totals and the visor are updated before the table is sent to the server. The
        // false argument keeps the table open.
        refreshCurrentTablePaymentsUi(true);

        // Guardamos la mesa sin cerrarla.
        GlobalProcess.serverSetTableData(activity, delegate, currentSell, false, "");

        DialogFunctions.showToast(activity,
                activity.getString(R.string.toast_payment_removed_table_updated));

        // Si todavía quedan cobros en la mesa, volvemos a mostrar la lista.
        if (currentSell.getPaymentCount() > 0) {
            showCurrentTablePayments();
        }
    }

    // Abre ScreenSelectRate en el modo indicado tras validar el estado de la venta.
    private static void beginRateSelection(String mode) {
        if (activity == null || DatabaseProvider.get() == null || currentSell == null)
            return;

        if (isMenu_en_Curso()) {
            DialogFunctions.showToastLong(activity, R.string.tpv_rate_finish_menu_first);
            return;
        }

        // Manual mode is still allowed on a read-only partial table. Next-item and convert modes
        // are refused.
        if (("next_item".equals(mode) || "convert_sell".equals(mode)) && isPartialTableReadOnly()) {
            DialogFunctions.showToastLong(activity, R.string.split_table_cancel_changes);
            return;
        }

        if ("convert_sell".equals(mode)) {
            if (!hasConvertibleSellItems()) {
                DialogFunctions.showToastLong(activity, R.string.tpv_rate_convert_empty);
                return;
            }

            // A sale that already has payments is never converted.
            if (currentSell.getPaymentCount() > 0) {
                DialogFunctions.showToastLong(activity, R.string.tpv_rate_convert_with_payments);
                return;
            }
        }

        Intent intent = new Intent(activity, ScreenSelectRate.class);
        intent.putExtra("mode", mode);
        activity.startActivity(intent);
    }

    /**
     * True when at least one item is not null, not deleted, not informational and has an article
     * id greater than 0.
     */
    private static boolean hasConvertibleSellItems() {
        if (currentSell == null || currentSell.mis_Articulos == null)
            return false;

        for (SellItem sellItem : currentSell.mis_Articulos) {
            if (sellItem == null || sellItem.isBorrado() || sellItem.isInformativo()
                    || sellItem.getid_articulo() <= 0)
                continue;

            return true;
        }

        return false;
    }

    /**
     * Aplica la tarifa elegida según el modo: manual, siguiente artículo o
     * conversión de la venta actual.
     */
    public static void selectRate(String mode, int rateId) {
        // The license check runs before the null and rateId checks. Rate ids of 0 or less are
        // ignored.
        if (!AutonoposLicenseUi.requireMode(activity, 2))
            return;
        if (activity == null || currentSell == null || rateId <= 0)
            return;

        String rateName = getRateDisplayName(rateId);

        if ("manual".equals(mode)) {
            // The manual rate is stored in preferences as well as on the sale. A value of 0 under
            // this key means manual mode is off, as disableManualRate writes.
            Prefs.get(activity).edit().putInt("tpv_manual_rate_id", rateId).apply();
            currentSell.setId_tarifa(rateId);
            showRateResult("TARIFA MANUAL", rateName, activity.getString(R.string.tpv_rate_manual_applied, rateName));
            return;
        }

        if ("next_item".equals(mode)) {
            // Only the id is stored here and the current sale is not changed. Because of the check
            // above, only positive ids get here.
            pendingNextItemRateId = rateId;
            showRateResult("SIGUIENTE ARTÍCULO", rateName, activity.getString(R.string.tpv_rate_next_applied, rateName));
            return;
        }

        if ("convert_sell".equals(mode)) {
            convertCurrentSellRate(rateId, rateName);
        }
    }

    /** Apaga el modo manual y vuelve a la tarifa normal de la mesa. */
    public static void disableManualRate() {
        if (activity == null || currentSell == null)
            return;

        Prefs.get(activity).edit().putInt("tpv_manual_rate_id", 0).apply();
        // Turning manual mode off goes back to the table's own rate, not to the previous manual
        // rate.
        int defaultRateId = Dime_Tarifa_Mesa(currentSell.getVenta_mesa_numero());
        currentSell.setId_tarifa(defaultRateId);
        String rateName = getRateDisplayName(defaultRateId);
        showRateResult("TARIFA MANUAL", "DESACTIVADA",
                activity.getString(R.string.tpv_rate_manual_disabled, rateName));
    }

    private static void convertCurrentSellRate(int rateId, String rateName) {
        // These conditions are checked again because they may have changed while the rate screen
        // was open.
        if (isPartialTableReadOnly() || currentSell.getPaymentCount() > 0)
            return;

        // Validación previa: si la tarifa no aplica a algún artículo,
        // no tocamos la venta ni calculamos precios parciales.
        for (SellItem sellItem : currentSell.mis_Articulos) {
            if (sellItem == null)
                continue;
            if (!sellItem.puedeAplicarTarifa(rateId)) {
                DialogFunctions.showToastLong(activity,
                        activity.getString(R.string.tpv_rate_price_missing, sellItem.getNombreNormal(), rateName));
                return;
            }
        }

        // The sale's rate is changed only after every item has passed the check, so a failed
        // conversion leaves the sale as it was.
        currentSell.setId_tarifa(rateId);
        for (SellItem sellItem : currentSell.mis_Articulos) {
            if (sellItem != null)
                sellItem.aplicarTarifa(rateId);
        }
        // The total must be recomputed after item prices change and before the grid and subtotal
        // show it.
        currentSell.calculateSellTotal();

        if (sellGrid != null)
            sellGrid.Mostrar_adaptador_items_Venta();
        funcion_subtotal();

        // Only table sales are saved to the server, and the table stays open.
        if (currentSell.isVenta_mesa())
            GlobalProcess.serverSetTableData(activity, delegate, currentSell, false, "");

        showRateResult("VENTA CONVERTIDA", rateName, activity.getString(R.string.tpv_rate_convert_applied, rateName));
    }

    private static void showRateResult(String visorTitle, String visorLine1, String toastMessage) {
        // Button prices depend on the active rate, so they are refreshed after any rate change.
        if (botoneraItems != null)
            botoneraItems.refreshButtonPrices();
        DialogFunctions.showToastLong(activity, toastMessage);

        if (mi_visor != null)
            mi_visor.Cadena_Visor(visorTitle, visorLine1);
    }

    public static boolean isDocumentsToScreenActive() {
        return documentsToScreenActive;
    }

    /** Solo para pruebas. */
    public static boolean setDocumentsToScreenForTest(boolean active) {
        documentsToScreenActive = active;
        return documentsToScreenActive;
    }

    public static boolean isCommandsToScreenActive() {
        return commandsToScreenActive;
    }

    private static void toggleDocumentsToScreen() {
        if (activity == null)
            return;

        // The toggle does nothing without an activity, so the flag is never changed without a
        // message to the user.
        documentsToScreenActive = !documentsToScreenActive;

        showPrintScreenModeResult(
                activity.getString(R.string.tpv_funcion_documentos_pantalla),
                documentsToScreenActive);
    }

    private static void toggleCommandsToScreen() {
        if (activity == null)
            return;

        commandsToScreenActive = !commandsToScreenActive;

        showPrintScreenModeResult(
                activity.getString(R.string.tpv_funcion_comandas_pantalla),
                commandsToScreenActive);
    }

    private static void showPrintScreenModeResult(String title, boolean active) {
        if (activity != null) {
            String stateText = activity.getString(active
                    ? R.string.tpv_print_screen_mode_active
                    : R.string.tpv_print_screen_mode_inactive);

            // The toast uses the application context rather than the activity.
            DialogFunctions.showToastLong(activity.getApplicationContext(),
                    activity.getString(R.string.mode_status_format, title, stateText));

            if (mi_visor != null) {
                mi_visor.Cadena_Visor(title,
                    activity.getString(R.string.screen_status_format,
                            stateText.toUpperCase(Locale.ROOT)));
            }
        }
    }
}
