package controles;

import DorroRex.AsyncResponse;
import Pridario.Customer;
import Pridario.SellData;
import Pridario.SellItem;
import Pridario.Waiter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.app.R;

import functions.DialogFunctions;
import functions.Functions;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

import pos.blatta.AppLog;
import pos.blatta.DeletePermissionManager;
import pos.blatta.GlobalProcess;
import pos.blatta.Globals;
import pos.blatta.Prefs;
import pos.blatta.licensing.AutonoposLicensePolicy;
import pos.blatta.licensing.AutonoposLicenseUi;
import pos.blatta.localsync.TableLocalSyncManager;

/**
 * Static state and actions of the sale screen. Most methods dereference activity, mi_visor and
 * currentSell without checks, so these must be set before any of them is called.
 */
public class Tpv {

    public static Activity activity = null;
    public static AsyncResponse delegate = null;

    public static Boolean opt_btn_con_sin = true; // control botones Con - Sin
    public static Boolean opt_btn_doble_de = false;//  control botones doble - descuento

    public static Waiter selectedWaiter = null;
    public static Visor mi_visor = null;
    public static SellData currentSell = null;

    /**
     * Guards both pendingCloudTableCloseUuids and deferredTableOpenNumber. Every read and write of
     * either happens inside this lock.
     */
    private final static Object PENDING_TABLE_CLOSE_LOCK = new Object();
    /**
     * Maps a table number to the uuid of the sale whose cloud close is still unconfirmed. While a
     * table has an entry, opening it by number is deferred.
     */
    private final static HashMap<Integer, String> pendingCloudTableCloseUuids = new HashMap<>();
    /**
     * The one table whose opening waits for its close confirmation; 0 means none.
     */
    private static int deferredTableOpenNumber = 0;

