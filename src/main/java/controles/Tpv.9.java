package controles;

import DorroRex.AsyncResponse;

import Pridario.AdditiveCategory;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;

import com.app.R;

import functions.DialogFunctions;
import java.util.Locale;
import org.json.JSONObject;
import pantallas.ScreenGetText;
import pantallas.ScreenSelectAdditivesObligated;
import pantallas.ScreenSelectRemoteCustomer;
import pantallas.ScreenSelectWaiter;
import pantallas.ScreenShowCurrentCustomerActivity;
import pantallas.ScreenShowPaymentErrorActivity;
import pantallas.screenSelectCustomer;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.improuter.ImpRouterFunctionPrinter;
import pos.bralato.localsync.TableLocalSyncManager;

/**
 * Static state and actions for the sale screen. All fields are shared across the app, and activity
 * and mi_visor must be set before most methods are called.
 */
public class Tpv {


    public static Activity activity = null;
    public static AsyncResponse delegate = null;

    private static boolean pendingVoucherMarksActive = false;
    private static boolean pendingVoucherDiscardResume = false;
    private static boolean pendingVoucherDiscardPrintPreTicket = false;
    private static boolean pendingVoucherDiscardTryBackground = false;
    private static String pendingVoucherDiscardSendToTable = "";
    private static String pendingRemoteCustomerSearchFunction = "";
    private static String pendingRemoteCustomerSearchBy = "";
    private static String pendingRemoteCustomerSearchQuery = "";

    public static Waiter selectedWaiter = null;
    public static Customer selectedCustomer = new Customer();

    public static BotoneraAditivos botoneraAdditives = null;
    public static Botonera_Multi_Precios botoneraMultiPrices = null;

    public static SellGrid sellGrid;

    public static Visor mi_visor = null;
    public static SellData currentSell = null;
    public static SellItem selectedSellItem = null;


