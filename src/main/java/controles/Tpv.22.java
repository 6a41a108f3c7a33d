package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;

import android.app.Activity;
import android.database.Cursor;

import com.app.R;
import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.PrintProgrammingFormatter;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;

public class Tpv {

    /**
     * Volatile, so a change from another thread is seen by the next print call.
     */
    private static volatile boolean documentsToScreenActive = false;
    public static Activity activity = null;
    public static AsyncResponse delegate = null;

    public static SellData currentSell = null;
    public static SellGrid sellGrid = null;
    public static Visor mi_visor = null;

    /**
     * Voucher state between a request and its asynchronous response. The amounts are in cents, and
     * the guid ties the response to the sale that started it.
     */
    private static boolean pendingVoucherGenerateActive = false;
    private static boolean pendingVoucherGenerateForChange = false;
    private static boolean pendingVoucherCloseInBackground = true;
    private static long pendingVoucherGenerationAmountCents = 0L;
    private static long pendingVoucherChangeAmountCents = 0L;
    private static String pendingVoucherDocumentGuid = "";

    public static void sendEscPosDataDirectToConfiguredPrinter(String sDataToPrint) {
        logD("TPV", "PRINT_FLOW:sendEscPosDataDirectToConfiguredPrinter len="
                + (sDataToPrint == null ? 0 : sDataToPrint.length()));
        boolean isCashDrawerOnlyCommand = isCashDrawerOnlyCommand(sDataToPrint);
        // Drawer-only commands go straight to a selected network printer. If that send fails, they
        // fall through to the normal copies path.
        if (isCashDrawerOnlyCommand
                && activity != null
                && ImpRouterLocalDocumentManager.isNetworkPrinterSelected(activity)) {
            // Con impresora de red seleccionada, la apertura del cajon se envia directamente a ella.
            if (ImpRouterLocalDocumentManager.printCashDrawerToNetworkPrinter(activity, "", 0)) {
                logD("TPV", "PRINT_FLOW:sendEscPosDataDirectToConfiguredPrinter route=network_cash_drawer");
                return;
            }
        }
        // Con los documentos forzados a pantalla, todo lo que no sea el cajon se muestra en pantalla.
        if (documentsToScreenActive && activity != null && !isCashDrawerOnlyCommand) {
            GlobalProcess.sendPrintToScreen(activity, sDataToPrint == null ? "" : sDataToPrint, "Documento en pantalla", true, false, "");
            logD("TPV", "PRINT_FLOW:sendEscPosDataDirectToConfiguredPrinter route=forced_screen");
            return;
        }
        sendConfiguredTicketCopiesToPrinter(sDataToPrint);
    }

    /**
     * The match is exact after trimming and ignoring case, so a drawer tag mixed with other text
     * is not treated as a drawer-only command.
     */
    private static boolean isCashDrawerOnlyCommand(String sDataToPrint) {
        if (sDataToPrint == null) {
            return false;
        }
        final String normalized = sDataToPrint.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("$drawer$") || normalized.equals("$drawer1$")
                || normalized.equals("$cajon$") || normalized.equals("$cajon1$");
    }

    public static void sendSingleDocumentToConfiguredPrinter(String sDataToPrint) {
        logD("TPV", "PRINT_FLOW:sendSingleDocumentToConfiguredPrinter len="
                + (sDataToPrint == null ? 0 : sDataToPrint.length()));
        sendDataToConfiguredPrinter(sDataToPrint, 1);
    }

