package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;
import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenShowTables;
import pantallas.ScreenShowTablesActive;
import pantallas.ScreenSplitTablePart;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.TPVProcessV5;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.virtuapos.DeviceBarcodeCaptureActivity;
import pos.bralato.virtuapos.ManualBarcodeCaptureActivity;

/**
 * Shared static state and actions of the sale screen. Every method assumes activity, currentSell
 * and the controls have been set.
 */
public class Tpv {

    public static Activity activity = null;                                          //Activity Principal de venta
    /**
     * Receives the results of the async server calls started from here.
     */
    public static AsyncResponse delegate = null;

    /*-------------------------
    CONTROLES DE LA ACTIVIDAD
    --------------------------*/
    public static Waiter selectedWaiter = null;                                           // Camarero actual, que hace la venta.

    public static BotoneraItems botoneraItems = null;

    public static BotoneraFunctions botoneraFunctions = null;

    public static Visor mi_visor = null;

    public static ShowTables botoneraVisualMesas = null;

    public static SellData currentSell = null;                                              // Venta activa
    /**
     * Created at class load so claim line totals can read the customer surcharge without a null
     * check.
     */
    public static Customer selectedCustomer = new Customer();
    public static SellGrid sellGrid;

    /*--------------------------------
    Variables y funciones de Apoyo....
    ----------------------------------*/

    private static SellItem pendingClaimSourceItem = null;
    /**
     * Null means the pending claim goes to the sale, not to a menu line.
     */
    private static SellItem pendingClaimMenuItem = null;
    /**
     * The state to return to when the claim quantity prompt ends.
     */
    private static Globals.Posicion_Actual pendingClaimPreviousState = Globals.Posicion_Actual.Inactivo;

    public static boolean confirmPendingClaimQuantity(String rawQuantity) {
        // Both pending fields are read into locals first because clearPendingClaimQuantity at the
        // next step nulls them before the claim line is built.
        SellItem sourceItem = pendingClaimSourceItem;
        SellItem menuItem = pendingClaimMenuItem;
        if (sourceItem == null) return false;

        double remainingQuantity = remainingClaimQuantity(sourceItem);
        double claimQuantity = Money.parseOrDefault(rawQuantity, -1d);
        // The quantity must be at least 1 and at most the remaining quantity, with a 0.0001
        // tolerance for double rounding. With 3 remaining, "3" is accepted and "0.5" is rejected.
        // Unparsable input becomes -1 and is rejected. On rejection the pending claim stays set,
        // so the user can enter another value.
        if (claimQuantity < 1d || claimQuantity > remainingQuantity + 0.0001) {
            DialogFunctions.showToastLong(activity, activity.getString(R.string.claim_quantity_range_error, formatClaimQuantity(remainingQuantity)));
            return false;
        }

        clearPendingClaimQuantity(true);
        addClaimLine(menuItem, sourceItem, claimQuantity);
        finishClaimAction();
        return true;
    }

    public static void cancelPendingClaimQuantity() {
        clearPendingClaimQuantity(true);
    }

    private static void clearPendingClaimQuantity(boolean restoreState) {
        pendingClaimSourceItem = null;
        pendingClaimMenuItem = null;
        // The previous state is restored only while the claim quantity prompt is still the current
        // state. If another flow has already moved the state on, it is left untouched.
        if (restoreState && Globals.Ultimo_Estado == Globals.Posicion_Actual.enm_pa_Peticion_cantidad_reclamacion) {
            Globals.Ultimo_Estado = pendingClaimPreviousState;
        }
        pendingClaimPreviousState = Globals.Posicion_Actual.Inactivo;
    }

    /**
     * Values within 0.0001 of a whole number print without decimals, so 2.00004 shows as "2".
     * Other values use the screen money format.
     */
    private static String formatClaimQuantity(double quantity) {
        long rounded = Math.round(quantity);
        if (Math.abs(quantity - rounded) < 0.0001) return String.valueOf(rounded);
        return Money.formatForScreen(quantity);
    }

    /**
     * With no menu line, the claim is added to the sale directly. Otherwise it is linked to the
     * menu line.
     */
    private static void addClaimLine(SellItem menuItem, SellItem sourceItem, double claimQuantity) {
        if (menuItem == null) {
            addClaimLineToSell(sourceItem, claimQuantity);
            return;
        }
        addClaimLineToMenu(menuItem, sourceItem, claimQuantity);
    }