    /**
     * Sends the current table (or discards a direct sale) and starts a new sale. Returns true only
     * when the sale was reset. It returns false whenever it stops for a question, an invalid
     * destination, a partial-table return, the payment screen or a voucher or cashless flow.
     */
    public static boolean sendTableDataAndInitializeSell(
            boolean printPreTicket,
            String sendToTable,
            boolean tryPrinterBackground
    ) {

        // Reads and clears the resume flag in one step, so only the next call skips the
        // confirmation questions; any later call asks again.
        boolean askCancel = pendingVoucherDiscardResume;
        pendingVoucherDiscardResume = false;
        // A destination that is not blank but gives 0 or less (0 is also the fallback) stops the
        // whole operation before anything is sent. A blank or null destination means no table
        // change.
        int destinationTableOrZero = tableChangeDestinationOrZero(sendToTable);
        if (isTableChangeDestination(sendToTable) && destinationTableOrZero <= 0) {
            notifyInvalidTableChangeDestination();
            return false;
        }

        // Cancelar una parte de mesa la devuelve a la mesa original en lugar de borrar la mesa completa.
        if (!printPreTicket && destinationTableOrZero <= 0 && currentSell != null && currentSell.isVenta_mesa() && currentSell.getVenta_mesa_subtipo() == 10) {
            if (!pos.bralato.localsync.TableLocalSyncManager.canStartPartialTableForCancellation(currentSell)) {
                DialogFunctions.InfoDialog(activity, activity.getString(R.string.split_table_title), activity.getString(R.string.split_table_cancel_changes));
                return false;
            }
            if (!DialogFunctions.askQuestion(activity, activity.getString(R.string.split_table_title), "¿Devolver esta parte a la mesa original?", "Sí", "No")) {
                return false;
            }
            org.json.JSONObject mergeResult = pos.bralato.localsync.TableLocalSyncManager.mergePartialTableBackBlocking(activity, currentSell);
            if (!mergeResult.optBoolean("ok", false)) {
                DialogFunctions.InfoDialog(activity, activity.getString(R.string.split_table_title), mergeResult.optString("message", activity.getString(R.string.split_table_return_error)));
                return false;
            }
            // Volcar a memoria la mesa original que queda tras la devolución.
            org.json.JSONObject remaining = mergeResult.optJSONObject("remaining_table");
            if (remaining != null) {
                activatePartialTableSnapshot(remaining);
                DialogFunctions.showToast(activity, activity.getString(R.string.toast_part_returned_to_table));
            }
            // Returns false even when the return works: the sale is not reset here, because the
            // remaining original table has just been loaded in its place.
            return false;
        }
        // When resuming a discard, every confirmation below is skipped.
        if (!askCancel) {

            if (!currentSell.isVenta_mesa()) {
                // A direct sale with authorised card payments cannot be left: the user is sent
                // back to the payment functions instead.
                if (currentSell.existen_pagos_tarjeta_aut()) {

                    if (DialogFunctions.askQuestion(activity, (activity.getResources().getString(R.string.active_sell_with_Payment_title)), (activity.getResources().getString(R.string.active_sell_with_Payment_description)), "OK", "")) {
                        // No se puede salir: volver a la selección de pagos
                        logD("TPV", "No se ha podido salir con escape,Vuelvo a seleccion de pagos!");
                        montar_botonera_funciones("2", false);
                        botonera_Mostrar_Botonera_Funciones(true);
                        botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
                        return false;
                    }
                } else {
                    if (currentSell.sellHasData()) {
                        logD("TPV", "Globals.Ultimo_Estado " + Globals.Ultimo_Estado);
                        // Escape while the payment amount is being asked returns to the subtotal
                        // instead of offering to cancel the sale.
                        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_peticion_importe_pago) {
                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                            Pulsado_subtotal();
                            return false;
                        }

                        if (DialogFunctions.askQuestion(activity, "VENTA DIRECTA ACTIVA", "Desea cancelar la venta activa", "Sí", "No")) {
                            logD("TPV", "RESPUESTA OK");
                        } else {
                            logD("TPV", "RESPUESTA CANCELAR");
                            return false;
                        }
                    }
                }

            }
        }
        // Keeps this call's arguments while voucher marks are active, so a later resume can repeat
        // it with the same choices. A null destination is stored as an empty string.
        if (pendingVoucherMarksActive) {
            pendingVoucherDiscardPrintPreTicket = printPreTicket;
            pendingVoucherDiscardSendToTable = sendToTable == null ? "" : sendToTable;
            pendingVoucherDiscardTryBackground = tryPrinterBackground;
        }

        // When a voucher cancel or a cashless refund has to run first, this stops without touching
        // the sale and returns false. Nothing is sent and nothing is reset.
        if (startVoucherCancelBeforeDiscardIfNeeded()) return false;

        if (startCashlessCancelRefundBeforeDiscardIfNeeded()) return false;

