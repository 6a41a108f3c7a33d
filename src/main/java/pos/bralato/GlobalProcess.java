package pos.bralato;

import DorroRex.AsyncMountDb;
import DorroRex.AsyncPostWithToken;
import DorroRex.AsyncResponse;
import DorroRex.AsyncUrlGet;

import Utils.HttpUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.CloudTableLayoutManager;

public class GlobalProcess {

    private static String TAG = "GlobalProcess";

    private static final String ANULATION_DEBUG_PREFIX = "ANULACION_DEBUG";
    private static final int ANULATION_DEBUG_CHUNK_SIZE = 3000;
    public static final String PROCESS_CANCEL_VERIFACTU_DOCUMENT = "cancelVeriFactuDocument";

    private static double pendingCloudAnnulationRefundCardAmount;
    private static boolean pendingCloudAnnulationRefundCardDone;
    private static boolean pendingCloudAnnulationRefundCashlessDone;
    private static long pendingCloudAnnulationRefundCashlessFreeMoneyCents;
    private static long pendingCloudAnnulationRefundCashlessMoneyCents;
    private static String pendingCloudAnnulationRefundDocumentName = "";
    private static String pendingCloudAnnulationRefundJsonOutput = "";
    private static String pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
    private static boolean pendingCloudAnnulationRefundProcessActive;

    public static void logAnnulationDebug(String step, String message) {
        AppLog.d(TAG, ANULATION_DEBUG_PREFIX + ":" + step + " " + message);
    }

    /**
     * Splits a long message into numbered chunks of at most ANULATION_DEBUG_CHUNK_SIZE chars,
     * after a header line with the total length and chunk count. A null message is logged as an
     * empty one.
     */
    public static void logAnnulationDebugLong(String step, String message) {
        String value = message == null ? "" : message;
        // Ceiling division gives the number of chunks, and Math.max keeps at least one so an empty
        // or null message still logs one empty chunk. For example, 7000 chars gives (7000 + 2999)
        // / 3000 = 3 chunks: 0-3000, 3000-6000 and 6000-7000.
        int total = Math.max(1, (value.length() + ANULATION_DEBUG_CHUNK_SIZE - 1) / ANULATION_DEBUG_CHUNK_SIZE);
        logAnnulationDebug(step, "len=" + value.length() + " chunks=" + total);
        for (int i = 0; i < total; i++) {
            int from = i * ANULATION_DEBUG_CHUNK_SIZE;
            // The last chunk is clipped to the string length so substring never runs past the end.
            int to = Math.min(from + ANULATION_DEBUG_CHUNK_SIZE, value.length());
            AppLog.d(TAG, ANULATION_DEBUG_PREFIX + ":" + step + "[" + (i + 1) + "/" + total + "] " + value.substring(from, to));
        }
    }

    public static boolean isCloudTicketAnnulationJson(JSONObject json) {
        return json != null
                && PROCESS_CANCEL_VERIFACTU_DOCUMENT.equals(json.optString("functionName", ""));
    }

    public static boolean isCloudV5SaleCloseJson(JSONObject json) {
        return json != null
                && "virtuapos.sale.close.v5".equals(json.optString("schema", ""));
    }

    public static String saleCloseUrl() {
        return Globals.serverUrl + saleCloseApiPath();
    }

    public static String saleCloseApiPath() {
        if (isCloudV5SaleCloseEnabled()) {
            return Globals.serverApiCloudV5SaleClose;
        }
        return Globals.serverApiSendSellURL;
    }

    public static String saleCloseApiMode() {
        return isCloudV5SaleCloseEnabled() ? "cloud_v5" : "windows_legacy";
    }

    /**
     * The v5 sale close is used only when cloud is connected and its path is non-null and not
     * blank. Otherwise the legacy path and the "windows_legacy" mode label apply.
     */
    public static boolean isCloudV5SaleCloseEnabled() {
        return Globals.versionCloudConnected
                && Globals.serverApiCloudV5SaleClose != null
                && !Globals.serverApiCloudV5SaleClose.trim().equals("");
    }

