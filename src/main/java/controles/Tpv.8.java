package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.app.R;

import functions.DialogFunctions;
import java.util.ArrayList;
import java.util.List;

import pantallas.SaleAuxScreens;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.localsync.TableLocalSyncManager;

public class Tpv {
    public static SellGrid sellGrid;
    public static Activity activity=null;

    public static AsyncResponse delegate = null;

    private static boolean pendingVoucherMarksActive=false;
    private static boolean pendingGlobalSupplement = false;

    public static Waiter selectedWaiter=null;
    /**
     * This starts as an empty Customer rather than null, so funcion_subtotal can call it without a
     * null check.
     */
    public static Customer selectedCustomer=new Customer();
    public static Botonera_Multi_Precios botoneraMultiPrices = null;
    public static BotoneraItems botoneraItems = null;
    public static Visor mi_visor;
    public static LinearLayout topButtonWithWithout = null;
    public static SellData currentSell=null;
    public static SellItem selectedSellItem =	null;
    public static List<Waiter> listWaiters = new ArrayList<>();


//region KEYBOARD

    public static  void Peticion_Cantidad() {
        logD("TPV","Peticion CANTIDAD");
        botonera_Mostrar_Botonera_Pad_Numerico(false,false,false);
        mi_visor.pulsado_numero("");
        mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_cantidad), Visor.QuestionType.NUMBER);
        mi_visor.Cadena_Visor(selectedSellItem.getNombre(), (mi_visor.getCurrentVisorStringQuestion()));
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Cantidad;
        logD("TPV","Peticion CANTIDAD Fin");
    }
    //endregion

    //region ARTICLES - MENUS
    //---------------------------- NUEVO ARTICULO PARA METER EN EL MENU ----------------------
    public static void Nuevo_Articulo_Pulsado_en_Menu(int position) {
        logD("TPV","MENU: a meter metido articulo  en el menu:" +
                "  ->en posicion" +String.valueOf(position)+
                "Articulos menu="
        );

        // Position counts back from the end of the sale: 1 is the last line. With 5 lines,
        // position 2 gives index 3. A position of 0 or above the line count throws.
        SellItem menu_Item=currentSell.mis_Articulos.get(currentSell.mis_Articulos.size()-position);
        menu_Item.articulos_del_menu.add(selectedSellItem);
        logD("TPV","MENU: metido articulo  en el menu: " + menu_Item.getNombre() +
                " ->en posicion" + String.valueOf(position)+ "Articulos menu="+ String.valueOf(menu_Item.articulos_del_menu.toArray().length));

        sellGrid.Mostrar_adaptador_items_Venta();
    }
    /**
     * Only the last line is removed, and only when an item is selected. Otherwise the method just
     * refreshes and goes to subtotal. currentSell must not be null.
     */
    public static void Funcion_Borrar_Ultimo_Articulo(){
        logD("TPV_SELECTION_FLOW","Funcion_Borrar_Ultimo_Articulo enter selectedSellItemNull=" +
                (selectedSellItem == null) + " items=" + currentSellItemCountForLog());
        //Si hay articulo seleccionado se borra
        if(selectedSellItem!=null){
            //se le pone el articulo seleccionado a null
            selectedSellItem =null;
            //si hay articulos
            if (currentSell.mis_Articulos.size()>0){
                //se recoge la ultima posicion del array en el array de articulos
                int remove_index=currentSell.mis_Articulos.size()-1;
                logD("TPV_SELECTION_FLOW","Funcion_Borrar_Ultimo_Articulo removeLast index=" +
                        remove_index + " " + describeSellItemForLog(currentSell.mis_Articulos.get(remove_index)));
                //borramos el ultimo elemento del array de articulos
                currentSell.mis_Articulos.remove(remove_index);
            }

        }
        logD("TPV","Pulsado cantidad despues de borrar-"+">"+currentSell.mis_Articulos.size());

        //Debe cambiar a Pulsado subtotal
        sellGrid.Mostrar_adaptador_items_Venta();
        // Setting Inactivo first makes Pulsado_subtotal route to funcion_subtotal, so deleting
        // always ends on the subtotal screen.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Pulsado_subtotal();
        logSelectionFlowState("Funcion_Borrar_Ultimo_Articulo:exit");
    }


