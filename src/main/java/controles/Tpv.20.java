package controles;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;
import java.util.ArrayList;
import java.util.List;
import pantallas.ScreenClaimMenu;
import pantallas.ScreenFindItem;
import pantallas.ScreenGetNumber;
import pantallas.ScreenGetText;
import pantallas.ScreenTableKitchenMessages;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

public class Tpv {
    public static SellGrid sellGrid;
    public static Activity activity = null;
    public static Waiter selectedWaiter = null;
    /**
     * Starts non-null, because adding a line reads the customer's surcharge setting.
     */
    public static Customer selectedCustomer = new Customer();
    public static BotoneraItems botoneraItems = null;
    public static Visor mi_visor = null;
    /**
     * 0 means no template article is chosen, and the manual message is then built without a
     * catalogue article.
     */
    private static int pendingManualKitchenMessageTemplateArticleId = 0;
    // Cubeta principal de datos de la venta actual y botones (separadores) seleccionados
    public static SellData currentSell = null;
    /**
     * Held while the claim quantity screen is open. A null menu item means the source is a
     * top-level line.
     */
    private static SellItem pendingClaimSourceItem = null;
    private static SellItem pendingClaimMenuItem = null;
    private static Globals.Posicion_Actual pendingClaimPreviousState = Globals.Posicion_Actual.Inactivo;
    // lista de empleados, para seleccionarles
    public static List<Waiter> listWaiters = new ArrayList<Waiter>();

    /**
     * Looks the code up first among waiter codes, then among waiter ids. Non-numeric values parse
     * to 0, and a code of 0 or less matches nobody.
     */
    private static void selectDirectWaiter(int codigoCamarero, String acceptedCode) {
        Waiter waiterToSelect = null;

        if (codigoCamarero > 0) {
            if (Tpv.listWaiters != null) {
                for (Waiter candidate : Tpv.listWaiters) {
                    if (candidate == null) continue;
                    if (Functions.mathIntegerFromString(candidate.getCodcamarero(), 0) == codigoCamarero) {
                        waiterToSelect = candidate;
                        break;
                    }
                }

                if (waiterToSelect == null) {
                    for (Waiter candidate : Tpv.listWaiters) {
                        if (candidate == null) continue;
                        if (Functions.mathIntegerFromString(candidate.getId_camarero(), 0) == codigoCamarero) {
                            waiterToSelect = candidate;
                            break;
                        }
                    }
                }
            }
        }

        if (waiterToSelect == null) {
            showUnsupportedTpvFunction(acceptedCode);
            return;
        }

        // An empty password selects at once. getPass() must not be null here.
        if (waiterToSelect.getPass().equals("")) {
            Camarero_seleccionado(waiterToSelect);
            return;
        }

        final Waiter waiterToSelectCopy = waiterToSelect;
        // The callback and state are stored before the number screen opens. The screen receives
        // the expected password and runs the callback on success.
        Globals.setPendingFunctionGroupPasswordSuccess(new Runnable() {
            @Override
            public void run() {
                Camarero_seleccionado(waiterToSelectCopy);
            }
        });
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Pedir_Clave_Grupo_Funciones;

        Intent pedir_clave = new Intent(activity, ScreenGetNumber.class);
        pedir_clave.putExtra("title", String.format(activity.getResources().getString(R.string.botonera_waiters_ask_password), waiterToSelect.getNombre()));
        pedir_clave.putExtra("defaultValue", "");
        pedir_clave.putExtra("password", waiterToSelect.getPass());
        activity.startActivity(pedir_clave);
    }