        logD("TPV", "Datos_venta " + currentSell.getVenta_mesa_numero());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerId());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerName());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerPhone());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerNifCif());
        logD("TPV", "CLS Cliente " + selectedCustomer.getCustomerUuid());

        //now we send data to server restaurant table directTransaction data
        logI("TPV", "                  ---> enviar_mesa_y_poner_a_cero");

        // Anular las formas de pago internas antes de enviar los datos
        enviar_anulacion_formas_de_pago_Direnro_Interno_al_servidor();

        int tableNumberForLock = 0;
        String tableMoveStatus = "origin";
        if (currentSell.isVenta_mesa()) {
            try {
                // Stays 0 when the table number is not numeric; the lock release below is still
                // called with that value.
                tableNumberForLock = Integer.valueOf(currentSell.getVenta_mesa_numero());
            } catch (NumberFormatException ignored) {
            }

            if (destinationTableOrZero > 0) {
                tableMoveStatus = resolveTableMoveStatusSourceOrCancel(tableNumberForLock, destinationTableOrZero);
                // An empty status means the occupied-table dialog was dismissed. The move is
                // cancelled before printing, sending or resetting anything.
                if (tableMoveStatus.equals("")) {
                    mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_cancelled), activity.getString(R.string.visor_table_change));
                    return false;
                }
                // The change slip is printed before the table data is sent.
                ImpRouterFunctionPrinter.printTableChangeToAllPrinters(activity, tableNumberForLock, destinationTableOrZero);
            }

            // A table with no lines, no diners, no pre-ticket and no move is only logged and never
            // sent to the server.
            if (!currentSell.sellHasData() && !currentSell.hasDiners() && !printPreTicket && destinationTableOrZero <= 0) {
                pos.bralato.localsync.TableLocalSyncManager.logTableProcess("mesa_vacia_no_enviada mesa=" + currentSell.getVenta_mesa_numero() + " lineas=0 comensales=0");
                logD("TPV", "TABLE_EMPTY_NOT_SAVED mesa=" + currentSell.getVenta_mesa_numero());
            } else {
                pos.bralato.localsync.TableLocalSyncManager.logTableProcess("envio_mesa mesa=" + currentSell.getVenta_mesa_numero()
                        + " proforma=" + printPreTicket + (destinationTableOrZero > 0 ? " cambio_a_mesa=" + sendToTable : ""));
                GlobalProcess.serverSetTableData(activity, delegate, currentSell, printPreTicket, sendToTable, tableMoveStatus);
            }
            // The lock is released whether or not data was sent, and only after the send call.
            pos.bralato.localsync.TableLocalSyncManager.releaseTableLock(activity, tableNumberForLock);
            currentSell.initializeSell();
        } else {
            currentSell.initializeSell();
        }
        clearVoucherAfterCompletedSale();


        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_visor_iniciar_venta), " ");

        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.pulsado_numero("");

        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        sellGrid.Mostrar_adaptador_items_Venta();
        // Cleared after the reset, so the next sale starts with no table number and no
        // confirmation.
        currentSell.venta_mesa_confirmada = false;
        currentSell.setVenta_mesa_numero(0);

        return true;
    }

    private static boolean isTableChangeDestination(String tableNumber) {
        return tableNumber != null && !tableNumber.trim().equals("");
    }

    private static int tableChangeDestinationOrZero(String tableNumber) {
        if (!isTableChangeDestination(tableNumber)) return 0;
        return parseIntSafe(tableNumber.trim(), 0);
    }

    private static void notifyInvalidTableChangeDestination() {
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.pulsado_numero("");
        mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_not_possible), activity.getString(R.string.visor_destination_table_zero));
        DialogFunctions.showToast(activity, activity.getString(R.string.toast_cannot_move_to_table_zero));
    }

    /**
     * Returns "origin" when either number is not positive or the destination has no open local
     * data. It returns "destination" when the user keeps the destination's state, and "" when the
     * dialog is dismissed.
     */
    private static String resolveTableMoveStatusSourceOrCancel(int sourceTableNumber, int destinationTableNumber) {
        if (sourceTableNumber <= 0 || destinationTableNumber <= 0) return "origin";
        if (!pos.bralato.localsync.TableLocalSyncManager.hasOpenLocalTableData(activity, destinationTableNumber))
            return "origin";

        int decision = askOccupiedTableMoveDecision(sourceTableNumber, destinationTableNumber);
        if (decision == 1) return "origin";
        if (decision == 2) return "destination";
        return "";
    }

    /**
     * Maps the picked option to 1 (source) or 2 (destination); any other result, such as a
     * dismissed dialog, gives 0. The message takes the destination number first, then the source.
     */
    private static int askOccupiedTableMoveDecision(int sourceTableNumber, int destinationTableNumber) {
        CharSequence[] options = new CharSequence[]{
                activity.getString(R.string.occupied_table_use_source, sourceTableNumber),
                activity.getString(R.string.occupied_table_use_source, destinationTableNumber)
        };
        int selected = DialogFunctions.showOptionListDialogBlocking(
                activity,
                activity.getString(R.string.occupied_table_title),
                activity.getString(R.string.occupied_table_merge_message, destinationTableNumber, sourceTableNumber),
                options
        );
        if (selected == 0) return 1; // estado de la mesa de origen
        if (selected == 1) return 2; // estado de la mesa de destino
        return 0;
    }

    public static void Nuevo_Aditivo_Pulsado()
    {
        sellGrid.Mostrar_adaptador_items_Venta();
    }

    private static void Mostrar_Multi_Precios_Articulo(SellItem selledItem)
    {
        // Does nothing when no multi-price button set exists.
        if (botoneraMultiPrices != null)
        {
            botoneraMultiPrices.Cargar_Lista_Multi_precios(selectedSellItem);
            botoneraMultiPrices.setVisibility(true);
        }
    }

    public static void Mostrar_Aditivos_Articulo() {

        logD("TPV", "Mostrar_Aditivos_Articulo");
        if (selectedSellItem.isAditivos()) {
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Pulsado_Aditivo;

            logD("TPV", "Hay aditivos");
            logD("TPV", "Hay aditivos" + selectedSellItem.familiasDeAditivos.size());

            // Only the first additive family decides whether the obligatory screen or the optional
            // buttons are shown. The caller must ensure selectedSellItem is not null and the list
            // is not empty.
            AdditiveCategory adictivos=   selectedSellItem.familiasDeAditivos.get(0);
            Boolean aditivosObligatorio=adictivos.isSeleccion_obligada();
            Boolean mostrar_obligada=adictivos.isMostrar_obligada();

            //Doble comprobacion de obligatorio
            logD("TPV", "Aditivos tipo Obligado" +aditivosObligatorio+" Mostrar como obligada=Obligado"+mostrar_obligada);
            if (mostrar_obligada||  aditivosObligatorio)
            {
                // Pantalla de aditivos obligados
                showObligatoryAditiveScreen();

            } else {

                // Cargar botonera aditivos

                logD("TPV", "Aditivos opcionales:");
                // The additive buttons are shown first and then filled with the item's list.
                botonera_Mostrar_Botonera_Aditivos();
                botoneraAdditives.Cargar_Lista_aditivos(selectedSellItem);
                logD("TPV", "Aditivos opcionales 2:");
            }
        } else {
            logD("TPV", "NO hay aditivos");
        }

    }


    ///DESDE EL TECLADO QUERAN MOSTRR LOS ADITIVOS
    private static void pulsado_Mostrar_Aditivos_Seleccionado() {

        // These checks come first because Mostrar_Aditivos_Articulo reads the first family without
        // checking.
        if (selectedSellItem != null && selectedSellItem.familiasDeAditivos != null && !selectedSellItem.familiasDeAditivos.isEmpty() && selectedSellItem.isAditivos()) {
            Mostrar_Aditivos_Articulo();
        } else {
            mi_visor.Cadena_Visor_Sonido((activity.getString(R.string.visor_select) + " " + activity.getString(R.string.visor_item)), activity.getString(R.string.visor_item_with_modifiers));
        }


    }


    private static void pulsado_Camarero_Anular() {
        // The waiter id is set to "0" and the subtotal is shown again; selectedWaiter must not be
        // null.
        selectedWaiter.setId_camarero("0");
        Pulsado_subtotal();
    }

    public static void exit_sell() {
        activity.finish();
    }

    public static void showCustomerScreen() {
        logD("TPV", "showCustomerScreen:");
        logD("TPV", "-Zultimoestado=" + Globals.Ultimo_Estado);
        // The list is cleared on every call, even when the screen is already open.
        Globals.customerLists.clear();
        // The flag is set before the screen starts, so repeated presses open it only once.
        if (!Globals.screeCustomerIsLoad) {
            Globals.screeCustomerIsLoad = true;
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Cliente;
            Intent screen_select_customer_intent = new Intent(activity, screenSelectCustomer.class);
            screen_select_customer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(screen_select_customer_intent);
            logD("TPV", "showCustomerScreen FIN");
        } else {
            logD("TPV", "showCustomerScreen FIN YA ACTIVA");
        }
    }


    private static void beginRemoteCustomerSearch(String functionNumber) {
        requestRemoteCustomerSearchText(functionNumber, "");
    }

    /**
     * Repeats only when the function still maps to a search type that matches both the argument
     * and the pending search. Any mismatch cancels the pending search.
     */
    public static void repeatRemoteCustomerSearch(String functionNumber, String searchBy, String query) {
        String expectedSearchBy = remoteCustomerSearchBy(functionNumber);
        if (expectedSearchBy.equals("")
                || !expectedSearchBy.equals(searchBy)
                || !functionNumber.equals(pendingRemoteCustomerSearchFunction)
                || !searchBy.equals(pendingRemoteCustomerSearchBy)) {
            cancelRemoteCustomerSearch();
            return;
        }
        requestRemoteCustomerSearchText(functionNumber, query);
    }

    private static void requestRemoteCustomerSearchText(String functionNumber, String query) {
        String searchBy = remoteCustomerSearchBy(functionNumber);
        if (searchBy.equals("")) return;
        // A remote search needs the cloud connection; without it, the pending state is cleared as
        // well.
        if (!Globals.versionCloudConnected) {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.customer_remote_search_title), activity.getString(R.string.customer_remote_search_cloud_required));
            clearPendingRemoteCustomerSearch();
            return;
        }
        // Another customer screen is already open with no remote search pending, so nothing is
        // opened.
        if (Globals.screeCustomerIsLoad && pendingRemoteCustomerSearchFunction.equals("")) {
            // Ya hay una pantalla de clientes abierta sin búsqueda remota pendiente.
            return;
        }

        // The pending state and the screen flag are set before the text screen starts. Its answer
        // is checked against them, and showCustomerScreen will not open a second screen meanwhile.
        pendingRemoteCustomerSearchFunction = functionNumber;
        pendingRemoteCustomerSearchBy = searchBy;
        pendingRemoteCustomerSearchQuery = query == null ? "" : query.trim();
        Globals.screeCustomerIsLoad = true;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Cliente;

        // Limpiar el visor antes de abrir el diálogo de texto.
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(
                activity.getString(R.string.customer_remote_search_title),
                remoteCustomerSearchPrompt(searchBy).toUpperCase(Locale.getDefault())
        );

        Intent screenGetText = new Intent(activity, ScreenGetText.class);
        screenGetText.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screenGetText.putExtra("title", remoteCustomerSearchPrompt(searchBy));
        screenGetText.putExtra("defaultValue", pendingRemoteCustomerSearchQuery);
        screenGetText.putExtra("remoteCustomerSearchText", true);
        screenGetText.putExtra("required", true);
        screenGetText.putExtra("functionNumber", functionNumber);
        screenGetText.putExtra("searchBy", searchBy);
        activity.startActivity(screenGetText);
    }

    public static void processRemoteCustomerSearchText(String functionNumber, String searchBy, String query) {
        String expectedSearchBy = remoteCustomerSearchBy(functionNumber);
        String normalizedQuery = query == null ? "" : query.trim();
        // Answers that are stale or do not match, and blank queries, are ignored; the pending
        // search stays as it is.
        if (!functionNumber.equals(pendingRemoteCustomerSearchFunction)
                || !expectedSearchBy.equals(searchBy)
                || !searchBy.equals(pendingRemoteCustomerSearchBy)
                || normalizedQuery.equals("")) {
            return;
        }
        pendingRemoteCustomerSearchQuery = normalizedQuery;
        Intent intent = new Intent(activity, ScreenSelectRemoteCustomer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("functionNumber", functionNumber);
        intent.putExtra("searchBy", searchBy);
        intent.putExtra("query", normalizedQuery);
        activity.startActivity(intent);
    }

    public static void selectRemoteCustomer(Customer selected) {
        // A customer without a UUID is rejected, and the search stays pending so another one can
        // be picked.
        if (selected == null || selected.getCustomerUuid().equals("")) {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.customer_remote_search_title), activity.getString(R.string.customer_remote_search_invalid_customer));
            return;
        }
        // The pending search is cleared before the customer is applied, which also frees the
        // customer screen flag.
        clearPendingRemoteCustomerSearch();
        Cliente_seleccionado(selected);
    }

    public static void cancelRemoteCustomerSearch() {
        // Read before clearing; the display and buttons are reset only when a search was actually
        // pending. The state always returns to Inactivo.
        boolean hadPendingSearch = !pendingRemoteCustomerSearchFunction.equals("");
        clearPendingRemoteCustomerSearch();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        if (hadPendingSearch && mi_visor != null) {
            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
            mi_visor.setCurrentVisorTextValue1("");
            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            mi_visor.Cadena_Visor(
                    activity.getString(R.string.customer_remote_search_title),
                    activity.getString(R.string.customer_remote_search_cancelled)
            );
        }
    }

    /**
     * Also frees the customer screen flag, so a new customer screen can open.
     */
    private static void clearPendingRemoteCustomerSearch() {
        pendingRemoteCustomerSearchFunction = "";
        pendingRemoteCustomerSearchBy = "";
        pendingRemoteCustomerSearchQuery = "";
        Globals.screeCustomerIsLoad = false;
    }

    /**
     * Gives the remote search key for a function number; "" means the function is not a remote
     * search.
     */
    private static String remoteCustomerSearchBy(String functionNumber) {
        if ("300081".equals(functionNumber)) return "cardcode";
        if ("300082".equals(functionNumber)) return "nif";
        return "";
    }

    /**
     * Any key other than "cardcode" gets the NIF prompt.
     */
    private static String remoteCustomerSearchPrompt(String searchBy) {
        return activity.getString("cardcode".equals(searchBy)
                ? R.string.customer_remote_search_card_prompt
                : R.string.customer_remote_search_nif_prompt);
    }

    public static void showCustomerCurrentScreen() {
        logD("TPV", "showCustomerCurrentScreen:");
        logD("TPV", "showCustomerCurrentScreen=" + Globals.Ultimo_Estado);
        Intent screen_select_customer_intent = new Intent(activity, ScreenShowCurrentCustomerActivity.class);
        screen_select_customer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(screen_select_customer_intent);
    }

    public static void showWaiterScreen() {
        logD("TPV", "showWaiterScreen:ultimoestado=" + Globals.Ultimo_Estado);
        // Opens only while the flag is clear; this method never sets it.
        if (!Globals.screenWaitersIsLoad) {
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Camarero;
            Intent screen_select_waiter_intent = new Intent(activity, ScreenSelectWaiter.class);
            screen_select_waiter_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(screen_select_waiter_intent);
            logD("TPV", "showWaiterScreen FIN");
        } else {
            logD("TPV", "showWaiterScreen FIN YA ACTIVA");
        }
    }

    public static void showObligatoryAditiveScreen() {
        logD("TPV", "showObligatoryAditiveScreen=" + Globals.Ultimo_Estado);
        Intent screen_select_customer_intent = new Intent(activity, ScreenSelectAdditivesObligated.class);
        screen_select_customer_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(screen_select_customer_intent);
        // The working buttons come back right after launching the obligatory screen.
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
    }

    /**
     * Starts from the given activity, not the static one. The transaction argument goes to
     * CARDHOLDER_VERIFICATION_METHOD and clientID goes to TRANSACTION_ID.
     */
    public static void showPaymentError(Activity intent_main_activity,String ammount,String status,String code,String brand,String cardbrand,String transaction,String clientID) {
        logD("TPV", "showPaymentError=" + Globals.Ultimo_Estado);
        Intent payment_error_screen_intent = new Intent(intent_main_activity, ScreenShowPaymentErrorActivity.class);
        payment_error_screen_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        payment_error_screen_intent.putExtra("BASE_AMOUNT", ammount);
        payment_error_screen_intent.putExtra("TRANSACTION_RESULT", status);
        payment_error_screen_intent.putExtra("AUTH_CODE", code);
        payment_error_screen_intent.putExtra("PAYMENT_METHOD", brand);
        payment_error_screen_intent.putExtra("CARD_SCHEME", cardbrand);
        payment_error_screen_intent.putExtra("CARDHOLDER_VERIFICATION_METHOD", transaction);
        payment_error_screen_intent.putExtra("TRANSACTION_ID", clientID);
        intent_main_activity.startActivity(payment_error_screen_intent);
        logD("TPV", "showPaymentError FIN");
    }


}