//endregion

    public static void Pulsado_subtotal(){//segun el estado actual se muestra el subtotal o se continua con la pregunta en curso
        logD("TPV", "Pulsado_subtotal Subtotal Funciones.Ultimo_Estado=" + Globals.Ultimo_Estado);
        switch (Globals.Ultimo_Estado){
            case Inactivo:  //inactivo
                //salir a subtotal
                funcion_subtotal();
                break;
            case Pregunta_Subtotal:
                //al volver a Pulsar subtotal se vuelve a dejar todo como habia
                funcion_subtotal();
                break;
            case Pulsado_Aditivo:
                //permitir introducir mas articulos
                funcion_subtotal();
                break;
            case Pregunta_Cantidad:
                //salir a subtotal desde peticion cantidad
                funcion_subtotal();
                break;
            case Pregunta_Mesa_Destino:
                //pulsar aceptar sin ingresar mesa es como no ir a pedir la mesa destino
                pulsadoTotal();
                break;
            case Pedir_Cantidad_Real:
                //pulsar total para entrar en la siguiente pregunta
                pulsadoTotal();
                break;

            case pulsado_Subtotal:
                //pulsar subtotal sin ningun otro modo de pregunta por medio (cantidad,recuperar.)
                funcion_subtotal();
                break;

            case enm_pa_peticion_importe_pago:
                funcion_subtotal();
                break;
            case consultando_pago_cashless:
                submitCurrentCashlessCardCode();
                break;
            case enm_ask_supervisor_password_for_card:
                logD("TPV", "Pulsado_subtotal pagar=" + Globals.payment_after_ask_password_name);
                //cuando se validó la clave del supervisor se lanza otra vez el pago
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_importe_pago;
                pulsado_forma_de_pago(Globals.payment_after_ask_password_name);
                break;

            case consultando_saldo:
                pulsado_cashless_balance_lookup();
                break;

            case Movimiento_Caja_Pidiendo_Proveedor:
            case Movimiento_Caja_Pidiendo_Texto:
            case Movimiento_Caja_Pidiendo_Importe:
            case Movimiento_Caja_Enviando:
                pulsadoTotal();
                break;

            case enm_pa_Peticion_cambio_cantidad:
            case enm_pa_Peticion_Cambio_Precio_Unitario:
            case enm_pa_Peticion_numero_ticket:
            case enm_pa_Peticion_numero_ticket_anular:
            case enm_pa_Peticion_numero_albaran:
            case enm_pa_Peticion_numero_albaran_anular:
            case enm_pa_peticion_talla:
            case enm_pa_peticion_color:
            case enm_pa_Peticion_numero_mesa:
            case enm_pa_Peticion_numero_comensales:
            case enm_pa_Peticion_numero_descuento_unitario:
            case enm_pa_Peticion_numero_descuento_global:
            case Seleccionando_Camarero:
            case Pedir_Clave_Camarero:
            case Pedir_Clave_Camarero_OK:
            case Reimprimir_Z:
            case Pregunta_Importe_Varios:
                pulsadoTotal();
                break;
            case enmProcessToRefund:
                pulsadoTotal();
                break;
            case enmAskOrderToRefund:
                pulsadoTotal();
                break;
            case enmAskAmountToRefund:
                pulsadoTotal();
                break;
            default:
                pulsadoTotal();
                break;


        }
    }
    public static void funcion_subtotal() {
        //si el item seleccionado es multiprecio, se oculta la botonera de multiprecios
        if(selectedSellItem !=null){
            if(selectedSellItem.multi_precio){
                botoneraMultiPrices.setVisibility(false);
            }
        }

        logD("TPV", "funcion_subtotal Funciones.Ultimo_Estado=" + Globals.Ultimo_Estado);
        //si estaba pidiendo cantidad , se borran al ir a subtotal
        if (Globals.Ultimo_Estado==Globals.Posicion_Actual.Pregunta_Cantidad)
        {
            selectedSellItem=null;

        }
        Globals.Ultimo_Estado=Globals.Posicion_Actual.pulsado_Subtotal;
        currentSell.calculateSellTotal();
        //cabecera del visor montada, en el caso de que esten los camareros activos se pone el camarero de la venta
        String cadena_visor_bigt2 = " ST=" +  ((String.valueOf(currentSell.getSellTotal(false))));
        String Cadena_visor_small   =activity.getResources().getString(R.string.tpv_visor_continue);
        // A tariff prefix is shown only for a persisted manual rate id above 0. Table sales always
        // show it.
        boolean has_tariff = getPersistedManualRateId() > 0;
            //inicio con que pongo en visor .. con que esta asociado el articulo a modo de cabecera
        if(currentSell.isVenta_mesa()){
            // Table sales need selectedWaiter to be non-null.
            Cadena_visor_small    ="P:"+currentSell.getComensales()+" "+activity.getResources().getString(R.string.tpv_visor_res_camrero)+selectedWaiter.getNombre();
            cadena_visor_bigt2  =currentSell.dime_subtipo_caracter()+currentSell.getVenta_mesa_numero_nombre()+ "T" + currentSell.getid_tarifa_numero()+cadena_visor_bigt2;

        }
        //si hay una tarifa manual establecida, se muestra en el visor
        else {
            if (has_tariff) {
                cadena_visor_bigt2= "T"+ currentSell.getid_tarifa_numero()+cadena_visor_bigt2;

            }
        }

        //montar porcentaje global,si lleva
        if(currentSell.getGlobalDiscount()>0) cadena_visor_bigt2=String.valueOf(currentSell.getGlobalDiscount())+"%"+cadena_visor_bigt2;
        else if((currentSell.getGlobalDiscount())<0){
            cadena_visor_bigt2="SUP "+String.valueOf(Math.abs(currentSell.getGlobalDiscount()))+"%"+cadena_visor_bigt2;

        }
        //si hay cliente seleccionado, se pone el nombre en grande en la cabecera
        if(selectedCustomer.isCustomerSelected()){
            cadena_visor_bigt2+="C"+selectedCustomer.getCustomerName();
        }

        //mando montar visor con la cabecera que ya tengo
        mi_visor.Cadena_Visor(Cadena_visor_small,cadena_visor_bigt2);
        mi_visor.setCurrentVisorStringQuestion("",Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");

        //pasarle el array de articulos
        sellGrid.Mostrar_adaptador_items_Venta();

        //poner botones de ambiente inicial
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();

        mi_visor.setCurrentVisorTextValue1("");
        // The state is set again after the buttons are rebuilt, so the method always ends in
        // pulsado_Subtotal.
        Globals.Ultimo_Estado=Globals.Posicion_Actual.pulsado_Subtotal;
    }
    public static boolean closeSaleWithCashForTest() {
        // An empty or missing sale is never closed.
        if (currentSell == null || currentSell.mis_Articulos == null || currentSell.mis_Articulos.size() == 0) {
            return false;
        }

        // A table sale must be confirmed through pulsadoTotal first. If it is still unconfirmed,
        // the method stops.
        if (currentSell.isVenta_mesa() && !currentSell.venta_mesa_confirmada) {
            pulsadoTotal();
            if (!currentSell.venta_mesa_confirmada) {
                return false;
            }
        }

        // Payment can only be chosen from the payment amount prompt. One pulsadoTotal is tried to
        // reach it.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.enm_pa_peticion_importe_pago) {
            pulsadoTotal();
            if (Globals.Ultimo_Estado != Globals.Posicion_Actual.enm_pa_peticion_importe_pago) {
                return false;
            }
        }

        if (mi_visor != null) {
            mi_visor.pulsado_numero("");
        }
        if (Globals.optCerrarVentaPayment) {
            pulsado_forma_de_pago("FDP0");
        } else {
            pulsadoTotal();
        }
        // true means closing was started, not that the payment finished.
        return true;
    }

    public static boolean closeCashRegisterForTest(String contadoEurosCaja) {
        // This runs only for cloud-connected versions with a live activity and visor, and never
        // while the sale has lines.
        if (!Globals.versionCloudConnected || activity == null || mi_visor == null) {
            return false;
        }
        if (currentSell != null && currentSell.mis_Articulos != null && currentSell.mis_Articulos.size() > 0) {
            return false;
        }
        // null counts as "0". Input is trimmed and a decimal comma becomes a point, so " 12,50 "
        // becomes "12.50".
        String ce = contadoEurosCaja == null ? "0" : contadoEurosCaja.trim().replace(',', '.');
        try {
            if (ce.equals("")) {
                return false;
            }
            // Empty, unparsable or negative amounts are rejected before anything is sent.
            if (Double.parseDouble(ce) < 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        sendFuntionToSystem("100200", ce, "", false, false, 0);
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        return true;
    }

    public static void resetSaleForTest() {
        // Reinicia la venta actual para pruebas, liberando la mesa si la hay.
        SaleAuxScreens.closeAll("test_reset_sale");
        // The lock is released before currentSell is replaced, because the table number comes from
        // the old sale. Failures are ignored and table numbers of 0 or below are skipped.
        if (currentSell != null && currentSell.isVenta_mesa() && activity != null) {
            try {
                int tableNumber = Integer.valueOf(String.valueOf(currentSell.getVenta_mesa_numero()));
                if (tableNumber > 0) {
                    TableLocalSyncManager.releaseTableLock(activity, tableNumber);
                }
            } catch (Exception ignored) {
            }
        }
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        // A new SellData replaces the old one, so any stale references keep the previous sale.
        currentSell = new SellData();
        currentSell.initializeSell();
        selectedSellItem = null;
        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
        if (mi_visor != null) {
            pulsado_visor(false);
        }
    }

    public static void Pulsado_Escape(){
        //pulsado escape, actuamos atendiendo al estado y a las configuraciones

        logD("TPV", "Pulsado boton---> Pulsado_Escape");
        // Voucher code entry is checked first, so escape cancels only that entry and leaves the
        // sale alone.
        if (isVoucherCodeEntryPending()) {
            cancelVoucherCodeEntry();
            return;
        }
        if (voucherStateIsBlockingEscape()) {
            notifyVoucherOperationInProgress();
            return;
        }
        if (isCashMovementState(Globals.Ultimo_Estado)) {
            // While a cash movement is being sent, escape only shows the wait message and cannot
            // cancel it.
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.Movimiento_Caja_Enviando) {
                mi_visor.Cadena_Visor_Sonido(cashMovementTitle(), activity.getString(R.string.visor_wait));
            } else {
                cancelCashMovementFlow();
            }
            return;
        }
        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_Peticion_numero_descuento_global) {
            // Leaving the global discount question drops the pending supplement flag, so the next
            // entry is a discount again.
            pendingGlobalSupplement = false;
        }
        if(botoneraMultiPrices!=null) {
            logD("TPV", "Pulsado boton---> Pulsado_Escape:apaga multiprecios");
            botoneraMultiPrices.setVisibility(false);
        }
        if (Globals.Ultimo_Estado == Globals.Posicion_Actual.consultando_pago_cashless) {
            cancelDirectCashlessFlow();
            return;
        }

        //si es un documento de la API de documentos cloud se guarda y se reinicia
        if (currentSell!=null && currentSell.isCloudDocumentsApiDocument())
        {
            saveCloudDocumentAndResetFromEscape();
            return;
        }
        // This must run before sendTableDataAndInitializeSell, so any restored lines are part of
        // what is sent.
        resolvePendingTableAnnulationsOnEscape();
        //por las dudas si hay camareros y se esta en inactivo se pone el camarero a cero

        if(Globals.Ultimo_Estado== Globals.Posicion_Actual.Inactivo && Globals.optCamarerosMantenerVentasContinuarESCESCCancelar){
            if(selectedWaiter!=null){
                selectedWaiter.setId_camarero("0");
            }
        }
        logD("TPV", "Pulsado boton---> Pulsado_Escape:apaga multiprecios");
        //mandar escape a todos los que tengan que mandarse (mesas,etc)
        if(sendTableDataAndInitializeSell(false,"",false)){
            Tpv.currentSell.venta_mesa_confirmada=false;
            Tpv.montar_botonera_funciones("0",false);
            if(Globals.Opt_Iniciar_Botoneras_Articulos_Despues_de_Venta){
                logD("TPV", "Pulsado boton---> Pulsado_Escape:Montar_Lista_familias_inicial");
                Tpv.botoneraItems.Montar_Lista_familias_inicial();
            }
            //region poner el boton de  consin invisible
            if(topButtonWithWithout!=null) {
                logD("TPV", "Pulsado boton---> Poner consin invisible");
                // In horizontal layout INVISIBLE keeps the button's space. GONE removes the button
                // from the layout.
                if(Globals.opt_montar_pantalla_horizontal)
                {
                    topButtonWithWithout.setVisibility(View.INVISIBLE);
                }
                else
                {
                    topButtonWithWithout.setVisibility(View.GONE);
                }

            }
            else{

                logD("TPV", "Pulsado boton---> Poner consin invisible es nulo no se pone");
            }
            //endregion
            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            //region los camareros estan activos?
            if (Globals.opt_Camareros_Activos) {
                logD("TPV", "opt_Camareros_Activos---> mis_camareros.size()?"+ listWaiters.size());


                //los camareros se pueden mantener entre ventas?
                if(Globals.optCamarerosMantenerVentasContinuar)
                {
                    logD("TPV", "opt_Camareros_Activos---> Si hay camarero se mantiene");
                    //si hay camarero y esta activo el salon va a salon y no a camarero

                    if (Globals.opt_Salones_Activos) {
                        logD("TPV", "opt_Camareros_Activos---> hay camarero ir a salones");
                    showSalonsScreen();
                    }
                    }

                else
                {
                    //por si acaso se pone el camarero a cero
                    if(selectedWaiter!=null){
                        selectedWaiter.setId_camarero("0");
                    }
                }
                //si no queda camarero asignado se muestra la pantalla de camareros
                if(selectedWaiter!=null){
                    logD("TPV", "opt_Camareros_Activos---> hay camarero");
                    // The waiter screen is shown only when waiters exist and the kept waiter was
                    // reset to "0".
                    if (listWaiters.size()>0 && selectedWaiter.getId_camarero().equals("0")) {
                        showWaiterScreen();
                    }
                }
            }
            //endregion
            //si no hay camareros y los salones estan activos se van a salones
            else{
                if (Globals.opt_Salones_Activos) {
                    showSalonsScreen();
                }
            }
            iniciar_Visor_Hora();
            //escape en todos los sitios le doy a continuar y se va a visualiza la fecha
            Iniciar_Visor_Hora_Activar(true);
        }
        else{
            logD("TPV", "No se ha podido escape, cancelado");
        }

    }

    private static void resolvePendingTableAnnulationsOnEscape() {
        // Subtype 10 table sales and non-table sales never ask about annulations.
        if (activity == null || currentSell == null || !currentSell.isVenta_mesa() || currentSell.getVenta_mesa_subtipo() == 10) {
            return;
        }
        int pendingAnnulations = countPendingTableAnnulations(currentSell.mis_Articulos);
        if (pendingAnnulations <= 0) {
            return;
        }
        // The question is asked unless the preference is turned off. Continuing keeps the
        // deletions. Cancelling restores them and recalculates the total before the table data is
        // sent.
        boolean askBeforeAnnulling = Prefs.get(activity).getBoolean("prefAskTableAnnulationsOnEscape", true);
        if (!askBeforeAnnulling) {
            logD("TPV", "TABLE_ESCAPE_ANNULATIONS table=" + currentSell.getVenta_mesa_numero()
                    + " count=" + pendingAnnulations + " decision=continue_without_question");
            return;
        }
        boolean confirm = DialogFunctions.askQuestion(
                activity,
                activity.getString(R.string.table_annulations_escape_title),
                activity.getResources().getQuantityString(R.plurals.table_annulations_escape_message, pendingAnnulations, pendingAnnulations),
                activity.getString(R.string.table_annulations_escape_continue),
                activity.getString(R.string.table_annulations_escape_cancel));
        if (confirm) {
            logD("TPV", "TABLE_ESCAPE_ANNULATIONS table=" + currentSell.getVenta_mesa_numero()
                    + " count=" + pendingAnnulations + " decision=continue_and_annul");
            return;
        }
        restorePendingTableAnnulations(currentSell.mis_Articulos);
        currentSell.calculateSellTotal();
        logD("TPV", "TABLE_ESCAPE_ANNULATIONS table=" + currentSell.getVenta_mesa_numero()
                + " count=" + pendingAnnulations + " decision=exit_and_restore");
    }

    private static int countPendingTableAnnulations(List<SellItem> items) {
        if (items == null) {
            return 0;
        }
        int count = 0;
        for (SellItem item : items) {
            if (item == null) {
                continue;
            }
            // Claim lines are not counted as pending annulations. Lines inside menus are counted
            // through recursion.
            if (item.isBorrado() && !isClaimLine(item)) {
                count++;
            }
            count += countPendingTableAnnulations(item.articulos_del_menu);
        }
        return count;
    }

    private static void restorePendingTableAnnulations(List<SellItem> items) {
        if (items == null) {
            return;
        }
        for (SellItem item : items) {
            if (item == null) {
                continue;
            }
            // Every deleted line is restored and deselected, claim lines included, along with menu
            // sub-lines.
            if (item.isBorrado()) {
                item.setBorrado(false);
                item.setSeleccionado(false);
            }
            restorePendingTableAnnulations(item.articulos_del_menu);
        }
    }

    public static boolean Puedo_Entrar_en_Mesa(final Activity a, final int mesa_a_ir) {
        logD("TPV", "pulsada_mesa:Puedo_Entrar_en_Mesa");
        // Open voucher marks or a busy voucher operation block entering any table. The error uses
        // the static activity, not a.
        if(pendingVoucherMarksActive || voucherOperationIsBusy()) {
            showVoucherError(activity.getString(R.string.voucher_cancel_before_table));
            return false;
        }
        boolean Sale=true;
        if(!currentSell.isVenta_mesa()) {
            // A non-table sale with authorised card payments gets an OK-only dialog, and its
            // result is returned as is. The sale is never wiped in that case.
            if(currentSell.existen_pagos_tarjeta_aut()){
                Sale = DialogFunctions.askQuestion(a, a.getResources().getString(R.string.active_sell_with_Payment_title),
                        a.getResources().getString(R.string.active_sell_with_Payment_description), "OK",
                        "");
            }else {
                //limpiamos la venta
                if (currentSell.sellHasData()) {
                    Sale = DialogFunctions.askQuestion(a, a.getResources().getString(R.string.active_sell_title),
                            a.getResources().getString(R.string.active_sell_ask_cancell_description), "Sí",
                            "No");

                    if (Sale) {
                        currentSell.initializeSell();
                    } else if (!Globals.optionFastSell) {
                        Sale = DialogFunctions.askQuestion(a, a.getResources().getString(R.string.active_sell_title),
                                a.getResources().getString(R.string.active_sell_ask_send_to_table), "Sí",
                                "No");
                        // Sale keeps the answer to the second question. The sale is moved to
                        // mesa_a_ir and then wiped whenever mesa_a_ir is not 0, whatever that
                        // answer was.
                        if (mesa_a_ir != 0) {
                            currentSell.setVenta_mesa_numero(mesa_a_ir);
                            currentSell.setVenta_mesa(true);
                            // This logs after the table number has been set, so the origin shown
                            // is already mesa_a_ir.
                            TableLocalSyncManager.logTableProcess("cambio_mesa origen=" + currentSell.getVenta_mesa_numero() + " destino=" + mesa_a_ir);
                            GlobalProcess.serverSetTableData(activity, delegate, currentSell, false, String.valueOf(mesa_a_ir));
                            currentSell.initializeSell();
                        }
                    }
                } else {
                    Sale = true;
                }
            }
        }
        logD("TPV", "pulsada_mesa:Puedo_Entrar_en_Mesa Sale"+Sale);
        return Sale;
    }
}
