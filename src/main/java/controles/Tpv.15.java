package controles;

import DorroRex.AsyncResponse;
import Pridario.SellData;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;

import com.app.R;

import belriNix.DateFormats;
import belriNix.Money;

import functions.DialogFunctions;
import functions.Functions;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import pantallas.ScreenGetText;
import pantallas.ScreenSelectCashMovementSupplier;
import pos.blatta.GlobalProcess;
import pos.blatta.Globals;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.localsync.TableLocalSyncManager;
import pos.blatta.virtuapos.MainActivity;

public class Tpv {
    public static Activity activity = null;
    public static AsyncResponse delegate = null; //Call back interface
    public static Waiter selectedWaiter=null;
    public static Visor mi_visor= null;
    public static SellData currentSell=null; // venta actual

    /**
     * State of the one cash movement in progress, carried across the supplier, text and amount
     * screens. An empty function means no flow is pending.
     */
    private static String pendingCashMovementFunction = "";
    private static String pendingCashMovementOperationUuid = "";
    private static int pendingCashMovementSupplierId = 0;
    private static int pendingCashMovementSupplierCode = 0;
    private static String pendingCashMovementSupplierName = "";
    private static String pendingCashMovementDescription = "";
    private static double pendingCashMovementAmount = 0.0;

    private static void beginCashMovement(String functionNumber) {
        // A cash movement can only start from the idle state, with cloud v5 connected and no open
        // ticket or table sale. The checks run in that order, and each one aborts with its own
        // message.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish),activity.getString(R.string.visor_current_operation)) ;
            return;
        }

        if (!Globals.versionCloudConnected) {
            DialogFunctions.InfoDialog(activity, activity.getString(R.string.cash_movement_title), activity.getString(R.string.cash_movement_requires_cloud_v5));
            return;
        }