    public static boolean hasConfiguredPrinterSelected() {
        if (activity != null) {
            Globals.preferencesWhereToPrint=(Prefs.get(activity).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint)).trim();
        }
        // Only codes 2, 3 and 5 count as selected, plus 4 when totals printers exist. Code 1 and
        // any other value return false.
        return "2".equals(Globals.preferencesWhereToPrint)
                || "3".equals(Globals.preferencesWhereToPrint)
                || ("4".equals(Globals.preferencesWhereToPrint) && ImpRouterLocalDocumentManager.hasConfiguredTotalsPrinters())
                || "5".equals(Globals.preferencesWhereToPrint);
    }

    private static void sendDataToConfiguredPrinter(String sDataToPrint) {
        sendDataToConfiguredPrinter(sDataToPrint, 1);
    }

    public static void sendConfiguredTicketCopiesToPrinter(String sDataToPrint) {
        // This needs a non-null activity. The preference is read again on every call, so a change
        // takes effect without a restart.
        Globals.optPrintTickets = Prefs.get(activity).getBoolean("optPrintTickets", true);
        if (!Globals.optPrintTickets) {
            DialogFunctions.showToast(activity.getApplicationContext(),
                    activity.getResources().getString(R.string.printTicketsDisabledMessage));
            logD("TPV", "PRINT_FLOW:sendConfiguredTicketCopiesToPrinter aborted printTicketsDisabled");
            return;
        }
        sendDataToConfiguredPrinterCopies(sDataToPrint);
    }

    private static void sendDataToConfiguredPrinterCopies(String sDataToPrint) {
        sendDataToConfiguredPrinter(sDataToPrint, resolveTicketCopies());
    }

    private static int resolveTicketCopies() {
        String sValue = Prefs.get(Tpv.activity).getString("preferencesTicketCopies", "1");
        int iCopies = Functions.mathIntegerFromString(sValue, 1);
        // Copies are kept between 1 and 5, so "0" gives 1 and "9" gives 5.
        if (iCopies < 1) {
            iCopies = 1;
        }
        if (iCopies > 5) {
            iCopies = 5;
        }
        Globals.preferencesTicketCopies = iCopies;
        return iCopies;
    }

    private static void sendDataToConfiguredPrinter(String sDataToPrint, int iTicketCopies) {
        sendDataToConfiguredPrinter(sDataToPrint,iTicketCopies,activity,true);
    }

    private static void sendDataToConfiguredPrinter(String sDataToPrint, int iTicketCopies, Activity appActivity, boolean isAutosend) {
        // The static activity is used when none is passed, and the destination preference is read
        // again before routing.
        if (appActivity==null){
            appActivity=activity;
        }
        if (appActivity!=null) {
            Globals.preferencesWhereToPrint=(Prefs.get(appActivity).getString("preferencesWhereToPrint", Globals.preferencesWhereToPrint)).trim();
        }
        // Callers can pass any count, so it is clamped to 1-5 again here.
        int iCopies = Math.max(1, iTicketCopies);
        iCopies = Math.min(5, iCopies);
        logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter where=" + Globals.preferencesWhereToPrint + " copies=" + iCopies + " len=" + (sDataToPrint == null ? 0 : sDataToPrint.length()));
        String sTicketData = buildTicketCopiesText(sDataToPrint, iCopies);
        if (iCopies > 1) {
            logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter copiesPacked=true payloadLen=" + (sTicketData == null ? 0 : sTicketData.length()));
        }
        switch(Globals.preferencesWhereToPrint) {
            case "1": // Impresora interna
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=PosPrinterDriver");
                sendDataToPosPrinterDriver(sTicketData);
                break;
            case "2": // Datáfono VISA
                logD("TPV", "Datafono");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=Datafono");
                pulsado_print_data_datafono_visa(sTicketData);
                break;
            case "3": // Android Print Manager
                logD("TPV", "PrintManager Android");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=AndroidPrintManager");
                pulsado_print_data_to_printer_job(sTicketData);
                break;
            case "4": // ImpRouter
                logD("TPV", "ImpRouter");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=ImpRouterDocumentPrinter");
                if (isAutosend) {
                    ImpRouterLocalDocumentManager.printDollarTextToSelectedPrinter(appActivity, sTicketData, true);
                }else{
                    ImpRouterLocalDocumentManager.printDollarTextToSelectedPrinterManual(appActivity, sTicketData);
                }
                break;
            case "5": // Impresora de red
                logD("TPV", "Impresora de red");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=NetworkPrinter");
                if (isAutosend) {
                    ImpRouterLocalDocumentManager.printDollarTextToNetworkPrinter(appActivity,sTicketData);
                }else{
                    ImpRouterLocalDocumentManager.printDollarTextToNetworkPrinterManual(appActivity,sTicketData);
                }
                break;
            // An unknown destination prints nothing and only logs.
            default: // Ninguna
                logD("TPV", "Sin impresora configurada");
                logD("TPV", "PRINT_FLOW:sendDataToConfiguredPrinter route=None");
                break;
        }
    }
    
    /**
     * Null data with one copy is returned as null. With more copies, null is treated as "". For
     * example "ABC" with 3 copies and "\n\n" gives "ABC\n\nABC\n\nABC"; the capacity is 3*3 + 2*2
     * = 13.
     */
    private static String buildTicketCopiesText(String sDataToPrint, int iTicketCopies) {
        if (iTicketCopies <= 1) {
            return sDataToPrint;
        }
        final String sSource = sDataToPrint == null ? "" : sDataToPrint;
        final String sSeparator = resolveTicketCopySeparator(sSource);
        //Empaquetamos las copias primero y las entregamos como una sola transferencia.
        StringBuilder sPackedTicket = new StringBuilder(
                sSource.length() * iTicketCopies + sSeparator.length() * (iTicketCopies - 1));
        for (int iCopy = 1; iCopy <= iTicketCopies; iCopy++) {
            if (iCopy > 1) {
                sPackedTicket.append(sSeparator);
            }
            sPackedTicket.append(sSource);
        }
        return sPackedTicket.toString();
    }

    private static String resolveTicketCopySeparator(String sDataToPrint) {
        // "$letra" and "$qr" match as prefixes, so any command of either family selects the parser
        // separator.
        if (sDataToPrint.contains("$enter$") || sDataToPrint.contains("$letra") || sDataToPrint.contains("$qr")) {
            //Si el documento contiene comandos del parser, el separador son dos saltos de linea del parser.
            return "$enter$$enter$";
        }
        //En otro caso se separan las copias con dos saltos de linea normales.
        return "\n\n";
    }

    private static String normalizeTextForAndroidPrinter(String sDataToPrint) {
        if (sDataToPrint == null) {
            return "";
        }

        // Every line-break form, including $enter$, becomes "\n" before splitting. The -1 limit
        // keeps trailing empty lines.
        String sData = sDataToPrint
                .replace("\r\n", "\n")
                .replace("\r", "\n")
                .replace("$enter$", "\n");
        String[] sLines = sData.split("\n", -1);
        StringBuilder sPrintableData = new StringBuilder();

        //Ancho inicial de linea en columnas.
        int iCurrentColumns = 42;

        for (int i = 0; i < sLines.length; i++) {
            String sLine = sLines[i] == null ? "" : sLines[i];
            //Se resuelve primero el tamano de linea y despues se aplican secuencias extra.
            iCurrentColumns = PrintProgrammingFormatter.resolveColumns(sLine, iCurrentColumns);
            sLine = PrintProgrammingFormatter.applyProgrammingCommands(sLine, iCurrentColumns);

            //Del QR se imprime solo su contenido y se eliminan los comandos restantes.
            sLine = sLine.replaceAll("\\$qr(?:-\\d+)*-([^$]+)\\$?", "$1")
                         .replaceAll("\\$[^$]+\\$", "")
                         .replaceAll("·\\d+·", "");
            sPrintableData.append(sLine);

            if (i < sLines.length - 1) {
                sPrintableData.append('\n');
            }
        }

        return sPrintableData.toString();
    }

    public static void functionItemByCodebar(String sBarcodeLinea){
        logD("TPV","Pulsado_barras [ENTRANDO]-> "+sBarcodeLinea);
        String   sCommandLinea1 = "";
        // An empty barcode means the text typed on the display is used instead.
        if (sBarcodeLinea.equals("")) {
            sCommandLinea1 = mi_visor.getCurrentVisorTextValue1();
        } else {
            sCommandLinea1 = sBarcodeLinea;
        }

        int id_articulo=0;
        int id_talla=0;
        int id_color=0;

        if (sCommandLinea1.equals("")){
            logD("TPV","Pulsado_barras-> en blanco");

            funcion_subtotal();
            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_1),activity.getResources().getString(R.string.tpv_texto_introduzca_numero));
        }else {
            // Codigos de 13 digitos con el articulo, la talla y el color incluidos
            if (sCommandLinea1.length()==13){
                // Prefix "11" packs three ids into the 13 digits. Character 2 is skipped and
                // character 12, the check digit, is ignored. For example "1105678903047" gives
                // article 56789 (chars 3-7), size 3 (chars 8-9) and colour 4 (chars 10-11). These
                // positions must be digits, because Integer.valueOf throws here, outside the try
                // below.
                if (sCommandLinea1.substring(0,2).equals("11")){
                    id_articulo=Integer.valueOf(sCommandLinea1.substring(3, 8));
                    id_talla=Integer.valueOf(sCommandLinea1.substring(8, 10));
                    id_color=Integer.valueOf(sCommandLinea1.substring(10, 12));
                }else if (sCommandLinea1.substring(0,1).equals("1")) {
                    id_articulo = Integer.valueOf(sCommandLinea1.substring(2, 12));
                }
                logD("TPV", "Pulsado_barras-> ID="+id_articulo+" t="+id_talla+" c="+id_color);

            }

            // An article id of 0 means "not resolved yet", so an id parsed as 0 from the barcode
            // also falls through to the database lookup.
            if (id_articulo==0){
                String vl_sql = "SELECT * from articulos_codigos where codigo = ? ";
                logD("TPV","Pulsado_barras-> articulos_codigos SQL"+vl_sql);
                try {
                    Cursor objcursor = DatabaseProvider.get().rawQuery(vl_sql, new String[]{sCommandLinea1});
                    //////////////////////////////////////// Verifica existencia de Codigo de Barras
                    if (objcursor != null && objcursor.getCount() > 0) {
                        objcursor.moveToFirst();
                        id_articulo = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_articulo"));
                        id_talla = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_talla"));
                        id_color = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_color"));
                        logD("TPV", "Pulsado_barras-> ID="+id_articulo+" t="+id_talla+" c="+id_color);
                    }else{

                        // Second lookup for 13-digit codes uses the 11 characters 1-11, dropping
                        // the leading digit and the check digit. For example "8412345678905" is
                        // searched as "41234567890".
                        if (sCommandLinea1.length()==13){
                            vl_sql = "SELECT * from articulos_codigos where codigo = ? ";
                            objcursor = DatabaseProvider.get().rawQuery(vl_sql, new String[]{sCommandLinea1.substring(1, 12)});
                            //////////////////////////////////////// Verifica existencia de Codigo de Barras
                            if (objcursor != null && objcursor.getCount() > 0) {
                                objcursor.moveToFirst();
                                id_articulo = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_articulo"));
                                id_talla = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_talla"));
                                id_color = objcursor.getInt(objcursor.getColumnIndexOrThrow("id_color"));
                            }
                        }
                    }
                    objcursor.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Not found: the subtotal is shown with an error message and sound, and no article is
            // added.
            if (id_articulo==0){ //No a encontrado el código de barras
                logD("TPV","Pulsado_barras-> ERROR BARRAS pulsado barras");
                funcion_subtotal();

                mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_1),activity.getResources().getString(R.string.tpv_visor_error_no_existe_codigo_barras_2));
                sonido_error();

            }else{
                Nuevo_Articulo_Pulsado(id_articulo,"", id_talla, id_color,false);
            }
        }
    }

    private static void pressedGenerateVoucher() {
        if (voucherOperationIsBusy()) {
            showVoucherError(activity.getString(R.string.voucher_operation_wait));
            return;
        }
        currentSell.calculateSellTotal();
        // Both sales and returns give a positive amount. For example a total of -12.34 gives 1234
        // cents, and 12.345 rounds to 1235.
        long amountCents = Math.round(Math.abs(currentSell.getSellTotal(false)) * 100.0D);
        if (!currentSell.sellHasData() || amountCents <= 0L) {
            showVoucherError(activity.getString(R.string.voucher_generate_requires_sale));
            return;
        }
        // A sale that has a return line can only become a voucher when its total is negative.
        if (currentSellContainsReturnLine() && currentSell.getSellTotal(false) >= 0.0D) {
            // Una venta con devoluciones solo genera vale si su total es negativo.
            showVoucherError(activity.getString(R.string.voucher_generate_mixed_invalid));
            return;
        }
        // A paid amount within 0.0001 of zero counts as no payment, which absorbs floating-point
        // residue.
        if (currentSell.sellPayments.size() > 0 || Math.abs(currentSell.getTotal_Pagado()) > 0.0001D) {
            showVoucherError(activity.getString(R.string.voucher_generate_has_payments));
            return;
        }
        if (!voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_missing_token));
            return;
        }

        // Se genera un vale por el importe total de la venta actual.
        pendingVoucherDocumentGuid = currentSell.getuniqueID();
        startVoucherGeneration(amountCents, false);
    }

    private static boolean currentSellContainsReturnLine() {
        for (int i = 0; i < currentSell.mis_Articulos.size(); i++) {
            if (currentSell.mis_Articulos.get(i).getQuantity() < 0.0D) {
                return true;
            }
        }
        return false;
    }

    private static void pressedPayWithVoucher() {
        if (voucherOperationIsBusy()) {
            showVoucherError(activity.getString(R.string.voucher_operation_wait));
            return;
        }
        currentSell.calculateSellTotal();
        if (!currentSell.sellHasData() || currentSell.getSellTotal(true) <= 0.0D || currentSell.getTotal_Pendiente() <= 0.0D) {
            showVoucherError(activity.getString(R.string.voucher_pay_requires_sale));
            return;
        }
        if (!voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_missing_token));
            return;
        }

        // Se pasa a esperar el código del vale, tecleado o leído con el lector configurado.
        pendingVoucherDocumentGuid = currentSell.getuniqueID();
        // This state is what routes the next typed or scanned code to processVoucherBarcode.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Pidiendo_Codigo;
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.setCurrentVisorStringQuestion(activity.getString(R.string.voucher_pay_question), Visor.QuestionType.NOTHING);
        mi_visor.Cadena_Visor(activity.getString(R.string.voucher_pay_title) + " " + Money.formatForScreenWithSymbol(currentSell.getTotal_Pendiente()),
                activity.getString(R.string.voucher_pay_question));
        launchConfiguredQrReader("barcode");
    }

    public static boolean isVoucherCodeEntryPending() {
        return Globals.Ultimo_Estado == Globals.Posicion_Actual.Vale_Pidiendo_Codigo;
    }

    public static void cancelVoucherCodeEntry() {
        if (!isVoucherCodeEntryPending()) {
            return;
        }
        // Cancelling only acts while code entry is pending, and it brings back the payment prompt.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorTextValue1("");
        restorePaymentPromptAfterCashlessPartial();
    }

    public static void processVoucherBarcode(String barcode) {
        if (!isVoucherCodeEntryPending()) {
            return;
        }
        String value = barcode == null ? "" : barcode.trim();
        if (value.equals("")) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.voucher_invalid_code), activity.getString(R.string.voucher_pay_question));
            return;
        }
        // If the sale changed since the voucher prompt, the transient voucher state is cleared and
        // nothing is sent.
        if (!pendingVoucherDocumentGuid.equals(currentSell.getuniqueID())) {
            clearVoucherTransientState();
            showVoucherError(activity.getString(R.string.voucher_sale_changed));
            return;
        }

        JSONObject request = buildVoucherRequestBase("MARK_MONEY");
        try {
            request.put("barcode", value);
            request.put("description", "Pagar con vale");
        } catch (JSONException exception) {
            processVoucherMarkError(activity.getString(R.string.voucher_generic_error));
            return;
        }
        // The state moves from code entry to marking, so a second scan is ignored by the check at
        // the top of this method.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Marcando;
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                "https://gestion.fidelier.com/v1/api/mark_money",
                request, "voucher_mark", activity.getString(R.string.voucher_mark_processing),
                Globals.token_fidelier, true, true);
    }

    private static void startVoucherGeneration(long amountCents, boolean isChangeVoucher) {
        if (amountCents <= 0L || !voucherTokenIsConfigured()) {
            showVoucherError(activity.getString(R.string.voucher_generic_error));
            return;
        }

        // The pending state is set before the request is built, so the error path below runs with
        // that state already in place.
        pendingVoucherGenerateActive = true;
        pendingVoucherGenerateForChange = isChangeVoucher;
        pendingVoucherGenerationAmountCents = amountCents;
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Vale_Generando;

        JSONObject request = buildVoucherRequestBase("GENERATE_MONEY");
        try {
            // Amounts are sent as a string of whole cents, and the voucher expires after 30 days.
            request.put("money_quantity", String.valueOf(amountCents));
            request.put("description", isChangeVoucher ? "Vale por cambio" : "Genera vale");
            request.put("caduca_dias", String.valueOf(30));
        } catch (JSONException exception) {
            processVoucherGenerateError(activity.getString(R.string.voucher_generic_error));
            return;
        }
        GlobalProcess.sendAsyncUrlDataToCloud(activity, delegate,
                "https://gestion.fidelier.com/v1/api/generate_money",
                request, "voucher_generate", activity.getString(R.string.voucher_generate_processing),
                Globals.token_fidelier, true, true);
    }

    private static JSONObject buildVoucherRequestBase(String function) {
        JSONObject request = new JSONObject();
        try {
            request.put("funcion", function);
            // Every request gets a fresh transaction uuid, so a retry is sent as a new
            // transaction.
            request.put("transaction_uuid", String.valueOf(Globals.getRandomUuid()));
            request.put("tpv", buildDirectCashlessTpvDescription());
            request.put("app", "virtuapos");
            request.put("app_mochila_id", Globals.android_mochila);
            request.put("app_ntpv", Globals.android_ntpv);
            request.put("app_version", Globals.versionName);
            request.put("app_idtpv", Globals.android_idtpv);
            request.put("document_guid", pendingVoucherDocumentGuid);
        } catch (JSONException exception) {
            logE("TPV", "No se pudo construir la petición de vale", exception);
        }
        return request;
    }

    public static void processVoucherGenerateResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Any status other than "ok" (case-insensitive), including a missing status, is
            // treated as an error.
            if (!"ok".equalsIgnoreCase(jsonObject.optString("status", ""))) {
                processVoucherGenerateError(resolveDirectCashlessErrorMessage(jsonObject,
                        jsonObject.optString("status", "")));
                return;
            }
            JSONObject data = jsonObject.optJSONObject("data");
            String barcode = voucherResponseValue(data, jsonObject, "barcode");
            String uniqueName = voucherResponseValue(data, jsonObject, "uniquename");
            // The amount falls back in order: money_quantity, then actual_money, then the amount
            // that was requested. For example, if the response has neither key, the requested 1234
            // cents is used.
            long generatedCents = optCashlessCents(data, "money_quantity", 0L);
            if (generatedCents <= 0L) {
                generatedCents = optCashlessCents(data, "actual_money", pendingVoucherGenerationAmountCents);
            }
            if (generatedCents <= 0L) {
                generatedCents = pendingVoucherGenerationAmountCents;
            }
            // The response is rejected if there is no barcode, no positive amount, or the current
            // sale is no longer the one the request was made for. This is why
            // pendingVoucherDocumentGuid is stored before sending.
            if (barcode.equals("") || generatedCents <= 0L || !pendingVoucherDocumentGuid.equals(currentSell.getuniqueID())) {
                processVoucherGenerateError(activity.getString(R.string.voucher_invalid_response));
                return;
            }

            // The change flag is read before the pending fields are cleared, because it decides
            // both the amount used and how the sale is closed.
            boolean changeVoucher = pendingVoucherGenerateForChange;
            pendingVoucherGenerateActive = false;
            pendingVoucherGenerateForChange = false;
            pendingVoucherGenerationAmountCents = 0L;

            // Para un vale de venta se marca la venta y el importe del pago se toma del total recalculado.
            if (!changeVoucher) {
                currentSell.setGenerar_Vale(true);
                currentSell.calculateSellTotal();
                generatedCents = Math.round(Math.abs(currentSell.getSellTotal(true)) * 100.0D);
            }
            // The voucher is recorded as a negative payment, so 1234 cents becomes -12.34.
            addVoucherPayment(-Math.abs(generatedCents / 100.0D), "VALE_GENERADO",
                    barcode, uniqueName, true);
            deliverVoucherReceipt(barcode, uniqueName, generatedCents, changeVoucher);
            if (sellGrid != null) {
                sellGrid.Mostrar_adaptador_items_Venta();
            }
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            if (changeVoucher) {
                // Vale por cambio: se limpia el importe pendiente y se cierra la venta.
                pendingVoucherChangeAmountCents = 0L;
                // A change voucher closes the sale using pendingVoucherCloseInBackground, which
                // defaults to true. A sale voucher always closes with false.
                Cerrar_Venta_Despues_Pago(pendingVoucherCloseInBackground);
            } else {
                Cerrar_Venta_Despues_Pago(false);
            }
        } catch (JSONException exception) {
            logE("TPV", "Respuesta inválida al generar vale", exception);
            processVoucherGenerateError(activity.getString(R.string.voucher_invalid_response));
        }
    }
}