    /**
     * Picks the queue key in fixed priority: uniqueID, then sale_uuid, then
     * document.document_uuid, then payload_uuid. Blank values are skipped, and "" is returned for
     * a null json or when none is set.
     */
    public static String saleCloseQueueUuid(JSONObject json) {
        if (json == null) {
            return "";
        }
        String uniqueId = json.optString("uniqueID", "").trim();
        if (!uniqueId.equals("")) {
            return uniqueId;
        }
        String saleUuid = json.optString("sale_uuid", "").trim();
        if (!saleUuid.equals("")) {
            return saleUuid;
        }
        JSONObject document = json.optJSONObject("document");
        if (document != null) {
            String documentUuid = document.optString("document_uuid", "").trim();
            if (!documentUuid.equals("")) {
                return documentUuid;
            }
        }
        return json.optString("payload_uuid", "").trim();
    }

    /**
     * A non-blank top-level field wins over the nested document field. Returns "" when json is
     * null or when neither field has a value.
     */
    private static String saleCloseDocumentValue(JSONObject json, String fieldName, String documentFieldName) {
        if (json == null) {
            return "";
        }
        String value = json.optString(fieldName, "").trim();
        if (!value.equals("")) {
            return value;
        }
        JSONObject document = json.optJSONObject("document");
        if (document == null) {
            return "";
        }
        return document.optString(documentFieldName, "").trim();
    }

    public static String processTpvFunctionUrl(String functionName) {
        return Globals.serverUrl + processTpvFunctionApiPath(functionName);
    }

    public static String processTpvFunctionApiPath(String functionName) {
        if (shouldUseCloudV5ProcessTpvFunction(functionName)) {
            return Globals.serverApiCloudV5ProcessTpvFunction;
        }
        return Globals.serverApiProcessTpvFunction;
    }

    /**
     * The v5 endpoint is chosen only when the cloud v5 path is configured and the trimmed function
     * code is in this fixed list. Any other code, and a null name, goes to the regular endpoint.
     */
    private static boolean shouldUseCloudV5ProcessTpvFunction(String functionName) {
        if (!Globals.versionCloudConnected
                || Globals.serverApiCloudV5ProcessTpvFunction == null
                || Globals.serverApiCloudV5ProcessTpvFunction.trim().equals("")) {
            return false;
        }
        String clean = functionName == null ? "" : functionName.trim();
        return "200000".equals(clean)
                || "200001".equals(clean)
                || "200100".equals(clean)
                || "200101".equals(clean)
                || "200110".equals(clean)
                || "200111".equals(clean)
                || "200200".equals(clean)
                || "200201".equals(clean)
                || "300081".equals(clean)
                || "300082".equals(clean)
                || "200360".equals(clean);
    }