    private static void addClaimLineToSell(SellItem sourceItem, double claimQuantity) {
        SellItem claim = buildClaimLine(sourceItem, 0, claimQuantity);
        currentSell.mis_Articulos.add(claim);
        sourceItem.setClaimRequested(true);
        sourceItem.setModificado(true);

        logD("TPV", "CLAIM:add_normal source=" + sourceItem.getNombreNormal()
                + " quantity=" + claimQuantity
                + " claim=" + claim.getNombreNormal());
    }

    private static void addClaimLineToMenu(SellItem menuItem, SellItem sourceItem, double claimQuantity) {
        // The claim is linked to the menu line through idd_enlace, which holds the menu line's
        // idd.
        int linkedIdd = menuItem.getIdd();
        SellItem claim = buildClaimLine(sourceItem, linkedIdd, claimQuantity);
        // These overwrite the menu and group copied from the source in buildClaimLine. The menu
        // always comes from menuItem. The group comes from the source when it is nonzero,
        // otherwise from the menu.
        claim.setId_Menu(menuItem.getId_Menu());
        if (sourceItem.getId_Grupo() != 0) {
            claim.setId_Grupo(sourceItem.getId_Grupo());
        } else {
            claim.setId_Grupo(menuItem.getId_Grupo());
        }
        currentSell.mis_Articulos.add(claim);
        sourceItem.setClaimRequested(true);
        sourceItem.setModificado(true);
        menuItem.setModificado(true);

        logD("TPV", "CLAIM:add_menu menu=" + menuItem.getNombreNormal()
                + " source=" + sourceItem.getNombreNormal()
                + " idd_enlace=" + linkedIdd
                + " quantity=" + claimQuantity
                + " claim=" + claim.getNombreNormal());
    }

    /**
     * Builds an informative claim line tied to the source through its UUID. It has zero price, no
     * discount, no taxes and no invite, so it adds nothing to the total. Uses currentSell and
     * selectedCustomer, which must be non-null.
     */
    private static SellItem buildClaimLine(SellItem sourceItem, int linkedIdd, double quantity) {
        SellItem claim = new SellItem(DatabaseProvider.get());
        claim.iniciar();
        claim.setId_tarifa(currentSell.getId_tarifa());
        // Lines with a positive article id reload article data and keep the source's size and
        // colour. Other lines copy only the id and the PLU.
        if (sourceItem.getid_articulo() > 0) {
            claim.Carga_datos_Articulo(sourceItem.getid_articulo(), false);
            claim.setId_talla(sourceItem.getId_talla());
            claim.setId_color(sourceItem.getId_color());
        } else {
            claim.setid_articulo(sourceItem.getid_articulo());
            claim.setPlu(sourceItem.getPlu());
        }
        // A non-empty source PLU replaces whatever PLU Carga_datos_Articulo loaded.
        if (sourceItem.getPlu() != null && !sourceItem.getPlu().equals("")) {
            claim.setPlu(sourceItem.getPlu());
        }
        // isClaimLine also recognises claim lines by this "RECLAMA " prefix.
        claim.setNombre("RECLAMA " + sourceItem.getNombreNormal());
        claim.setClaimLine(true);
        claim.setClaimTargetLineUuid(sourceItem.getItemUuid());
        claim.setInformativo(true);
        claim.setTipo_normal(true);
        claim.setInvitar_Activo(false);
        claim.setDescontar_Activo(false);
        claim.setQuantity(quantity);
        claim.setLineDiscount(0.0);
        claim.setTax1(0.0);
        claim.setSellTax2(0.0);
        claim.setIvaventaincluido(true);
        claim.setSellIsActive(true);
        claim.setIdd_enlace(linkedIdd);
        claim.setId_Menu(sourceItem.getId_Menu());
        claim.setId_Grupo(sourceItem.getId_Grupo());
        claim.setMenuSeparatorLine(false);
        // Takes the source line's waiter. If that is empty, uses the selected waiter. If there is
        // none, the waiter is left as iniciar set it.
        if (sourceItem.getId_camarero() != null && !sourceItem.getId_camarero().equals("")) {
            claim.setId_camarero(sourceItem.getId_camarero());
        } else if (selectedWaiter != null) {
            claim.setId_camarero(selectedWaiter.getId_camarero());
        }
        claim.setUnitPriceWithOrWithoutTax(0.0, true);
        claim.setImpRouterCommandProcessed(false);
        claim.setModificado(true);
        claim.CalculateItemTotal(currentSell.getGlobalDiscount(), selectedCustomer.getCustomerRecEq());
        return claim;
    }