    private static void showUnsupportedTpvFunction(String acceptedCode) {
        String message = activity.getString(R.string.tpv_funcion_no_disponible, acceptedCode);
        DialogFunctions.showToastLong(activity, message);
        if (mi_visor != null) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_function), activity.getString(R.string.visor_unavailable));
        }
        AppLog.w("TPV", "Unsupported TPV function code=" + acceptedCode);
    }

    private static void pulsado_No_Imprimir_En_Cocina() {
        if (currentSell == null || !currentSell.isAlgun_articulo_seleccionado()) {
            DialogFunctions.showToastLong(activity, R.string.tpv_funcion_no_imprimir_cocina_seleccione);
            return;
        }

        if (isPartialTableReadOnly()) {
            DialogFunctions.showToastLong(activity, R.string.split_table_cancel_changes);
            return;
        }

        // Informative lines are neither marked nor deselected. Every other selected line is
        // deselected even when it had nothing left to mark.
        int selectedCount = 0;
        for (SellItem selectedItem : currentSell.mis_Articulos) {
            if (selectedItem != null && selectedItem.isSeleccionado() && !selectedItem.isInformativo()) {
                selectedCount += markSellItemAsAlreadyPrinted(selectedItem);
                selectedItem.setSeleccionado(false);
            }
        }

        // The grid is refreshed before the buttons, so both reflect the cleared selection.
        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
        actualizar_botonera_por_estado_seleccion();

        if (selectedCount > 0) {
            DialogFunctions.showToast(activity, R.string.tpv_funcion_no_imprimir_cocina_ok);
            if (mi_visor != null) {
                mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_order),
                        activity.getString(R.string.visor_not_printed));
            }
            AppLog.d("TPV", "IMPROUTER_MANUAL_SKIP marked=" + selectedCount
                    + " table=" + currentSell.getVenta_mesa_numero());
        } else {
            DialogFunctions.showToastLong(activity, R.string.tpv_funcion_no_imprimir_cocina_sin_pendientes);
        }
    }

    /**
     * Flags the line and its menu components as already sent to the kitchen and returns how many
     * lines changed. A menu whose components are all new counts 1 plus each component. Deleted
     * lines return 0 without visiting their components.
     */
    private static int markSellItemAsAlreadyPrinted(SellItem item) {
        if (item == null || item.isBorrado()) {
            return 0;
        }

        int marked = 0;
        // Lines that were already processed are left unmodified and are not counted.
        if (!item.isImpRouterCommandProcessed()) {
            marked = 1;
            item.setImpRouterCommandProcessed(true);
            item.setModificado(true);
        }

        if (item.articulos_del_menu != null) {
            for (SellItem componente : item.articulos_del_menu) {
                marked += markSellItemAsAlreadyPrinted(componente);
            }
        }
        return marked;
    }

    /**
     * mi_visor must be non-null. Display text that is non-numeric or 0 or less sounds the error
     * instead of adding an item.
     */
    private static void functionPLU() {
        Integer codigo_plu = 0;

        codigo_plu = Functions.mathIntegerFromString(mi_visor.getCurrentVisorTextValue1(), 0);
        // Comprobamos que se puede buscar el codigo plu
        if (codigo_plu.intValue() > 0) {
            Nuevo_Articulo_Pulsado(codigo_plu, "", 0, 0, true);
        } else {
            sonido_error();
        }

    }

    //BUSCAR ARTICULOS
    private static void pulsado_buscador_articulos() {

        logD("TPV", "pulsado_buscador_articulos");

        // The state must be set before the search screen opens, so its result is routed to item
        // selection.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Seleccionando_Articulo;
        //Llamamos a buscar por palabras
        Intent seleccionar_categoria = new Intent(activity, ScreenFindItem.class);
        seleccionar_categoria.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(seleccionar_categoria);


        logD("TPV", "pulsado_buscador_articulos FIN");
    }

    private static void pulsado_Mensaje_Cocina() {
        Globals.loadPreferences(Tpv.activity);

        // Kitchen messages apply only to a table sale with a number above 0.
        if (!isCurrentSellInsidePositiveTable()) {
            DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.table_quick_action_title), Tpv.activity.getResources().getString(R.string.table_quick_action_only_table));
            return;
        }

        Intent seleccionar_mensaje_cocina = new Intent(Tpv.activity, ScreenTableKitchenMessages.class);
        seleccionar_mensaje_cocina.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Tpv.activity.startActivity(seleccionar_mensaje_cocina);
    }

    /**
     * Only a table sale whose number parses to a value above 0 qualifies. A number that does not
     * parse gives false.
     */
    private static boolean isCurrentSellInsidePositiveTable() {
        if (currentSell == null || !currentSell.isVenta_mesa()) {
            return false;
        }

        try {
            return Integer.valueOf(currentSell.getVenta_mesa_numero()).intValue() > 0;
        } catch (NumberFormatException rex) {
            return false;
        }
    }

    public static boolean addKitchenMessageItem(int templateArticleId, String customText) {

        if (templateArticleId <= 0) {
            return false;
        }

        // A result whose article id is 0 counts as a failed lookup, so nothing is added.
        SellItem nuevo_Articulo = generate_New_Sell_Item(templateArticleId, customText, 0, 0, false);

        if (nuevo_Articulo == null || nuevo_Articulo.getid_articulo() == 0) {
            sonido_error();
            return false;
        }

        return prepareAndAddKitchenMessageItem(nuevo_Articulo, "article", templateArticleId);
    }

    public static void startManualKitchenMessageText(int templateArticleId) {
        pendingManualKitchenMessageTemplateArticleId = templateArticleId;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_mensaje_cocina_manual;
        logD("TPV", "TABLE_QUICK_ACTION:start_manual_text templateArticleId=" + templateArticleId);
    }

    /**
     * The pending template is cleared before use, so a later manual entry cannot reuse it.
     */
    public static void pulsado_Mensaje_Cocina_Manual(String theText) {
        int templateArticleId = pendingManualKitchenMessageTemplateArticleId;
        pendingManualKitchenMessageTemplateArticleId = 0;

        if (addManualKitchenMessageItem(templateArticleId, theText)) {
            DialogFunctions.showToast(activity, activity.getResources().getString(R.string.table_quick_action_added));
        }
    }

    /**
     * Text is trimmed, and blank or null text is refused with the error sound. A template id above
     * 0 builds the line from that article. Otherwise a line with article id 0 is built.
     * currentSell must be non-null.
     */
    public static boolean addManualKitchenMessageItem(int templateArticleId, String rawText) {

        if (rawText == null || rawText.trim().equals("")) {
            sonido_error();
            return false;
        }

        String text = rawText.trim();
        SellItem nuevo_Articulo = null;

        if (templateArticleId > 0) {
            // Plantilla seleccionada: creamos el item a partir del articulo real y sustituimos su nombre por el texto libre.
            nuevo_Articulo = generate_New_Sell_Item(templateArticleId, "", 0, 0, false);
            if (nuevo_Articulo == null || nuevo_Articulo.getid_articulo() == 0) {
                sonido_error();
                return false;
            }
        } else {
            // Texto manual puro: no se asocia a ningun articulo de catalogo.
            nuevo_Articulo = new SellItem(DatabaseProvider.get());
            nuevo_Articulo.iniciar();
            nuevo_Articulo.setId_tarifa(currentSell.getId_tarifa());
            nuevo_Articulo.setid_articulo(0);
            nuevo_Articulo.setPlu("MENSAJE_COCINA");
            if (selectedWaiter != null) {
                nuevo_Articulo.setId_camarero(selectedWaiter.getId_camarero());
            }
        }

        nuevo_Articulo.setNombre(text);

        return prepareAndAddKitchenMessageItem(nuevo_Articulo, "manual", templateArticleId);
    }

    /**
     * Forces a zero-price, quantity 1, tax-free informative line. It always returns true once
     * reached.
     */
    private static boolean prepareAndAddKitchenMessageItem(SellItem nuevo_Articulo, String source, int templateArticleId) {
        // Los mensajes de cocina son apuntes informativos a importe cero.
        nuevo_Articulo.setInformativo(true);
        nuevo_Articulo.setTipo_normal(true);
        nuevo_Articulo.setTipo_varios(false);
        nuevo_Articulo.setTipo_tyc(false);
        nuevo_Articulo.setTipo_menu(false);
        nuevo_Articulo.setTipo_recarga(false);
        nuevo_Articulo.setRecarga_importe(0.0);
        nuevo_Articulo.setRecarga_regalo_importe(0.0);
        nuevo_Articulo.setPago_contador("");
        nuevo_Articulo.setPago_contador_qty(1L);
        nuevo_Articulo.setInvitar_Activo(false);
        nuevo_Articulo.setDescontar_Activo(false);
        nuevo_Articulo.setQuantity(1.0);
        nuevo_Articulo.setLineDiscount(0.0);
        nuevo_Articulo.setTax1(0.0);
        nuevo_Articulo.setSellTax2(0.0);
        nuevo_Articulo.setIvaventaincluido(true);
        nuevo_Articulo.setSellIsActive(true);
        nuevo_Articulo.setUnitPriceWithOrWithoutTax(0.0, true);
        nuevo_Articulo.setModificado(true);
        // The line total is computed before the line is added. The sale total is recalculated
        // after, so it includes the line.
        nuevo_Articulo.CalculateItemTotal(currentSell.getGlobalDiscount(), selectedCustomer.getCustomerRecEq());

        currentSell.mis_Articulos.add(nuevo_Articulo);
        currentSell.calculateSellTotal();
        if (sellGrid != null) {
            sellGrid.Mostrar_adaptador_items_Venta();
        }
        funcion_subtotal();

        logD("TPV", "TABLE_QUICK_ACTION:add_kitchen_message idArticulo=" + nuevo_Articulo.getid_articulo()
                + " nombre=" + nuevo_Articulo.getNombreNormal()
                + " source=" + source
                + " templateArticleId=" + templateArticleId
                + " mesa=" + currentSell.getVenta_mesa_numero());
        return true;
    }

    /**
     * The sale is switched to a goods-entry table with number 0 only after sending and
     * reinitialising succeed.
     */
    private static void pulsado_mercancia_nueva() {
        if (sendTableDataAndInitializeSell(false, "", false)) {
            currentSell.setVenta_mesa_subtipo(SellData.enm_tipos_mesas.cst_almacen_entrada_mercancia);
            currentSell.setVenta_mesa_numero(0);
            currentSell.setVenta_mesa(true);
            sellGrid.Mostrar_adaptador_items_Venta();
            botoneraItems.setArticulos_venta(false);
            funcion_subtotal();
        } else {
            logD("TPV", "No se ha podido enviar, cancelado");
        }
    }

    /**
     * The sale is switched to an inventory table with number 0 only after sending and
     * reinitialising succeed.
     */
    private static void pulsado_inventario_nueva() {
        if (sendTableDataAndInitializeSell(false, "", false)) {
            currentSell.setVenta_mesa_subtipo(SellData.enm_tipos_mesas.cst_almacen_inventario);
            currentSell.setVenta_mesa_numero(0);
            currentSell.setVenta_mesa(true);
            sellGrid.Mostrar_adaptador_items_Venta();
            botoneraItems.setArticulos_venta(false);
            funcion_subtotal();
        } else {
            logD("TPV", "No se ha podido enviar, cancelado");
        }
    }

    /**
     * Works in two calls. Outside the note state it opens the text screen. Back in the note state
     * it applies the text, and empty text means cancel.
     */
    public static void pulsado_AnadirNota(String nota) {
        logD("TPV", "Pulsado boton a\u00f1adir nota: " + Globals.Ultimo_Estado + " texto=" + nota);
        // Solo lo hacemos si hay algun articulo del ticket seleccionado
        if (currentSell.isAlgun_articulo_seleccionado()) {
            // si el estado actual es el de pedir la nota, entonces se la cambiamos
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_nueva_nota) {
                // Si esta vacia, es que lo han cancelado, no cambiamos nada
                if (nota.equals("")) {
                    // Cancelling only resets the state to subtotal and leaves the lines untouched.
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
                } else {
                    // Ejecutamos la orden de añadir la nota
                    currentSell.anadirNotaAArticulo(nota);
                    // Actualizar el subtotal y la venta
                    funcion_subtotal();
                }
                // Si no estamos pidiendo la nota, entonces la pedimos
            } else {

                // Lines with a positive idd cannot take a note. Only the first selected line is
                // checked.
                if (currentSell.mis_Articulos.get(currentSell.getFirstSelectedId()).getIdd() > 0) {
                    DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.can_not_execute_function), Tpv.activity.getResources().getString(R.string.add_note_not_alloweb));
                } else {

                    Globals.Peticion_Numero_comparar_con_Clave = "";
                    // Si el estado activo no es el de pedir nota, entonces lo ponemos y se la pedimos
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_nueva_nota;
                    // Invocamos la actividad para que nos devuelva un texto libre
                    Intent pedir_texto_libre = new Intent(Tpv.activity, ScreenGetText.class);
                    pedir_texto_libre.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Ponemos el titulo en la actividad para que sepa lo que tiene que solicitar
                    pedir_texto_libre.putExtra("title", Tpv.activity.getResources().getString(R.string.add_item_note_title));
                    // Le informamos que es para texto libre
                    pedir_texto_libre.putExtra("getText", true);
                    pedir_texto_libre.putExtra("defaultValue", "");
                    // La invocamos
                    Tpv.activity.startActivity(pedir_texto_libre);

                    logD("TPV", "enm_nueva_nota");
                }
            }
        } else {
            mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_select), Tpv.activity.getString(R.string.visor_item));
        }
    }

    /**
     * Same two-call flow as adding a note, with the current name offered as the default text.
     */
    public static void pulsado_Cambio_Descripcion(String nota) {
        logD("TPV", "Pulsado boton cambio descripcion: " + Globals.Ultimo_Estado + " texto=" + nota);
        // Solo lo hacemos si hay algun articulo del ticket seleccionado
        if (currentSell.isAlgun_articulo_seleccionado()) {
            // si el estado actual es el de pedir la descripcion, entonces se la cambiamos
            if (Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_nueva_descripcion) {
                // Si esta vacia, es que lo han cancelado, no cambiamos nada
                if (nota.equals("")) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.pulsado_Subtotal;
                } else {
                    // Ejecutamos la orden de cambiar la descripcion
                    currentSell.cambiarDescripcionASeleccionados(nota);
                    // Actualizar el subtotal y la venta
                    funcion_subtotal();
                }
                // Si no estamos pidiendo el cambio, entonces la pedimos
            } else {
                // Lines with a positive idd cannot be renamed. Only the first selected line is
                // checked.
                if (currentSell.mis_Articulos.get(currentSell.getFirstSelectedId()).getIdd() > 0) {
                    DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.can_not_execute_function), Tpv.activity.getResources().getString(R.string.change_description_not_alloweb));
                } else {
                    // recuperamos el texto para pasarlo como valor por defecto en la pantalla de pedir texto libre
                    String descripcion_a_modificar = currentSell.mis_Articulos.get(currentSell.getFirstSelectedId()).getNombreNormal();

                    Globals.Peticion_Numero_comparar_con_Clave = "";
                    // Si el estado activo no es el de pedir descripcion, entonces lo ponemos y se la pedimos
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_nueva_descripcion;
                    // Invocamos la actividad para que nos devuelva un texto libre
                    Intent pedir_texto_libre = new Intent(Tpv.activity, ScreenGetText.class);
                    pedir_texto_libre.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Ponemos el titulo en la actividad para que sepa lo que tiene que solicitar
                    pedir_texto_libre.putExtra("title", Tpv.activity.getResources().getString(R.string.change_description_title));
                    // Le pasamos el texto actual como valor por defecto
                    pedir_texto_libre.putExtra("defaultValue", descripcion_a_modificar);
                    // La invocamos
                    Tpv.activity.startActivity(pedir_texto_libre);

                    logD("TPV", "enm_nueva_descripcion");
                }
            }
        } else {
            mi_visor.Cadena_Visor_Sonido(Tpv.activity.getString(R.string.visor_select), Tpv.activity.getString(R.string.visor_item));
        }
    }

    /**
     * Every condition must hold. A line that is itself a claim cannot be claimed again.
     */
    public static boolean canClaimSellItem(SellItem item) {
        return item != null
                && !isDirectSellWithoutTable()
                && isClaimablePersistedLine(item)
                && !item.isBorrado()
                && !item.isInformativo()
                && !item.isMenuSeparatorLine()
                && remainingClaimQuantity(item) >= 1
                && !isClaimLine(item);
    }

    /**
     * Units still open for claiming on a line. For example, a line with quantity 3 and claim lines
     * totalling 1 leaves 2. The sign of the quantity is ignored, and anything under 1 unit yields
     * 0.
     */
    public static double remainingClaimQuantity(SellItem item) {
        if (item == null) {
            return 0;
        }

        double originalQuantity = Math.abs(item.getQuantity());
        if (originalQuantity < 1) {
            return 0;
        }

        String originalUuid = item.getExistingItemUuid().trim();
        // Without a UUID no claim line can point at this line. The claim-requested flag then
        // stands for the whole quantity.
        if (originalUuid.equals("")) {
            return item.isClaimRequested() ? 0 : originalQuantity;
        }

        double claimedQuantity = claimedQuantityForUuid(currentSell == null ? null : currentSell.mis_Articulos, originalUuid);
        // The flag is set but no matching claim lines are found (below 0.0001), so the line is
        // treated as fully claimed.
        if (claimedQuantity < 0.0001 && item.isClaimRequested()) {
            return 0;
        }
        return Math.max(0, originalQuantity - claimedQuantity);
    }

    /**
     * Sums the absolute quantities of the claim lines aimed at the UUID, recursing into menu
     * components. Deleted lines are skipped together with their components.
     */
    private static double claimedQuantityForUuid(List<SellItem> list, String originalUuid) {
        if (list == null || originalUuid == null || originalUuid.equals("")) {
            return 0;
        }

        double total = 0;
        for (SellItem candidate : list) {
            if (candidate == null || candidate.isBorrado()) {
                continue;
            }

            // Target UUIDs are compared trimmed, matching the trimmed source UUID.
            if (isClaimLine(candidate) && originalUuid.equals(candidate.getClaimTargetLineUuid().trim())) {
                total += Math.abs(candidate.getQuantity());
            }

            total += claimedQuantityForUuid(candidate.articulos_del_menu, originalUuid);
        }
        return total;
    }

    public static boolean canSelectSellItem(SellItem item) {
        return item != null && !isClaimLine(item) && !isLockedInformativeItem(item);
    }

    /**
     * Informative lines that pass the command check for delete permission are locked against
     * selection.
     */
    public static boolean isLockedInformativeItem(SellItem item) {
        return item != null && item.isInformativo() && isCommandedForDeletePermission(item);
    }

    /**
     * False when nothing is selected. Deleted lines are ignored.
     */
    public static boolean hasOnlySelectedInformativeItems() {
        if (currentSell == null || currentSell.mis_Articulos == null) {
            return false;
        }

        boolean hasSelected = false;
        for (SellItem candidate : currentSell.mis_Articulos) {
            if (candidate == null || candidate.isBorrado() || !candidate.isSeleccionado()) {
                continue;
            }
            if (!candidate.isInformativo()) {
                return false;
            }
            hasSelected = true;
        }
        return hasSelected;
    }

    /**
     * Only table sales with subtype 10 are read-only.
     */
    public static boolean isPartialTableReadOnly() {
        return currentSell != null
                && currentSell.isVenta_mesa()
                && currentSell.getVenta_mesa_subtipo() == 10;
    }

    /**
     * Lines with a positive idd are claimable. Negative idd lines are claimable only once their
     * kitchen command is processed. An idd of 0 never is.
     */
    private static boolean isClaimablePersistedLine(SellItem item) {
        if (item == null) {
            return false;
        }
        if (item.getIdd() > 0) {
            return true;
        }
        return item.getIdd() < 0 && item.isImpRouterCommandProcessed();
    }

    /**
     * A null sale counts as direct so nothing can be claimed. A negative table number means a
     * direct sale, while table 0 does not. A number that does not parse falls back to the table
     * flag.
     */
    private static boolean isDirectSellWithoutTable() {
        if (currentSell == null) {
            return true;
        }
        try {
            return Integer.valueOf(currentSell.getVenta_mesa_numero()) < 0;
        } catch (NumberFormatException rex) {
            return !currentSell.isVenta_mesa();
        }
    }

    /**
     * An out-of-range position shows the select-item message. A valid claimable line becomes the
     * only selection. Menus open a screen to pick the component.
     */
    public static void pulsado_ReclamarLinea(int position) {
        if (position < 0 || position >= currentSell.mis_Articulos.size()) {
            showSelectItemMessage();
            return;
        }

        SellItem item = currentSell.mis_Articulos.get(position);
        if (!canClaimSellItem(item)) {
            DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.can_not_execute_function), activity.getResources().getString(R.string.sell_grid_items_function_claim_title));
            return;
        }

        currentSell.Seleccionar_SoloEste(position);

        if (item.isTipo_menu()) {
            showClaimMenuScreen(position);
            return;
        }

        beginClaimAction(null, item);
    }

    private static void pulsado_reclamar() {
        if (!currentSell.isAlgun_articulo_seleccionado()) {
            showSelectItemMessage();
            return;
        }
        pulsado_ReclamarLinea(currentSell.getFirstSelectedId());
    }

    private static void showClaimMenuScreen(int menuPosition) {
        if (menuPosition < 0 || menuPosition >= currentSell.mis_Articulos.size()) {
            return;
        }

        Intent claimMenu = new Intent(activity, ScreenClaimMenu.class);
        claimMenu.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        claimMenu.putExtra("menu_position", menuPosition);
        activity.startActivity(claimMenu);
    }

    /**
     * Returns false for bad positions, a non-menu line or a component that cannot be claimed.
     * articulos_del_menu must be non-null on a menu.
     */
    public static boolean reclamarComponenteMenu(int menuPosition, int componentPosition) {
        if (menuPosition < 0 || menuPosition >= currentSell.mis_Articulos.size()) {
            return false;
        }

        SellItem menuItem = currentSell.mis_Articulos.get(menuPosition);
        if (menuItem == null || !menuItem.isTipo_menu() || componentPosition < 0
                || componentPosition >= menuItem.articulos_del_menu.size()) {
            return false;
        }

        SellItem component = menuItem.articulos_del_menu.get(componentPosition);
        if (!canClaimSellItem(component)) {
            return false;
        }

        beginClaimAction(menuItem, component);
        return true;
    }

    /**
     * Exactly 1 open unit is claimed straight away. More opens a quantity prompt; for example, 1.5
     * open asks for a value between 1 and 1.5. Less than 1 does nothing.
     */
    private static void beginClaimAction(SellItem menuItem, SellItem sourceItem) {
        double remainingQuantity = remainingClaimQuantity(sourceItem);
        if (remainingQuantity < 1) {
            return;
        }
        if (remainingQuantity > 1) {
            requestClaimQuantity(menuItem, sourceItem, remainingQuantity);
        } else {
            addClaimLine(menuItem, sourceItem, 1);
            finishClaimAction();
        }
    }

    /**
     * The source line, its menu and the previous state are kept so the number screen's answer can
     * be applied and the state restored. The state must be set before the screen starts.
     */
    private static void requestClaimQuantity(SellItem menuItem, SellItem sourceItem, double remainingQuantity) {
        pendingClaimMenuItem = menuItem;
        pendingClaimSourceItem = sourceItem;
        pendingClaimPreviousState = Globals.Ultimo_Estado;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_cantidad_reclamacion;

        Intent requestClaimQuantity = new Intent(activity, ScreenGetNumber.class);
        requestClaimQuantity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestClaimQuantity.putExtra("title", activity.getString(R.string.claim_quantity_title));
        requestClaimQuantity.putExtra("defaultValue", formatClaimQuantity(remainingQuantity));
        requestClaimQuantity.putExtra("number_request_type", "claim_quantity");
        requestClaimQuantity.putExtra("number_min_value", 1.0);
        requestClaimQuantity.putExtra("number_max_value", remainingQuantity);
        activity.startActivity(requestClaimQuantity);
    }

}