    public static void showDevelopmentDebugDialog(Activity activity, String title, String message) {
        // Logged before the development check, so the message is always written to the log.
        // Newlines are flattened to keep it on one log line, and message must not be null because
        // replace is called on it.
        AppLog.d(TAG, "DEV_DEBUG:" + title + " " + message.replace("\n", " | "));
        if (!Boolean.TRUE.equals(Globals.development) || activity == null) {
            return;
        }
        try {
            // Views and dialogs must be created on the UI thread, and this method may be called
            // from background callbacks.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The activity can finish between posting and running, and showing a
                        // dialog on it then would fail.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Only the "serverSetTableData" title gets the red warning styling and the
                        // danger title string.
                        final boolean danger = "serverSetTableData".equals(title);
                        TextView textView = new TextView(activity);
                        textView.setText(message);
                        textView.setTextSize(12);
                        textView.setTypeface(Typeface.MONOSPACE);
                        textView.setTextIsSelectable(true);
                        textView.setPadding(24, 18, 24, 18);
                        if (danger) {
                            textView.setTextColor(Color.rgb(150, 0, 0));
                            textView.setBackgroundColor(Color.rgb(255, 235, 235));
                        }

                        ScrollView scrollView = new ScrollView(activity);
                        if (danger) {
                            scrollView.setBackgroundColor(Color.rgb(255, 235, 235));
                        }
                        scrollView.addView(textView);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(danger ? R.string.debug_danger_title_format : R.string.debug_title_format, title));
                        builder.setView(scrollView);
                        builder.setPositiveButton(R.string.tpv_texto_ok, null);
                        AlertDialog dialog = builder.create();
                        functions.DialogFunctions.showStyledDialog(dialog);

                        if (danger) {
                            try {
                                // getButton can return null before the dialog has been shown,
                                // hence the null check and the swallowed exception.
                                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (button != null) {
                                    button.setTextColor(Color.rgb(150, 0, 0));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        AppLog.e(TAG, "DEV_DEBUG:show dialog error " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            AppLog.e(TAG, "DEV_DEBUG:runOnUiThread error " + e.getMessage(), e);
        }
    }

    /**
     * Null arguments are stored as 0 or "" so the refund globals are never null for later readers.
     */
    public static void setPendingRefundContext(String documentName, Double refundAmount, String veriFactuTotal, String veriFactuTotalQuote) {
        Globals.refundAmount = (refundAmount != null ? refundAmount : 0);
        Globals.documentToRefund = documentName != null ? documentName : "";
        Globals.documentToRefundveriFactuTotal = veriFactuTotal != null ? veriFactuTotal : "";
        Globals.documentToRefundveriFactuTotalQuote = veriFactuTotalQuote != null ? veriFactuTotalQuote : "";
        AppLog.d(TAG, "VERIFACTU_REFUND_CONTEXT:set documentToRefund=" + Globals.documentToRefund
                + " refundAmount=" + Globals.refundAmount
                + " veriFactuTotal=" + Globals.documentToRefundveriFactuTotal
                + " veriFactuTotalQuote=" + Globals.documentToRefundveriFactuTotalQuote);
    }

    public static void clearPendingRefundContext() {
        // Logged before clearing so the log keeps the values being discarded.
        AppLog.d(TAG, "VERIFACTU_REFUND_CONTEXT:clear documentToRefund=" + Globals.documentToRefund
                + " refundAmount=" + Globals.refundAmount);
        Globals.refundAmount = 0;
        Globals.documentToRefund = "";
        Globals.documentToRefundveriFactuTotal = "";
        Globals.documentToRefundveriFactuTotalQuote = "";
    }

    /**
     * Returns true only when the response has no error and either the serial is unchanged or
     * startProcess is false. A changed serial with startProcess returns false, and the POS is
     * started later from the dialog callback through "startPosNow".
     */
    public static Boolean processSincronizeVeriFactuData(final Activity activity, final AsyncResponse delegate, String json, boolean startProcess) {
        Boolean completed=false;
        try {
            String messageText = "";
            final JSONObject jObject = new JSONObject(json);

            // On an error response nothing is applied. Only VERIFACTU_NOTACTIVE and NIF_ERROR show
            // a dialog, and any other status returns false silently.
            if (jObject.optString("error","").equals("ERROR")) {
                switch (jObject.getString("status")) {
                    case "VERIFACTU_NOTACTIVE":
                        messageText = activity.getString(R.string.verifactu_cloud_not_active);
                        DialogFunctions.InfoDialog(activity,activity.getString(R.string.verifactu_config_incorrect_title),messageText,R.drawable.interrogante);
                        break;
                    case "NIF_ERROR":
                        messageText = activity.getString(R.string.verifactu_cloud_tax_id_mismatch);
                        DialogFunctions.InfoDialog(activity,activity.getString(R.string.verifactu_config_incorrect_title),messageText,R.drawable.interrogante);
                        break;
                }
                return completed;
            } else {
                // License data and device info are applied and preferences saved on every
                // successful response, even when the serial is unchanged.
                Globals.processJsonLicenseObject(jObject);
                CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), jObject);
                Globals.savePreferences(activity);
                // Si la serie recibida cambia, actualizar los datos de VeriFactu
                if (Globals.veriFactuDocumentSerial!=jObject.getInt("veriFactuSerial")) {
                    // Serial, next document number and last hash are replaced together so the hash
                    // chain stays consistent with the new series.
                    Globals.veriFactuDocumentSerial=jObject.getInt("veriFactuSerial");
                    Globals.veriFactuDocumentNumber=Long.valueOf(jObject.getString("veriFactuDocumentNumber"));
                    Globals.veriFactuLastHash=jObject.getString("veriFactuLastHash");
                    if (startProcess) {
                        DialogFunctions.InfoDialogWithCallback(
                                activity,
                                activity.getString(R.string.verifactu_config_updated_title),
                                activity.getString(R.string.verifactu_config_updated_message, Globals.android_idtpv, Globals.veriFactuDocumentSerial, Globals.veriFactuDocumentNumber),
                                new Runnable() {
                                    public void run() {
                                        delegate.processFinish("startPosNow", true,"");
                                    }
                                },
                                R.drawable.interrogante
                        );
                        return completed;
                    }
                 }
            }
            completed=true;
        } catch (JSONException e) {
            // A malformed or incomplete response, such as a missing status or veriFactuSerial, is
            // rethrown unchecked instead of returning false.
            throw new RuntimeException(e);
        }
        return completed;
    }

   public static Boolean testIfConfigured(Activity activity) {
        Boolean configured=false;
        if (Globals.virtuaPosConfigured) {
            configured=true;
        } else {
            DialogFunctions.InfoDialog(activity,activity.getString(R.string.virtuapos_config_title),activity.getString(R.string.virtuapos_not_configured),R.drawable.interrogante);
        }
        return configured;
    }

    public static void startSincronizeTPV(final Activity thisActivity, final AsyncResponse delegate, final Boolean showMessageAfterFinish) {
        AppLog.d(TAG, "startSincronizeTPV");
        if (testIfConfigured(thisActivity)) {
            // Vaciar las variables de sincronización de Tpv
            Globals.lineas_enviadas = 0;
            Globals.lineas_enviadas_finalizado = 0;
            if (DialogFunctions.askQuestion(thisActivity, thisActivity.getResources().getString(R.string.startSincronizeTpvTitleAsk), thisActivity.getResources().getString(R.string.startSincronizeTpvDescriptionAsk), thisActivity.getResources().getString(R.string.tpv_texto_si), thisActivity.getResources().getString(R.string.textCancel), R.drawable.import_database_256)) {
                startProcessSincronizeTPV(thisActivity, delegate, showMessageAfterFinish);
            }
        }
    }

    /**
     * Called once per batch. The response handler updates lineas_enviadas and
     * lineas_enviadas_finalizado, and a non-zero finalizado ends the loop.
     */
    public static void startProcessSincronizeTPV(final Activity thisActivity, final AsyncResponse delegate, final Boolean showMessageAfterFinish) {
        JSONObject json;
        AppLog.d(TAG, "startProcessSincronizeTPV:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
        if (Globals.lineas_enviadas_finalizado != 0) {
            if (showMessageAfterFinish) {
                DialogFunctions.InfoDialog(thisActivity, thisActivity.getResources().getString(R.string.startSincronizeTpvOkTitle), thisActivity.getResources().getString(R.string.startSincronizeTpvOkDescription), R.drawable.import_database_256);
            } else {
                AppLog.d(TAG, "startProcessSincronizeTPV Finalizado sin ver msg:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
            }
        } else {
            if (Globals.versionCloudConnected) {
                AppLog.d(TAG, "startProcessSincronizeTPV Cloud:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                Globals.Url_Data = null;
                json = new JSONObject();
                try {
                    json.put("mesa_numero", "");
                    json.put("mesa_activa", "0");
                    json.put("version", Globals.syncro_version);
                    json.put("lineas_enviadas", Globals.lineas_enviadas);
                    // The cloud request carries the current offset, so the server returns the next
                    // batch starting at lineas_enviadas.
                    GlobalProcess.sendAsyncUrlDataToCloud(thisActivity,delegate, Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl, json, "sincronizeCloudTpvData", thisActivity.getResources().getString(R.string.sincronizingData)+" "+String.valueOf(Globals.lineas_enviadas), Globals.android_virtuapos_string, true,true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.d(TAG, "json enviado al tpv:" + json.toString());
            } else {// LOCAL
                AppLog.d(TAG, "startProcessSincronizeTPV LOCAL:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                if (Globals.lineas_enviadas == 0) {
                    // ultima vez es -1 para que se pueda pedir la siguiente tanda de 0 a X
                    Globals.lineas_enviadas_ultimaVez = -1;
                    AppLog.d(TAG, "sincronizar_tpv B: Primera peticion" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                }
                // Skips the request when this offset was already requested, so a repeated call
                // with an unchanged counter does not fetch the same batch twice.
                if (Globals.lineas_enviadas_ultimaVez != Globals.lineas_enviadas) {
                    AppLog.d(TAG, "sincronizar_tpv C:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                    AppLog.d(TAG, "URL" + (Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl));
                    Globals.Url_Data = null;
                    json = new JSONObject();
                    try {
                        json.put("funcion", "sincro");
                        json.put("funcion2", "mago");
                        json.put("mesa_numero", "");
                        json.put("mesa_activa", "0");
                        json.put("version", Globals.syncro_version);
                        json.put("lineas_enviadas", Globals.lineas_enviadas);
                        // Guardamos antes del intento de conexion
                        Globals.lineas_enviadas_ultimaVez = Globals.lineas_enviadas;
                        json = Globals.addDataToSend(json);
                        GlobalProcess.sendAsyncUrlDataToLocalTPV(thisActivity, delegate, Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl, json, "sincro", thisActivity.getResources().getString(R.string.sincronizingData) + " " + String.valueOf(Globals.lineas_enviadas), true, true,"");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    AppLog.d(TAG, "json enviado al tpv:" + json.toString());
                } else {
                    AppLog.d(TAG, "json NO SE HA enviado al tpv:");
                }
            }
        }
    }

    public static boolean processSincronizeTpvDBFromJson(Activity activity, AsyncResponse delegate, String json) {
        boolean processed=false;
        JSONObject jsonMD;
        JSONArray dataJsonAr;
        String funcion_tpv;

        try {
            jsonMD = new JSONObject(json);
            AppLog.d(TAG, "processSincronizeTpvDBFromJson = : " + jsonMD.toString());
            funcion_tpv = jsonMD.getString("funcion");
            if (funcion_tpv.equals("sincro")) {
                dataJsonAr = jsonMD.getJSONArray("data");
                // The server returns the counters as strings. A non-numeric value throws
                // NumberFormatException, which the JSONException catch does not handle.
                Globals.lineas_enviadas = Long.valueOf(jsonMD.getString("lineas_enviadas"));
                Globals.lineas_enviadas_finalizado = Integer.parseInt(jsonMD.getString("finalizado"));
                if (Globals.versionCloudConnected) {
                    CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), jsonMD);
                }
                AppLog.d(TAG, "processSincronizeTpvFromCloud = : " + dataJsonAr.length());
                // Procesar la informacion recibida.
                AsyncMountDb asyncMountDb = new AsyncMountDb("saveItemsInDb");
                if (Globals.versionCloudConnected) {
                    asyncMountDb.useCharsetISO = false;
                } else {
                    asyncMountDb.useCharsetISO = true;// Si usamos el conector local siempre estará en ISO8859-1
                }
                asyncMountDb.initialice(delegate, DatabaseProvider.get(), dataJsonAr, activity);
                asyncMountDb.execute();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return processed;
    }

    public static void sendAsyncUrlDataToSystem(final Activity activity, final AsyncResponse delegate, String urlToSend, JSONObject json, String functionName, String taskDescription, Boolean sendVisibleConnection,Boolean quickConnection, Integer timeOutToLoseConnection) {
        AppLog.d(TAG, "sendAsyncUrlDataToSystem :" + functionName);
        // Local v5 resolvers are tried first, and a network request is sent only when both return
        // null. A local result reaches the delegate synchronously with visible=true and is dropped
        // when delegate is null.
        String processedPrimaryTableResponse = TableLocalSyncManager.resolveLocalPrimaryTableOpenResponse(activity, functionName, json);
        if (processedPrimaryTableResponse != null) {
            AppLog.d(TAG, "sendAsyncUrlDataToSystem local table v5 handled process=" + functionName + " description=" + taskDescription);
            if (delegate != null) {
                String safeFunctionName = functionName;
                String safeResponse = processedPrimaryTableResponse;
                boolean safeVisible = true;
                delegate.processFinish(safeFunctionName, safeVisible, safeResponse);
            }
        } else {
            String processedFunctionResponse = TableLocalSyncManager.resolveLocalPrimaryFunctionResponse(activity, functionName, json);
            if (processedFunctionResponse != null) {
                AppLog.d(TAG, "sendAsyncUrlDataToSystem local function v5 handled process=" + functionName + " description=" + taskDescription);
                if (delegate != null) {
                    String safeFunctionName = functionName;
                    String safeResponse = processedFunctionResponse;
                    boolean safeVisible = true;
                    delegate.processFinish(safeFunctionName, safeVisible, safeResponse);
                }
            } else {
                if (Globals.versionCloudConnected) {
                    sendAsyncUrlDataToCloud(activity, delegate, urlToSend, json, functionName, taskDescription, Globals.android_virtuapos_string,sendVisibleConnection,quickConnection);
                } else {
                    GlobalProcess.sendAsyncUrlDataToLocalTPV(activity, delegate, urlToSend, json, functionName, taskDescription, sendVisibleConnection,quickConnection,"");
                }
                AppLog.d(TAG, "sendAsyncUrlDataToSystem :FIN:");
            }
        }
    }

    /**
     * json must not be null because it is logged with toString. apiText is appended to the URL and
     * quickConnection controls askToReconnect.
     */
    public static void sendAsyncUrlDataToLocalTPV(final Activity activity, final AsyncResponse delegate, String urlToSend, JSONObject json, String functionName, String taskDescription, Boolean sendVisibleConnection, Boolean quickConnection,String apiText) {
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + functionName + " --> DESCRIPTION:"+taskDescription);
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + functionName);
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + urlToSend);
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + json.toString());
        // The request body is the json with the common send data added.
        JSONObject final_json=Globals.addDataToSend(json);
        AsyncUrlGet asyncUrlGet = new AsyncUrlGet();
        asyncUrlGet.initialice(activity, delegate, urlToSend+apiText, final_json, 0);
        asyncUrlGet.processName = functionName;
        asyncUrlGet.processDescription = taskDescription;
        asyncUrlGet.visibleConnection=sendVisibleConnection;
        asyncUrlGet.sendJsonAsData = true;
        asyncUrlGet.askToReconnect=quickConnection;
        asyncUrlGet.execute();
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :FIN:");
   }

    public static void sendAsyncUrlDataToCloud(final Activity activity, final AsyncResponse delegate, String urlToSend, JSONObject json, String functionName, String taskDescription, String apiText, Boolean sendVisibleConnection, Boolean quickConnection) {
        // Marked before logging and before addDataToSend, so the logged and sent body both carry
        // the own-request mark.
        CloudProtocolCapabilities.markOwnRequest(json);
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+functionName);
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+urlToSend);
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+json.toString());
        // apiText is the token for these calls. Only a mask is logged, never the value.
        if (functionName != null && functionName.startsWith("document_mail")) {
            // El token no se escribe en el log
            AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+functionName+" token="+(apiText == null ? "null" : "***"));
        }
        JSONObject final_json=Globals.addDataToSend(json);
        // Keeps the exact body last sent, so error handling can refer to it after a failed
        // request.
        Globals.lastJsonSendError=final_json;
        AsyncPostWithToken asyncPostWithToken = new AsyncPostWithToken(activity, delegate, urlToSend, final_json, functionName, taskDescription, apiText, sendVisibleConnection, quickConnection);
        asyncPostWithToken.execute();
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :FIN:");
    }

    public static void getCurrentVeriFactuData (Activity activity, AsyncResponse delegate, boolean startProcess) {
        if (testIfConfigured(activity)) {
            // Without connectivity no request is made. The start flow goes to its connection error
            // handler, and the plain query shows the status dialog in its connection error
            // variant.
            if (!HttpUtils.hayInternet(activity.getApplicationContext())) {
                if (startProcess) {
                    veriFactuConnectionError(activity,delegate);
                } else {
                    showCurrentVeriFactuDataWithConnectionError(activity);
                }
                return;
            }
            // Sends the device's current series, last hash and document number.
            // getVeriFactuDocumentNumber is called with false.
            JSONObject json = new JSONObject();
            try {
                json.put("veriFactuNif",Globals.veriFactuNif);
                json.put("veriFactuSerial", Globals.veriFactuDocumentSerial);
                json.put("veriFactuLastHash", Globals.veriFactuLastHash);
                json.put("veriFactuDocumentNumber", Globals.getVeriFactuDocumentNumber(Prefs.get(activity), false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String functionName = "";
            // The response handler tells the flows apart by this name. getVeriFactuDataAndStart
            // corresponds to startProcess=true in processSincronizeVeriFactuData.
            if (startProcess) {
                functionName="getVeriFactuDataAndStart";
            } else {
                functionName="getVeriFactuData";
            }
            sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.serverApiSincronizeVeriFactuUrl, json, functionName, activity.getResources().getString(R.string.sincronizeVeriFactuData), Globals.android_virtuapos_string, true,false);
        }
    }

    public static void showCurrentVeriFactuData(final Activity activity) {
        showVeriFactuStatusDialog(activity, null, false, false);
    }

    public static void showCurrentVeriFactuDataWithConnectionError(final Activity activity) {
        showVeriFactuStatusDialog(activity, null, true, false);
    }

}