        if (currentSell != null && (currentSell.mis_Articulos.size()>0 || currentSell.isVenta_mesa())) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish), activity.getString(R.string.visor_ticket));
            return;
        }

        // Clearing first makes sure no supplier or description from an earlier flow leaks into
        // this one.
        clearPendingCashMovement();
        pendingCashMovementFunction = functionNumber;
        // The uuid is made once per flow and kept on errors, so a retry from the amount prompt
        // resends the same operation_uuid. A repeat is then answered with created=false and marked
        // on the receipt.
        pendingCashMovementOperationUuid = Globals.getRandomUuid();

        // Routing: payment functions go through supplier selection first, and entry and withdrawal
        // ask for a required description. Any other number, such as 200000 or 200001, goes
        // straight to the amount prompt.
        if (isCashMovementPaymentFunction(functionNumber)) {
            openCashMovementSupplierScreen();
        } else if (isCashMovementEntryFunction(functionNumber)) {
            requestCashMovementDescription(activity.getString(R.string.cash_movement_entry_description), true);
        } else if (isCashMovementRetiredFunction(functionNumber)) {
            requestCashMovementDescription(activity.getString(R.string.cash_movement_withdrawal_description), true);
        } else {
            showCashMovementAmountPrompt(true);
        }
    }

    private static void downloadPendingCloudTables() {
        // Cloud table recovery is only requested from the local primary terminal.
        if (!TableLocalSyncManager.isLocalPrimary(activity)) {
            String title = activity.getString(R.string.tpv_funcion_bajar_mesas);
            String message = activity.getString(R.string.tpv_funcion_bajar_mesas_solo_principal);
            DialogFunctions.InfoDialog(activity, title, message);
            return;
        }

        DialogFunctions.showToast(activity, activity.getString(R.string.local_table_sync_cloud_recovery_requested));
        TableLocalSyncManager.requestCloudRecovery(activity, "function_900927");
    }

    private static void synchronizeSystemData() {
        // Same guards as a cash movement: the sync is refused during any operation or with an open
        // ticket.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Inactivo) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish), activity.getString(R.string.visor_current_operation));
            return;
        }

        if (currentSell != null && (currentSell.mis_Articulos.size() > 0 || currentSell.isVenta_mesa())) {
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_finish), activity.getString(R.string.visor_ticket));
            return;
        }

        Intent restartMainActivity = new Intent(activity, MainActivity.class);
        restartMainActivity.putExtra("start_manual_full_sync", true);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing MainActivity and
        // hands this intent to that instance instead of creating a new one.
        restartMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(restartMainActivity);
    }
    private static void openCashMovementSupplierScreen() {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Proveedor;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(cashMovementTitle(), activity.getString(R.string.visor_select_supplier));

        Intent i = new Intent(activity, ScreenSelectCashMovementSupplier.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("functionNumber", pendingCashMovementFunction);
        activity.startActivity(i);
    }

    public static void selectCashMovementSupplier(int supplierId, int supplierCode, String supplierName) {
        // Ignores a late supplier callback when no payment flow is pending, for example after a
        // cancel.
        if (!isCashMovementPaymentFunction(pendingCashMovementFunction)) {
            return;
        }

        pendingCashMovementSupplierId = supplierId;
        pendingCashMovementSupplierCode = supplierCode;
        pendingCashMovementSupplierName = (supplierName == null) ? "" : supplierName.trim();

        // Once a supplier is chosen the description is optional. Without a supplier it becomes
        // required.
        requestCashMovementDescription(activity.getString(R.string.cash_movement_payment_description), false);
    }

    public static void continueCashMovementWithoutSupplier() {
        if (!isCashMovementPaymentFunction(pendingCashMovementFunction)) {
            return;
        }

        pendingCashMovementSupplierId = 0;
        pendingCashMovementSupplierCode = 0;
        pendingCashMovementSupplierName = "";

        requestCashMovementDescription(activity.getString(R.string.cash_movement_payment_description), true);
    }

    public static void cancelCashMovementSupplierSelection() {
        cancelCashMovementFlow();
    }

    private static void requestCashMovementDescription(String title, boolean required) {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Texto;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        mi_visor.Cadena_Visor(cashMovementTitle(), title.toUpperCase(Locale.getDefault()));

        Intent i = new Intent(activity, ScreenGetText.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("title", title);
        i.putExtra("defaultValue", pendingCashMovementDescription);
        i.putExtra("cashMovementText", true);
        i.putExtra("required", required);
        activity.startActivity(i);
    }

    public static void processCashMovementDescription(String description) {
        // Text arriving outside the description step is a stale callback and is ignored.
        if (Globals.Ultimo_Estado != Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Texto) {
            return;
        }

        pendingCashMovementDescription = (description == null) ? "" : description.trim();
        showCashMovementAmountPrompt(true);
    }

    public static void cancelCashMovementTextEntry() {
        cancelCashMovementFlow();
    }

    private static void showCashMovementAmountPrompt(boolean resetQuestion) {
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Importe;
        mi_visor.setCurrentVisorStringQuestion(activity.getString(R.string.visor_amount_prompt), Visor.QuestionType.DOUBLE);
        if (resetQuestion) {
            mi_visor.setCurrentVisorTextValue1("");
        }
        mi_visor.Cadena_Visor(cashMovementContextLine(), mi_visor.getCurrentVisorStringQuestion() + mi_visor.getCurrentVisorTextValue1());
        botonera_Mostrar_Botonera_Pad_Numerico(false, false, false);
    }

    private static void submitCashMovementAmount() {
        double amount = mi_visor.getVisorCurrentDoubleNumber1();
        // Zero and negative entries are rejected. The sign of a movement follows the function
        // number, never the typed amount.
        if (amount <= 0.0) {
            sonido_error();
            mi_visor.Cadena_Visor_Sonido(activity.getString(R.string.visor_amount), activity.getString(R.string.visor_incorrect));
            // false keeps the typed value on the display so the user can edit it instead of
            // retyping.
            showCashMovementAmountPrompt(false);
            return;
        }

        JSONObject data = new JSONObject();
        try {
            pendingCashMovementAmount = amount;
            data.put("schema", "virtuapos.function.v5");
            data.put("function_number", pendingCashMovementFunction);
            data.put("action", "create");
            data.put("operation_uuid", pendingCashMovementOperationUuid);
            // The amount is sent as a string, not a JSON number.
            data.put("amount", String.valueOf(amount));
            data.put("description", pendingCashMovementDescription);
            data.put("supplier_id", pendingCashMovementSupplierId);
            data.put("supplier_code", pendingCashMovementSupplierCode);
            data.put("supplier_name", pendingCashMovementSupplierName);
            if (selectedWaiter != null) {
                // A non-numeric waiter id is sent as 0. Both agent fields are left out entirely
                // when no waiter is selected.
                data.put("agent_id", Functions.mathIntegerFromString(selectedWaiter.getId_camarero(), 0));
                data.put("agent_name", selectedWaiter.getNombre());
            }

            // The state moves to Enviando before the request goes out, so nothing waiting on the
            // amount-prompt state acts on it while the send is in flight.
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Movimiento_Caja_Enviando;
            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
            mi_visor.Cadena_Visor(cashMovementTitle(), activity.getString(R.string.visor_saving));
            sendCashMovementRequest(data, "Guardando movimiento de caja");
        } catch (JSONException e) {
            processCashMovementError("No se pudo preparar el movimiento de caja.");
        }
    }

    private static void sendCashMovementRequest(JSONObject data, String waitMessage) {
        String url = GlobalProcess.processTpvFunctionUrl(pendingCashMovementFunction);
        GlobalProcess.sendAsyncUrlDataToSystem(
                activity,
                delegate,
                url,
                data,
                "cash_movement",
                waitMessage,
                Boolean.TRUE,
                Boolean.TRUE,
                0
        );
    }

    public static void processCashMovementSaved(JSONObject apiJson) {
        JSONObject movement = apiJson.optJSONObject("movement");
        if (movement == null) {
            processCashMovementError("El servidor no devolvió el movimiento guardado.");
            return;
        }

        // Ignore responses that belong to a different operation than the pending one
        String savedOperationUuid = movement.optString("operation_uuid", "");
        // An empty uuid on either side lets the response through. Only two non-empty, different
        // uuids drop it, and then the pending flow and the device state stay as they are.
        if (!savedOperationUuid.equals("") && !pendingCashMovementOperationUuid.equals("") && !pendingCashMovementOperationUuid.equals(savedOperationUuid)) {
            return;
        }

        // The receipt is built before clearPendingCashMovement because it falls back to the
        // pending supplier, description, amount and operation uuid whenever the server leaves a
        // field blank. Clearing first would print those lines empty.
        deliverCashMovementReceipt(apiJson, movement);
        clearPendingCashMovement();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        mi_visor.Cadena_Visor_Sonido(
                activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_1),
                activity.getResources().getString(R.string.tpv_texto_operacion_realizada_correctamente_2)
        );
    }

    private static void deliverCashMovementReceipt(JSONObject apiJson, JSONObject movement) {
        // Prefers the function number returned by the server over the pending one, so title and
        // sign match what was actually saved.
        String functionNumber = cashMovementReceiptJsonValue(apiJson, "function_number", pendingCashMovementFunction);
        String title = cashMovementReceiptTitle(functionNumber);
        String printText = buildCashMovementReceipt(apiJson, movement, functionNumber, title);
        String source = cashMovementReceiptJsonValue(movement, "operation_uuid", pendingCashMovementOperationUuid);

        // Direct printing needs both printing enabled and a configured printer. Otherwise the
        // receipt is shown on screen.
        if (GlobalProcess.documentsPrintingEnabled(activity) && hasConfiguredPrinterSelected()) {
            sendSingleDocumentToConfiguredPrinter(printText);
        } else {
            GlobalProcess.sendPrintToScreen(activity, printText, title, hasConfiguredPrinterSelected(), false, source);
        }
    }

    private static String buildCashMovementReceipt(JSONObject apiJson, JSONObject movement, String functionNumber, String title) {
        StringBuilder text = new StringBuilder();

        text.append("$letragh$");
        text.append("$guarda$");
        text.append("$centrar$");
        text.append(cashMovementReceiptValue(title));
        text.append("$enter$");
        text.append("$enter$");
        text.append("$izquierda$");
        text.append("$letrag$");
        text.append("IMPORTE: ")
                .append(cashMovementReceiptValue(Money.formatForScreenWithSymbol(optJsonDouble(
                        movement,
                        "amount",
                        cashMovementReceiptPendingAmount(functionNumber)))))
                .append("$enter$");
        appendCashMovementReceiptLine(text, "FECHA", formatCashMovementReceiptDate(movement.optString("document_date", "")));
        appendCashMovementReceiptLine(text, "CAMARERO",
                cashMovementReceiptJsonValue(movement, "agent_name",
                        (selectedWaiter == null) ? "" : selectedWaiter.getNombre()));

        String terminalName = (Globals.android_ntpv == null) ? "" : Globals.android_ntpv.trim();
        String terminalId = (Globals.android_idtpv == null) ? "" : Globals.android_idtpv.trim();
        // Examples: name "" with id "3" gives "TPV 3 (3)"; "Barra" with "3" gives "Barra (3)";
        // "Barra (3)" stays unchanged. With both empty the line reads "TPV ".
        if (terminalName.equals("")) {
            terminalName = "TPV " + terminalId;
        }
        if (!terminalId.equals("") && !terminalName.contains("(" + terminalId + ")")) {
            terminalName = terminalName + " (" + terminalId + ")";
        }
        appendCashMovementReceiptLine(text, "TERMINAL", terminalName);
        appendCashMovementReceiptLine(text, "CONCEPTO",
                cashMovementReceiptJsonValue(movement, "description", pendingCashMovementDescription));
        appendCashMovementReceiptLine(text, "PROVEEDOR",
                cashMovementReceiptJsonValue(movement, "supplier_name", pendingCashMovementSupplierName));
        appendCashMovementReceiptLine(text, "ESTADO", "REGISTRADO");
        text.append("$enter$");
        text.append("$letrap$");
        appendCashMovementReceiptLine(text, "FUNCIÓN", functionNumber);
        appendCashMovementReceiptLine(text, "MOVIMIENTO", movement.optString("id", ""));
        appendCashMovementReceiptLine(text, "CIERRE", movement.optString("document_balance_id", ""));
        appendCashMovementReceiptLine(text, "REFERENCIA",
                cashMovementReceiptJsonValue(movement, "operation_uuid", pendingCashMovementOperationUuid));
        // created defaults to true, so a response without the flag prints no note.
        if (!apiJson.optBoolean("created", true)) {
            appendCashMovementReceiptLine(text, "NOTA", "OPERACIÓN YA REGISTRADA");
        }

        text.append("$enter$");
        text.append("$enter$");
        text.append("$cut$");
        return text.toString();
    }

    private static String cashMovementReceiptJsonValue(JSONObject json, String key, String fallback) {
        // Whitespace-only values count as missing. A null fallback becomes "".
        String value = (json == null) ? "" : json.optString(key, "").trim();
        if (value.equals("")) {
            return (fallback == null) ? "" : fallback;
        }
        return value;
    }

    // Cancellation functions produce a negative amount
    private static double cashMovementReceiptPendingAmount(String functionNumber) {
        if ("200001".equals(functionNumber)
                || "200101".equals(functionNumber)
                || "200111".equals(functionNumber)
                || "200201".equals(functionNumber)) {
            // Only used when the server omits "amount". For example, pending 25.0 under 200101
            // prints -25.0, and under 200100 it prints 25.0.
            return -Math.abs(pendingCashMovementAmount);
        }
        return Math.abs(pendingCashMovementAmount);
    }
    private static void appendCashMovementReceiptLine(StringBuilder text, String label, String value) {
        String cleanValue = cashMovementReceiptValue(value);
        // Lines with a blank value are omitted entirely, label included.
        if (cleanValue.equals("")) {
            return;
        }

        text.append(label)
                .append(": ")
                .append(cleanValue)
                .append("$enter$");
    }

    private static String cashMovementReceiptValue(String value) {
        if (value == null) {
            return "";
        }
        // '$' is blanked because the printer markup uses $tag$ tokens; a stray '$' in a server or
        // user value would break or inject markup. CR and LF are blanked to keep each field on one
        // line.
        return value.replace('$', ' ').replace('\r', ' ').replace('\n', ' ').trim();
    }

    private static String formatCashMovementReceiptDate(String documentDate) {
        String date = (documentDate == null) ? "" : documentDate.trim();
        // Needs at least "yyyy-MM-ddTHH:mm" (16 chars, 'T' or a space at index 10). That input
        // becomes "dd/MM/yyyy HH:mm". Seconds and any zone suffix are dropped, any other non-empty
        // text is printed as is, and only an empty value falls back to the local current time.
        if (date.length() >= 16
                && date.charAt(4) == '-'
                && date.charAt(7) == '-'
                && (date.charAt(10) == 'T' || date.charAt(10) == ' ')) {
            return date.substring(8, 10)
                    + "/"
                    + date.substring(5, 7)
                    + "/"
                    + date.substring(0, 4)
                    + " "
                    + date.substring(11, 16);
        }
        if (!date.equals("")) {
            return date;
        }

        return DateFormats.now("dd/MM/yyyy HH:mm");
    }

    /**
     * Keyed on the given number, normally the one returned by the server. cashMovementTitle maps
     * the same numbers from the pending function during entry.
     */
    private static String cashMovementReceiptTitle(String functionNumber) {
        if ("200001".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_change);
        }
        if ("200101".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_payment);
        }
        if ("200111".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_entry);
        }
        if ("200201".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_cancel_withdrawal);
        }
        if ("200000".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_change_name);
        }
        if ("200100".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_payment_name);
        }
        if ("200110".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_entry_name);
        }
        if ("200200".equals(functionNumber)) {
            return activity.getString(R.string.cash_movement_withdrawal_name);
        }
        return activity.getString(R.string.cash_movement_generic_name);
    }

    public static void processCashMovementError(String message) {
        // Pending data is kept on purpose so the user can correct the amount and resend under the
        // same operation uuid. With no flow pending only the dialog is shown.
        if (!pendingCashMovementFunction.equals("")) {
            showCashMovementAmountPrompt(false);
        }
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.cash_movement_title), message);
    }

    public static void processCashMovementTransportError(String message) {
        // A null or blank transport message is replaced by the generic server error text.
        if (message == null || message.trim().equals("")) {
            message = activity.getString(R.string.cash_movement_server_error);
        }
        processCashMovementError(message);
    }

    /**
     * Resets the pending data, display and keypad and returns to the idle state. Both the supplier
     * and text screens cancel through here.
     */
    private static void cancelCashMovementFlow() {
        clearPendingCashMovement();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        mi_visor.Cadena_Visor(activity.getString(R.string.visor_operation_cancelled), "");
    }

    private static void clearPendingCashMovement() {
        pendingCashMovementFunction = "";
        pendingCashMovementOperationUuid = "";
        pendingCashMovementSupplierId = 0;
        pendingCashMovementSupplierCode = 0;
        pendingCashMovementSupplierName = "";
        pendingCashMovementDescription = "";
        pendingCashMovementAmount = 0.0d;
    }

    private static boolean isCashMovementState(Globals.Posicion_Actual state) {
        return state == Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Proveedor
                || state == Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Texto
                || state == Globals.Posicion_Actual.Movimiento_Caja_Pidiendo_Importe
                || state == Globals.Posicion_Actual.Movimiento_Caja_Enviando;
    }

    private static boolean isCashMovementPaymentFunction(String functionNumber) {
        return "200100".equals(functionNumber)
                || "200101".equals(functionNumber);
    }

    private static boolean isCashMovementEntryFunction(String functionNumber) {
        return "200110".equals(functionNumber)
                || "200111".equals(functionNumber);
    }

    private static boolean isCashMovementRetiredFunction(String functionNumber) {
        return "200200".equals(functionNumber)
                || "200201".equals(functionNumber);
    }

    private static String cashMovementTitle() {
        if ("200001".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_change);
        }
        if ("200101".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_payment);
        }
        if ("200111".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_entry);
        }
        if ("200201".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_cancel_withdrawal);
        }
        if ("200000".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_change_name);
        }
        if ("200100".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_payment_name);
        }
        if ("200110".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_entry_name);
        }
        if ("200200".equals(pendingCashMovementFunction)) {
            return activity.getString(R.string.cash_movement_withdrawal_name);
        }
        return activity.getString(R.string.cash_movement_generic_name);
    }

    /**
     * Example: "Payment" + supplier "ACME" + description "Milk" gives "Payment ACME Milk". Empty
     * parts are skipped with their space.
     */
    private static String cashMovementContextLine() {
        String context = cashMovementTitle();
        if (!pendingCashMovementSupplierName.equals("")) {
            context += " " + pendingCashMovementSupplierName;
        }
        if (!pendingCashMovementDescription.equals("")) {
            context += " " + pendingCashMovementDescription;
        }
        return context;
    }
    public static void sendFuntionToSystem(String funtionNumber, String valor1, String valor2, Boolean forceOffline, Boolean waitAsyncTask, Integer timeOut) {
        // The license check runs before anything is sent. SALON additionally needs a license that
        // allows it for valor1, otherwise mode 2 is requested.
        if (!AutonoposLicenseUi.requireFunction(activity, funtionNumber)) return;
        if ("SALON".equalsIgnoreCase(funtionNumber)
                && !isSalonAllowedByLicense(valor1)) {
            AutonoposLicenseUi.requireMode(activity, 2);
            return;
        }
        JSONObject data=new JSONObject();
        try {

            data.put("funcion", "funcion");
            data.put("funcion2", "tpv");
            data.put("numero", funtionNumber);
            data.put("valor1", valor1);
            data.put("valor2", valor2);
            logD("http","Params timeout Enviado"+timeOut);
            String url= GlobalProcess.processTpvFunctionUrl(funtionNumber);
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, url, data, "funcion", funtionNumber, forceOffline, waitAsyncTask, timeOut);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void  searchCustomersInServer(String textoBusquedaCliente, Integer timeOut)
    {
        logD("TPV","searchCustomersInServer:"+ textoBusquedaCliente);
        JSONObject data=new JSONObject();
        try {
            data.put("funcion", "get_customers");
            data.put("txt_buscar", textoBusquedaCliente);
            // Uses the fixed customer-search endpoint, not the per-function URL.
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, Globals.serverUrl + Globals.serverApiSearchCustomers, data, "get_customers", activity.getResources().getString(R.string.findCustomersDataFromServer), true, true, timeOut);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
