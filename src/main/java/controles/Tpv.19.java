package controles;
import Pridario.SellData;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;
import java.util.Locale;
import pantallas.ScreenImpRouterPendingCommands;
import pos.blatta.DatabaseProvider;
import pos.blatta.GlobalProcess;
import pos.blatta.Globals;
import pos.blatta.Prefs;
import pos.blatta.improuter.ImpRouterLocalDocumentManager;
import pos.blatta.licensing.AutonoposLicenseUi;

/**
 * Holds the point-of-sale state in static fields, so activity and currentSell must be set before
 * any function is dispatched; most branches below use them without a null check.
 */
public class Tpv {

    public static Activity activity;
    private static boolean pendingGlobalSupplement = false;
    public static SellData currentSell=null;
    public static BotoneraItems botoneraItems;
    public static BotoneraAditivos botoneraAdditives;

    public static void Funcion_Pulsada(String function){
        if(function==null) return;
        function=function.trim();
        if(function.equals("")) return;
        function=function.toUpperCase(Locale.ROOT);
        logD( "TPV","Pulsada funcion:" + function + "---");
        // Any code added to the dispatch chain must also be listed in isSupportedTpvFunction, or
        // it is rejected here and never reaches its branch.
        if(!isSupportedTpvFunction(function)){
            showUnsupportedTpvFunction(function);
            return;
        }
        // Runs after the support check, so an unknown code gets the unsupported message rather
        // than a license prompt. When this returns false, nothing is dispatched.
        if(!AutonoposLicenseUi.requireFunction(activity,function)) return;
        // Must stay ahead of the chain below: PLU with an id, FAMILIA, CAMARERO and AGENTE codes
        // are consumed here and have no branch of their own further down.
        if(executeConfiguredDirectFunction(function)) return;
        if("TABLEPAYMENTS".equals(function)){
            showCurrentTablePayments();
            return;
        }
                if(function.startsWith("700500")){
                    //PAGO DATAFONO por NFC
                    logD( "TPV","Pulsada funcion PAGO NFC:" + function + "---");
                    if(Globals.nfc_actived) pulsado_pago_directo_datafono();
                    else DialogFunctions.InfoDialog( activity,activity.getString(R.string.nfc_payment_disabled_title), activity.getString(R.string.nfc_payment_disabled_message));
                }else if(function.startsWith("SALON")){
                    //Mostrar el salón del tipo que esté en data
                    logD( "TPV","DATOS->" + function.substring("SALON".length()) + "<-");
                    String data=String.valueOf(function.substring("SALON".length()));
                    // A bare "SALON" opens the salon list; any suffix is treated as a salon id or
                    // name.
                    if(data.equals("")) showSalonsScreen();
                    else {
                        try {
                            int salonId = Integer.parseInt(data);
                            // This return leaves Funcion_Pulsada entirely when a cloud salon
                            // visual exists. A non-numeric suffix throws here, and the empty catch
                            // lets it fall through so the value is sent as a salon name.
                            if(showCloudSalonVisualIfExists(salonId)) return;
                        } catch (Exception e) {
                        }
                        sendFuntionToSystem("SALON",data,"", false,false,2500); //Le mando el id o el nombre del salón

                    }



                }else if(function.startsWith("700506")){
                    //PAGO CGP
                    logD( "TPV","Pulsada funcion PAGO CGP:" + function + "---");
                    if(Globals.nfc_actived) pulsado_pago_directo_CGPSmartphoneTPV();
                    else DialogFunctions.InfoDialog( activity,activity.getString(R.string.nfc_payment_disabled_title), activity.getString(R.string.nfc_payment_disabled_message));
                }else if(function.startsWith("700502")){
                    //PAGO CASHLESS
                    logD( "TPV","Pulsada funcion PAGO CASHLESS:" + function + "---");
                    pulsado_pago_directo_datafono_cashless();
                }else if(function.startsWith("700503")){
                    //PAGO TOKEN
                    logD( "TPV","Pulsada funcion PAGO TOKEN:" + function + "---");
                    pulsado_pago_directo_datafono_token();
                }else if(function.startsWith("700504")){
                    //INFO CASHLESS
                    logD( "TPV","Pulsada funcion INFO CASHLESS:" + function + "---");
                    pulsado_cashless_status();
                }else if(function.startsWith("200121")){
                    logD("TPV","Pulsada funcion CONSULTA SALDO CASHLESS:" + function + "---");
                    pulsado_cashless_balance_lookup();
                }else if(function.startsWith("200125")){
                    logD("TPV","Pulsada funcion FORMATEAR CASHLESS:" + function + "---");
                    pulsado_cashless_format_card();
                }else if(function.startsWith("700505")){
                    //PAGO Waylet
                    logD( "TPV","Pulsada funcion PAGO Waylet:" + function + "---");
                    pulsado_pago_directo_waylet();
                }
                else if(function.startsWith("700513")){
                    logD( "TPV","Pulsada funcion Gestino DATAFONO:" + function + "---");
                    pulsado_pago_directo_datafono_visa_config();
                }
        else if(function.startsWith("700512")){
            //DEVOLUCION: por CGP si está registrado, si no directamente por el datáfono blattapayment
            logD( "TPV","Pulsada funcion Devolución DATAFONO:" + function + "---");
            // Refunds go through CGP only when it is registered; otherwise they go straight to the
            // card terminal with a zero amount.
            if(Globals.cgp_registered)
                pulsado_pago_directo_CGPSmartphoneTPVRefund();
            else
                pulsado_devolucion_directo_datafono_visa_blattapayment(0.0);

        }
                else if(function.startsWith("FDP")){
                    //Selecciono el metodo de pago contenido en data
                    if (Globals.isAutonoposDojoBuild()) {
                        // Only in Dojo builds: a payment method flagged as a card opens the card
                        // dialog instead of the plain payment-method path. The id is the text
                        // after "FDP".
                        try (Cursor cm = DatabaseProvider.get().rawQuery("SELECT tarjeta FROM formas_de_pago WHERE id_forma_de_pago=?", new String[]{function.substring("FDP".length())})) {
                            if (cm.moveToFirst()) {
                                if (cm.getInt(0) != 0) {
                                    loadPaymentMethods();
                                    if (currentSell.getSellTotal(true) > 0) GlobalProcess.showPaymentSelectionDialog(activity);
                                    else if (currentSell.getSellTotal(true) < 0)
                                        GlobalProcess.showRefundSelectionDialog(activity, "", Math.abs(currentSell.getSellTotal(true)), "", "");
                                    // Returns even when the sell total is zero, in which case no
                                    // dialog is shown.
                                    return;
                                }
                            }
                        }
                    }
                    // Passes the whole code, including the "FDP" prefix, not just the id.
                    pulsado_forma_de_pago(String.valueOf(function.toString()));
                }else if(function.equals("300038")){
                    // Both the discount and supplement paths call pulsado_dto_global, and this
                    // flag is the only difference between them, so it must be set before that
                    // call.
                    pendingGlobalSupplement = false;
                    pulsado_dto_global();
                    botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
                }else if(function.startsWith("300038")) {
                    //Aplicar directamente el descuento puesto a continuación
                    pendingGlobalSupplement = false;
                    // Skips the six-digit code plus one separator character, so "300038-10"
                    // applies a fixed global discount of 10. The exact code "300038" is caught by
                    // the branch above and opens the numeric pad instead.
                    pulsado_dto_global_fijo(Money.parseOrThrowRounded(String.valueOf(function.substring(7))));
                }else if(function.equals("PLU")){
                    functionPLU();

                }else if(function.equals("CREDITCARD")) {
                    loadPaymentMethods();

                    // A positive total opens the payment dialog and a negative one opens the
                    // refund dialog with the absolute amount; a zero total shows neither.
                    if (currentSell.getSellTotal(true) > 0)
                        GlobalProcess.showPaymentSelectionDialog(activity);

                    if (currentSell.getSellTotal(true) < 0)
                        GlobalProcess.showRefundSelectionDialog(activity, "", Math.abs(currentSell.getSellTotal(true)), "", "");
                }else if(function.equals("CREDITCARDREFUND")) {
                    // Opens the refund dialog with a zero amount, independent of the current sell
                    // total.
                    GlobalProcess.showRefundSelectionDialog(activity, "", 0, "", "");

                }else if(function.equals("BORRAR")){
                    pulsado_borrar();
                }else if(function.equals("900910")){
                    activity.onBackPressed();
                }else if(function.equals("100100")){
                    sendFuntionToSystem(function,"", "",true,true,0);
                }else if(function.equals("100103")){
                    sendFuntionToSystem(function,"", "",true,true,0);
                }else if(function.equals("100110")){
                    sendFuntionToSystem(function,"","",true,true,0);
                }else if(function.equals("100113")){
                    sendFuntionToSystem(function,"","",true,true,0);
                }else if(function.equals("100200")){
                    // A Z close runs locally only when connected to the cloud; otherwise the user
                    // is told to close from the server screen.
                    if(Globals.versionCloudConnected) pulsadoHacerZ();
                    else GlobalProcess.sendPrintToScreen(activity,"Debe realizar el cierre de caja desde la pantalla del servidor","Cierre de caja",true,false,"");



                }
                else if(function.equals("100210")) {
                    if(Globals.versionCloudConnected ) pulsadoReimprimirZ();
                    else GlobalProcess.sendPrintToScreen(activity,"Debe realizar la operación en la pantalla del servidor","Cierre de caja",true,false,"");
                }
                else if(function.equals("200000") || function.equals("200001") || function.equals("200100") || function.equals("200101") || function.equals("200110") || function.equals("200111")  || function.equals("200200") || function.equals("200201")){

                    beginCashMovement(function);

                }
                else if(function.equals("200127")){
                    pulsado_Pagar_Con_Tarjeta_Chip("");
                }
                else if(function.equals("200330")) pulsado_Cambio_Mesas();
                else if(function.equals("200335")) pulsado_Cobrar_Parte();
                else if(function.equals("200340")) pulsado_Anular_Mesa();



                else if(function.equals("200300") || function.equals("MESA")){

                    Pulsado_Mesa(0);
                }
                else if(function.equals("200360")) pulsado_Visual_Mesas(true,true);
                else if(function.equals("200370")) pulsado_Cambiar_Comensales();
                else if(function.equals("200395")) pulsado_La_Cuenta();
                else if(function.equals("230300")) pulsado_Nuevo_Presupuesto();
                else if(function.equals("230310")) pulsado_Abrir_Presupuesto(false);
                else if(function.equals("230311")) pulsado_Abrir_Presupuesto(true);
                else if(function.equals("230340")) pulsado_Anular_Presupuesto();
                else if(function.equals("230320")) pulsado_Convertir_Presupuesto_Factura();

                else if(function.equals("310100")) pulsado_Nuevo_Albaran_Compra();
                else if(function.equals("320100")) pulsado_Nueva_Factura_Compra();
                else if(function.equals("310110")) pulsado_Buscar_Albaran_Compra();
                else if(function.equals("320110")) pulsado_Buscar_Factura_Compra();

                else if(function.equals("300000")) pulsado_descontar();
                else if(function.equals("300001")) pressedGenerateVoucher();
                else if(function.equals("300011")) pressedPayWithVoucher();
                else if(function.equals("300300")) beginRateSelection("manual");
                else if(function.equals("300301")) beginRateSelection("next_item");
                else if(function.equals("300302")) beginRateSelection("convert_sell");
                else if(function.equals("300020")) pulsado_invitar();
                else if(function.equals("300027")) currentSell.Seleccionar_Todo();
                else if(function.equals("300028")) currentSell.Seleccionar_Invertir();

                else if(function.equals("300029")) currentSell.Seleccionar_Cancelar();


                else if(function.equals("ARTICULO_SUBIR")) currentSell.Seleccionar_Mover(true);
                else if(function.equals("ARTICULO_BAJAR")) currentSell.Seleccionar_Mover(false);
                else if(function.equals("300032")) pulsado_AnadirNota("");
                else if(function.equals("300031")) pulsado_Cambio_Descripcion("");
                else if(function.equals("300035")) pulsado_cambio_cambio_precio();
                else if(function.equals("300036")) pulsado_cambio_cambio_cantidad();
                else if(function.equals("300037")) pulsado_dto_linea();
                else if(function.equals("300039")) {
                    // Set to true before the call so the same global-discount path and numeric pad
                    // act as a supplement; 300038 resets it to false.
                    pendingGlobalSupplement = true;
                    pulsado_dto_global();
                    botonera_Mostrar_Botonera_Pad_Numerico(true,false,false);
                }
                else if(function.equals("300042") || function.equalsIgnoreCase("RECLAMAR")) pulsado_reclamar();

                else if(function.equals("300043")) pulsado_Mensaje_Cocina();
                else if(function.equals("300050")) pulsado_Mostrar_Aditivos_Seleccionado();
                else if(function.equals("300055") ) {
                    // Prefers the additives keypad when it exists and falls back to the local
                    // handler when it is null.
                    if(Tpv.botoneraAdditives != null) Tpv.botoneraAdditives.Pulsado_con_sin(false);
                    else Pulsado_con_sin(false);
                }
                else if(function.equals("300070")) pulsado_buscador_articulos();
                else if(function.equals("300100")) pulsado_mercancia_nueva();
                else if(function.equals("301100")) pulsado_inventario_nueva();

                else if(function.equals("300201")) pulsado_Camarero_Anular();
                else if(function.equals("300200")|| function.equals("300202")) showWaiterScreen();
                else if(function.equals("300080")) showCustomerScreen();
                else if(function.equals("300081") || function.equals("300082")) beginRemoteCustomerSearch(function);

                else if(function.equals("400000")) sendFuntionToSystem(function, "","",false,false,0);
                else if(function.equals("400001")) ImpRouterLocalDocumentManager.openSecondaryCashDrawer(activity);
                else if(function.equals("500100")) functionItemByCodebar("");
                else if(function.equals("500101")) functionGetExternalCodeBar();
                else if(function.equals("500102")) functionOfferQr();

                else if(function.equals("800000") ) {
                    SharedPreferences prefs=Prefs.get(activity);
                    // Reads the stored value before flipping it, so the toggle inverts what is
                    // persisted rather than a possibly stale in-memory flag. It is saved straight
                    // away.
                    Globals.optPrintTickets=prefs.getBoolean("optPrintTickets",true);
                    Globals.optPrintTickets=!Globals.optPrintTickets;
                    Globals.savePreferences(prefs);
                    logD("TPV","PRINT_FLOW:toggleDocumentsPrinting optPrintTickets=" + Globals.optPrintTickets);
                    if(Globals.optPrintTickets) DialogFunctions.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.printTicketsActive));
                    else DialogFunctions.showToast(activity.getApplicationContext(),activity.getResources().getString(R.string.printTicketsCancelled));

                }else if(function.equals("401135")) {
                    toggleDocumentsToScreen();
                }else if(function.equals("401136")) {
                    toggleCommandsToScreen();
                }
                else if(function.equals("800100") ) {
                    Intent intentCommands = new Intent(activity, ScreenImpRouterPendingCommands.class);
                    activity.startActivity(intentCommands);

                }
                else if(function.equals("800130")) pulsado_No_Imprimir_En_Cocina();
                else if(function.equals("800617")) synchronizeSystemData();
                else if(function.equals("800300")) sendFuntionToSystem(function,"","",true,false,0);
                else if(function.equals("800310")) Pulsado_reimprimir_ticket();
                else if(function.equals("801355")) Pulsado_anular_ultimo_ticket();
                else if(function.equals("800355")) Pulsado_anular_ticket();
                else if(function.equals("800320")) sendFuntionToSystem(function,"","",true,false,0);
                else if(function.equals("800330")) Pulsado_reimprimir_albaran();
                else if(function.equals("801358")) Pulsado_anular_ultimo_albaran();
                else if(function.equals("800358")) Pulsado_anular_albaran();
                else if(function.equals("900927")) downloadPendingCloudTables();
                else logD( "TPV","Funcion_Pulsada sin rama de despacho: " + function);
    }

    /**
     * Whitelist of codes the dispatcher accepts. Prefix checks on letter codes use the upper-cased
     * copy, while numeric prefixes are case-free and use the raw string. A code accepted here but
     * without a branch only logs "sin rama de despacho".
     */
    private static boolean isSupportedTpvFunction(String function){
        if(function==null || function.equals("")) return false;
        String normalized=function.toUpperCase(Locale.ROOT);
        // "PLU" as a prefix also covers the bare "PLU" code. Codes ending in extra data (SALON,
        // FDP, 300038 and the 7005xx payments) are matched by prefix, everything else exactly.
        if(normalized.startsWith("PLU") || normalized.startsWith("FAMILIA") || normalized.startsWith("CAMARERO") || normalized.startsWith("AGENTE")
                || normalized.startsWith("SALON") || normalized.startsWith("FDP")
                || function.startsWith("700500") || function.startsWith("700502") || function.startsWith("700503")
                || function.startsWith("700504") || function.startsWith("700505") || function.startsWith("700506")
                || function.startsWith("700512") || function.startsWith("700513") || function.startsWith("200121")
                || function.startsWith("200125")
                || function.startsWith("300038")
                || normalized.equals("RECLAMAR")
        ) return true;
        switch(normalized){
            case "PLU":
            case "CREDITCARD":
            case "CREDITCARDREFUND":
            case "BORRAR":
            case "TABLEPAYMENTS":
            case "MESA":
            case "900910":
            case "100100":
            case "100103":
            case "100110":
            case "100113":
            case "100200":
            case "100210":
            case "200000":
            case "200001":
            case "200100":
            case "200101":
            case "200110":
            case "200111":
            case "200127":
            case "200200":
            case "200201":
            case "200300":
            case "200330":
            case "200335":
            case "200340":
            case "200360":
            case "200370":
            case "200395":
            case "230300":
            case "230310":
            case "230311":
            case "230320":
            case "230340":
            case "300000":
            case "300001":
            case "300011":
            case "300020":
            case "300027":
            case "300028":
            case "300029":
            case "ARTICULO_SUBIR":
            case "ARTICULO_BAJAR":
            case "300031":
            case "300032":
            case "300035":
            case "300036":
            case "300037":
            case "300039":
            case "300042":
            case "300043":
            case "300050":
            case "300055":
            case "300070":
            case "300080":
            case "300081":
            case "300082":
            case "300100":
            case "300200":
            case "300201":
            case "300202":
            case "300300":
            case "300301":
            case "300302":
            case "301100":
            case "310100":
            case "310110":
            case "320100":
            case "320110":
            case "400000":
            case "400001":
            case "401135":
            case "401136":
            case "500100":
            case "500101":
            case "500102":
            case "800000":
            case "800100":
            case "800130":
            case "800617":
            case "800300":
            case "800310":
            case "800355":
            case "800320":
            case "800330":
            case "801355":
            case "800358":
            case "801358":
            case "900927":
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies the same trim and upper-casing as Funcion_Pulsada, so tests see the normalized code.
     * Null gives false.
     */
    public static boolean isSupportedTpvFunctionForTest(String function){
        if(function==null) return false;
        return isSupportedTpvFunction(function.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * Returns true whenever the code belongs to one of these families, even if the action fails,
     * so the caller stops dispatching. An invalid id shows the unsupported message instead.
     */
    private static boolean executeConfiguredDirectFunction(String function){
        String normalized=function.toUpperCase(Locale.ROOT);
        // Requires text after "PLU", so the bare "PLU" code is left for functionPLU in the main
        // chain.
        if(normalized.startsWith("PLU") && function.length()>3){
            int itemId=Functions.mathIntegerFromString(function.substring(3),0);
            // Only positive ids add an item; for example, "PLU25" adds item 25.
            if(itemId>0) Nuevo_Articulo_Pulsado(itemId,"",0,0,true);
            else showUnsupportedTpvFunction(function);
            return true;
        }
        if(normalized.startsWith("FAMILIA")){
            int familyId=Functions.mathIntegerFromString(function.substring("FAMILIA".length()),0);
            // A missing item keypad counts as a family that could not be opened.
            boolean opened=botoneraItems!=null && botoneraItems.openFamilyFromFunction(familyId);
            if(opened) botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            else showUnsupportedTpvFunction(function);
            return true;
        }
        if(normalized.startsWith("CAMARERO") || normalized.startsWith("AGENTE")){
            // Strips whichever prefix matched; for example, "AGENTE7" and "CAMARERO7" both select
            // waiter 7.
            int waiterId=Functions.mathIntegerFromString(function.substring(normalized.startsWith("CAMARERO")?"CAMARERO".length():"AGENTE".length()),0);
            selectDirectWaiter(waiterId,function);
            return true;
        }
        return false;
    }

    }