    public static void saveCustomer(Customer customer) {
        logD("TPV", "saveCustomer:");
        try {
            JSONObject jsonData = customer.getJsonData();
            jsonData.put("funcion", "set_customer");
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.serverApiSaveCustomer, jsonData, "set_customer",
                    activity.getResources().getString(R.string.findCustomersDataFromServer), true, true, 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the amount to the external payment app by deep link, or opens its store page when that
     * app is not installed.
     */
    public static void pulsado_pago_directo_datafono() {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }
        if (!Functions.isPackageExisted(activity, "com.vivawallet.spoc.payapp")) {
            // La app de cobro no está instalada: abrir su ficha en la tienda
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=com.vivawallet.spoc.payapp"));
            // Needed because the activity is started from the application context rather than from
            // an Activity.
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.getApplicationContext().startActivity(marketIntent);
            return;
        }
        logD("TPV", "goto com.vivawallet.spoc.payapp :");
        // Importe en céntimos: lo tecleado en el visor o, si está vacío, lo pendiente de la venta
        double amountCents = (mi_visor.getCurrentVisorTextValue1().equals("") ? currentSell.getTotal_Pendiente()
                : mi_visor.getVisorCurrentDoubleNumber1()) * 100.0;
        // With isfeeporcien at 0.01, 1250 cents gives a fee of 12.5, sent as 12. With 300 cents
        // the fee is 3, which is raised to 5.
        double fee = Globals.isfeeporcien * amountCents;
        // Comisión mínima de 5 céntimos
        double feeCents = fee < 5.0 ? 5.0 : fee;
        // The cast truncates toward zero, so fractions of a cent are dropped: 1250.7 becomes
        // "1250".
        String amount = String.valueOf((int) amountCents);
        String isvAmount = String.valueOf((int) feeCents);
        String paymentUrl = "vivapayclient://pay/v1?merchantKey=YOUR_MERCHANT_KEY&appId=YOUR_APP_ID&action=sale&amount="
                + amount
                + "&tipAmount=0&show_receipt=false&show_rating=false&show_transaction_result=false&withInstallments=false&preferredInstallments=0";
        String deeplinkPath = paymentUrl
                + "&ISV_clientId=YOUR_ISV_CLIENT_ID"
                + "&ISV_clientSecret=YOUR_ISV_CLIENT_SECRET"
                + "&ISV_sourceCode=4731"
                + "&ISV_amount=" + isvAmount
                + "&callback=examplepospayscheme://result";
        logD("TPV", "deeplinkPath: " + paymentUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkPath));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            logD("TPV", "Error al intentar pagar:");
        }
    }

    private static void enviar_anulacion_formas_de_pago_Direnro_Interno_al_servidor() {
        // Only a sale paid with internal money has anything to cancel; otherwise nothing is sent.
        if (!currentSell.isFdp_dinerointerno()) {
            logD("TPV", "json Enviar anulacion fdp al servidor no enviado:");
            return;
        }
        logD("TPV", "json Enviar anulacion fdp al servidor:");
        JSONObject jsonSell = currentSell.getJsonSell(Prefs.get(activity), false);
        try {
            jsonSell.put("vale", "ok");
            jsonSell.put("funcion", "ventaanulafdp");
            jsonSell.put("funcion2", "venta");
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate, GlobalProcess.saleCloseUrl(), jsonSell,
                    "venta", activity.getResources().getString(R.string.sendPaymentData), true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void enviar_pago_tchip(double amount, String card) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("funcion", "pagotchip");
            payment.put("importe", String.valueOf(amount));
            payment.put("tarjeta", card);
            // Uses the same endpoint and the same tag "pagotchip" as enviar_pago_dinero_interno.
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.serverApiSearchCustomers, payment, "pagotchip",
                    activity.getResources().getString(R.string.sendPaymentData), true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Logged even when building the JSON failed and nothing was sent.
        logD("TPV", "json enviado al tpv:" + payment.toString());
    }

    public static void enviar_pago_dinero_interno(String coupon) {
        JSONObject payment = new JSONObject();
        try {
            payment.put("funcion", "pagodinerointerno");
            payment.put("cupondinero", coupon);
            payment.put("idtpv", Globals.android_idtpv.toString());
            GlobalProcess.sendAsyncUrlDataToSystem(activity, delegate,
                    Globals.serverUrl + Globals.serverApiSearchCustomers, payment, "pagotchip",
                    activity.getResources().getString(R.string.sendPaymentData), true, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logD("TPV", "json enviado al tpv:" + payment.toString());
    }

    /**
     * Raises the close barrier for a table sale sent to the cloud. It is never raised for a sale
     * not at a table, subtype 10, a non-positive table number or an empty uuid.
     */
    private static void markPendingCloudTableClose(SellData sent_data) {
        if (sent_data == null
                || !Globals.versionCloudConnected
                || !sent_data.isVenta_mesa()
                || sent_data.getVenta_mesa_subtipo() == 10) {
            return;
        }
        int tableNumber = Functions.mathIntegerFromString(sent_data.getVenta_mesa_numero(), 0);
        String saleUuid = sent_data.getuniqueID() == null ? "" : sent_data.getuniqueID().trim();
        if (tableNumber <= 0 || saleUuid.equals("")) {
            return;
        }
        synchronized (PENDING_TABLE_CLOSE_LOCK) {
            // Overwrites any older uuid for the same table.
            pendingCloudTableCloseUuids.put(tableNumber, saleUuid);
        }
        TableLocalSyncManager.logTableProcess("barrera_cierre_activada mesa=" + tableNumber
                + " uuid=" + saleUuid);
    }

    /**
     * Returns true when the table still waits for its cloud close confirmation. It also records
     * the table as deferred so the confirmation can reopen it.
     */
    private static boolean deferTableOpenWhileSameTableCloses(int requestedTableNumber) {
        if (requestedTableNumber <= 0 || !Globals.versionCloudConnected) {
            return false;
        }

        // Read outside the lock. A uuid still queued in Globals rebuilds the barrier when the map
        // has no entry. The result must not be null, since equals is called on it.
        String finalSaleUuid = Globals.getPendingCloudTableCloseUuid(requestedTableNumber);

        synchronized (PENDING_TABLE_CLOSE_LOCK) {
            if (!finalSaleUuid.equals("") && !pendingCloudTableCloseUuids.containsKey(requestedTableNumber)) {
                pendingCloudTableCloseUuids.put(requestedTableNumber, finalSaleUuid);
                TableLocalSyncManager.logTableProcess("barrera_cierre_recuperada_de_cola mesa="
                        + requestedTableNumber + " uuid=" + finalSaleUuid);
            }
            if (pendingCloudTableCloseUuids.containsKey(requestedTableNumber)) {
                deferredTableOpenNumber = requestedTableNumber;
                TableLocalSyncManager.logTableProcess("entrada_mesa_en_espera_cierre mesa="
                        + requestedTableNumber + " uuid="
                        + pendingCloudTableCloseUuids.get(requestedTableNumber));
                return true;
            }
            // Only one deferred table is kept, so asking for a different table drops the earlier
            // wait.
            if (deferredTableOpenNumber > 0 && deferredTableOpenNumber != requestedTableNumber) {
                TableLocalSyncManager.logTableProcess("entrada_mesa_espera_cancelada mesa="
                        + deferredTableOpenNumber + " nueva_mesa=" + requestedTableNumber);
                deferredTableOpenNumber = 0;
            }
        }
        return false;
    }

    /**
     * Releases the close barrier when the server confirms the table close, and reopens the table
     * if it was asked for in the meantime.
     */
    public static void onCloudTableSaleCloseConfirmed(JSONObject params, String response) {
        try {
            JSONObject sellResponse = new JSONObject(response);
            // Only an explicit false stops here. A missing key counts as true, and a body that is
            // not JSON falls through to the checks below.
            if (!sellResponse.optBoolean("table_scope_applied", true)) {
                return;
            }
        } catch (Exception ignored) {
        }
        if (params == null
                || !GlobalProcess.isCloudV5SaleCloseJson(params)
                || response == null
                || response.trim().equals("")) {
            return;
        }

        try {
            JSONObject sentTable = params.optJSONObject("table");
            final int tableNumber = sentTable == null ? 0 : sentTable.optInt("number", 0);
            String sentSaleUuid = params.optString("sale_uuid", params.optString("uniqueID", "")).trim();

            JSONObject response_data = new JSONObject(response);
            boolean tableClosed = response_data.optBoolean("ok", false)
                    && response_data.optBoolean("table_closed", false);
            // An empty closed uuid is accepted; only a different non-empty uuid rejects the
            // confirmation.
            String closedSaleUuid = response_data.optString("sale_uuid",
                    response_data.optString("uniqueID", "")).trim();
            JSONObject responseTable = response_data.optJSONObject("table");
            // Without a table object in the response, the sent table number is assumed.
            int responseTableNumber = responseTable == null
                    ? tableNumber
                    : responseTable.optInt("number", tableNumber);

            // La confirmación tiene que ser de la misma mesa y de la misma venta enviada
            if (!tableClosed
                    || tableNumber <= 0
                    || responseTableNumber != tableNumber
                    || sentSaleUuid.equals("")
                    || (!closedSaleUuid.equals("") && !sentSaleUuid.equals(closedSaleUuid))) {
                return;
            }

            boolean shouldReopen = false;
            String pendingUuid;
            synchronized (PENDING_TABLE_CLOSE_LOCK) {
                pendingUuid = pendingCloudTableCloseUuids.get(tableNumber);
                // A barrier held by another sale of the same table survives. A missing entry does
                // not block the release.
                if (pendingUuid != null
                        && !pendingUuid.equals("")
                        && !pendingUuid.equals(sentSaleUuid)) {
                    TableLocalSyncManager.logTableProcess("barrera_cierre_confirmacion_ignorada mesa="
                            + tableNumber + " uuid=" + sentSaleUuid + " pendiente=" + pendingUuid);
                    return;
                }

                pendingCloudTableCloseUuids.remove(tableNumber);
                // The reopen happens once, because the deferred number is cleared under the same
                // lock that read it.
                shouldReopen = deferredTableOpenNumber == tableNumber;
                if (shouldReopen) {
                    deferredTableOpenNumber = 0;
                }
            }
            TableLocalSyncManager.logTableProcess("barrera_cierre_liberada mesa=" + tableNumber
                    + " uuid=" + sentSaleUuid + " reabrir=" + shouldReopen);

            if (shouldReopen && activity != null) {
                // Posted to the main looper so the visor and the buttons are touched on the UI
                // thread.
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The reopen is dropped if there is no sale, a table is already open, or
                        // the current sale has data, so work in progress is not replaced.
                        if (currentSell == null
                                || currentSell.isVenta_mesa()
                                || currentSell.sellHasData()) {
                            TableLocalSyncManager.logTableProcess("reapertura_tras_cierre_cancelada_por_venta_activa mesa="
                                    + tableNumber);
                            return;
                        }
                        // From Inactivo, Pulsado_Mesa with a number moves to
                        // enm_pa_Peticion_numero_mesa and opens the table there.
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        TableLocalSyncManager.logTableProcess("reapertura_tras_cierre_confirmado mesa="
                                + tableNumber);
                        Tpv.Pulsado_Mesa(tableNumber);
                    }
                });
            }
        } catch (JSONException e) {
            AppLog.e("TPV", "No se pudo confirmar la barrera del cierre de mesa", e);
        }
    }

    /**
     * Table button state machine driven by Globals.Ultimo_Estado. A p_num above 0 is a table
     * chosen directly; 0 or less means the number comes from the visor.
     */
    public static void Pulsado_Mesa(int p_num) {
        if (!AutonoposLicenseUi.requireMode(activity, 1)) {
            return;
        }

        logD("TPV", "Pulsado_Mesa MESA: ue= " + Globals.Ultimo_Estado);
        int directTableNumber = p_num;

        int currentTableNumber = 0;
        if( directTableNumber<=0 && mi_visor!=null){
            currentTableNumber = mi_visor.getVisorCurrentIntNumber1();
        } else {
            currentTableNumber = directTableNumber;
        }

        if (currentTableNumber > 0 && rejectAutonoposLiteTableNumber(currentTableNumber)) {
            return;
        }

        // Only a number passed in is checked against the close barrier; a number typed on the
        // visor is not checked here.
        if (p_num > 0 && deferTableOpenWhileSameTableCloses(p_num)) {
            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
            mi_visor.setCurrentVisorTextValue1("");
            mi_visor.Cadena_Visor_Sonido(
                    activity.getResources().getString(R.string.tpv_texto_mesa) + " " + p_num,
                    activity.getResources().getString(R.string.local_table_sync_remote_closing_title));
            botonera_Mostrar_Botonera_Inicial_de_Trabajo();
            return;
        }

        switch (Globals.Ultimo_Estado) {
            case Inactivo:
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_mesa;
                // With no number and an empty visor, this starts a fresh sale and asks for a
                // table. Otherwise it recurses, and the recursion ends because the state is now
                // enm_pa_Peticion_numero_mesa.
                if (directTableNumber == 0) {
                    if (mi_visor.getCurrentVisorTextValue1().equals("")) {
                        currentSell.initializeSell();
                        mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_mesa), Visor.QuestionType.NUMBER);
                        mi_visor.setCurrentVisorTextValue1("");
                        mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), mi_visor.getCurrentVisorStringQuestion());
                        logD("TPV", "currentVisorStringQuestion 2=" + mi_visor.currentVisorStringQuestion);
                        botonera_Mostrar_Botonera_Pad_Numerico(true, false, false);
                        logD("TPV", "currentVisorStringQuestion 3=" + mi_visor.currentVisorStringQuestion);
                    } else {
                        Pulsado_Mesa(0);
                    }
                } else {
                    Pulsado_Mesa(p_num);
                }

                break;

            case enm_pa_Cadena_alfabetica_excepto_1_caracter:
            case enm_pa_Cadena_alfabetica:
                //   no hacer nada
                break;

            case enm_pa_Valor_preguntado_numerico:
                //  no hacer nada
                break;

            case enm_pa_Peticion_numero_mesa:
                // A non-zero number on the visor takes precedence over p_num.
                if (mi_visor.getVisorCurrentIntNumber1() == 0) {
                    mi_visor.setCurrentVisorTextValue1("");
                } else {
                    p_num = mi_visor.getVisorCurrentIntNumber1();
                }

                if (p_num == 0) {
                    mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), activity.getResources().getString(R.string.tpv_texto_mesa));
                } else {
                    if (rejectAutonoposLiteTableNumber(p_num)) {
                        break;
                    }
                    if (p_num > Globals.Opt_Maximo_Numero_mesa) {
                        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                        mi_visor.setCurrentVisorTextValue1("");
                        mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_mesa_mesa_muy_alta_1)
                                + " " + currentSell.getVenta_mesa_numero(), activity.getResources().getString(R.string.tpv_texto_mesa_mesa_muy_alta_2));
                        Pulsado_Escape();
                    } else {
                        TableLocalSyncManager.logTableProcess("entrada_mesa mesa=" + p_num);
                        boolean canEnter = Puedo_Entrar_en_Mesa(activity, p_num);
                        if (canEnter) {
                            // The entry can still be refused at this step. The sale is then left
                            // untouched and the screen returns to its initial buttons.
                            if (!TableLocalSyncManager.confirmEnterTable(activity, p_num)) {
                                Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                                mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                                mi_visor.setCurrentVisorTextValue1("");
                                botonera_Mostrar_Botonera_Inicial_de_Trabajo();
                                break;
                            }
                            // The sale is marked as a table sale with its number before
                            // serverGetTableData, which receives currentSell.
                            currentSell.setVenta_mesa(true);
                            currentSell.setVenta_mesa_numero(p_num);

                            TableLocalSyncManager.logTableProcess("lock_mesa mesa=" + p_num);
                            TableLocalSyncManager.lockTable(activity, p_num);

                            Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                            mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
                            mi_visor.setCurrentVisorTextValue1("");
                            mi_visor.Cadena_Visor_Sonido(activity.getResources().getString(R.string.tpv_texto_mesa)
                                    + " " + currentSell.getVenta_mesa_numero(), activity.getResources().getString(R.string.tpv_visor_sincronizando));

                            GlobalProcess.serverGetTableData(activity, delegate, currentSell);
                            TableLocalSyncManager.logTableProcess("revisar_pendientes_cloud_al_abrir mesa=" + p_num);
                            TableLocalSyncManager.requestOpenedTableCloudSync(activity, p_num);
                            TableLocalSyncManager.claimAdvisoryOpenOnCloudAsync(activity, p_num, currentSell.getVenta_mesa_subtipo());
                            TableLocalSyncManager.rememberOpenScreenTable(p_num, currentSell.getVenta_mesa_subtipo());
                        }
                    }
                }
                break;

            default:
                logD("TPV", "Pulsado mesa en defautl: estado=" + Globals.Ultimo_Estado + " directTableNumber =" + directTableNumber);
            // With a direct number, the open table is sent first. The new table opens only if that
            // send succeeded; otherwise the state stays as it was.
            if (directTableNumber > 0) {
                boolean enviado = sendTableDataAndInitializeSell(false, "", false);
                if(enviado){
                    logD("TPV","Enviando la mesa anterior");
                    Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                    Pulsado_Mesa(directTableNumber);
                }else {
                    logD("TPV","No se ha podido enviar, cancelado");
                }
                break;
            }
            // Without a number, an open table is sent without checking the result, and then a
            // table number is asked for.
            if(currentSell.isVenta_mesa()){
                sendTableDataAndInitializeSell(false,"",false);
            }
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_Peticion_numero_mesa;
                mi_visor.setCurrentVisorStringQuestion(activity.getResources().getString(R.string.tpv_pregunta_mesa), Visor.QuestionType.NUMBER);
                mi_visor.setCurrentVisorTextValue1("");
                mi_visor.Cadena_Visor(activity.getResources().getString(R.string.tpv_texto_introduzca_numero), mi_visor.getCurrentVisorStringQuestion());
                logD("TPV", "currentVisorStringQuestion 2=" + mi_visor.currentVisorStringQuestion);
                botonera_Mostrar_Botonera_Pad_Numerico(true, false, false);
                break;
        }
    }

    /**
     * Returns true and resets the screen to its initial buttons when the license policy blocks
     * this table number.
     */
    private static boolean rejectAutonoposLiteTableNumber(int tableNumber) {
        if (!AutonoposLicensePolicy.isTableNumberBlockedByLite(tableNumber, Globals.Opt_Maximo_Numero_mesa)) {
            return false;
        }

        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        mi_visor.setCurrentVisorStringQuestion("", Visor.QuestionType.NOTHING);
        mi_visor.setCurrentVisorTextValue1("");
        // The 10 is only a format argument of the messages. The check itself uses the policy with
        // Opt_Maximo_Numero_mesa.
        mi_visor.Cadena_Visor_Sonido(
                activity.getString(R.string.autonopos_lite_table_limit_title),
                activity.getString(R.string.autonopos_lite_table_limit_short, 10)
        );
        botonera_Mostrar_Botonera_Inicial_de_Trabajo();
        DialogFunctions.InfoDialog(
                activity,
                activity.getString(R.string.autonopos_lite_table_limit_title),
                activity.getString(R.string.autonopos_lite_table_limit_message, 10)
        );
        AppLog.d(
                "TPV",
                "AUTONOPOS_LITE_TABLE_BLOCKED table=" + tableNumber
                        + " configured_max=" + Globals.Opt_Maximo_Numero_mesa
                        + " effective_max=" + AutonoposLicensePolicy.effectiveMaxTableNumber(Globals.Opt_Maximo_Numero_mesa)
        );
        return true;
    }

    //---------------------------------------------------------------------------------------------------------
    public static void Pulsado_con_sin(Boolean p_opt) {

        // Cambiando el valor del indicador de con /sin
        opt_btn_con_sin = !opt_btn_con_sin;

        // Si se ha llamado de forma forzada
        if (p_opt) {
            // A forced call always ends with the flag set, while a plain call flips it. p_opt must
            // not be null, since unboxing it would throw.
            opt_btn_con_sin = true;
        }
    }

    //---------------------------------------------------------------------------------------------------------
    public static void Pulsado_doble_de(boolean p_opt) {

        // Cambiando el valor del indicador de doble/de
        opt_btn_doble_de = !opt_btn_doble_de;

        // Si se ha llamado de forma forzada
        if (p_opt) {
            // A forced call always ends with the flag set, while a plain call flips it.
            opt_btn_doble_de = true;
        }
    }

    /**
     * An item counts as commanded once the router has processed it or once it already has an
     * identity in the cloud.
     */
    private static boolean isCommandedForDeletePermission(SellItem item) {
        return item != null && (item.isImpRouterCommandProcessed() || item.hasExistingIdentityForCloudV5());
    }

    private static boolean hasSelectedCommandedArticle() {
        if (currentSell == null) {
            return false;
        }
        // Null items are skipped. One selected, not deleted, commanded item is enough to return
        // true.
        for (SellItem item : currentSell.mis_Articulos) {
            if (item != null
                    && item.isSeleccionado()
                    && !item.isBorrado()
                    && isCommandedForDeletePermission(item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDeletePermissionAllowed(String sourceHint) {
        SharedPreferences prefs = Prefs.get(activity);
        // Runs on every check, before the configured level is read, so the level comes from the
        // migrated preferences.
        DeletePermissionManager.migrateLegacyPreferences(prefs);
        int minLevel = DeletePermissionManager.configuredLevel(prefs, sourceHint);
        int waiterLevel = DeletePermissionManager.waiterLevel(selectedWaiter);
        boolean allowed = DeletePermissionManager.isAllowed(minLevel, waiterLevel);
        logD("TPV", "DELETE_PERMISSION key=" + sourceHint
                + " configuredLevel=" + minLevel
                + " waiterLevel=" + waiterLevel
                + " allowed=" + allowed);
        return allowed;
    }

}