    /**
     * Needs a non-null name. Matches on the claim flag, or on a name that starts with "RECLAMA "
     * after trimming, ignoring case.
     */
    private static boolean isClaimLine(SellItem item) {
        return item != null
                && item.getNombreNormal() != null
                && (item.isClaimLine() || item.getNombreNormal().trim().toUpperCase().startsWith("RECLAMA "));
    }

    /**
     * Totals are recalculated before the grid and subtotal are refreshed, so both show the amounts
     * including the new claim line.
     */
    private static void finishClaimAction() {
        currentSell.calculateSellTotal();
        sellGrid.Mostrar_adaptador_items_Venta();
        funcion_subtotal();
        DialogFunctions.showToast(activity, activity.getResources().getString(R.string.claim_done));
    }

    private static void showSelectItemMessage() {
        mi_visor.Cadena_Visor_Sonido(
                activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_1),
                activity.getResources().getString(R.string.tpv_texto_seleccione_lineas_de_venta_2));
    }

    /**
     * Works in two presses. The first press asks for the destination table and sets
     * Pregunta_Mesa_Destino. A press while in that state sends the table to the entered
     * destination.
     */
    private static void pulsado_Cambio_Mesas() {
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Pregunta_Mesa_Destino) {
            if (!currentSell.isVenta_mesa()) {
                mi_visor.Cadena_Visor_Sonido(
                        activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_1),
                        activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_2));
                return;
            }
            logD("TPV", "Peticion MESA DESTINO");
            mi_visor.pulsado_numero("");
            mi_visor.setCurrentVisorStringQuestion(
                    activity.getResources().getString(R.string.tpv_pregunta_mesa),
                    Visor.QuestionType.NUMBER);
            mi_visor.Cadena_Visor(
                    activity.getResources().getString(R.string.tpv_funcion_intercambio_mesas_visor),
                    mi_visor.getCurrentVisorStringQuestion());
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Pregunta_Mesa_Destino;
            return;
        }

        String destinationTable = mi_visor.getCurrentVisorTextValue1();
        // With nothing typed, the method stays in the question state and nothing is sent.
        if (destinationTable.equals("")) return;
        boolean sent = sendTableDataAndInitializeSell(false, destinationTable, false);
        if (!sent) {
            logD("TPV", "No se ha podido enviar, cancelado");
        }
    }

    /**
     * Only a main table (subtype 0) can be split. Local sync must be enabled and must allow a
     * partial table before the split screen opens.
     */
    private static void pulsado_Cobrar_Parte() {
        if (currentSell == null || !currentSell.isVenta_mesa() || currentSell.getVenta_mesa_subtipo() != 0) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.split_table_title),
                    activity.getString(R.string.split_table_requires_table));
            return;
        }

        if (!TableLocalSyncManager.isEnabled(activity)) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.split_table_title),
                    activity.getString(R.string.split_table_requires_local_sync));
            return;
        }

        if (!TableLocalSyncManager.canStartPartialTable(currentSell)) {
            DialogFunctions.InfoDialog(activity,
                    activity.getString(R.string.split_table_title),
                    activity.getString(R.string.split_table_requires_printed));
            return;
        }

        Intent intent = new Intent(activity, ScreenSplitTablePart.class);
        activity.startActivity(intent);
    }

    /**
     * The sale is reset and the state set to Inactivo before the snapshot is loaded, so no lines
     * from the previous sale are mixed into the partial table. Ignored when the snapshot or the
     * current sale is null.
     */
    public static void activatePartialTableSnapshot(final JSONObject snapshotJson) {
        if (snapshotJson == null || currentSell == null) return;

        currentSell.initializeSell();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        TPVProcessV5.processAccessToTableResponse(snapshotJson.toString());
        currentSell.Seleccionar_Cancelar();
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        sellGrid.Mostrar_adaptador_items_Venta();
        currentSell.calculateSellTotal();
        // Subtype 10 is shown as a part of a table, and any other subtype as a plain table.
        String tablePrefix = currentSell.getVenta_mesa_subtipo() == 10 ? "PARTE MESA " : "MESA ";
        mi_visor.Cadena_Visor(tablePrefix + currentSell.getVenta_mesa_numero(),
                Money.formatForScreen(currentSell.getSellTotal(true)));
    }

    /**
     * Runs 300 ms later on the calling thread's Looper. The sale and table number are checked when
     * it runs, not when it is posted. If entry is refused at either check, the terminal returns to
     * the idle button set.
     */
    private static void reopenOriginalTableAfterPartialClose(final int tableNumber) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentSell == null || tableNumber <= 0) return;
                currentSell.initializeSell();
                if (!Puedo_Entrar_en_Mesa(activity, tableNumber)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                    return;
                }
                if (!TableLocalSyncManager.confirmEnterTable(activity, tableNumber)) {
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                    return;
                }
                // The table fields are set before locking and syncing, because the calls below
                // read the subtype and table number from currentSell.
                currentSell.setVenta_mesa_subtipo(SellData.enm_tipos_mesas.cst_mesa);
                currentSell.setVenta_mesa(true);
                currentSell.setVenta_mesa_numero(tableNumber);
                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                TableLocalSyncManager.lockTable(activity, tableNumber);
                mi_visor.Cadena_Visor(activity.getString(R.string.visor_table_number, tableNumber),
                        activity.getString(R.string.tpv_visor_sincronizando));
                GlobalProcess.serverGetTableData(activity, delegate, currentSell);
                TableLocalSyncManager.requestOpenedTableCloudSync(activity, tableNumber);
                TableLocalSyncManager.claimAdvisoryOpenOnCloudAsync(
                        activity,
                        tableNumber,
                        currentSell.getVenta_mesa_subtipo());
                TableLocalSyncManager.rememberOpenScreenTable(tableNumber, currentSell.getVenta_mesa_subtipo());
            }
        }, 300);
    }

    private static void pulsado_Anular_Mesa() {
        if (!currentSell.isVenta_mesa()) {
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_1),
                    activity.getResources().getString(R.string.tpv_visor_error_no_existe_mesa_activa_2));
            return;
        }

        // When local sync annuls the table with negative commands, the server function is not
        // sent. In both paths the sale is reset and the screen escaped.
        if (TableLocalSyncManager.annulTableWithNegativeCommands(activity, currentSell)) {
            currentSell.initializeSell();
            Pulsado_Escape();
            return;
        }

        sendFuntionToSystem("200340", currentSell.getVenta_mesa_numero(), "", true, false, 0);
        currentSell.initializeSell();
        Pulsado_Escape();
    }

    /**
     * Large table screens are used when the display is not horizontal or when the large tables
     * option is set.
     */
    public static boolean useLargeVisualTablesMode() {
        return !Globals.opt_montar_pantalla_horizontal || Globals.opt_VerMesasGrandes;
    }

    public static void pulsado_Visual_Mesas(boolean prevVisibility, boolean current) {
        // When prevVisibility is false, the current argument is ignored and the table panel's
        // visibility is read instead.
        if (!prevVisibility) current = botoneraVisualMesas.isBotonera_visible();
        if (Globals.opt_VerMesasSoloActivas) {
            logD("TPV", "Ver mesas solo activas. ");
            Intent nuevo = new Intent(activity, ScreenShowTablesActive.class);
            nuevo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(nuevo);
        } else if (useLargeVisualTablesMode()) {
            logD("TPV", "Ver mesas en grande intent");
            Intent nuevo = new Intent(activity, ScreenShowTables.class);
            nuevo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(nuevo);
        } else if (!Globals.opt_montar_pantalla_horizontal) {
            logD("TPV", "Boton ver mesas Vertical");
            botonera_Ocultar_Botoneras();
            botoneraItems.setVisibilityInternal(!current);
            botoneraVisualMesas.setVisibilityInternal(current);
        } else {
            //Modo Horizontal
            botoneraFunctions.setVisibilityInternal(!current);
            botoneraVisualMesas.setVisibilityInternal(current);
        }
    }

    /**
     * The "barcode" response code also decides whether DirectScan may be used.
     */
    public static void functionGetExternalCodeBar() {
        launchConfiguredQrReader("barcode");
    }

    /**
     * The coupon lookup answer arrives later through delegate under the "get_coupon_data" tag. If
     * building the JSON fails, the request is not sent, but the partly built payload is still
     * logged.
     */
    public static void processOfferCodeBar(String codOferta) {
        logD("TPV", "Pulsado_Oferta_barras [ENTRANDO]-> " + codOferta);
        JSONObject dataToSend = new JSONObject();
        try {
            logD("TPV", "get_coupon_data");
            dataToSend.put("funcion", "get_coupon_data");
            dataToSend.put("version", Globals.syncro_version);
            dataToSend.put("qr", codOferta);
            dataToSend = Globals.addDataToSend(dataToSend);
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.server_get_coupon,
                    dataToSend, "get_coupon_data",
                    activity.getResources().getString(R.string.getCouponData),
                    true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        logD("TPV", "json enviado al tpv:" + dataToSend.toString());
    }

    /**
     * Offer codes use "offertbarcode", so DirectScan is skipped for them.
     */
    public static void functionOfferQr() {
        launchConfiguredQrReader("offertbarcode");
    }

    /**
     * The mode comes from the QR reader preference, which is reloaded just before it is read. "1"
     * tries the backends in order. "2" allows DirectScan for general barcodes only. "3" uses the
     * payment app scan. "4" uses the device camera. "0" opens manual entry. Any other value shows
     * a toast and launches nothing.
     */
    private static void launchConfiguredQrReader(String responseCode) {
        logD("TPV", "launchConfiguredQrReader responseCode=" + responseCode
                + " mode=" + Globals.preferencesQrReader);
        Globals.loadPreferences(activity);
        boolean launched;
        switch (Globals.preferencesQrReader) {
            case "1":
                launched = launchAutoQrReader(responseCode);
                break;
            case "2":
                if (isGeneralBarcodeResponse(responseCode)) {
                    launched = tryStartDirectScan();
                    if (!launched) {
                        DialogFunctions.showToast(activity, R.string.qr_reader_directscan_not_available);
                    }
                } else {
                    DialogFunctions.showToast(activity, R.string.qr_reader_directscan_only_general);
                    launched = false;
                }
                break;
            case "3":
                launched = tryStartBralatoPaymentScan(responseCode);
                if (!launched) {
                    DialogFunctions.showToast(activity, R.string.qr_reader_bralato_not_available);
                }
                break;
            case "4":
                launched = tryStartDeviceCameraScan(responseCode);
                if (!launched) {
                    DialogFunctions.showToast(activity, R.string.qr_reader_camera_not_available);
                }
                break;
            case "0":
                launched = tryStartManualQrEntry(responseCode);
                break;
            default:
                DialogFunctions.showToast(activity, R.string.qr_reader_no_configured);
                launched = false;
                break;
        }
        if (!launched) {
            logW("TPV", "No QR reader backend could be launched for responseCode=" + responseCode);
        }
    }

    /**
     * The order is DirectScan (general barcodes only), then the payment app scan, then the camera.
     * Manual entry is never tried here. The toast is shown only when all three fail.
     */
    private static boolean launchAutoQrReader(String responseCode) {
        if (isGeneralBarcodeResponse(responseCode) && tryStartDirectScan()) {
            return true;
        }
        if (tryStartBralatoPaymentScan(responseCode)) {
            return true;
        }
        if (tryStartDeviceCameraScan(responseCode)) {
            return true;
        }
        DialogFunctions.showToast(activity, R.string.qr_reader_no_configured);
        return false;
    }

    /**
     * Both package checks must pass before launching. A missing activity is still caught, and
     * returns false.
     */
    private static boolean tryStartDirectScan() {
        boolean installed = Functions.isPackageInstalled(activity, "com.fidelier.directscan");
        if (!installed) {
            return false;
        }

        boolean available = Functions.isPackageExisted(activity, "com.fidelier.directscan");
        if (!available) {
            return false;
        }

        try {
            Intent i2 = new Intent("com.fidelier.directscan");
            i2.addCategory(Intent.CATEGORY_DEFAULT);
            // The action set here replaces the one passed to the constructor.
            i2.setAction(Intent.ACTION_SEND);
            i2.setData(Uri.parse("getbarcode://get.one"));
            i2.putExtra(Intent.EXTRA_TEXT, "GetBarcode");
            i2.setClassName("com.fidelier.directscan", "com.fidelier.directscan.DirectScanActivity");
            i2.setType("text/plain");
            i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            // The result comes back to the activity under request code 5. Scans use codes 5 to 8,
            // one per backend, with 6 also used for printing.
            activity.startActivityForResult(i2, 5);
            return true;
        } catch (ActivityNotFoundException e) {
            logE("TPV", "DirectScan no disponible", e);
            return false;
        }
    }

    private static boolean tryStartBralatoPaymentScan(String responseCode) {
        boolean installed = Functions.isPackageInstalled(activity, "com.bralato.payment");
        if (!installed) {
            return false;
        }

        boolean available = Functions.isPackageExisted(activity, "com.bralato.payment");
        if (!available) {
            return false;
        }

        try {
            Intent i2 = new Intent("com.bralato.payment");
            i2.addCategory(Intent.CATEGORY_DEFAULT);
            i2.setAction(Intent.ACTION_SEND);
            // This second setAction replaces ACTION_SEND, so the intent is sent with ACTION_PICK.
            i2.setAction(Intent.ACTION_PICK);
            i2.putExtra("transactionuuid", String.valueOf(Globals.getRandomUuid()));
            i2.putExtra("reponsecode", responseCode);
            i2.setClassName("com.bralato.payment", "com.bralato.payment.ScanActivity");
            i2.setType("text/plain");
            i2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivityForResult(i2, 6);
            return true;
        } catch (ActivityNotFoundException e) {
            logE("TPV", "Bralato Payment scan no disponible", e);
            return false;
        }
    }

    /**
     * Only checks that a camera exists. The capture screen belongs to this app, so no package
     * check is needed.
     */
    private static boolean tryStartDeviceCameraScan(String responseCode) {
        PackageManager packageManager = activity.getPackageManager();
        boolean hasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        if (!hasCamera) {
            return false;
        }

        Intent intent = new Intent(activity, DeviceBarcodeCaptureActivity.class);
        intent.putExtra("reponsecode", responseCode);
        activity.startActivityForResult(intent, 7);
        return true;
    }

    private static boolean tryStartManualQrEntry(String responseCode) {
        Intent intent = new Intent(activity, ManualBarcodeCaptureActivity.class);
        intent.putExtra("reponsecode", responseCode);
        activity.startActivityForResult(intent, 8);
        return true;
    }

    private static boolean isGeneralBarcodeResponse(String responseCode) {
        return "barcode".equalsIgnoreCase(responseCode);
    }

    private static boolean tryPrintDataWithBralatoPayment(String data) {
        boolean packageFound = Functions.isPackageExisted(activity, "com.bralato.payment");
        if (!packageFound) {
            logD("TPV", "PRINT_FLOW:tryPrintDataWithBralatoPayment packageMissing");
            return false;
        }

        try {
            logD("TPV", "PRINT_FLOW:tryPrintDataWithBralatoPayment start len="
                    + (data == null ? 0 : data.length()) + " requestCode=6");
            Intent p_print = new Intent("com.bralato.payment");
            p_print.addCategory(Intent.CATEGORY_DEFAULT);
            p_print.setAction(Intent.ACTION_SEND);
            // As in the scan launcher, ACTION_PICK overrides ACTION_SEND. This uses request code
            // 6, which the payment scan also uses, so a result for 6 can come from either call.
            p_print.setAction(Intent.ACTION_PICK);
            p_print.putExtra("transactionuuid", String.valueOf(Globals.getRandomUuid()));
            p_print.putExtra("action", "printdata");
            // String.valueOf turns a null payload into the text "null" rather than leaving the
            // extra out.
            p_print.putExtra("print_data", String.valueOf(data));
            p_print.setClassName("com.bralato.payment", "com.bralato.payment.PayActivity");
            p_print.setType("text/plain");
            p_print.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            p_print.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            activity.startActivityForResult(p_print, 6);
            return true;
        } catch (ActivityNotFoundException e) {
            logE("TPV", "Bralato Payment printdata no disponible", e);
            return false;
        }
    }

    /**
     * Sends the text to the printer driver app through its action. When the package is missing, an
     * info dialog is shown instead.
     */
    private static void sendDataToPosPrinterDriver(String data) {
        logD("TPV", "Posprinterdriver");
        logD("TPV", "PRINT_FLOW:sendDataToPosPrinterDriver len="
                + (data == null ? 0 : data.length()));
        if (Functions.isPackageExisted(activity, "com.fidelier.posprinterdriver")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction("com.fidelier.posprinterdriver.PrintActivity");
            sendIntent.putExtra(Intent.EXTRA_TEXT, data);
            sendIntent.setType("text/plain");
            logI("TPV", "sendDataToIPPrinter Start Intent");
            activity.startActivity(sendIntent);
        } else {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.pos_printer_driver_title),
                    activity.getString(R.string.pos_printer_driver_error));
        }
    }
}
