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
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import java.util.UUID;
import pos.bralato.improuter.ImpRouterConfigSync;
import Pridario.SellData;
import controles.Tpv;
import belriNix.MathFunctions;
import belriNix.Money;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.improuter.ImpRouterManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import pantallas.screenShowTicket;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import controles.ClassicModalTheme;
import functions.Functions;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.widget.Space;
import controles.ModalButtonAppearance;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.ArrayList;
import java.util.List;
import pos.bralato.testcontrol.TestModalRegistry;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.widget.ImageButton;
import android.widget.ImageView;
import pos.bralato.comercia.PaymentDataRequest;
import pos.bralato.virtuapos.SoftposAppLoader;
import Pridario.PaymentMethod;
import adapters.PaymentMethodAdapter;
import android.graphics.drawable.Drawable;
import android.widget.ListView;
import pantallas.ScreenGetNumber;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.virtuapos.ConfigExportVisualActivity;
import pos.bralato.virtuapos.ConfigImportVisualActivity;
import pos.bralato.virtuapos.ConfigTPVFunctionsActivity;
import pos.bralato.virtuapos.RootCertificateActivity;
import pos.bralato.virtuapos.SettingGlobalActivity;
import pos.bralato.virtuapos.SettingPrintingActivity;
import pos.bralato.virtuapos.SettingScreenActivity;
import pos.bralato.virtuapos.SettingSecurityActivity;
import pos.bralato.virtuapos.SettingSyncActivity;
import pos.bralato.virtuapos.SettingWorkingActivity;
import sincronizar.generar_bases_datos;
import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import belriNix.EncodeFunctions;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class GlobalProcess {

    /**
     * Log tag for the AppLog calls in this class, including the annulation debug lines.
     */
    private static String TAG = "GlobalProcess";

    /**
     * Every annulation debug line starts with this marker followed by the step name, so the whole
     * refund and cancel trace can be filtered out of the log with a single search.
     */
    private static final String ANULATION_DEBUG_PREFIX = "ANULACION_DEBUG";
    /**
     * Number of characters per log line when logAnnulationDebugLong splits a long payload. A
     * 7000-character reply becomes three lines of 3000, 3000 and 1000 characters.
     */
    private static final int ANULATION_DEBUG_CHUNK_SIZE = 3000;
    /**
     * Value of the "functionName" field that marks a request as a document annulation.
     * isCloudTicketAnnulationJson compares against it, and processAnulateExistingDocument writes
     * the same text into the payload it sends.
     */
    public static final String PROCESS_CANCEL_VERIFACTU_DOCUMENT = "cancelVeriFactuDocument";

    /**
     * Card amount that still has to be refunded for the document in the refund chain.
     * continuePendingCloudAnnulationAfterRefund treats any value above zero as a pending card
     * refund until pendingCloudAnnulationRefundCardDone is set.
     */
    private static double pendingCloudAnnulationRefundCardAmount;
    /**
     * Set when the card refund callback arrives for the tracked document. It is reset when a
     * different document starts a chain, when the reply needs no card amount, and by
     * clearPendingCloudAnnulationRefundProgress.
     */
    private static boolean pendingCloudAnnulationRefundCardDone;
    /**
     * Set when the cashless refund callback arrives for the tracked document. It is reset under
     * the same conditions as the card flag, except that the test uses the two cashless cent
     * amounts.
     */
    private static boolean pendingCloudAnnulationRefundCashlessDone;
    /**
     * Gift (free) cashless money to refund, in cents. Together with the real-money cents it
     * decides, through hasCashlessRefund, whether a cashless step is needed.
     */
    private static long pendingCloudAnnulationRefundCashlessFreeMoneyCents;
    /**
     * Real cashless money to refund, in cents, as read by getCashlessRefundCents from the
     * document-exist reply.
     */
    private static long pendingCloudAnnulationRefundCashlessMoneyCents;
    /**
     * Document that the refund chain belongs to. Callbacks naming any other document are ignored,
     * so a late reply for an older annulation cannot mark this one as refunded.
     */
    private static String pendingCloudAnnulationRefundDocumentName = "";
    /**
     * Raw reply of the document-exist request. It is kept so the confirmation dialog can be
     * rebuilt after each refund and parsed again for the final annulation call.
     */
    private static String pendingCloudAnnulationRefundJsonOutput = "";
    /**
     * Card authorisation JSON handed over by the card refund callback.
     * processCloudAnnulationManualConfirm sends it as JsonPaymentTarjetaAut, and it is cleared
     * with the rest of the chain.
     */
    private static String pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
    /**
     * True while a refund chain is open for pendingCloudAnnulationRefundDocumentName. Both done
     * checks and both callback filters require it, so after a clear every refund callback returns
     * false.
     */
    private static boolean pendingCloudAnnulationRefundProcessActive;

    /**
     * Writes a single tagged debug line; payloads that must be kept whole go through
     * logAnnulationDebugLong instead.
     */
    public static void logAnnulationDebug(String step, String message) {
        AppLog.d(TAG, ANULATION_DEBUG_PREFIX + ":" + step + " " + message);
    }

    public static void logAnnulationDebugLong(String step, String message) {
        // A null message is logged as empty text, so the length arithmetic below never sees null.
        String value = message == null ? "" : message;
        // Ceiling division gives the chunk count, with a floor of one. A length of 7000 gives
        // (7000 + 2999) / 3000 = 3; an empty message gives 0, which is raised to 1 so that one
        // empty chunk is still logged.
        int total = Math.max(1, (value.length() + ANULATION_DEBUG_CHUNK_SIZE - 1) / ANULATION_DEBUG_CHUNK_SIZE);
        // Header line with the full length and the chunk count, so a reader can tell whether every
        // piece was captured.
        logAnnulationDebug(step, "len=" + value.length() + " chunks=" + total);
        for (int i = 0; i < total; i++) {
            // Each chunk covers the range [from, to), and the last one is cut at the end of the
            // string. For 7000 characters the third chunk spans 6000 to 7000.
            int from = i * ANULATION_DEBUG_CHUNK_SIZE;
            int to = Math.min(from + ANULATION_DEBUG_CHUNK_SIZE, value.length());
            // Each piece carries an [i/total] suffix on the step name so the pieces can be put
            // back in order.
            AppLog.d(TAG, ANULATION_DEBUG_PREFIX + ":" + step + "[" + (i + 1) + "/" + total + "] " + value.substring(from, to));
        }
    }

    /**
     * A null payload is not an annulation. Otherwise only an exact, case-sensitive match of
     * "functionName" counts. sendSellErrorOptions uses this check to keep annulations out of the
     * background queue.
     */
    public static boolean isCloudTicketAnnulationJson(JSONObject json) {
        return json != null
                && PROCESS_CANCEL_VERIFACTU_DOCUMENT.equals(json.optString("functionName", ""));
    }

    /**
     * Recognises the cloud v5 sale-close payload by its "schema" field. The ticket helpers use it
     * to decide whether to look inside the nested "document" object and the "lines" array.
     */
    public static boolean isCloudV5SaleCloseJson(JSONObject json) {
        return json != null
                && "virtuapos.sale.close.v5".equals(json.optString("schema", ""));
    }

    /**
     * Full sale-close address: the server base URL plus whichever path saleCloseApiPath selects at
     * the moment of the call.
     */
    public static String saleCloseUrl() {
        return Globals.serverUrl + saleCloseApiPath();
    }

    public static String saleCloseApiPath() {
        // The v5 path is chosen only when isCloudV5SaleCloseEnabled passes. In every other case
        // the legacy sale path is used, including cloud mode with a blank v5 path.
        if (isCloudV5SaleCloseEnabled()) {
            return Globals.serverApiCloudV5SaleClose;
        }
        return Globals.serverApiSendSellURL;
    }

    /**
     * Label for logs and debug dialogs. It repeats the test that saleCloseApiPath uses, so the
     * text matches the path actually taken.
     */
    public static String saleCloseApiMode() {
        return isCloudV5SaleCloseEnabled() ? "cloud_v5" : "windows_legacy";
    }

    public static boolean isCloudV5SaleCloseEnabled() {
        // All three conditions must hold: cloud mode is on, the path is set, and the path is not
        // blank after trimming. A value made only of spaces is therefore treated as unset.
        return Globals.versionCloudConnected
                && Globals.serverApiCloudV5SaleClose != null
                && !Globals.serverApiCloudV5SaleClose.trim().equals("");
    }

    /**
     * Picks the key under which a sale is stored in the background queue, trying uniqueID, then
     * sale_uuid, then document.document_uuid, then payload_uuid. Each value is trimmed, and an
     * empty value moves on to the next. A payload with none of them, or a null payload, yields an
     * empty string.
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
        // Only v5 payloads carry a nested "document" object; when it is absent this step is
        // skipped.
        JSONObject document = json.optJSONObject("document");
        if (document != null) {
            String documentUuid = document.optString("document_uuid", "").trim();
            if (!documentUuid.equals("")) {
                return documentUuid;
            }
        }
        // Last fallback, and it may still be empty; sendSellErrorOptions then generates a random
        // UUID.
        return json.optString("payload_uuid", "").trim();
    }

    /**
     * Reads a value that legacy payloads keep at the top level and v5 payloads keep inside
     * "document". For example, veriFactuNif is read at the top level first, then
     * document.verifactu_nif. Returns empty when both are missing or the payload is null.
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

    /**
     * Same base-plus-path composition as saleCloseUrl, but for the process-function endpoint, with
     * the path depending on the function code.
     */
    public static String processTpvFunctionUrl(String functionName) {
        return Globals.serverUrl + processTpvFunctionApiPath(functionName);
    }

    public static String processTpvFunctionApiPath(String functionName) {
        // Only the function codes listed in shouldUseCloudV5ProcessTpvFunction go to the v5 path;
        // every other code keeps the legacy path, even in cloud mode.
        if (shouldUseCloudV5ProcessTpvFunction(functionName)) {
            return Globals.serverApiCloudV5ProcessTpvFunction;
        }
        return Globals.serverApiProcessTpvFunction;
    }

    /**
     * Returns false at once unless cloud mode is on and the v5 process-function path is not blank.
     * Only then is the trimmed code checked against a fixed list of exact strings.
     */
    private static boolean shouldUseCloudV5ProcessTpvFunction(String functionName) {
        if (!Globals.versionCloudConnected
                || Globals.serverApiCloudV5ProcessTpvFunction == null
                || Globals.serverApiCloudV5ProcessTpvFunction.trim().equals("")) {
            return false;
        }
        // A null code becomes empty text and matches nothing. Surrounding spaces are trimmed, so "
        // 200000 " matches, while a code with extra leading zeros does not.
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

    /**
     * Logs the message in every build. Only when Globals.development is true and an activity is
     * given does it also show the message in a scrollable, selectable monospace dialog on the UI
     * thread.
     */
    public static void showDevelopmentDebugDialog(Activity activity, String title, String message) {
        // Newlines are replaced so that the whole message fits on one log line.
        AppLog.d(TAG, "DEV_DEBUG:" + title + " " + message.replace("\n", " | "));
        // Boolean.TRUE.equals treats a null development flag as false, so when the flag is off or
        // null the method stops here after logging.
        if (!Boolean.TRUE.equals(Globals.development) || activity == null) {
            return;
        }
        try {
            // The dialog is built inside runOnUiThread, so callers on worker threads can use this
            // method as well.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A finishing activity cannot host a new window, so nothing is shown in
                        // that case.
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Traces from the table-data send flow are shown in red to set them apart
                        // from sale-close traces.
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
                        // The title resource is a format string that receives the title argument;
                        // the highlighted case uses a separate resource.
                        builder.setTitle(activity.getString(danger ? R.string.debug_danger_title_format : R.string.debug_title_format, title));
                        builder.setView(scrollView);
                        builder.setPositiveButton(R.string.tpv_texto_ok, null);
                        AlertDialog dialog = builder.create();
                        functions.DialogFunctions.showStyledDialog(dialog);

                        if (danger) {
                            try {
                                // The positive button is looked up after the dialog is shown and
                                // is null-checked before it is recoloured. Any failure here is
                                // swallowed, because the step only changes a colour.
                                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                if (button != null) {
                                    button.setTextColor(Color.rgb(150, 0, 0));
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    } catch (Exception e) {
                        // Errors while building the dialog are logged and do not reach the caller.
                        AppLog.e(TAG, "DEV_DEBUG:show dialog error " + e.getMessage(), e);
                    }
                }
            });
        } catch (Exception e) {
            AppLog.e(TAG, "DEV_DEBUG:runOnUiThread error " + e.getMessage(), e);
        }
    }

    /**
     * Stores in Globals the document and amounts that a later refund works on. Each null argument
     * becomes 0 or an empty string, so readers never see null. showRefundSelectionDialog calls
     * this before it chooses a payment method.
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

    /**
     * Logs the values being dropped, then resets the refund context to the same defaults that
     * setPendingRefundContext uses for nulls.
     */
    public static void clearPendingRefundContext() {
        AppLog.d(TAG, "VERIFACTU_REFUND_CONTEXT:clear documentToRefund=" + Globals.documentToRefund
                + " refundAmount=" + Globals.refundAmount);
        Globals.refundAmount = 0;
        Globals.documentToRefund = "";
        Globals.documentToRefundveriFactuTotal = "";
        Globals.documentToRefundveriFactuTotalQuote = "";
    }

    /**
     * Handles the reply of getCurrentVeriFactuData. It returns true only when the reply was
     * applied and no confirmation dialog is waiting. An error reply returns false, and so does a
     * serial change that needs the operator's confirmation. Malformed JSON, or a missing field
     * read with getString or getInt, is rethrown as a RuntimeException.
     */
    public static Boolean processSincronizeVeriFactuData(final Activity activity, final AsyncResponse delegate, String json, boolean startProcess) {
        Boolean completed=false;
        try {
            String messageText = "";
            final JSONObject jObject = new JSONObject(json);

            // Error replies are recognised by the literal "ERROR" in "error". Only two status
            // values show a dialog; any other status returns false without a message.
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
                // On success, the licence data, device information and preferences are refreshed
                // before the VeriFactu serial is compared.
                Globals.processJsonLicenseObject(jObject);
                CloudTableLayoutManager.applyDeviceInfo(DatabaseProvider.get(), jObject);
                Globals.savePreferences(activity);
                // Si la serie recibida cambia, actualizar los datos de VeriFactu
                if (Globals.veriFactuDocumentSerial!=jObject.getInt("veriFactuSerial")) {
                    Globals.veriFactuDocumentSerial=jObject.getInt("veriFactuSerial");
                    // veriFactuDocumentNumber arrives as text and is converted with Long.valueOf.
                    // Non-numeric text throws NumberFormatException, which this method does not
                    // catch.
                    Globals.veriFactuDocumentNumber=Long.valueOf(jObject.getString("veriFactuDocumentNumber"));
                    Globals.veriFactuLastHash=jObject.getString("veriFactuLastHash");
                    Globals.savePreferences(activity);
                    if (startProcess) {
                        // With startProcess set, the operator sees the new serial and number, and
                        // only after pressing OK does the delegate receive "startPosNow". This
                        // method returns false in the meantime.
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
            // Reached on success when the serial did not change, or when it changed while
            // startProcess is false.
            completed=true;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return completed;
    }

   /**
    * Returns Globals.virtuaPosConfigured and shows an information dialog when it is false, so
    * callers can simply return on false.
    */
   public static Boolean testIfConfigured(Activity activity) {
        Boolean configured=false;
        if (Globals.virtuaPosConfigured) {
            configured=true;
        } else {
            DialogFunctions.InfoDialog(activity,activity.getString(R.string.virtuapos_config_title),activity.getString(R.string.virtuapos_not_configured),R.drawable.interrogante);
        }
        return configured;
    }

    /**
     * Returns true only when the terminal is configured and the operator accepts the question. The
     * batch counters are reset before asking, so a declined question still leaves them at zero.
     */
    public static boolean startSincronizeTPV(final Activity thisActivity, final AsyncResponse delegate, final Boolean showMessageAfterFinish) {
        AppLog.d(TAG, "startSincronizeTPV");
        if (testIfConfigured(thisActivity)) {
            // Vaciar las variables de sincronización de Tpv
            Globals.lineas_enviadas = 0;
            // Resetting the offset and the finished flag makes startProcessSincronizeTPV ask for
            // the first batch instead of treating a previous run as complete.
            Globals.lineas_enviadas_finalizado = 0;
            if (DialogFunctions.askQuestion(thisActivity, thisActivity.getResources().getString(R.string.startSincronizeTpvTitleAsk), thisActivity.getResources().getString(R.string.startSincronizeTpvDescriptionAsk), thisActivity.getResources().getString(R.string.tpv_texto_si), thisActivity.getResources().getString(R.string.textCancel), R.drawable.import_database_256)) {
                startProcessSincronizeTPV(thisActivity, delegate, showMessageAfterFinish);
                return true;
            }
        }
        return false;
    }

    /**
     * Requests one batch of data starting at Globals.lineas_enviadas.
     * processSincronizeTpvDBFromJson stores the next offset and the finished flag from each reply.
     * When the finished flag is non-zero, nothing is sent, and a completion dialog is shown if
     * requested.
     */
    public static void startProcessSincronizeTPV(final Activity thisActivity, final AsyncResponse delegate, final Boolean showMessageAfterFinish) {
        JSONObject json;
        AppLog.d(TAG, "startProcessSincronizeTPV:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
        // A non-zero finished flag from the last reply ends the sequence.
        if (Globals.lineas_enviadas_finalizado != 0) {
            if (showMessageAfterFinish) {
                DialogFunctions.InfoDialog(thisActivity, thisActivity.getResources().getString(R.string.startSincronizeTpvOkTitle), thisActivity.getResources().getString(R.string.startSincronizeTpvOkDescription), R.drawable.import_database_256);
            } else {
                AppLog.d(TAG, "startProcessSincronizeTPV Finalizado sin ver msg:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
            }
        } else {
            if (Globals.versionCloudConnected) {
                AppLog.d(TAG, "startProcessSincronizeTPV Cloud:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                // Url_Data is cleared before each batch request.
                Globals.Url_Data = null;
                json = new JSONObject();
                try {
                    json.put("mesa_numero", "");
                    json.put("mesa_activa", "0");
                    json.put("version", Globals.syncro_version);
                    json.put("lineas_enviadas", Globals.lineas_enviadas);
                    // Cloud batches use the process name "sincronizeCloudTpvData". The task text
                    // shows the current offset, for example the sync text followed by 500 when 500
                    // lines have been received.
                    GlobalProcess.sendAsyncUrlDataToCloud(thisActivity,delegate, Globals.serverUrl+Globals.serverApiSincronizeTpvDataUrl, json, "sincronizeCloudTpvData", thisActivity.getResources().getString(R.string.sincronizingData)+" "+String.valueOf(Globals.lineas_enviadas), Globals.android_virtuapos_string, true,true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppLog.d(TAG, "json enviado al tpv:" + json.toString());
            } else {// LOCAL
                AppLog.d(TAG, "startProcessSincronizeTPV LOCAL:" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                // On the first local request the last-sent marker is set to -1, so the duplicate
                // guard below lets offset 0 through.
                if (Globals.lineas_enviadas == 0) {
                    // ultima vez es -1 para que se pueda pedir la siguiente tanda de 0 a X
                    Globals.lineas_enviadas_ultimaVez = -1;
                    AppLog.d(TAG, "sincronizar_tpv B: Primera peticion" + String.valueOf(Globals.lineas_enviadas) + " " + String.valueOf(Globals.lineas_enviadas_ultimaVez));
                }
                // Duplicate guard: a request is sent only when the offset has moved since the last
                // attempt, so a repeated call with an unchanged offset sends nothing.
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
                        // Local batches use the process name "sincro", which is also the "funcion"
                        // value that processSincronizeTpvDBFromJson accepts.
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

    /**
     * Applies one batch reply. Only replies whose "funcion" is "sincro" are handled; others are
     * ignored. It records the next offset and the finished flag, refreshes cloud device data, and
     * hands the "data" array to AsyncMountDb, which runs asynchronously and reports through the
     * delegate. JSON errors are only printed.
     */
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
                // Both counters arrive as strings and are parsed. A non-numeric value throws
                // NumberFormatException, which is not caught here.
                Globals.lineas_enviadas = Long.valueOf(jsonMD.getString("lineas_enviadas"));
                Globals.lineas_enviadas_finalizado = Integer.parseInt(jsonMD.getString("finalizado"));
                if (Globals.versionCloudConnected) {
                    // Device information is applied only in cloud mode, as
                    // processSincronizeVeriFactuData also does.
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

    /**
     * Single entry point for requests that may be answered locally. Local table synchronisation is
     * asked first for a table-open answer and then for a function answer. A non-null answer goes
     * straight to the delegate under the same process name, with no network request. Otherwise the
     * request goes to the cloud or to the local terminal, according to
     * Globals.versionCloudConnected.
     */
    public static void sendAsyncUrlDataToSystem(final Activity activity, final AsyncResponse delegate, String urlToSend, JSONObject json, String functionName, String taskDescription, Boolean sendVisibleConnection,Boolean quickConnection, Integer timeOutToLoseConnection) {
        AppLog.d(TAG, "sendAsyncUrlDataToSystem :" + functionName);
        // A non-null string means the local primary copy has answered a table-open request.
        String processedPrimaryTableResponse = TableLocalSyncManager.resolveLocalPrimaryTableOpenResponse(activity, functionName, json);
        if (processedPrimaryTableResponse != null) {
            AppLog.d(TAG, "sendAsyncUrlDataToSystem local table v5 handled process=" + functionName + " description=" + taskDescription);
            // With a null delegate the local answer is simply dropped.
            if (delegate != null) {
                String safeFunctionName = functionName;
                String safeResponse = processedPrimaryTableResponse;
                boolean safeVisible = true;
                delegate.processFinish(safeFunctionName, safeVisible, safeResponse);
            }
        } else {
            // Second local chance: functions that the local primary can answer itself.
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
                    // Cloud sends carry Globals.android_virtuapos_string as apiText, which
                    // sendAsyncUrlDataToCloud passes on to AsyncPostWithToken.
                    sendAsyncUrlDataToCloud(activity, delegate, urlToSend, json, functionName, taskDescription, Globals.android_virtuapos_string,sendVisibleConnection,quickConnection);
                } else {
                    GlobalProcess.sendAsyncUrlDataToLocalTPV(activity, delegate, urlToSend, json, functionName, taskDescription, sendVisibleConnection,quickConnection,"");
                }
                AppLog.d(TAG, "sendAsyncUrlDataToSystem :FIN:");
            }
        }
    }

    /**
     * Sends a request to the local terminal server through AsyncUrlGet. apiText is appended to the
     * URL, and the callers here pass an empty string. quickConnection is stored as askToReconnect
     * and sendVisibleConnection as visibleConnection.
     */
    public static void sendAsyncUrlDataToLocalTPV(final Activity activity, final AsyncResponse delegate, String urlToSend, JSONObject json, String functionName, String taskDescription, Boolean sendVisibleConnection, Boolean quickConnection,String apiText) {
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + functionName + " --> DESCRIPTION:"+taskDescription);
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + functionName);
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + urlToSend);
        AppLog.d(TAG, "sendAsyncUrlDataToLocalTPV :" + json.toString());
        // The request is decorated by Globals.addDataToSend before it is sent.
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

    /**
     * Sends a request to the cloud through AsyncPostWithToken; the reply reaches the delegate
     * under functionName.
     */
    public static void sendAsyncUrlDataToCloud(final Activity activity, final AsyncResponse delegate, String urlToSend, JSONObject json, String functionName, String taskDescription, String apiText, Boolean sendVisibleConnection, Boolean quickConnection) {
        // The request is stamped as this device's own request before logging, so the logged JSON
        // already includes the stamp.
        CloudProtocolCapabilities.markOwnRequest(json);
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+functionName);
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+urlToSend);
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+json.toString());
        if (functionName != null && functionName.startsWith("document_mail")) {
            // El token no se escribe en el log
            AppLog.d(TAG, "sendAsyncUrlDataToCloud :"+functionName+" token="+(apiText == null ? "null" : "***"));
        }
        JSONObject final_json=Globals.addDataToSend(json);
        // The final payload of every cloud send is kept in Globals.lastJsonSendError.
        // sendSellErrorOptions and processJsonSellResponseToPrint read it later, so after any
        // later cloud request it no longer describes the sale.
        Globals.lastJsonSendError=final_json;
        AsyncPostWithToken asyncPostWithToken = new AsyncPostWithToken(activity, delegate, urlToSend, final_json, functionName, taskDescription, apiText, sendVisibleConnection, quickConnection);
        asyncPostWithToken.execute();
        AppLog.d(TAG, "sendAsyncUrlDataToCloud :FIN:");
    }

    /**
     * Asks the cloud for the current VeriFactu data. Without internet, the start flow gets the
     * connection-error dialog, whose confirm step can still start the terminal, while the plain
     * query only shows the stored data. The reply arrives as getVeriFactuDataAndStart or
     * getVeriFactuData, so the receiver can tell whether to continue starting up.
     */
    public static void getCurrentVeriFactuData (Activity activity, AsyncResponse delegate, boolean startProcess) {
        if (testIfConfigured(activity)) {
            if (!HttpUtils.hayInternet(activity.getApplicationContext())) {
                if (startProcess) {
                    veriFactuConnectionError(activity,delegate);
                } else {
                    showCurrentVeriFactuDataWithConnectionError(activity);
                }
                return;
            }
            JSONObject json = new JSONObject();
            try {
                json.put("veriFactuNif",Globals.veriFactuNif);
                json.put("veriFactuSerial", Globals.veriFactuDocumentSerial);
                json.put("veriFactuLastHash", Globals.veriFactuLastHash);
                // getVeriFactuDocumentNumber is called with false here;
                // processAnulateExistingDocument calls it with true when it issues a number.
                json.put("veriFactuDocumentNumber", Globals.getVeriFactuDocumentNumber(Prefs.get(activity), false));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String functionName = "";
            if (startProcess) {
                functionName="getVeriFactuDataAndStart";
            } else {
                functionName="getVeriFactuData";
            }
            // Sent with a visible connection indicator and no reconnect prompt.
            sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.serverApiSincronizeVeriFactuUrl, json, functionName, activity.getResources().getString(R.string.sincronizeVeriFactuData), Globals.android_virtuapos_string, true,false);
        }
    }

    /**
     * Information-only view: no connection-error text, no confirm checkbox and no continue action.
     */
    public static void showCurrentVeriFactuData(final Activity activity) {
        showVeriFactuStatusDialog(activity, null, false, false);
    }

    /**
     * The same information view, but with the connection-error title and description.
     */
    public static void showCurrentVeriFactuDataWithConnectionError(final Activity activity) {
        showVeriFactuStatusDialog(activity, null, true, false);
    }


        /**
         * Obtiene la versión de expiración del programa
         **/
        public static void getCurrentExpireVersion(Activity activity, AsyncResponse delegate) {
                // Ping request whose reply is delivered under the process name "getExire"; it runs
                // without a visible connection indicator.
                JSONObject jsonToSend = new JSONObject();
                try {
                        jsonToSend.put("funcion", "ping");
                        jsonToSend.put("funcion2", "tpv");
                        sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.serverApiPingTpvData, jsonToSend, "getExire", activity.getResources().getString(R.string.getExpireCall) + " " + String.valueOf(Globals.lineas_enviadas), Globals.android_virtuapos_string, false, false);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Valida el NIF en la nube.
         */
        public static void ValidateESCIF(Activity activity, AsyncResponse delegate, String nif, String name, String veriFactuIDType, String countryCode) {
                // Sends the tax identifier, name, identifier type and country code to the cloud
                // validation endpoint; the reply comes back as "validateCIF".
                JSONObject jsonToSend = new JSONObject();
                try {
                        jsonToSend.put("funcion", "validateCIF");
                        jsonToSend.put("nif", nif);
                        jsonToSend.put("name", name);
                        jsonToSend.put("veriFactuIDType", veriFactuIDType);
                        jsonToSend.put("countryCode", countryCode);
                        sendAsyncUrlDataToCloud(activity, delegate, Globals.serverUrl + Globals.serverApiValidateNIF, jsonToSend, "validateCIF", activity.getResources().getString(R.string.validating_es_nif) + " " + String.valueOf(Globals.lineas_enviadas), Globals.android_virtuapos_string, true, false);
                } catch (JSONException e) {
                        e.printStackTrace();
                }
        }

        /**
         * Checks configuration and internet access before sending a ping. The ping goes through
         * sendAsyncUrlDataToSystem, so the local answers and the cloud-or-local routing apply to
         * it.
         */
        public static void sendPingToSystem(Activity activity, AsyncResponse delegate) {
                if (testIfConfigured(activity)) {
                        /** PREGUNTAMOS PRIMERO SI TENEMOS INTERNET **/
                        boolean hayInternet = HttpUtils.hayInternet(activity.getApplicationContext());
                        if (!hayInternet) {
                                DialogFunctions.InfoDialog(activity, activity.getResources().getString(R.string.errorNoInternetDescription), activity.getResources().getString(R.string.errorNoInternet_title), R.drawable.broken_link_256);
                                return;
                        }

                        JSONObject jsonToSend = new JSONObject();
                        try {
                                jsonToSend.put("funcion", "ping");
                                jsonToSend.put("funcion2", "tpv");
                        } catch (JSONException e) {
                                e.printStackTrace();
                        }
                        // The request and the function name "venta" are also stored in
                        // Globals.Url_Data and Globals.Url_Funcion before sending.
                        Globals.Url_Data = jsonToSend;
                        Globals.Url_Funcion = "venta";
                        sendAsyncUrlDataToSystem(activity, delegate, Globals.serverUrl + Globals.serverApiPingTpvData, jsonToSend, "ping", activity.getResources().getString(R.string.connectionTextDescription), true, false, 0);
                }
        }

        /**
         * Connection-error variant with the confirm step. Its continue button sends "startPosNow"
         * to the delegate once the operator ticks the checkbox.
         */
        public static void veriFactuConnectionError(Activity activity, AsyncResponse delegate) {
                showVeriFactuStatusDialog(activity, delegate, true, true);
        }

        /**
         * Shows the stored NIF, the full document number and the last hash. includeIntroText picks
         * the connection-error texts or the information texts. duringConnectingStep adds the
         * confirmation checkbox, the extra description and the continue action, and makes continue
         * require the checkbox. The delegate is used only on that confirmed continue, so callers
         * outside the connecting step may pass null.
         */
        private static void showVeriFactuStatusDialog(Activity activity, AsyncResponse delegate, boolean includeIntroText, boolean duringConnectingStep) {
                // Preferences are reloaded first so the dialog shows the persisted values.
                Globals.loadPreferences(Prefs.get(activity));
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
                final View finalDialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_confirm_data, null);
                dialogBuilder.setView(finalDialogLayout);
                // Scrolling to the top is posted so that it runs after the layout has been
                // measured.
                finalDialogLayout.post(new Runnable() {
                        @Override
                        public void run() {
                                final ScrollView mScroll = finalDialogLayout.findViewById(R.id.mi_scrollview);
                                if (mScroll != null)
                                        mScroll.fullScroll(View.FOCUS_UP);
                        }
                });
                final CheckBox checkboxVerifactuConfirmed = finalDialogLayout.findViewById(R.id.checkboxVerifactuConfirmed);
                final TextView textVeriFactuDialogTitle = finalDialogLayout.findViewById(R.id.textVeriFactuDialogTitle);
                final TextView textVeriFactuDialogDescription = finalDialogLayout.findViewById(R.id.textVeriFactuDialogDescription);
                final TextView textVeriFactuDialogExtraDescription = finalDialogLayout.findViewById(R.id.textVeriFactuDialogExtraDescription);
                final TextView verifactuConfirmNif = finalDialogLayout.findViewById(R.id.verifactuConfirmNif);
                final TextView verifactuConfirmDocument = finalDialogLayout.findViewById(R.id.verifactuConfirmDocument);
                final TextView verifactuConfirmLastHash = finalDialogLayout.findViewById(R.id.verifactuConfirmLastHash);
                if (includeIntroText) {
                        textVeriFactuDialogTitle.setText(R.string.verifactu_connection_error_title);
                        textVeriFactuDialogDescription.setText(R.string.verifactu_connection_error_description);
                } else {
                        textVeriFactuDialogTitle.setText(R.string.verifactu_information_title);
                        textVeriFactuDialogDescription.setText(R.string.verifactu_information_description);
                }
                verifactuConfirmLastHash.setText(Globals.veriFactuLastHash);
                verifactuConfirmNif.setText(Globals.veriFactuNif);
                verifactuConfirmDocument.setText(Globals.getVeriFactuDocumentNumberComplete());

                final AlertDialog dialog = dialogBuilder.create();
                LinearLayout linearLayoutContinue = finalDialogLayout.findViewById(R.id.linearLayoutContinue);
                LinearLayout linearLayoutCancel = finalDialogLayout.findViewById(R.id.linearLayoutCancel);
                applyVeriFactuStatusStyle(activity, finalDialogLayout, linearLayoutCancel, linearLayoutContinue);

                // Outside the connecting step, the continue action, the checkbox and the extra
                // text are hidden, leaving only cancel.
                if (!duringConnectingStep) {
                        checkboxVerifactuConfirmed.setVisibility(View.GONE);
                        textVeriFactuDialogExtraDescription.setVisibility(View.GONE);
                        linearLayoutContinue.setVisibility(View.GONE);
                }
                linearLayoutContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The continue action is hidden outside the connecting step, but a
                                // click there would only close the dialog.
                                if (!duringConnectingStep) {
                                        dialog.dismiss();
                                        return;
                                }
                                boolean isConfirm = checkboxVerifactuConfirmed.isChecked();
                                // Without the tick, the checkbox shows an error and keeps focus,
                                // and the dialog stays open.
                                if (!isConfirm) {
                                        checkboxVerifactuConfirmed.setError("Válidar los datos!");
                                        checkboxVerifactuConfirmed.requestFocus();
                                        return;
                                } else {
                                        dialog.dismiss();
                                        // The delegate receives "startPosNow" after the dialog has
                                        // closed.
                                        delegate.processFinish("startPosNow", true, "");
                                }
                        }
                });
                linearLayoutCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                        }
                });
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Applies the modern or classic panel and header to the status dialog, and styles its two
         * action buttons. Button details are handled by styleDocumentSelectionAction, which in
         * modern style hides the separate icon and draws the icon through ModalButtonAppearance
         * instead.
         */
        private static void applyVeriFactuStatusStyle(Activity activity, View dialogLayout, LinearLayout cancelButton, LinearLayout continueButton) {
                boolean modernStyle = Globals.useModernButtonStyle(activity);
                LinearLayout panel = dialogLayout.findViewById(R.id.verifactuStatusPanel);
                TextView title = dialogLayout.findViewById(R.id.textVeriFactuDialogTitle);

                // Header colour and padding are the same in both styles; only the backgrounds
                // differ.
                panel.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
                title.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
                title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));
                title.setPadding(dp(activity, 16), dp(activity, 10),
                        dp(activity, 16), dp(activity, 10));

                CheckBox checkbox = dialogLayout.findViewById(R.id.checkboxVerifactuConfirmed);
                checkbox.setTextColor(activity.getResources().getColor(modernStyle ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));

                styleDocumentSelectionAction(activity,
                        cancelButton,
                        dialogLayout.findViewById(R.id.verifactuStatusCancelIcon),
                        dialogLayout.findViewById(R.id.verifactuStatusCancelLabel),
                        modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));

                styleDocumentSelectionAction(activity,
                        continueButton,
                        dialogLayout.findViewById(R.id.verifactuStatusContinueIcon),
                        dialogLayout.findViewById(R.id.verifactuStatusContinueLabel),
                        modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_confirm_white : R.drawable.classic_action_confirm_icon,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));
        }

        /**
         * Same styling pattern as applyVeriFactuStatusStyle, applied to the save and print actions
         * of the send-error dialog.
         */
        private static void applyVeriFactuErrorStyle(Activity activity, View dialogLayout, LinearLayout saveButton, LinearLayout printButton) {
                boolean modernStyle = Globals.useModernButtonStyle(activity);
                LinearLayout panel = dialogLayout.findViewById(R.id.verifactuErrorPanel);
                TextView title = dialogLayout.findViewById(R.id.verifactuErrorTitle);

                panel.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
                title.setBackgroundResource(modernStyle ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
                title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));
                title.setPadding(dp(activity, 16), dp(activity, 10),
                        dp(activity, 16), dp(activity, 10));

                styleDocumentSelectionAction(activity,
                        saveButton,
                        dialogLayout.findViewById(R.id.verifactuErrorSaveIcon),
                        dialogLayout.findViewById(R.id.verifactuErrorSaveLabel),
                        modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_fn_download : R.drawable.import_database_256,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));

                styleDocumentSelectionAction(activity,
                        printButton,
                        dialogLayout.findViewById(R.id.verifactuErrorPrintIcon),
                        dialogLayout.findViewById(R.id.verifactuErrorPrintLabel),
                        modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                        modernStyle ? R.drawable.modern_fn_impresora : R.drawable.posprinterdriver,
                        modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText));
        }

        /**
         * Shows the status dialog filled with sample texts and with the checkbox ticked. Both
         * actions only close it, and registerPreviewDialog exposes its buttons to
         * TestModalRegistry until it is dismissed.
         */
        public static void showVeriFactuStatusPreview(Activity activity) {
                View dialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_confirm_data, null, false);
                ((TextView) dialogLayout.findViewById(R.id.textVeriFactuDialogTitle)).setText(R.string.verifactu_connection_error_title);
                ((TextView) dialogLayout.findViewById(R.id.textVeriFactuDialogDescription)).setText(R.string.verifactu_connection_error_description);
                ((TextView) dialogLayout.findViewById(R.id.verifactuConfirmNif)).setText(R.string.preview_tax_id);
                ((TextView) dialogLayout.findViewById(R.id.verifactuConfirmDocument)).setText(R.string.preview_document_id);
                ((TextView) dialogLayout.findViewById(R.id.verifactuConfirmLastHash)).setText(R.string.preview_hash_previous);
                ((CheckBox) dialogLayout.findViewById(R.id.checkboxVerifactuConfirmed)).setChecked(true);

                LinearLayout linearLayoutCancel = dialogLayout.findViewById(R.id.linearLayoutCancel);
                LinearLayout linearLayoutContinue = dialogLayout.findViewById(R.id.linearLayoutContinue);
                applyVeriFactuStatusStyle(activity, dialogLayout, linearLayoutCancel, linearLayoutContinue);

                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(dialogLayout).create();
                linearLayoutCancel.setOnClickListener(v -> dialog.dismiss());
                linearLayoutContinue.setOnClickListener(v -> dialog.dismiss());
                registerPreviewDialog("verifactu_status_preview", dialog, linearLayoutContinue, linearLayoutCancel);
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Shows the send-error dialog with sample values; both actions only close it.
         */
        public static void showVeriFactuErrorPreview(Activity activity) {
                View dialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_shell_error_data, null, false);
                ((TextView) dialogLayout.findViewById(R.id.verifactuNif)).setText(R.string.preview_tax_id);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocument)).setText(R.string.preview_document_id_next);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocumentHash)).setText(R.string.preview_hash_current);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocumentDate)).setText(R.string.preview_date_time);
                ((TextView) dialogLayout.findViewById(R.id.verifactuDocumentTotal)).setText(R.string.preview_total_amount);

                LinearLayout saveButton = dialogLayout.findViewById(R.id.linearLayoutSaveContinue);
                LinearLayout printButton = dialogLayout.findViewById(R.id.linearLayoutSimplePrintSaveContinue);
                applyVeriFactuErrorStyle(activity, dialogLayout, saveButton, printButton);

                AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(dialogLayout).create();
                saveButton.setOnClickListener(v -> dialog.dismiss());
                printButton.setOnClickListener(v -> dialog.dismiss());
                registerPreviewDialog("verifactu_error_preview", dialog, printButton, saveButton);
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Called when a sale could not be sent. Annulations return at once, because they need the
         * server's answer. Sales are stored in the background queue under saleCloseQueueUuid, or
         * under a random UUID. The flow then stops silently when local table sync closes the table
         * or when background mode was already on. In print mode "2" it shows the last document;
         * otherwise it opens a dialog with the VeriFactu data of the failed payload.
         */
        public static void sendSellErrorOptions(Activity activity, AsyncResponse delegate) {
                // Only the payload stored in Globals.lastJsonSendError is examined, so callers
                // must set it before calling.
                if (isCloudTicketAnnulationJson(Globals.lastJsonSendError)) {
                        logAnnulationDebug("CANCEL_NOT_QUEUED_AFTER_ERROR",
                                "No se guarda la anulacion en background porque necesita confirmacion del servidor. uniqueID=" + saleCloseQueueUuid(Globals.lastJsonSendError)
                                        + " documentName=" + Globals.lastJsonSendError.optString("documentName", ""));
                        return;
                }
                // Read before send_back_temporal is set just below; swapping the two steps would
                // make every call silent.
                boolean silentBackground = Globals.send_back || Globals.send_back_temporal;
                AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellErrorOptions enter silentBackgroundMode=" + silentBackground
                        + " sendBack=" + Globals.send_back
                        + " sendBackTemporal=" + Globals.send_back_temporal
                        + " how=" + Globals.preferencesHowToPrint);
                Globals.send_back_temporal = true; //Indicamos que estamos en modo guardado temporal
                String uniqueID = saleCloseQueueUuid(Globals.lastJsonSendError);
                if (uniqueID.equals("")) {
                        // With no identifier in the payload, a random UUID keeps the queue entry
                        // unique.
                        uniqueID = UUID.randomUUID().toString();
                }

                // The sale is queued before the table-close step and the dialog run.
                Globals.saveSellToSendInBackground(uniqueID, Globals.lastJsonSendError.toString());
                // When local table sync closes the table for this sale, no error dialog is shown.
                if (TableLocalSyncManager.closeTableAfterSale(activity, Globals.lastJsonSendError, false)) {
                        AppLog.d(TAG, "TABLE_SYNC_CLOSE_ERROR_DIALOG_SUPPRESSED uniqueID=" + uniqueID
                                + " mesa=" + Globals.lastJsonSendError.optString("mesa_numero", ""));
                        return;
                }
                // En envío en segundo plano no se muestra la ventana manual:
                // la venta ya quedó guardada para reintento.
                if (silentBackground) {
                        AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellErrorOptions silentReturnAfterSave");
                        return;
                }

                /*IMPRESIÓN DE TICKET EN CASO DE ERROR*/
                //Con el modo de impresión "2" se muestra directamente el último documento
                if (Globals.preferencesHowToPrint.equals("2")) {
                        showLastDocument(activity);
                        return;
                }
                //Leemos las preferencias
                Globals.loadPreferences(Prefs.get(activity));
                AlertDialog.Builder myDialog = new AlertDialog.Builder(
                        activity, R.style.CustomDialogStyle);
                final View finalDialogLayout = activity.getLayoutInflater().inflate(R.layout.veri_factu_shell_error_data, null);
                myDialog.setView(finalDialogLayout);

                finalDialogLayout.post(new Runnable() {
                        @Override
                        public void run() {
                                final ScrollView mScroll = finalDialogLayout.findViewById(R.id.mi_scrollview);
                                if (mScroll != null)
                                        mScroll.fullScroll(View.FOCUS_UP);
                        }
                });

                final TextView verifactuNif = finalDialogLayout.findViewById(R.id.verifactuNif);
                final TextView verifactuDocument = finalDialogLayout.findViewById(R.id.verifactuDocument);
                final TextView verifactuDocumentHash = finalDialogLayout.findViewById(R.id.verifactuDocumentHash);
                final TextView verifactuDocumentDate = finalDialogLayout.findViewById(R.id.verifactuDocumentDate);
                final TextView verifactuDocumentTotal = finalDialogLayout.findViewById(R.id.verifactuDocumentTotal);

                // Each field reads the legacy top-level key first and the v5 "document" key
                // second, so the dialog works for both payload shapes.
                verifactuNif.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuNif", "verifactu_nif"));
                verifactuDocument.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuDocumentName", "document_name"));
                verifactuDocumentHash.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuHash", "verifactu_hash"));
                verifactuDocumentDate.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuIsoDate", "verifactu_iso_date"));
                verifactuDocumentTotal.setText(saleCloseDocumentValue(Globals.lastJsonSendError, "veriFactuTotal", "verifactu_total"));

                final AlertDialog dialog = myDialog.create();
                LinearLayout linearLayoutContinue = finalDialogLayout.findViewById(R.id.linearLayoutSaveContinue);
                LinearLayout linearLayoutSimplePrintSaveContinue = finalDialogLayout.findViewById(R.id.linearLayoutSimplePrintSaveContinue);
                applyVeriFactuErrorStyle(activity, finalDialogLayout, linearLayoutContinue, linearLayoutSimplePrintSaveContinue);
                // Save-and-continue only closes the dialog, because the sale is already queued.
                linearLayoutContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                dialog.dismiss();
                        }
                });
                linearLayoutSimplePrintSaveContinue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // The delegate is told to print the saved last document before the
                                // dialog closes.
                                delegate.processFinish("print_saved_last_document", true, "");
                                dialog.dismiss();
                        }
                });
                DialogFunctions.showStyledDialog(dialog);
        }

        /**
         * Builds the QR web ticket and adds the sale lines only in print mode "6".
         */
        public static String getSimpleTicketToPrint(String uniqueMachineID, JSONObject serverDocument) {
                return getSimpleTicketToPrint(uniqueMachineID, serverDocument, shouldIncludeSellLinesInWebQrTicket());
        }

        /**
         * Builds the ticket text in the dollar-command format that generateHtmlToPrint and the
         * printers read. The QR code points at getDocumentWebUrl for an identifier taken from
         * uniqueMachineID or, when that is blank, from uniqueID, sale_uuid or payload_uuid in the
         * payload. Company, NIF, document, total and date lines are added only when non-empty,
         * sale lines only when includeSellLines is set, and the cut suffix from
         * ImpRouterConfigSync ends the text.
         */
        private static String getSimpleTicketToPrint(String uniqueMachineID, JSONObject serverDocument, boolean includeSellLines) {
                String uuid = uniqueMachineID == null || uniqueMachineID.trim().isEmpty()
                        ? getFirstAvailableValue(serverDocument, "uniqueID", "sale_uuid", "payload_uuid")
                        : uniqueMachineID.trim();
                StringBuilder ticketBuilder = new StringBuilder();
                String documentUrl = getDocumentWebUrl(uuid);
                String documentName = getSimpleTicketDocumentName(serverDocument, uuid);
                String documentTotal = getSimpleTicketDocumentTotal(serverDocument);
                String documentDate = getSimpleTicketDocumentDate(serverDocument);
                String companyName = getSimpleTicketCompanyName(serverDocument);
                String companyNif = getSimpleTicketCompanyNif(serverDocument);

                ticketBuilder.append("$letragh$$guarda$QR DESCARGA DOCUMENTO$centrar$$enter$");
                // Without an identifier there is no URL, and a plain text line takes the place of
                // the QR command.
                if (!documentUrl.isEmpty())
                        ticketBuilder.append("$letrap$$qr-4-50-").append(documentUrl).append("$$enter$");
                else
                        ticketBuilder.append("$letrap$Documento web no disponible$enter$");

                if (!companyName.isEmpty())
                        ticketBuilder.append("$letrag$").append(companyName).append("$enter$");
                if (!companyNif.isEmpty())
                        ticketBuilder.append("$letrag$CIF: ").append(companyNif).append("$enter$");
                if (!documentName.isEmpty())
                        ticketBuilder.append("$letragh$Doc: ").append(documentName).append("$enter$");
                if (!documentTotal.isEmpty())
                        ticketBuilder.append("$letragh$Tot: ").append(documentTotal).append("$enter$");
                if (!documentDate.isEmpty())
                        ticketBuilder.append("$letragh$Fecha: ").append(documentDate).append("$enter$");
                // Sale lines follow the header fields, each fitted to 32 columns.
                if (includeSellLines)
                        appendSimpleTicketSellLines(ticketBuilder, serverDocument);
                ticketBuilder.append(ImpRouterConfigSync.webDocumentCutSuffix());
                return ticketBuilder.toString();
        }

        /**
         * Print mode "6" is the mode that includes sale lines in the QR ticket.
         */
        private static boolean shouldIncludeSellLinesInWebQrTicket() {
                return "6".equals(Globals.preferencesHowToPrint);
        }

        /**
         * Lines are read from "articulos". Only a v5 payload with a missing or empty "articulos"
         * falls back to "lines". When neither has entries, nothing is printed, not even the
         * separator.
         */
        private static void appendSimpleTicketSellLines(StringBuilder ticketBuilder, JSONObject serverDocument) {
                JSONArray lines = serverDocument == null ? null : serverDocument.optJSONArray("articulos");
                if ((lines == null || lines.length() == 0) && isCloudV5SaleCloseJson(serverDocument))
                        lines = serverDocument.optJSONArray("lines");
                if (lines == null || lines.length() == 0)
                        return;
                ticketBuilder.append("$enter$");
                ticketBuilder.append("$letrag$--------------------------------$enter$");
                // Top-level items are printed at level 0 with their quantity.
                for (int i = 0; i < lines.length(); i++)
                        appendSimpleTicketSellItem(ticketBuilder, lines.optJSONObject(i), 0, true);
        }

        /**
         * Prints one item, then its children one level deeper: grouped additives from "aditivos",
         * flat additives from "additives" (both are printed when both exist), and sub-lines from
         * "menus" or, when that is missing or empty, from "linked_lines". Sub-lines are printed
         * without quantity. An item rejected by isSimpleTicketPrintableSellItem is skipped
         * together with all its children.
         */
        private static void appendSimpleTicketSellItem(StringBuilder ticketBuilder, JSONObject sellItem, int level, boolean includeQuantity) {
                if (!isSimpleTicketPrintableSellItem(sellItem))
                        return;
                String line = buildSimpleTicketSellLine(sellItem, level, includeQuantity);
                // An empty line is not printed, but the item's children still are.
                if (!line.isEmpty())
                        ticketBuilder.append("$letrag$").append(line).append("$enter$");
                JSONArray additives = sellItem == null ? null : sellItem.optJSONArray("aditivos");
                int childLevel = level + 1;
                appendSimpleTicketAdditives(ticketBuilder, additives, childLevel);
                JSONArray additionalAdditives = sellItem == null ? null : sellItem.optJSONArray("additives");
                appendSimpleTicketFlatAdditives(ticketBuilder, additionalAdditives, childLevel);
                JSONArray menuLines = sellItem == null ? null : sellItem.optJSONArray("menus");
                if (menuLines == null || menuLines.length() == 0)
                        menuLines = sellItem == null ? null : sellItem.optJSONArray("linked_lines");
                if (menuLines == null || menuLines.length() == 0)
                        return;
                for (int i = 0; i < menuLines.length(); i++)
                        appendSimpleTicketSellItem(ticketBuilder, menuLines.optJSONObject(i), childLevel, false);
        }

    /**
     * Rejects null items, items flagged as deleted or informative under any of their key
     * spellings, items whose line_type is "claim" in any letter case, and items whose upper-cased
     * name starts with "RECLAMA " including the trailing space.
     */
    private static boolean isSimpleTicketPrintableSellItem(JSONObject producto){
        if(producto == null) return false;
        if(parseJsonBoolean(producto, "borrado", "deleted", "tipo_venta_borrada")) return false;
        if(parseJsonBoolean(producto, "informativo", "informative", "claim_line")) return false;
        String lineType = getFirstAvailableValue(producto, "line_type");
        if("claim".equalsIgnoreCase(lineType)) return false;
        String name = getFirstAvailableValue(producto, "nombre_ex", "nombre", "name");
        // Locale.ROOT keeps the upper-casing independent of the device language.
        String normalized = name.trim().toUpperCase(Locale.ROOT);
        if(normalized.startsWith("RECLAMA ")) return false;
        return true;
    }

    /**
     * Walks an array of groups, where each group is an array of additive objects; non-array
     * entries and empty groups are skipped.
     */
    private static void appendSimpleTicketAdditives(StringBuilder out, JSONArray aditivos, int level){
        if(aditivos == null || aditivos.length() == 0) return;
        for(int k=0;k<aditivos.length();k++){
            JSONArray grupo = aditivos.optJSONArray(k);
            if(grupo == null || grupo.length() == 0) continue;
            for(int t=0;t<grupo.length();t++){
                JSONObject aditivo = grupo.optJSONObject(t);
                String line = buildSimpleTicketAdditiveLine(aditivo, level);
                if(line.isEmpty()) continue;
                out.append("$letrag$");
                out.append(line );
                out.append("$enter$");
            }
        }
    }

    /**
     * Same output as appendSimpleTicketAdditives, but for a flat array of additive objects.
     */
    private static void appendSimpleTicketFlatAdditives(StringBuilder out, JSONArray aditivos, int level){
        if(aditivos == null || aditivos.length() == 0) return;
        for(int k=0;k<aditivos.length();k++){
            JSONObject aditivo = aditivos.optJSONObject(k);
            String line = buildSimpleTicketAdditiveLine(aditivo, level );
            if(line.isEmpty()) continue;
            out.append("$letrag$");
            out.append(line );
            out.append("$enter$");
        }
    }

    /**
     * Formats one item as a 32-column line, with quantity and name on the left and the line total
     * on the right. The total is the unit price times the quantity, rounded to two decimals: 2 ×
     * 1.50 = 3.00. The quantity is shown only when the third argument is true, which callers use
     * for top-level items.
     */
    private static String buildSimpleTicketSellLine(JSONObject producto, int level, boolean forcePriceLine ){
        if(producto == null) return "";
        // Quantity and price each take the first usable key; a missing value counts as 0.
        double cantidad = parseJsonDouble(producto, "cantidad", "quantity");
        double precioReal = parseJsonDouble(producto, "precio", "unit_price_with_all_tax", "unit_price");
        double total = Money.roundToTwoDecimals(precioReal * cantidad);
        String cantidadLabel = formatSimpleTicketQuantity(cantidad);
        // Name lookup order is nombre_ex, nombre, name, plu; when none is found, "ARTICULO" is
        // printed.
        String nombre = getFirstAvailableValue(producto, "nombre_ex", "nombre", "name", "plu");
        if(nombre.isEmpty()) nombre = "ARTICULO";
        // Line breaks inside a name would split the ticket line, so they become spaces.
        nombre = nombre.replace('\n', ' ').replace('\r', ' ').trim();

        // A total within 0.00001 of zero prints no price, so free items show only quantity and
        // name.
        String priceLabel = Math.abs(total) < 0.00001 ? "" : Money.formatForScreenWithSymbol(total);
        String leftLabel = buildSimpleTicketIndentedLabel(level, nombre, forcePriceLine ? cantidadLabel : "");
        return fitTicketColumns(leftLabel, priceLabel, 32);
    }

    /**
     * Formats an additive with its own price, which is not multiplied by the item quantity.
     * Additives without a usable name are dropped.
     */
    private static String buildSimpleTicketAdditiveLine(JSONObject aditivo, int level ){
        if(aditivo == null) return "";
        String nombre = getSimpleTicketAdditiveName(aditivo);
        if(nombre.isEmpty()) return "";
        double precioAdicional = parseJsonDouble(aditivo, "precio", "price");
        String priceLabel = Math.abs(precioAdicional) < 0.00001 ? "" : Money.formatForScreenWithSymbol(precioAdicional);
        String leftLabel = buildSimpleTicketIndentedLabel(level, nombre, "");
        return fitTicketColumns(leftLabel, priceLabel, 32);
    }

    /**
     * Returns the additive name with a prefix. A double flag gives the "Doble de" text. Otherwise
     * a missing or false consin/with_additive flag gives the "Sin" text, so an additive without
     * that key is printed as removed. Only a true flag prints the plain name.
     */
    private static String getSimpleTicketAdditiveName(JSONObject aditivo){
        String nombre = getFirstAvailableValue(aditivo, "nombre", "nombreaditivo", "short_name", "name");
        if(nombre.isEmpty()) return "";
        nombre = nombre.replace('\n', ' ').replace('\r', ' ').trim();
        if(nombre.isEmpty()) return "";

        boolean consin = parseJsonBoolean(aditivo, "consin", "with_additive");
        boolean doblede = parseJsonBoolean(aditivo, "doblede", "double_additive");

        if(doblede){
            return getSimpleTicketResourceString(R.string.tpv_aditivos_doble_de, "Doble de") + " " + nombre;
        }
        if(!consin){
            return getSimpleTicketResourceString(R.string.tpv_aditivos_sin, "Sin") + " " + nombre;
        }
        return nombre;
    }

    /**
     * Joins the optional leading label, the indentation and the body. At level 1 with quantity "2"
     * and name "Cola" the result is "2   Cola": one separating space followed by two spaces of
     * indent.
     */
    private static String buildSimpleTicketIndentedLabel(int level, String body, String leadingLabel){
        String cleanBody = body == null ? "" : body.trim();
        String cleanLeading = leadingLabel == null ? "" : leadingLabel.trim();
        String indent = getSimpleTicketIndent(level);
        if(!cleanLeading.isEmpty()){
            return cleanLeading + " " + indent + cleanBody;
        }
        return indent + cleanBody;
    }

    /**
     * Two spaces per level; negative levels give no indentation.
     */
    private static String getSimpleTicketIndent(int level){
        StringBuilder result = new StringBuilder();
        int safeLevel = Math.max(0, level);
        for(int i=0;i<safeLevel;i++){
            result.append("  ");
        }
        return result.toString();
    }

    /**
     * Lays out a left text and a right text in exactly lineWidth characters. With width 32, left
     * "2 Cafe" and a 6-character price, the left part may use 25 characters, is padded to 26 so
     * that one space separates the columns, and the price fills the last six positions. Longer
     * left texts are cut at 25. An empty right text pads or cuts the left to 32, and a right text
     * of 32 or more characters is cut to 32 and the left text is dropped.
     */
    private static String fitTicketColumns(String leftText, String rightText, int lineWidth){
        // Trailing spaces on the left text are removed, so padding is measured from its visible
        // end.
        String left = leftText == null ? "" : leftText.replaceFirst("\\s+$", "");
        String right = rightText == null ? "" : rightText.trim();
        // A width of zero or less yields an empty line.
        if(lineWidth <= 0) return "";
        if(right.isEmpty()){
            String truncatedLeft = left.length() > lineWidth ? left.substring(0, lineWidth) : left;
            StringBuilder out = new StringBuilder(lineWidth);
            out.append(truncatedLeft);
            while(out.length() < lineWidth){
                out.append(' ');
            }
            return out.toString();
        }

        if(right.length() >= lineWidth){
            return right.substring(0, lineWidth);
        }

        // One column is reserved as the gap between the two texts.
        int maxLeft = lineWidth - right.length() - 1;
        if(maxLeft < 0){
            maxLeft = 0;
        }
        String truncatedLeft = left.length() > maxLeft ? left.substring(0, maxLeft) : left;
        StringBuilder out = new StringBuilder(lineWidth);
        out.append(truncatedLeft);
        while(out.length() < maxLeft + 1){
            out.append(' ');
        }
        out.append(right);
        while(out.length() < lineWidth){
            out.append(' ');
        }
        // Caps the result at lineWidth characters.
        if(out.length() > lineWidth){
            out.setLength(lineWidth);
        }
        return out.toString();
    }

    /**
     * Whole quantities print as integers: 2.0 gives "2", and 1.999999 also gives "2" because it
     * lies within 0.00001. Fractional quantities such as 1.5 go through
     * Money.formatForScreenWithSymbol.
     */
    private static String formatSimpleTicketQuantity(double cantidad){
        double entero = Math.rint(cantidad);
        if(Math.abs(cantidad - entero) < 0.00001){
            return String.valueOf((long) entero);
        }
        return Money.formatForScreenWithSymbol(cantidad);
    }

    /**
     * Returns the first usable value among the keys as a double. Numbers are used directly, and
     * text goes through Money.parseOrDefault with 0 as the default. Missing keys, JSON null and an
     * empty string give 0; because firstJsonValue returns an empty string as a found value, later
     * keys are not tried in that case.
     */
    private static double parseJsonDouble(JSONObject json, String... keys){
        if(json == null) return 0d;
        Object raw = firstJsonValue(json, keys);
        if(raw == null) return 0d;
        if(raw instanceof Number){
            return ((Number) raw).doubleValue();
        }
        String value = String.valueOf(raw).trim();
        return value.isEmpty() ? 0d : Money.parseOrDefault(value, 0d);
    }

    /**
     * Accepts real booleans, numbers (any non-zero int value is true) and the texts "true", "yes"
     * (any case) or "1". Everything else, including a missing key, is false. Numbers are truncated
     * by intValue, so 0.5 counts as false.
     */
    private static boolean parseJsonBoolean(JSONObject json, String... keys){
        if(json == null) return false;
        Object raw = firstJsonValue(json, keys);
        if(raw == null) return false;
        if(raw instanceof Boolean) return (Boolean) raw;
        if(raw instanceof Number) return ((Number) raw).intValue() != 0;
        if(raw instanceof String){
            String value = ((String) raw).trim();
            return value.equalsIgnoreCase("true") || value.equals("1") || value.equalsIgnoreCase("yes");
        }
        return false;
    }

    /**
     * Returns the raw value of the first key that is present and not null. JSONObject.NULL and the
     * text "null" in any letter case are both skipped, because their string form is "null". Empty
     * strings are returned, not skipped.
     */
    private static Object firstJsonValue(JSONObject json, String... keys){
        if(json == null || keys == null) return null;
        for(String key : keys){
            if(key == null || key.isEmpty()) continue;
            if(!json.has(key)) continue;
            Object value = json.opt(key);
            if(value == null) continue;
            String text = String.valueOf(value).trim();
            if("null".equalsIgnoreCase(text)) continue;
            return value;
        }
        return null;
    }

    /**
     * Reads a localised text through Tpv.activity when one exists. It falls back to the given
     * Spanish text when there is no activity or the lookup fails.
     */
    private static String getSimpleTicketResourceString(int resId, String fallback){
        try{
            if(Tpv.activity != null){
                return Tpv.activity.getResources().getString(resId);
            }
        }catch(Exception ignored){
        }
        return fallback;
    }

    /**
     * Company name from the payload keys in order, then Globals.veriFactuLocalName when it is not
     * blank, then Globals.veriFactuName, or empty when that is null.
     */
    private static String getSimpleTicketCompanyName(JSONObject producto){
        String companyName = getFirstAvailableValue(producto, "veriFactuLocalName", "veriFactuName", "companyName", "businessName");
        if(!companyName.isEmpty()){
            return companyName.trim();
        }
        if(Globals.veriFactuLocalName != null && !Globals.veriFactuLocalName.trim().isEmpty()){
            return Globals.veriFactuLocalName.trim();
        }
        return Globals.veriFactuName == null ? "" : Globals.veriFactuName.trim();
    }

    /**
     * Builds the public document link from the real server URL, the menu identifier and the
     * trimmed document id. A blank id gives an empty string, which getSimpleTicketToPrint turns
     * into the no-document text.
     */
    public static String getDocumentWebUrl(String documentUid){
        if(documentUid == null || documentUid.trim().isEmpty()) return "";
        return Globals.virtuaposRealServerUrl + "/uids?a=" + Globals.vmenu_string + "&u=" + documentUid.trim();
    }

    /**
     * For v5 payloads the nested document NIF wins, then the payload keys in order, and finally
     * the configured Globals.veriFactuNif.
     */
    private static String getSimpleTicketCompanyNif(JSONObject producto){
        String nif = getFirstV5DocumentValue(producto, "verifactu_nif");
        if(!nif.isEmpty()){
            return nif.trim();
        }
        nif = getFirstAvailableValue(producto, "veriFactuNif", "companyNif", "companyCif", "nif", "cif");
        if(!nif.isEmpty()){
            return nif.trim();
        }
        return Globals.veriFactuNif == null ? "" : Globals.veriFactuNif.trim();
    }

    /**
     * Name lookup order is the v5 document fields, then the top-level names, then the fallback.
     * getSimpleTicketToPrint passes the QR identifier as that fallback, so a payload without names
     * prints the identifier after "Doc:".
     */
    private static String getSimpleTicketDocumentName(JSONObject producto, String fallbackDocumentName){
        String name = getFirstV5DocumentValue(producto, "document_name", "verifactu_document_name");
        if(!name.isEmpty()){
            return name;
        }
        name = getFirstAvailableValue(producto, "veriFactuDocumentName", "documentName");
        if(!name.isEmpty()){
            return name;
        }
        if(fallbackDocumentName == null){
            return "";
        }
        return fallbackDocumentName.trim();
    }

    /**
     * Total lookup order is the v5 document fields, then v5 "totals.total", then the top-level
     * veriFactuTotal or total. Values are printed as they arrive, without reformatting.
     */
    private static String getSimpleTicketDocumentTotal(JSONObject producto){
        String total = getFirstV5DocumentValue(producto, "verifactu_total", "total");
        if(!total.isEmpty()){
            return total.trim();
        }
        if(isCloudV5SaleCloseJson(producto)){
            JSONObject totals = producto.optJSONObject("totals");
            total = getFirstAvailableValue(totals, "total");
            if(!total.isEmpty()){
                return total.trim();
            }
        }
        total = getFirstAvailableValue(producto, "veriFactuTotal", "total");
        return total == null ? "" : total.trim();
    }

    /**
     * Returns the first date found, trying the top-level keys before the v5 document keys.
     * formatSimpleTicketDate returns its input unchanged when no pattern fits, so the first
     * non-empty key ends the search even when its text is not a recognised date.
     */
    private static String getSimpleTicketDocumentDate(JSONObject producto){
        String[] keys = new String[]{
                "local_date_time",
                "end_local_date_time",
                "localDateTime",
                "endLocalDateTime",
                "veriFactuIsoDate",
                "veriFactuDate"
        };
        for(String key : keys){
            String value = getFirstAvailableValue(producto, key);
            String formatted = formatSimpleTicketDate(value);
            if(!formatted.isEmpty()){
                return formatted;
            }
        }
        keys = new String[]{
                "verifactu_iso_date",
                "verifactu_date"
        };
        for(String key : keys){
            String value = getFirstV5DocumentValue(producto, key);
            String formatted = formatSimpleTicketDate(value);
            if(!formatted.isEmpty()){
                return formatted;
            }
        }
        return "";
    }

    /**
     * Only v5 payloads are searched. Other shapes return empty, so the callers move on to their
     * top-level keys.
     */
    private static String getFirstV5DocumentValue(JSONObject producto, String... keys){
        if(!isCloudV5SaleCloseJson(producto)) return "";
        JSONObject document = producto.optJSONObject("document");
        return getFirstAvailableValue(document, keys);
    }

    /**
     * optString turns numbers and booleans into text. Blank values and the text "null" are
     * skipped, and the first remaining value is returned trimmed.
     */
    private static String getFirstAvailableValue(JSONObject producto, String... keys){
        if(producto == null || keys == null) return "";
        for(String key : keys){
            if(key == null || key.isEmpty()) continue;
            String value = producto.optString(key, "").trim();
            if(value.isEmpty() || "null".equalsIgnoreCase(value)) continue;
            return value;
        }
        return "";
    }

    /**
     * Tries each input pattern in order with strict parsing and prints the first match in the
     * short output form. Full date-times become "yy/MM/dd HH:mm", and "dd-MM-yyyy" dates become
     * "yy/MM/dd". Text that fits no pattern is returned trimmed but otherwise unchanged.
     */
    private static String formatSimpleTicketDate(String raw){
        if(raw == null) return "";
        String value = raw.trim();
        if(value.isEmpty()) return "";

        String[][] formats = new String[][]{
                {"yyyy-MM-dd HH:mm:ss", "yy/MM/dd HH:mm"},
                {"yyyy-MM-dd HH:mm", "yy/MM/dd HH:mm"},
                {"yyyy-MM-dd'T'HH:mm:ssZ", "yy/MM/dd HH:mm"},
                {"yyyy-MM-dd'T'HH:mm:ssXXX", "yy/MM/dd HH:mm"},
                {"dd-MM-yyyy", "yy/MM/dd"}
        };

        for(String[] format : formats){
            try{
                // A new formatter for each attempt avoids sharing SimpleDateFormat, which is not
                // thread-safe. The device locale is used for both parsing and output.
                SimpleDateFormat input = new SimpleDateFormat(format[0], Locale.getDefault());
                input.setLenient(false);
                // DateFormat.parse(String) may stop before the end of the text, so trailing parts
                // such as fractions of a second do not prevent a match.
                Date date = input.parse(value);
                if(date != null){
                    return new SimpleDateFormat(format[1], Locale.getDefault()).format(date);
                }
            }catch(ParseException ignored){
            }
        }
        return value;
    }

    /**
     * Punto central para pedir datos de mesa.
     *
     * La lectura depende del modo elegido:
     * - normal/cloud usa el contrato V5 configurado para cloud.
     * - local usa el contrato legacy que expone Windows.
     */
    public static void serverGetTableData(Activity act, AsyncResponse asyncResponse, SellData sellData){
        // Cloud mode can still end up sending the legacy request when no v5 table endpoint is
        // configured.
        if(Globals.versionCloudConnected){
            serverGetTableDataCloudV5(act, asyncResponse, sellData);
        }else{
            serverGetTableDataLegacy(act, asyncResponse, sellData);
        }
    }

    /**
     * Builds the v5 table request {schema, table:{number, subtype}}, lets local table sync
     * decorate it, and sends it as process "mesa" through sendAsyncUrlDataToSystem. A local
     * primary copy may therefore answer without any network request.
     */
    private static void serverGetTableDataCloudV5(Activity act, AsyncResponse asyncResponse, SellData sellData){
        // A missing or blank v5 table endpoint is logged, and the legacy request is used instead.
        if(Globals.serverApiCloudV5TableGet == null || Globals.serverApiCloudV5TableGet.trim().equals("")){
            AppLog.e(TAG, "GET_TABLE_V5_ENDPOINT_MISSING mesa=" + sellData.getVenta_mesa_numero() + " -> fallback legacy");
            serverGetTableDataLegacy(act, asyncResponse, sellData);
            return;
        }

        JSONObject request = new JSONObject();
        try {
            JSONObject table = new JSONObject();
            // The table number is sent as an integer parsed with MathFunctions.parseInt, whereas
            // the legacy request sends it as text.
            table.put("number", MathFunctions.parseInt(sellData.getVenta_mesa_numero()));
            table.put("subtype", sellData.getVenta_mesa_subtipo());
            request.put("schema", "virtuapos.cloud.table.v5");
            request.put("table", table);

            String endpoint = Globals.serverUrl + Globals.serverApiCloudV5TableGet;
            // The role is used for the log lines built here.
            boolean localPrimary = TableLocalSyncManager.isLocalPrimary(act);
            String route = localPrimary ? "local_primary" : "local_then_cloud";
            TableLocalSyncManager.logTableProcess("peticion_datos_mesa mesa=" + sellData.getVenta_mesa_numero() + " rol=" + (localPrimary ? "principal" : "secundario") + " contrato=cloud_v5 fuente=" + (localPrimary ? "copia_local_del_principal" : "principal_local_o_cloud"));
            request = TableLocalSyncManager.decorateGetTableRequest(act, sellData, request);
            AppLog.d(TAG, "GET_TABLE_REQUEST_PREPARED route=" + route + " mesa=" + sellData.getVenta_mesa_numero() + " subtipo=" + sellData.getVenta_mesa_subtipo() + " role=" + tableSyncRole(act) + " versionCloud=true endpoint=" + endpoint);
            sendAsyncUrlDataToSystem(act,asyncResponse,endpoint,request,"mesa",act.getResources().getString(R.string.getTableData),true,true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logged after the try block, so the request is logged even when building it failed part
        // way.
        AppLog.d(TAG,"json enviado al tpv:"+request.toString());
    }

    /**
     * Legacy request for the local server: function and subfunction "mesa", table number and
     * subtype as text, and the active-table flag as converted by MathFunctions.Bool_to_Str.
     */
    private static void serverGetTableDataLegacy(Activity act, AsyncResponse asyncResponse, SellData sellData){
        JSONObject request = new JSONObject();
        try {
            request.put("funcion", "mesa");
            request.put("funcion2", "mesa");
            request.put("mesa_numero", sellData.getVenta_mesa_numero());
            request.put("mesa_subtipo", String.valueOf(sellData.getVenta_mesa_subtipo()));
            request.put("mesa_activa", MathFunctions.Bool_to_Str(sellData.isVenta_mesa()));
            String endpoint = Globals.serverUrl+ Globals.serverApiGetSellData;
            TableLocalSyncManager.logTableProcess("peticion_datos_mesa mesa=" + sellData.getVenta_mesa_numero() + " contrato=legacy destino=servidor_windows");
            request = TableLocalSyncManager.decorateGetTableRequest(act, sellData, request);
            AppLog.d(TAG, "GET_TABLE_REQUEST_PREPARED route=local mesa=" + sellData.getVenta_mesa_numero() + " subtipo=" + sellData.getVenta_mesa_subtipo() + " role=" + tableSyncRole(act) + " versionCloud=" + Globals.versionCloudConnected + " endpoint=" + endpoint);
            sendAsyncUrlDataToSystem(act,asyncResponse,endpoint,request,"mesa",act.getResources().getString(R.string.getTableData),true,true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AppLog.d(TAG,"json enviado al tpv:"+request.toString());
    }

    /**
     * Log label: "normal" when local table sync is off, otherwise the primary or secondary role.
     */
    private static String tableSyncRole(Activity act){
        if(!TableLocalSyncManager.isEnabled(act)) return "normal";
        return TableLocalSyncManager.isLocalPrimary(act) ? "principal" : "secundario";
    }

    /**
     * Convenience overload that reports the move status source as "origin".
     */
    public static void serverSetTableData(Activity act, AsyncResponse asyncResponse, SellData sellData, boolean printPreTicket, String sendMesaDestino) {
        serverSetTableData(act, asyncResponse, sellData, printPreTicket, sendMesaDestino, "origin");
    }

    /**
     * Sends the current table state, and the order of steps matters. The printing hooks run first.
     * The pro-forma flag is set before the JSON is built, so the payload carries it. Legacy fields
     * are added only when the v5 payload endpoint is not used. Local table sync adjusts the
     * snapshot before the request is sent under the process name "ventacuenta" for a pre-ticket or
     * "ventadatos" otherwise.
     */
    public static void serverSetTableData(Activity act, AsyncResponse asyncResponse, SellData sellData, boolean printPreTicket, String sendMesaDestino, String tableMoveStatusSource) {
        ImpRouterManager.markCommandsProcessedWhenPrintingDisabled(act, sellData);
        // With local table sync active, the cloud pre-send hook for table sales is skipped and
        // only logged.
        if(TableLocalSyncManager.isEnabled(act) && sellData != null && sellData.isVenta_mesa()){
            AppLog.d(TAG, "IMPROUTER_TABLE_LEGACY_SKIP reason=local_table_sync_hybrid mesa=" + sellData.getVenta_mesa_numero());
        }else{
            ImpRouterManager.beforeTableCloudSend(act, sellData);
        }
        // The v5 payload endpoint is used only for table sales in cloud mode with that endpoint
        // configured; tableEndpointForSetData repeats the same test when it chooses the URL.
        boolean useCloudV5TablePayloadsEndpoint = Globals.versionCloudConnected
                && sellData != null
                && sellData.isVenta_mesa()
                && Globals.serverApiCloudV5TablePayloads != null
                && !Globals.serverApiCloudV5TablePayloads.equals("");
        // A pre-ticket request marks the sale as pro-forma locally before the payload is
        // serialised.
        if(printPreTicket && sellData != null && sellData.isVenta_mesa()){
            sellData.setVenta_mesa_proforma(true);
            AppLog.d(TAG, "TABLE_PROFORMA_STATE_SET_LOCAL mesa=" + sellData.getVenta_mesa_numero());
        }
        JSONObject json = useCloudV5TablePayloadsEndpoint
                ? sellData.getJsonV5SellTable(Prefs.get(act),true)
                : sellData.getJsonSell(Prefs.get(act),true);
        AppLog.d(TAG, "CLOUD_V5_MODEL_TABLE_JSON enabled=" + useCloudV5TablePayloadsEndpoint + " mesa=" + (sellData == null ? "" : sellData.getVenta_mesa_numero()));

        //Añadimos el proceso a la función
        try {
            // In local mode "funcion" is set to "mesa" here and then replaced by the process name
            // below, so only "funcion2" keeps "mesa".
            if(!Globals.versionCloudConnected && !useCloudV5TablePayloadsEndpoint) {
                json.put("funcion", "mesa");
                json.put("funcion2", "mesa");
            }

            String processName;
            if(printPreTicket){
                processName = "ventacuenta";
            }else{
                processName = "ventadatos";
            }
            // v5 table payloads do not get the legacy function, destination-table or active flags.
            if(!useCloudV5TablePayloadsEndpoint) {
                json.put("funcion", processName);
                json.put("mesa_destino", sendMesaDestino);
                json.put("mesa_activa", MathFunctions.Bool_to_Str(sellData.isVenta_mesa()));
            }
            // Both sync steps return a possibly different object, so their results replace json.
            json = TableLocalSyncManager.prepareOutgoingTableSnapshot(act, sellData, json, sendMesaDestino, tableMoveStatusSource);
            json = TableLocalSyncManager.stampCloudV5TableMoveForDirectCloud(act, sellData, json, sendMesaDestino);
            // Because of the short-circuit, the local pre-ticket handler runs only for pre-ticket
            // requests; its result is shown in the debug dialog.
            boolean localPreticketHandled = printPreTicket && ImpRouterLocalDocumentManager.handleBeforePreticketCloudSend(act, sellData, json);
            showDevelopmentDebugDialog(
                    act,
                    "serverSetTableData",
                    "OJO: este flujo envia datos de mesa, no cierre de venta.\n"
                            + "processName=" + processName + "\n"
                            + "json.funcion=" + json.optString("funcion", "") + "\n"
                            + "json.funcion2=" + json.optString("funcion2", "") + "\n"
                            + "uniqueID=" + sellData.getuniqueID() + "\n"
                            + "printPreTicket=" + printPreTicket + "\n"
                            + "localPreticketHandled=" + localPreticketHandled + "\n"
                            + "skipServerPrint=" + json.optString("improuter_skip_server_print", "") + "\n"
                            + "sendToTable=" + sendMesaDestino + "\n"
                            + "tableMoveStatusSource=" + tableMoveStatusSource + "\n"
                            + "versionCloudConnected=" + Globals.versionCloudConnected + "\n"
                            + "isMesa=" + sellData.isVenta_mesa() + "\n"
                            + "mesa_activa=" + json.optString("mesa_activa", "") + "\n"
                            + "endpoint=" + tableEndpointForSetData(act, useCloudV5TablePayloadsEndpoint) + "\n"
                            + "jsonLen=" + json.toString().length()
            );
            // The reply is delivered to the delegate under processName.
            sendAsyncUrlDataToSystem(act,asyncResponse,tableEndpointForSetData(act, useCloudV5TablePayloadsEndpoint),json,processName,act.getResources().getString(R.string.setTableData),true,true,0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Logged after the try block, including when a JSON error interrupted the send.
        AppLog.d(TAG,"json enviado al tpv:"+json.toString());
    }

    /**
     * Si la versión cloud tiene configurado el endpoint V5 de payloads de mesa,
     * las escrituras de mesa van a ese endpoint; si no, al endpoint legacy.
     */
    private static String tableEndpointForSetData(Activity act, boolean cloudV5Table){
        // Returns the v5 payload URL only when the caller chose it and cloud mode and the endpoint
        // still hold; otherwise it returns the legacy set-data URL.
        if(cloudV5Table && Globals.versionCloudConnected
                && Globals.serverApiCloudV5TablePayloads != null
                && !Globals.serverApiCloudV5TablePayloads.equals("")){
            return Globals.serverUrl + Globals.serverApiCloudV5TablePayloads;
        }
        return Globals.serverUrl + Globals.serverApiSetSellData;
    }

    // This file is an excerpt of the GlobalProcess class. It holds the code that prints and sends
    // sales, including the cloud v5 print path, the background queue and the screen ticket helpers.
    // Members used here but declared in other parts of the class:
    //   public static boolean isCloudV5SaleCloseJson(JSONObject object)
    //   public static String saleCloseUrl()
    //   public static String saleCloseApiMode()
    //   public static void showDevelopmentDebugDialog(Activity activity, String title, String message)
    //   public static void sendAsyncUrlDataToSystem(Activity activity, AsyncResponse response, String s, JSONObject object, String s1, String s2, Boolean b, Boolean b1, Integer integer)
    //   public static void sendSellErrorOptions(Activity activity, AsyncResponse delegate)
    //   public static String getSimpleTicketToPrint(String s, JSONObject object)
    //   private static String getSimpleTicketToPrint(String s, JSONObject object, boolean z)
    //   private static void getDocumentVisualNumber(Activity activity, AsyncResponse response, boolean selectingAlbaran)
    //   public static boolean documentsPrintingEnabled(Activity activity)
	private static boolean handleCloudV5SalePrintBeforeBackground(Activity activity, SellData sellData, JSONObject jsonData, boolean improuterAlreadyHandled)
	{
		// Returns true when the sale's document has already been produced locally, which makes
		// sendSellToServer mark the payload and send it in the background. A document already
		// printed by the router counts as handled. Otherwise only v5 payloads qualify. Screen mode
		// shows the ticket with lines; with printing enabled, print mode "5" or "6" and a printer
		// selected, the QR web ticket is printed. Every other case, and any exception, returns
		// false.
		if (improuterAlreadyHandled)
		{
			return true;
		}
		if (activity == null || sellData == null || !isCloudV5SaleCloseJson(jsonData))
		{
			return false;
		}
		String uniqueID = sellData.getuniqueID();
		// Screen mode is checked before the printing switch and shows the ticket with sale lines.
		if (Tpv.isDocumentsToScreenActive())
		{
			String ticketToPrint = getSimpleTicketToPrint(uniqueID, jsonData, true);
			sendPrintToScreen(activity, ticketToPrint, "Total en pantalla", true, false, uniqueID);
			AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print mode=forced_screen uniqueID=" + uniqueID + " len=" + ticketToPrint.length());
			return true;
		}
		if (!documentsPrintingEnabled(activity))
		{
			return false;
		}
		String how = Globals.preferencesHowToPrint == null ? "" : Globals.preferencesHowToPrint.trim();
		try
		{
			// Only print modes "5" and "6" print the QR ticket locally; other modes leave printing
			// to the server reply.
			if (!"5".equals(how) && !"6".equals(how))
			{
				return false;
			}
			// Without a configured printer, printing is left to the server path.
			if (!Tpv.hasConfiguredPrinterSelected())
			{
				AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print skip mode=web_qr reason=no_printer uniqueID=" + uniqueID);
				return false;
			}
			boolean includeLines = "6".equals(how);
			String ticketToPrint = getSimpleTicketToPrint(uniqueID, jsonData, includeLines);
			// Where-to-print "4" routes the ticket through the router's totals printer, and the
			// result depends on whether that printer accepted it.
			if ("4".equals(Globals.preferencesWhereToPrint))
			{
				boolean printedToTotals = ImpRouterLocalDocumentManager.printDollarTextToTotalsPrinter(activity, ticketToPrint, sellData, false);
				AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print mode=web_qr_improuter uniqueID=" + uniqueID + " accepted=" + printedToTotals + " includeLines=" + includeLines);
				return printedToTotals;
			}
			// Otherwise the configured number of copies goes to the selected printer, and the
			// ticket counts as handled.
			Tpv.sendConfiguredTicketCopiesToPrinter(ticketToPrint);
			AppLog.d(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print mode=web_qr uniqueID=" + uniqueID + " includeLines=" + includeLines + " len=" + ticketToPrint.length());
			return true;
		}
		catch (Exception ex)
		{
			AppLog.e(TAG, "PRINT_FLOW:SENDING:cloud_v5_local_print error uniqueID=" + uniqueID + " how=" + how, ex);
			return false;
		}
	}

	/**
	 * Puts a sale into the background queue and, when asked, prints the simple QR ticket after the
	 * sale has been stored. If the queue refuses the sale, the local-print marker is removed again
	 * and the sale is sent directly, with visibility and reconnect options derived from the
	 * pending and background flags.
	 */
	private static void queueSellToBackground(final Activity activity, final AsyncResponse delegate, final SellData sellData, final JSONObject jsonData, boolean printSimpleWebTicketFirst, boolean pendingTicketsDetected)
		throws JSONException
	{
		final String uniqueID = sellData.getuniqueID();
		final String last_print_string;
		// The marker is written before serialising, so the queued copy records that the QR ticket
		// was printed locally.
		if (printSimpleWebTicketFirst)
		{
			jsonData.put("_local_web_qr_printed", true);
		}
		last_print_string = jsonData.toString();
		AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store attempt uniqueID=" + uniqueID + " pendingDetected=" + pendingTicketsDetected + " jsonLen=" + last_print_string.length());
		AppLog.d(TAG, "json enviar_venta_al_servidor: BACK GROUND?" + last_print_string);
		showDevelopmentDebugDialog(activity, "queueSellToBackground ATTEMPT",
			"uniqueID=" + uniqueID +
			"\npendingTicketsDetected=" + pendingTicketsDetected +
			"\nprintSimpleWebTicketFirst=" + printSimpleWebTicketFirst +
			"\njson.funcion=" + jsonData.optString("funcion", "") +
			"\njson.funcion2=" + jsonData.optString("funcion2", "") +
			"\njson.backgroundSkipReprint=" + jsonData.optString("_local_web_qr_printed", "") +
			"\nversionCloudConnected=" + Globals.versionCloudConnected +
			"\nsendBack=" + Globals.send_back +
			"\nsendBackTemporal=" + Globals.send_back_temporal +
			"\nendpointMode=" + saleCloseApiMode() +
			"\nendpoint=" + saleCloseUrl() +
			"\njsonLen=" + last_print_string.length());


		// The queue key is the sale's uniqueID, and the stored text is the serialised payload.
		boolean guardado_en_cola = Globals.saveSellToSendInBackground(uniqueID,last_print_string);
		if (guardado_en_cola)
		{
			AppLog.d(TAG, "json enviar_venta_al_servidor: BACK GROUND? OK");
			AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store ok uniqueID=" + uniqueID + " pendingDetected=" + pendingTicketsDetected);
			// A queued sale turns on the background sender, as pending tickets do in MainActivity.
			Globals.send_back_temporal = true;
			// The local table is closed only after the sale has been queued.
			if (TableLocalSyncManager.closeTableAfterSale(activity, jsonData, false))
			{
				AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store closedLocalTable uniqueID=" + uniqueID + " endpointMode=" + saleCloseApiMode());
			}
			showDevelopmentDebugDialog(activity, "queueSellToBackground OK",
				"Guardado en cola background." +
				"\nuniqueID=" + uniqueID +
				"\npendingTicketsDetected=" + pendingTicketsDetected +
				"\njson.funcion=" + jsonData.optString("funcion", "") +
				"\njsonLen=" + last_print_string.length());
			if (printSimpleWebTicketFirst)
			{
				// The public overload is used, so sale lines are included only in print mode "6".
				String simpleWebTicket = GlobalProcess.getSimpleTicketToPrint(uniqueID, jsonData);
				// When printing goes to where-to-print "2" and the sale has authorised card
				// payments, the ticket is delayed by 800 ms on the main thread; otherwise it
				// prints at once.
				boolean delayImmediatePrint = "2".equals(Globals.preferencesWhereToPrint) && sellData.existen_pagos_tarjeta_aut();
				AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background immediatePrint uniqueID=" + uniqueID + " len=" + simpleWebTicket.length() + " delayPaymentPrint=" + delayImmediatePrint + " pendingDetected=" + pendingTicketsDetected);
				if (delayImmediatePrint)
				{
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background immediatePrintScheduled uniqueID=" + uniqueID + " delayMs=800");
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background delayedImmediatePrint uniqueID=" + uniqueID + " len=" + simpleWebTicket.length());
							Tpv.sendConfiguredTicketCopiesToPrinter(simpleWebTicket);
						}
					}, 800);
				}
				else
				{
					Tpv.sendConfiguredTicketCopiesToPrinter(simpleWebTicket);
				}
			}
		}
		else
		{
			//si no lo guarda, que lo envie ahora
			{
				AppLog.d(TAG, "json enviar_venta_al_servidor: BACK GROUND? ERROR, lo envio ahora!");
				AppLog.d(TAG, "PRINT_FLOW:SENDING:background_queue_store saveFail uniqueID=" + uniqueID + " pendingDetected=" + pendingTicketsDetected);
				showDevelopmentDebugDialog(activity, "queueSellToBackground SAVE_FAIL",
					"No se ha podido guardar en cola, se enviara directo." +
					"\nuniqueID=" + uniqueID +
					"\npendingTicketsDetected=" + pendingTicketsDetected +
					"\njson.funcion=" + jsonData.optString("funcion", "") +
					"\njsonLen=" + last_print_string.length());
			if (printSimpleWebTicketFirst)
			{
				// The QR ticket is printed only after a successful save, so nothing was printed in
				// this branch and the marker is removed.
				jsonData.remove("_local_web_qr_printed");
			}
			AppLog.d(TAG, "sendSellToServer Se envia directo!!!:");
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer branch=directAfterBackgroundSaveFail uniqueID=" + uniqueID);
			// The send is silent when pending tickets were found or background sending is on, and
			// the task description then becomes "background".
			boolean hideSendStatus = pendingTicketsDetected || Globals.send_back;
			String capturePhoto = hideSendStatus ? "background" : activity.getResources().getString(R.string.sendSellData);
			boolean showStatus = !hideSendStatus;
			// A reconnect prompt is offered only in local mode, and only when the send is visible.
			boolean askReconnect = !Globals.versionCloudConnected && !hideSendStatus;
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer directAfterBackgroundSaveFail hideSendStatus=" + hideSendStatus + " sendBack=" + Globals.send_back + " pendingBackground=" + pendingTicketsDetected + " visibleConnection=" + showStatus);
			showDevelopmentDebugDialog(activity, "sendSellToServer SAVE_FAIL_DIRECT",
				"Fallback directo despues de fallar la cola." +
				"\nuniqueID=" + uniqueID +
				"\nprocessName=venta" +
				"\njson.funcion=" + jsonData.optString("funcion", "") +
				"\nhideSendStatus=" + hideSendStatus +
				"\nvisibleConnection=" + showStatus +
				"\naskToReconnect=" + askReconnect +
				"\nendpointMode=" + saleCloseApiMode() +
				"\nendpoint=" + saleCloseUrl());
			sendAsyncUrlDataToSystem(activity,
				delegate,
				saleCloseUrl(),
				jsonData,
				"venta",
				capturePhoto,
				showStatus,
				askReconnect,
				0);
			}
		}
	}


	/**
	 * Closes a sale on the server. It builds the payload (a v5 close in cloud mode, a legacy sale
	 * otherwise), lets local printing run first, and then chooses between the background queue and
	 * a direct send. Print mode "2", disabled document printing, the is_send_back argument,
	 * Globals.send_back, pending cloud tickets and a local print all push the sale towards the
	 * queue. Table sales can be queued only when the payload is a v5 close.
	 */
	public static void sendSellToServer(final Activity activity, final AsyncResponse delegate, final SellData sellObjData,boolean is_send_back)
	{
		AppLog.d(TAG, "sendSellToServer enviar_y cerrar_venta_al_servidor:");
		// The router hook runs before the payload is built.
		ImpRouterManager.beforeSaleCloudSend(activity, sellObjData);
		SharedPreferences preferences= Prefs.get(activity);
		final JSONObject jsonData;
		final JSONObject jsonDataBackup;
		if (Globals.versionCloudConnected)
		{
			// In cloud mode the payload is the v5 close document; a null result stops the method
			// further down, before anything is sent.
			jsonData = sellObjData.getJsonV5SellClose(preferences, false, activity);
			jsonDataBackup = null;
		}
		else
		{
			jsonData = sellObjData.getJsonSell(preferences, false);
			jsonDataBackup = jsonData;
		}
		// The router's own sale hook runs first, and its result is passed in, so a sale the router
		// has already printed is treated as handled without printing the QR ticket again.
		final boolean cloudV5LocalPrintHandled = handleCloudV5SalePrintBeforeBackground(activity, sellObjData, jsonData, ImpRouterLocalDocumentManager.handleBeforeSaleCloudSend(activity, sellObjData, jsonData));
		if (cloudV5LocalPrintHandled && jsonData != null)
		{
			try
			{
				// These flags tell the server not to print, and they make
				// processJsonSellResponseToPrint skip the print data in the reply.
				jsonData.put("_local_web_qr_printed", true);
				jsonData.put("improuter_skip_server_print", true);
				jsonData.put("improuter_local_document_printed", true);
				jsonData.put("improuter_local_document_type", "sale");
				if (jsonDataBackup != null && jsonDataBackup != jsonData)
				{
					jsonDataBackup.put("_local_web_qr_printed", true);
					jsonDataBackup.put("improuter_skip_server_print", true);
					jsonDataBackup.put("improuter_local_document_printed", true);
					jsonDataBackup.put("improuter_local_document_type", "sale");
				}
			}
			catch (JSONException ex)
			{
				AppLog.e(TAG, "PRINT_FLOW:SENDING:cannot mark local document printed", ex);
			}
		}
		AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer enter uniqueID=" + sellObjData.getuniqueID() + " temporalArg=" + is_send_back + " how=" + Globals.preferencesHowToPrint + " where=" + Globals.preferencesWhereToPrint + " sendBack=" + Globals.send_back + " sendBackTemporal=" + Globals.send_back_temporal + " cloudConnected=" + Globals.versionCloudConnected + " isMesa=" + sellObjData.isVenta_mesa());
		showDevelopmentDebugDialog(activity, "sendSellToServer ENTER",
			"uniqueID=" + sellObjData.getuniqueID() +
			"\ntemporalArgInicial=" + is_send_back +
			"\nhowToPrint=" + Globals.preferencesHowToPrint +
			"\nwhereToPrint=" + Globals.preferencesWhereToPrint +
			"\nsendBack=" + Globals.send_back +
			"\nsendBackTemporal=" + Globals.send_back_temporal +
			"\nversionCloudConnected=" + Globals.versionCloudConnected +
			"\nisConnectedToWebCloud=" + Globals.isConnectedToWebCloud +
			"\nisMesa=" + sellObjData.isVenta_mesa() +
			"\njson.funcion.inicial=" + (jsonData != null ? jsonData.optString("funcion", "") : "jsonData=null") +
			"\njsonLen=" + (jsonData != null ? jsonData.toString().length() : 0) +
			"\nendpointMode=" + saleCloseApiMode() +
			"\nendpoint=" + saleCloseUrl());
		boolean temporal_pending_tickets = false;
		// Print mode "2" forces background sending and counts as having pending tickets.
		if (Globals.preferencesHowToPrint.equals("2"))
		{
			is_send_back =true;
			//si imprime no => por narices en segundo plano!
			Globals.send_back_temporal =true;
			temporal_pending_tickets = true;
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer forceBackground reason=no_print uniqueID=" + sellObjData.getuniqueID());
		}
		// With document printing switched off, the sale is also forced into the background.
		if (!documentsPrintingEnabled(activity))
		{
			is_send_back =true;
			Globals.send_back_temporal =true;
			temporal_pending_tickets = true;
			AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer documentsDisabled uniqueID=" + sellObjData.getuniqueID());
		}
		boolean temporal_sendBackGround =false;
		if (is_send_back == true)
		{
			AppLog.d(TAG, "sendSellToServer temporal en background!:");
			temporal_sendBackGround = true;
			Globals.send_back_temporal=true;
		}
		// Persistent background mode overrides the argument.
		if (Globals.send_back ==true)
			temporal_sendBackGround = Globals.send_back ;

		// A missing payload ends the method here, after the background flags above may already
		// have been changed.
		if (jsonData == null) {
			return;
		}
		final boolean hasGeneradoVale = sellObjData.isGenerar_Vale();
		try {
			// A voucher is marked as "voucher": true in cloud payloads and as "vale": "ok" in
			// legacy ones.
			if (hasGeneradoVale)
			{
				if(Globals.versionCloudConnected)
				{
					jsonData.put("voucher", true);
				}
				else
				{
					jsonData.put("vale", "ok");
				}
			}
			// Cloud payloads are marked as a sale close; legacy payloads get the function "venta".
			if(Globals.versionCloudConnected)
			{
				jsonData.put("function_name", "sale_close");
				jsonData.put("sale_close", true);
			}
			else
			{
				jsonData.put("funcion", "venta");
			}
			showDevelopmentDebugDialog(activity, "sendSellToServer JSON_PRE_BRANCH",
				"Antes de decidir background/direct." +
				"\nuniqueID=" + sellObjData.getuniqueID() +
				"\njson.funcion=" + jsonData.optString("funcion", "") +
				"\njson.function_name=" + jsonData.optString("function_name", "") +
				"\njson.schema=" + jsonData.optString("schema", "") +
				"\ntemporalSendBackGround=" + temporal_sendBackGround +
				"\ntemporalPendingTickets=" + temporal_pending_tickets +
				"\nsendBack=" + Globals.send_back +
				"\nsendBackTemporal=" + Globals.send_back_temporal +
				"\nversionCloudConnected=" + Globals.versionCloudConnected +
				"\nisMesa=" + sellObjData.isVenta_mesa());
				long previousPendings = 0;
				//only check if we connected to our cloud!
				if(Globals.versionCloudConnected) {
					// A positive count of queued sales marks this sale as pending, which sends it
					// to the queue branch below.
					previousPendings = Globals.get_tickets_pendientes();

					if (previousPendings > 0)
					{
						AppLog.d(TAG, "sendSellToServer temporal por tickets pendientes! background!:");
						AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer pendingTickets uniqueID=" + sellObjData.getuniqueID() + " pendingCount=" + previousPendings + " sendBack=" + Globals.send_back + " temporalBackground=" + temporal_sendBackGround);
						temporal_pending_tickets = true;
					}
				}
				// A locally handled document forces the queue branch, provided the sale is allowed
				// into the queue.
				if (cloudV5LocalPrintHandled)
				{
					temporal_sendBackGround = true;
					temporal_pending_tickets = true;
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer localDocumentHandled uniqueID=" + sellObjData.getuniqueID() + " forceBackground=true isMesa=" + sellObjData.isVenta_mesa());
				}
				//las ventas de mesa solo pueden ir a la cola background si son un cierre de venta cloud v5
				boolean puedo_enviar_en_background = true;
				if(sellObjData.isVenta_mesa() && !isCloudV5SaleCloseJson(jsonData)){
					puedo_enviar_en_background = false;
				}

				if ((temporal_pending_tickets == true || temporal_sendBackGround == true) && puedo_enviar_en_background==true)
				{
					AppLog.d(TAG, "sendSellToServer Se envia al temporal!!:");
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer branch=background uniqueID=" + sellObjData.getuniqueID() + " pendingBackground=" + temporal_pending_tickets + " temporalBackground=" + temporal_sendBackGround + " canQueueSaleInBackground=" + puedo_enviar_en_background);
					showDevelopmentDebugDialog(activity, "sendSellToServer BRANCH_BACKGROUND",
						"Se guarda/envia por cola background." +
						"\nuniqueID=" + sellObjData.getuniqueID() +
						"\nprocessName=venta" +
						"\njson.funcion=" + jsonData.optString("funcion", "") +
						"\ntemporalPendingTickets=" + temporal_pending_tickets +
						"\ntemporalSendBackGround=" + temporal_sendBackGround +
						"\npendingTicketsCount=" + previousPendings +
						"\nsendBack=" + Globals.send_back +
						"\nsendBackTemporal=" + Globals.send_back_temporal +
						"\nisMesa=" + sellObjData.isVenta_mesa() +
						"\ncanQueueSaleInBackground=" + puedo_enviar_en_background +
						"\nendpointMode=" + saleCloseApiMode() +
						"\nendpoint=" + saleCloseUrl());

					// The QR ticket is printed after queuing only when local printing has not
					// already happened and the print mode is "5" or "6".
					final boolean temporal_pending_ticket_simple_web_qr = !cloudV5LocalPrintHandled
						&& (Globals.preferencesHowToPrint.equals("5") || Globals.preferencesHowToPrint.equals("6"));
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer background printSimpleWebTicketFirst=" + temporal_pending_ticket_simple_web_qr + " uniqueID=" + sellObjData.getuniqueID());
					if (temporal_pending_tickets)
					{
						// With pending tickets, the sale is queued silently only in background
						// mode. Otherwise the payload is handed to sendSellErrorOptions, which
						// queues it and may show the error dialog.
						boolean continuar_vendiendo = (Globals.send_back || temporal_sendBackGround);
						AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer pendingHandling uniqueID=" + sellObjData.getuniqueID() + " pendingCount=" + previousPendings + " keepSellingSilently=" + continuar_vendiendo + " sendBack=" + Globals.send_back + " temporalBackground=" + temporal_sendBackGround);
						showDevelopmentDebugDialog(activity, "sendSellToServer PENDING_HANDLING",
							"Hay tickets pendientes." +
							"\nuniqueID=" + sellObjData.getuniqueID() +
							"\npendingTicketsCount=" + previousPendings +
							"\nkeepSellingSilently=" + continuar_vendiendo +
							"\nsendBack=" + Globals.send_back +
							"\ntemporalSendBackGround=" + temporal_sendBackGround +
							"\njson.funcion=" + jsonData.optString("funcion", ""));
						if (continuar_vendiendo)
							queueSellToBackground(activity, delegate, sellObjData, jsonData, temporal_pending_ticket_simple_web_qr, true);
						else
						{
							// sendSellErrorOptions reads the payload from
							// Globals.lastJsonSendError, so it is stored there first.
							Globals.lastJsonSendError = jsonData;
							sendSellErrorOptions(activity, delegate);
						}
					}
					else
					{
						// No pending tickets but background mode is on: the sale is queued without
						// the pending marker.
						queueSellToBackground(activity, delegate, sellObjData, jsonData, temporal_pending_ticket_simple_web_qr, false);
					}
				}
				else {
					AppLog.d(TAG, "sendSellToServer Se envia directo por no haber variables suficientes!!!:");
					AppLog.d(TAG, "sendSellToServer Se envia directo por no haber variables  sellObjData.isVenta_mesa()!!!:" + String.valueOf(sellObjData.isVenta_mesa()));
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer branch=direct uniqueID=" + sellObjData.getuniqueID() + " pendingBackground=" + temporal_pending_tickets + " temporalBackground=" + temporal_sendBackGround + " isMesa=" + sellObjData.isVenta_mesa());
					// Direct sends are silent when pending tickets exist or background mode is on.
					boolean hideSendStatus = temporal_pending_tickets || Globals.send_back;
					String capturePhoto = hideSendStatus ? "background" : activity.getResources().getString(R.string.sendSellData);
					boolean showStatus = !hideSendStatus;
					AppLog.d(TAG, "PRINT_FLOW:SENDING:sendSellToServer directVisibility uniqueID=" + sellObjData.getuniqueID() + " hideSendStatus=" + hideSendStatus + " sendBack=" + Globals.send_back + " pendingBackground=" + temporal_pending_tickets + " temporalBackground=" + temporal_sendBackGround + " visibleConnection=" + showStatus);
					showDevelopmentDebugDialog(activity, "sendSellToServer BRANCH_DIRECT",
						"Se envia directo a sendAsyncUrlDataToSystem." +
						"\nuniqueID=" + sellObjData.getuniqueID() +
						"\nprocessName=venta" +
						"\njson.funcion=" + jsonData.optString("funcion", "") +
						"\ntemporalPendingTickets=" + temporal_pending_tickets +
						"\ntemporalSendBackGround=" + temporal_sendBackGround +
						"\nsilentDirectSend=" + hideSendStatus +
						"\nvisibleConnection=" + showStatus +
						"\naskReconnect=" + (!Globals.versionCloudConnected && !hideSendStatus) +
						"\nsendBack=" + Globals.send_back +
						"\nversionCloudConnected=" + Globals.versionCloudConnected +
						"\nisMesa=" + sellObjData.isVenta_mesa() +
						"\nendpointMode=" + saleCloseApiMode() +
						"\nendpoint=" + saleCloseUrl());
					// Cloud sends offer no reconnect prompt; local sends offer one when the send
					// is visible.
					if (Globals.versionCloudConnected)
						sendAsyncUrlDataToSystem(activity, delegate, saleCloseUrl(), jsonData, "venta", capturePhoto, showStatus, false, 0);
					else
						sendAsyncUrlDataToSystem(activity, delegate, saleCloseUrl(), jsonData, "venta", capturePhoto, showStatus, !hideSendStatus, 0);

				}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overload without a separate display text.
	 */
	public static void sendPrintToScreen(Activity activity, String textToPrint ,
			String titleText, boolean showPrintButton,boolean showQr,String uniqueID) {
		sendPrintToScreen(activity, textToPrint, null, titleText, showPrintButton, showQr, uniqueID);
	}

		/**
		 * Opens the ticket screen with the print text, the title, the print-button and QR options,
		 * and the document identifier. The screen is started from the application context, which
		 * requires FLAG_ACTIVITY_NEW_TASK. textToShow is added as an extra only when it is not
		 * null.
		 */
		public static void sendPrintToScreen(Activity activity, String textToPrint,String textToShow ,
			String titleText, boolean showPrintButton,boolean showQr,String uniqueID) {
		AppLog.d(TAG, "sendPrintToScreen");
		Intent i = new Intent(activity.getApplicationContext(), screenShowTicket.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("uniqueID", uniqueID.toString());
		i.putExtra("showQr", showQr);
		i.putExtra("titleText", titleText.toString());
		i.putExtra("showPrintButton", showPrintButton);
		i.putExtra("textToPrint", textToPrint.toString());
		if(textToShow != null)
			i.putExtra("textToShow", textToShow);
		activity.getApplicationContext().startActivity(i);
	}

	/**
	 * Opens the document number selector for tickets.
	 */
	public static void getTicketVisualNumber(Activity activity,AsyncResponse delegate)
	{
		getDocumentVisualNumber(activity, delegate, false);
	}

	/**
	 * Opens the document number selector for delivery notes.
	 */
	public static void getAlbaranVisualNumber(Activity activity,AsyncResponse delegate)
	{
		getDocumentVisualNumber(activity, delegate, true);
	}
    /**
     * Lets the operator pick the full number of a past document, prefilled with the last issued
     * one. Tickets start from the stored VeriFactu counters, and delivery notes from
     * initializeLastAlbaranDocumentSelection. Continue parses the four fields back into Globals,
     * keeping the previous value when a field does not parse, writes the full name to Tpv.mi_visor
     * and calls Tpv.Pulsado_subtotal. Cancel calls Tpv.Pulsado_Escape.
     */
    private static void getDocumentVisualNumber(Activity activity, AsyncResponse response, boolean selectingAlbaran) {
        Globals.loadPreferences(Prefs.get(activity));

        AlertDialog.Builder builderDesglose = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        LayoutInflater inflater = activity.getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.veri_factu_select_document_number, null);
        builderDesglose.setView(customLayout);
        customLayout.post(new Runnable() {
            @Override
            public void run() {
                ScrollView scrollView = customLayout.findViewById(R.id.mi_scrollview);
                if (scrollView != null) {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            }
        });
        if (selectingAlbaran) {
            initializeLastAlbaranDocumentSelection();
        } else {
            // The selection starts one below the stored number: number 57 in serial 3 gives 56 in
            // serial 3. At number 1 the number stays 1 and the serial steps back, so serial 3
            // gives number 1 in serial 2, while serial 1 stays number 1 in serial 1.
            if(Globals.veriFactuDocumentNumber.longValue()==1) {
                Globals.veriFactuDocumentNumberSelected = Globals.veriFactuDocumentNumber;
                if(Globals.veriFactuDocumentSerial==1) {
                    Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial;
                } else {
                    Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial - 1;
                }
            } else {
                Globals.veriFactuDocumentNumberSelected = Globals.veriFactuDocumentNumber - 1;
                Globals.veriFactuDocumentSerialSelected = Globals.veriFactuDocumentSerial;
            }
            // The terminal id is stored as text and converted with Integer.valueOf, which throws
            // on non-numeric text.
            Globals.veriFactuDocumentTpvSelected = Integer.valueOf(Globals.android_idtpv);
            Globals.veriFactuDocumentYearSelected = Globals.veriFactuDocumentYear;
        }
        final LinearLayout buttonCancel = customLayout.findViewById(R.id.buttonCancel);
        final LinearLayout buttonContinue = customLayout.findViewById(R.id.linearLayoutContinue);

        EditText editTextVerifactuDocumentNumber = customLayout.findViewById(R.id.editTextVerifactuDocumentNumber);
        final Button buttonNumberPrevious = customLayout.findViewById(R.id.buttonNumberPrevious);
        final Button buttonNumberNext = customLayout.findViewById(R.id.buttonNumberNext);

        final EditText editTextVerifactuDocumentTpv = customLayout.findViewById(R.id.editTextVerifactuDocumentTpv);
        final Button buttonTpvPrevious = customLayout.findViewById(R.id.buttonTpvPrevious);
        final Button buttonTpvNext = customLayout.findViewById(R.id.buttonTpvNext);

        final EditText editTextVerifactuDocumentYear = customLayout.findViewById(R.id.editTextVerifactuDocumentYear);
        final Button buttonYearPrevious = customLayout.findViewById(R.id.buttonYearPrevious);
        final Button buttonYearNext = customLayout.findViewById(R.id.buttonYearNext);

        final EditText editTextVerifactuDocumentSerial = customLayout.findViewById(R.id.editTextVerifactuDocumentSerial);
        final Button buttonSerialPrevious = customLayout.findViewById(R.id.buttonSerialPrevious);
        final Button buttonSerialNext = customLayout.findViewById(R.id.buttonSerialNext);

        final TextView textDocumentName = customLayout.findViewById(R.id.textDocumentName);
        // Styling runs before prepareDocumentSelectionLayout, which moves the header and the
        // action bar out of the panel.
        applyDocumentSelectionStyle(
                activity,
                customLayout,
                buttonCancel,
                buttonContinue,
                new EditText[] {
                        editTextVerifactuDocumentNumber,
                        editTextVerifactuDocumentTpv,
                        editTextVerifactuDocumentYear,
                        editTextVerifactuDocumentSerial
                },
                new Button[] {
                        buttonNumberPrevious,
                        buttonNumberNext,
                        buttonTpvPrevious,
                        buttonTpvNext,
                        buttonYearPrevious,
                        buttonYearNext,
                        buttonSerialPrevious,
                        buttonSerialNext
                });

        editTextVerifactuDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
        editTextVerifactuDocumentTpv.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
        editTextVerifactuDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
        // Delivery notes have no serial: the field shows fixed text, and both of its buttons are
        // disabled.
        if (selectingAlbaran) {
            editTextVerifactuDocumentSerial.setText(R.string.preview_albaran_serial);
            editTextVerifactuDocumentSerial.setEnabled(false);
            buttonSerialPrevious.setEnabled(false);
            buttonSerialNext.setEnabled(false);
        } else {
            editTextVerifactuDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
        }

        showDocumentComplete(textDocumentName, selectingAlbaran);

        // Replaces the view set above with the rearranged layout when the fixed-action style
        // applies.
        builderDesglose.setView(prepareDocumentSelectionLayout(activity, customLayout));
        final AlertDialog dialog = builderDesglose.create();
        showDocumentSelectionDialog(activity, dialog);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Tpv.Pulsado_Escape();
            }
        });
        buttonContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each field falls back to the current selection when its text is not a number.
                Globals.veriFactuDocumentNumberSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentNumber.getText().toString().trim(), Globals.veriFactuDocumentNumberSelected.intValue()).longValue();
                Globals.veriFactuDocumentTpvSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentTpv.getText().toString().trim(), Globals.veriFactuDocumentTpvSelected);
                Globals.veriFactuDocumentYearSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentYear.getText().toString().trim(), Globals.veriFactuDocumentYearSelected);
                if (!selectingAlbaran) {
                    Globals.veriFactuDocumentSerialSelected = Functions.mathIntegerFromString(editTextVerifactuDocumentSerial.getText().toString().trim(), Globals.veriFactuDocumentSerialSelected);
                }
                showDocumentComplete(textDocumentName, selectingAlbaran);
                // The display receives the rebuilt name, so it shows the parsed values.
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(textDocumentName.getText()));
                dialog.dismiss();
                Tpv.Pulsado_subtotal();

            }
        });
        buttonNumberPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The step starts from the stored global, not from the field text, so a value that
                // was typed but not confirmed is replaced. No lower or upper bound is applied.
                Globals.veriFactuDocumentNumberSelected--;
                editTextVerifactuDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonTpvPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentTpvSelected--;
                editTextVerifactuDocumentTpv.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonYearPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentYearSelected--;
                editTextVerifactuDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonSerialPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guard for the delivery-note case, where these buttons are already disabled.
                if (selectingAlbaran) {
                    return;
                }
                Globals.veriFactuDocumentSerialSelected--;
                editTextVerifactuDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
                showDocumentComplete(textDocumentName, false);
            }
        });
        buttonNumberNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentNumberSelected++;
                editTextVerifactuDocumentNumber.setText(String.valueOf(Globals.veriFactuDocumentNumberSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonTpvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentTpvSelected++;
                editTextVerifactuDocumentTpv.setText(String.valueOf(Globals.veriFactuDocumentTpvSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonYearNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Globals.veriFactuDocumentYearSelected++;
                editTextVerifactuDocumentYear.setText(String.valueOf(Globals.veriFactuDocumentYearSelected));
                showDocumentComplete(textDocumentName, selectingAlbaran);
            }
        });
        buttonSerialNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectingAlbaran) {
                    return;
                }
                Globals.veriFactuDocumentSerialSelected++;
                editTextVerifactuDocumentSerial.setText(String.valueOf(Globals.veriFactuDocumentSerialSelected));
                showDocumentComplete(textDocumentName, false);
            }
        });
    }

    /**
     * Sample version of the selector. Only the number buttons change the number, by one with a
     * floor of 1, and they use 125 when the field is not numeric. Every step button rebuilds the
     * sample name from the terminal, serial and number fields.
     */
    public static void showDocumentNumberSelectionPreview(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View customLayout = inflater.inflate(R.layout.veri_factu_select_document_number, null, false);
        LinearLayout buttonCancel = customLayout.findViewById(R.id.buttonCancel);
        LinearLayout buttonContinue = customLayout.findViewById(R.id.linearLayoutContinue);
        TextView textDocumentName = customLayout.findViewById(R.id.textDocumentName);
        EditText numberEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentNumber);
        EditText tpvEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentTpv);
        EditText yearEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentYear);
        EditText serialEdit = customLayout.findViewById(R.id.editTextVerifactuDocumentSerial);
        Button numberPrevious = customLayout.findViewById(R.id.buttonNumberPrevious);
        Button numberNext = customLayout.findViewById(R.id.buttonNumberNext);
        Button tpvPrevious = customLayout.findViewById(R.id.buttonTpvPrevious);
        Button tpvNext = customLayout.findViewById(R.id.buttonTpvNext);
        Button yearPrevious = customLayout.findViewById(R.id.buttonYearPrevious);
        Button yearNext = customLayout.findViewById(R.id.buttonYearNext);
        Button serialPrevious = customLayout.findViewById(R.id.buttonSerialPrevious);
        Button serialNext = customLayout.findViewById(R.id.buttonSerialNext);
        numberEdit.setText(R.string.preview_document_number);
        tpvEdit.setText(R.string.preview_tpv_number);
        yearEdit.setText(R.string.preview_year);
        serialEdit.setText(R.string.preview_document_serial);
        textDocumentName.setText(R.string.preview_document_id);
        applyDocumentSelectionStyle(
                activity,
                customLayout,
                buttonCancel,
                buttonContinue,
                new EditText[] { numberEdit, tpvEdit, yearEdit, serialEdit },
                new Button[] { numberPrevious, numberNext, tpvPrevious, tpvNext, yearPrevious, yearNext, serialPrevious, serialNext });
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle).setView(prepareDocumentSelectionLayout(activity, customLayout)).create();
        buttonCancel.setOnClickListener(view -> dialog.dismiss());
        buttonContinue.setOnClickListener(view -> dialog.dismiss());
        View.OnClickListener refresh = view -> {
            int number = Functions.mathIntegerFromString(numberEdit.getText().toString(), 125);
            numberEdit.setText(String.valueOf(Math.max(1, number + (view == numberNext ? 1 : view == numberPrevious ? -1 : 0))));
            textDocumentName.setText(activity.getString(R.string.preview_document_name_format, tpvEdit.getText(), serialEdit.getText(), numberEdit.getText()));
        };
        numberPrevious.setOnClickListener(refresh);
        numberNext.setOnClickListener(refresh);
        tpvPrevious.setOnClickListener(refresh);
        tpvNext.setOnClickListener(refresh);
        yearPrevious.setOnClickListener(refresh);
        yearNext.setOnClickListener(refresh);
        serialPrevious.setOnClickListener(refresh);
        serialNext.setOnClickListener(refresh);
        registerPreviewDialog("document_number_preview", dialog, buttonContinue, buttonCancel);
        showDocumentSelectionDialog(activity, dialog);
    }

    /**
     * The fixed action layout is used in modern style, or when the resource flag selects the
     * modern grid base.
     */
    private static boolean useFixedDocumentSelectionActions(Activity activity) {
        return Globals.useModernButtonStyle(activity) || activity.getResources().getBoolean(R.bool.tpvButtonGridBaseModernStyle);
    }

    /**
     * In the fixed-action style, the header and the action bar are taken out of the panel and
     * placed above and below it in a new vertical wrapper, so the content sits between them.
     * Otherwise the inflated layout is returned unchanged.
     */
    private static View prepareDocumentSelectionLayout(Activity activity, View customLayout) {
        if (!useFixedDocumentSelectionActions(activity)) {
            return customLayout;
        }
        LinearLayout panel = customLayout.findViewById(R.id.verifactuDocumentPanel);
        View header = customLayout.findViewById(R.id.verifactuDocumentTitle);
        View actions = customLayout.findViewById(R.id.verifactuDocumentActions);
        panel.removeView(header);
        panel.removeView(actions);

        LinearLayout reviewed = new LinearLayout(activity);
        reviewed.setOrientation(LinearLayout.VERTICAL);
        // The wrapper gets its id only when the modern style or the classic modal theme applies.
        if (Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) {
            reviewed.setId(R.id.reviewedDocumentSelectionRoot);
        }
        reviewed.setBackgroundResource((Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
        reviewed.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        reviewed.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. In the plain classic case the content gets
        // a weight of 1, so it fills the space between the header and the actions.
        reviewed.addView(customLayout, (Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(-1, 0, 1f));
        reviewed.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        panel.setPadding(0, dp(activity, 8), 0, 0);
        panel.setBackgroundColor(Color.TRANSPARENT);
        panel.setElevation(0);
        return reviewed;
    }

    /**
     * Shows the dialog. For the plain classic style it also makes the dialog full screen and pads
     * its content by the system bars plus a margin, using the keyboard height at the bottom when
     * that is taller.
     */
    private static void showDocumentSelectionDialog(Activity activity, AlertDialog dialog) {
        DialogFunctions.showStyledDialog(dialog);
        if (Globals.useModernButtonStyle(activity) || ClassicModalTheme.enabled(activity)) {
            return;
        }
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setGravity(Gravity.CENTER);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        View rootView = window.findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            view.setPadding(
                    bars.left + dp(activity, 12),
                    bars.top + dp(activity, 8),
                    bars.right + dp(activity, 12),
                    Math.max(bars.bottom, ime.bottom) + dp(activity, 8));
            return insets;
        });
        // Requests an insets pass, so the padding is applied straight away rather than at the next
        // insets change.
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Styles the selector: panel, header, description, name field, the four inputs, the eight 52
     * dp step buttons and the two actions. It then rebuilds the action bar through
     * configureDocumentSelectionActions. Nothing changes when the activity or the root is null.
     */
    private static void applyDocumentSelectionStyle(Activity activity, View root, LinearLayout buttonCancel, LinearLayout buttonContinue, EditText[] editTexts, Button[] navigationButtons) {
        if (activity == null || root == null) {
            return;
        }
        boolean modern = Globals.useModernButtonStyle(activity);
        LinearLayout panel = root.findViewById(R.id.verifactuDocumentPanel);
        TextView title = root.findViewById(R.id.verifactuDocumentTitle);
        TextView description = root.findViewById(R.id.verifactuDocumentDescription);
        TextView documentName = root.findViewById(R.id.textDocumentName);
        LinearLayout actionBar = root.findViewById(R.id.verifactuDocumentActions);
        Button cancelIcon = root.findViewById(R.id.verifactuDocumentCancelIcon);
        Button continueIcon = root.findViewById(R.id.verifactuDocumentContinueIcon);
        TextView cancelLabel = root.findViewById(R.id.verifactuDocumentCancelLabel);
        TextView continueLabel = root.findViewById(R.id.verifactuDocumentContinueLabel);

        panel.setBackgroundResource(modern ? R.drawable.modern_kitchen_modal_bg : R.drawable.classic_dialog_panel);
        title.setBackgroundResource(modern ? R.drawable.modern_kitchen_header_bg : R.drawable.style_title_show_screen);
        title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));
        title.setGravity(Gravity.CENTER);
        title.setPadding(dp(activity, 16), dp(activity, 10), dp(activity, 16), dp(activity, 10));
        // The fixed-action style uses a taller header and a transparent panel, since the wrapper
        // draws the background.
        if (useFixedDocumentSelectionActions(activity)) {
            title.setTextSize(20f);
            title.setMinHeight(dp(activity, 56));
            panel.setBackgroundColor(Color.TRANSPARENT);
        }
        description.setText(R.string.document_selection_description);
        description.setTextSize(16f);
        description.setTextColor(activity.getResources().getColor(modern ? R.color.autonopos_text_muted : R.color.dialogFormInputBackgroundColor));
        documentName.setBackgroundResource(modern ? R.drawable.modern_kitchen_item_bg : R.drawable.classic_rate_row_background);
        documentName.setTextColor(activity.getResources().getColor(modern ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));

        if (editTexts != null) {
            for (EditText editText : editTexts) {
                if (editText != null) {
                    editText.setBackgroundResource(modern ? R.drawable.modern_text_input_bg : R.drawable.input_background);
                    editText.setTextColor(activity.getResources().getColor(modern ? R.color.autonopos_text : R.color.ui_grid_legacy_light_text));
                    editText.setGravity(Gravity.CENTER);
                    editText.setMinHeight(dp(activity, 48));
                }
            }
        }
        if (navigationButtons != null) {
            for (Button button : navigationButtons) {
                if (button != null) {
                    ViewGroup.LayoutParams params = button.getLayoutParams();
                    params.width = dp(activity, 52);
                    params.height = dp(activity, 52);
                    button.setLayoutParams(params);
                    button.setMinWidth(0);
                    button.setMinHeight(0);
                    button.setPadding(0, 0, 0, 0);
                    button.setStateListAnimator(null);
                }
            }
        }

        styleDocumentSelectionAction(activity, buttonCancel, cancelIcon, cancelLabel,
                modern ? R.drawable.modern_rounded_nav_button_bg : R.drawable.classic_bottom_action_button,
                modern ? R.drawable.modern_fn_cancelar : R.drawable.cancelar,
                modern ? activity.getResources().getColor(R.color.ui_navigation_text) : activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
        styleDocumentSelectionAction(activity, buttonContinue, continueIcon, continueLabel,
                modern ? R.drawable.modern_rounded_nav_button_bg : R.drawable.classic_bottom_action_button,
                modern ? R.drawable.modern_confirm_white : R.drawable.ok,
                modern ? activity.getResources().getColor(R.color.ui_navigation_text) : activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor));
        configureDocumentSelectionActions(activity, actionBar, buttonCancel, buttonContinue);
    }
    /**
     * Rebuilds the action bar with the two given containers side by side at equal widths; the
     * callers here pass cancel first and continue second. Modern style uses the modal action
     * height and a dimension gap, and stops there. Classic style uses a 12 dp spacer, then lays
     * each container out horizontally (fixed-action style) or vertically. The horizontal layout
     * assumes child 0 is a Button and child 1 is a TextView.
     */
    private static void configureDocumentSelectionActions(Activity activity,
            LinearLayout actionsLayout,
            LinearLayout refundCashlessLayout,
            LinearLayout refundCardLayout) {
        if (actionsLayout == null || refundCashlessLayout == null || refundCardLayout == null) {
            return;
        }

        if (Globals.useModernButtonStyle(activity)) {
            actionsLayout.removeAllViews();
            actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
            actionsLayout.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    activity.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height)
            );
            actionsLayout.setLayoutParams(actionsParams);
            int index = 0;
            for (LinearLayout action : new LinearLayout[]{refundCashlessLayout, refundCardLayout}) {
                LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        1f
                );
                if (index > 0) {
                    weightedParams.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.ui_space_shared_8dp);
                }
                actionsLayout.addView(action, weightedParams);
                action.setPadding(0, 0, 0, 0);
                action.setMinimumHeight(0);
                index++;
            }
            return;
        }

        actionsLayout.removeAllViews();
        actionsLayout.setOrientation(LinearLayout.HORIZONTAL);
        actionsLayout.setGravity(Gravity.CENTER_VERTICAL);
        actionsLayout.setPadding(0, dp(activity, 10), 0, dp(activity, 4));
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        actionsLayout.setLayoutParams(actionsParams);
        LinearLayout.LayoutParams cashlessParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        actionsLayout.addView(refundCashlessLayout, cashlessParams);
        actionsLayout.addView(new Space(activity), new LinearLayout.LayoutParams(dp(activity, 12), 1));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        actionsLayout.addView(refundCardLayout, cardParams);

        if (useFixedDocumentSelectionActions(activity)) {
            for (LinearLayout action : new LinearLayout[]{refundCashlessLayout, refundCardLayout}) {
                action.setOrientation(LinearLayout.HORIZONTAL);
                action.setGravity(Gravity.CENTER);
                action.setMinimumHeight(dp(activity, 58));
                action.setPadding(dp(activity, 6), dp(activity, 8), dp(activity, 6), dp(activity, 8));
                Button button = (Button) action.getChildAt(0);
                button.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
                if (Globals.useModernButtonStyle(activity)) {
                    button.getBackground().mutate().setColorFilter(activity.getResources().getColor(R.color.ui_navigation_text), PorterDuff.Mode.SRC_IN);
                }
                TextView label = (TextView) action.getChildAt(1);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                labelParams.leftMargin = dp(activity, 8);
                label.setLayoutParams(labelParams);
                label.setTextSize(16f);
                label.setMaxLines(2);
                Functions.fitButtonLabel(label);
            }
        } else {
            for (LinearLayout action : new LinearLayout[]{refundCashlessLayout, refundCardLayout}) {
                action.setOrientation(LinearLayout.VERTICAL);
                action.setMinimumHeight(dp(activity, 80));
                action.setPadding(dp(activity, 8), dp(activity, 10), dp(activity, 8), dp(activity, 10));
                for (int i = 0; i < action.getChildCount(); i++) {
                    View child = action.getChildAt(i);
                    if (child instanceof Button) {
                        child.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24)));
                    } else if (child instanceof TextView) {
                        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        labelParams.topMargin = dp(activity, 6);
                        child.setLayoutParams(labelParams);
                    }
                }
            }
        }
    }

    /**
     * Styles one action container that holds an icon and a label. Modern style hides the separate
     * icon and lets ModalButtonAppearance draw the given icon together with the label. Classic
     * style uses the given background, shows the icon as a 30 dp background and colours the label
     * with legacyColor.
     */
    private static void styleDocumentSelectionAction(Activity activity,
             LinearLayout container,
             Button iconView,
             TextView textView,
             int containerBackground,
             int modernIcon,
             int legacyColor) {
        if (container == null || iconView == null || textView == null) {
            return;
        }

        if (Globals.useModernButtonStyle(activity)) {
            container.setBackgroundResource(R.drawable.modern_rounded_nav_button_bg);
            container.setPadding(0, 0, 0, 0);
            container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

            iconView.setVisibility(View.GONE);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            textView.setLayoutParams(textParams);
            textView.setTextColor(activity.getResources().getColor(R.color.ui_navigation_text));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.ui_type_action_17sp));
            textView.setIncludeFontPadding(false);
            ModalButtonAppearance.apply(textView, modernIcon);
            return;
        }

        container.setBackgroundResource(containerBackground);
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        container.setPadding(dp(activity, 14), 0, dp(activity, 14), 0);

        ViewGroup.LayoutParams iconParams = iconView.getLayoutParams();
        iconParams.width = dp(activity, 30);
        iconParams.height = dp(activity, 30);
        iconView.setLayoutParams(iconParams);
        iconView.setBackgroundResource(modernIcon);
        if (Globals.useModernButtonStyle(activity) && iconView.getBackground() != null) {
            iconView.getBackground().mutate().setColorFilter(legacyColor, PorterDuff.Mode.SRC_IN);
        }
        iconView.setMinWidth(0);
        iconView.setMinHeight(0);
        iconView.setPadding(0, 0, 0, 0);
        iconView.setStateListAnimator(null);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        textParams.leftMargin = dp(activity, 10);
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.CENTER);
        textView.setIncludeFontPadding(false);
        textView.setTextColor(legacyColor);
        textView.setTextSize(18f);
        textView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }

    /**
     * Converts dp to pixels using the screen density, with rounding: 16 dp at density 2.0 gives 32
     * px, and at density 1.5 gives 24 px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Prefills the delivery-note selector with this terminal, the current formatted year, serial
     * 0, and one below the stored note number but not below 1 (null or 1 both give 1, and 42 gives
     * 41). If the last closed name matches the pattern, its terminal, year and number replace
     * those defaults. For example, "W5T2ALB7-41" gives terminal 2, year 7 and number 41.
     */
    private static void initializeLastAlbaranDocumentSelection() {
        Globals.veriFactuDocumentTpvSelected = Functions.mathIntegerFromString(Globals.android_idtpv, 0);
        Globals.veriFactuDocumentYearSelected = Globals.getFormattedYear();
        Globals.veriFactuDocumentSerialSelected = 0;
        Globals.veriFactuDocumentNumberSelected = Math.max(
                Globals.noteDocumentNumber == null ? 1L : Globals.noteDocumentNumber - 1L,
                1L
        );

        // Delivery note names look like W<world>T<tpv>ALB<year>-<number>
        String documentName = Globals.lastClosedDocumentName == null ? "" : Globals.lastClosedDocumentName.trim();
        // find() lets the name appear inside longer text, and the match ignores letter case.
        Matcher matcher = Pattern.compile("W\\d+T(\\d+)ALB(\\d+)-(\\d+)", Pattern.CASE_INSENSITIVE).matcher(documentName);
        if (matcher.find()) {
            Globals.veriFactuDocumentTpvSelected = Functions.mathIntegerFromString(matcher.group(1), Globals.veriFactuDocumentTpvSelected);
            Globals.veriFactuDocumentYearSelected = Functions.mathIntegerFromString(matcher.group(2), Globals.veriFactuDocumentYearSelected);
            Globals.veriFactuDocumentNumberSelected = parseLongOrDefault(matcher.group(3), Globals.veriFactuDocumentNumberSelected);
        }
    }

    /**
     * Trims and parses the text; blank or non-numeric text returns the default.
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException error) {
            return defaultValue;
        }
    }

    /**
     * Ticket form of showDocumentComplete.
     */
    public static void showDocumentComplete(TextView textViewTicket) {
        showDocumentComplete(textViewTicket, false);
    }

    /**
     * Writes the full document name from the selected values. World 5, terminal 2, year 7, serial
     * 1 and number 56 give "W5T2S7-1-56" for a ticket and "W5T2ALB7-56" for a delivery note.
     * initializeLastAlbaranDocumentSelection reads the delivery-note form back.
     */
    public static void showDocumentComplete(TextView textViewTicket, boolean isDeliveryNote) {
        String text2 = "W" + Globals.android_world_id + "T" + String.valueOf(Globals.veriFactuDocumentTpvSelected);
        if (isDeliveryNote) {
            text2 += "ALB" + String.valueOf(Globals.veriFactuDocumentYearSelected);
        } else {
            text2 += "S" + String.valueOf(Globals.veriFactuDocumentYearSelected) + "-" + String.valueOf(Globals.veriFactuDocumentSerialSelected);
        }

        text2 += "-" + String.valueOf(Globals.veriFactuDocumentNumberSelected);
        textViewTicket.setText(text2);
    }

    /**
     * Asks the cloud whether the named document exists before annulling it; an empty name shows an
     * error dialog instead. The request uses the legacy process-function path and replies as
     * "getVeriFactuDocumentExist".
     */
    public static void processCloudDocumentExistToAnulate(Activity activity, final AsyncResponse asyncResponse, String fileNameFiscalAux) {
        if (fileNameFiscalAux.equals("")) {

            String description = activity.getResources().getString(R.string.error_anulando_documento_description);
            String titulo_dialog = activity.getResources().getString(R.string.error_anulando_documento_title);
            DialogFunctions.InfoDialog(activity, titulo_dialog, description);

        } else {
            JSONObject params3 = new JSONObject();
            try {
                params3.put("functionName", "getVeriFactuDocumentExist");
                params3.put("documentName", fileNameFiscalAux);
                // The URL is built from serverApiProcessTpvFunction directly, not through
                // processTpvFunctionUrl.
                String processTpvFunction = Globals.serverUrl + Globals.serverApiProcessTpvFunction;
                sendAsyncUrlDataToCloud(activity, asyncResponse, processTpvFunction, params3, "getVeriFactuDocumentExist",
                        activity.getResources().getString(R.string.search_document_exist) + " " + Globals.lineas_enviadas, Globals.android_virtuapos_string, true, true);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Handles the document-exist reply and shows the annulation dialog. When the reply has no
     * "error" key nothing is shown; "error": true shows the server's description or a not-found
     * text; "error": false shows the document with its refund actions. In cloud mode each pending
     * refund gets its own button and the chain state is kept across refunds; in local mode only a
     * summary is shown. Missing required fields or malformed JSON are rethrown as
     * RuntimeException.
     */
    public static void processConfirmAnulateExistingDocument(Activity activity, final AsyncResponse asyncResponse, String output) {
        AppLog.d(TAG, "getVeriFactuDocumentExist Confirm: ");
        logAnnulationDebugLong("GET_EXIST_RAW", output);
        JSONObject jsonRoot;
        try {
            jsonRoot = new JSONObject(output);
            logAnnulationDebug("GET_EXIST_KEYS", String.valueOf(jsonRoot.names()));
            boolean error = jsonRoot.has("error");
            if (error) {
                // getBoolean accepts a boolean or the text "true"/"false"; any other value throws
                // and ends in the RuntimeException below.
                error = jsonRoot.getBoolean("error");
                if (!error) {
                    AppLog.d(TAG, "getVeriFactuDocumentExist EXISTE: ");
                    logAnnulationDebug("GET_EXIST_SUMMARY", "error=false documentName=" + jsonRoot.optString("documentName", "")
                            + " need_payment_raw=" + jsonRoot.optString("need_payment", "")
                            + " need_cashless_money_cents_raw=" + jsonRoot.optString("need_cashless_money_cents", "")
                            + " need_cashless_free_money_cents_raw=" + jsonRoot.optString("need_cashless_free_money_cents", "")
                            + " need_cashless_money_raw=" + jsonRoot.optString("need_cashless_money", "")
                            + " need_cashless_free_money_raw=" + jsonRoot.optString("need_cashless_free_money", "")
                            + " originVeriFactuTotal=" + jsonRoot.optString("originVeriFactuTotal", "")
                            + " veriFactuTotal=" + jsonRoot.optString("veriFactuTotal", "")
                            + " has_fdp=" + jsonRoot.has("fdp")
                            + " has_payments=" + jsonRoot.has("payments")
                            + " has_cashless=" + jsonRoot.has("cashless")
                            + " has_qr=" + jsonRoot.has("qr"));

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
                    View layoutDialog = activity.getLayoutInflater().inflate(R.layout.dialog_comfirm_anulation, null);
                    dialogBuilder.setView(layoutDialog);
                    final AlertDialog dialog = dialogBuilder.create();
                    TextView textViewDocument = layoutDialog.findViewById(R.id.textViewDocument);
                    TextView textViewDocumentTotal = layoutDialog.findViewById(R.id.textViewDocumentTotal);
                    TextView textViewDocumentIso = layoutDialog.findViewById(R.id.textViewDocumentIso);
                    TextView textViewRefundPayment = layoutDialog.findViewById(R.id.textViewRefundPayment);
                    LinearLayout layoutLegacyRefundPayment = layoutDialog.findViewById(R.id.layoutLegacyRefundPayment);
                    LinearLayout layoutCloudRefundActions = layoutDialog.findViewById(R.id.layoutCloudRefundActions);
                    LinearLayout layoutCashlessRefundAction = layoutDialog.findViewById(R.id.layoutCashlessRefundAction);
                    LinearLayout layoutCardRefundAction = layoutDialog.findViewById(R.id.layoutCardRefundAction);
                    TextView textViewCashlessRefundDetails = layoutDialog.findViewById(R.id.textViewCashlessRefundDetails);
                    TextView textViewCardRefundDetails = layoutDialog.findViewById(R.id.textViewCardRefundDetails);
                    Button buttonRefundCashless = layoutDialog.findViewById(R.id.buttonRefundCashless);
                    Button buttonRefundCard = layoutDialog.findViewById(R.id.buttonRefundCard);
                    Button buttonConfirm = layoutDialog.findViewById(R.id.buttonConfirm);
                    Button buttonCancel = layoutDialog.findViewById(R.id.ButtonCancel);

                    final JSONObject data = jsonRoot;
                    final String documentName = jsonRoot.getString("documentName");

                    textViewDocument.setText(documentName);
                    textViewDocumentTotal.setText(jsonRoot.getString("originVeriFactuTotal"));
                    textViewDocumentIso.setText(jsonRoot.getString("originVeriFactuIsoDate"));

                    // The card amount and the two cashless cent amounts decide which refund
                    // actions appear.
                    final double needPaymentAmount = getNeedPaymentAmount(jsonRoot);
                    final long needCashlessMoneyCents = getCashlessRefundCents(jsonRoot, "need_cashless_money_cents", "need_cashless_money");
                    final long needCashlessFreeMoneyCents = getCashlessRefundCents(jsonRoot, "need_cashless_free_money_cents", "need_cashless_free_money");
                    final boolean hasCashlessRefund = hasCashlessRefund(needCashlessMoneyCents, needCashlessFreeMoneyCents);
                    final boolean useCloudRefundActions = Globals.versionCloudConnected;

                    if (useCloudRefundActions) {
                        // The refund chain is started or refreshed only in cloud mode, so the done
                        // flags stay false in local mode.
                        ensurePendingCloudAnnulationRefundProcess(output, jsonRoot, needPaymentAmount, needCashlessMoneyCents, needCashlessFreeMoneyCents);
                    }

                    // Done flags come from the chain state, and they are true only when the chain
                    // is active for this same document.
                    final boolean cashlessRefundDone = isPendingCloudAnnulationCashlessRefundDone(documentName);
                    final boolean cardRefundDone = isPendingCloudAnnulationCardRefundDone(documentName);

                    logAnnulationDebug("GET_EXIST_DECISION", "documentName=" + documentName
                            + " needPaymentAmount=" + needPaymentAmount
                            + " needCashlessMoneyCents=" + needCashlessMoneyCents
                            + " needCashlessFreeMoneyCents=" + needCashlessFreeMoneyCents
                            + " useCloudRefundActions=" + useCloudRefundActions
                            + " cardRefundDone=" + cardRefundDone
                            + " cashlessRefundDone=" + cashlessRefundDone
                            + " willAskCardRefund=" + (needPaymentAmount > 0d)
                            + " willAskCashlessRefund=" + hasCashlessRefund);

                    if (useCloudRefundActions) {
                        layoutLegacyRefundPayment.setVisibility(View.GONE);
                        // The cloud refund block is hidden entirely when nothing needs refunding,
                        // and each action appears only for its own kind of refund.
                        boolean hasAnyRefund = (needPaymentAmount > 0d || hasCashlessRefund);
                        layoutCloudRefundActions.setVisibility(hasAnyRefund ? View.VISIBLE : View.GONE);
                        layoutCashlessRefundAction.setVisibility(hasCashlessRefund ? View.VISIBLE : View.GONE);
                        layoutCardRefundAction.setVisibility(needPaymentAmount > 0d ? View.VISIBLE : View.GONE);
                        textViewCashlessRefundDetails.setText(buildCashlessRefundDetailsText(needCashlessMoneyCents, needCashlessFreeMoneyCents, cashlessRefundDone));
                        textViewCardRefundDetails.setText(buildCardRefundDetailsText(needPaymentAmount, cardRefundDone));
                        // A completed refund disables its button and relabels it, so the same
                        // refund cannot be started twice from this dialog.
                        buttonRefundCashless.setEnabled(!cashlessRefundDone);
                        buttonRefundCashless.setText(cashlessRefundDone ? R.string.refunded_action : R.string.refund_action);
                        buttonRefundCard.setEnabled(!cardRefundDone);
                        buttonRefundCard.setText(cardRefundDone ? R.string.refunded_action : R.string.refund_action);
                    } else {
                        layoutLegacyRefundPayment.setVisibility(View.VISIBLE);
                        layoutCloudRefundActions.setVisibility(View.GONE);
                        // Local mode shows only a text summary and offers no refund buttons.
                        if (needPaymentAmount > 0d || hasCashlessRefund) {
                            textViewRefundPayment.setText(buildRefundSummaryText(needPaymentAmount, needCashlessMoneyCents, needCashlessFreeMoneyCents));
                        } else {
                            textViewRefundPayment.setText("");
                        }
                    }

                    buttonCancel.setVisibility(View.VISIBLE);
                    buttonConfirm.setVisibility(View.VISIBLE);
                    applyDocumentAnnulationDialogStyle(activity, layoutDialog, buttonCancel, buttonConfirm, buttonRefundCashless, buttonRefundCard);

                    buttonRefundCashless.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                logAnnulationDebug("REFUND_DIALOG_CASHLESS_CLICK", "documentName=" + data.optString("documentName", "")
                                        + " needCashlessMoneyCents=" + needCashlessMoneyCents
                                        + " needCashlessFreeMoneyCents=" + needCashlessFreeMoneyCents
                                        + " nextCardRefundAmount=0");
                                dialog.dismiss();
                                // The cashless refund is started with a card amount of 0.
                                startCloudAnnulationCashlessRefund(data, needCashlessMoneyCents, needCashlessFreeMoneyCents, 0d);
                            } catch (JSONException error) {
                                throw new RuntimeException(error);
                            }
                        }
                    });

                    buttonRefundCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                logAnnulationDebug("REFUND_DIALOG_CARD_CLICK", "documentName=" + data.optString("documentName", "")
                                        + " needPaymentAmount=" + needPaymentAmount
                                        + " cashlessPending=" + (hasCashlessRefund && !cashlessRefundDone));
                                dialog.dismiss();
                                // The card refund opens the refund method selector for the needed
                                // amount.
                                startCloudAnnulationCardRefund(data, needPaymentAmount);
                            } catch (JSONException error) {
                                throw new RuntimeException(error);
                            }
                        }
                    });

                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    buttonConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // In cloud mode, pending means a needed refund that is not yet
                                // done; in local mode, any needed refund counts as pending.
                                boolean hasPendingRefunds = hasPendingRefundsBeforeManualAnnulation(
                                        useCloudRefundActions, needPaymentAmount, cardRefundDone, hasCashlessRefund, cashlessRefundDone);

                                logAnnulationDebug("CONFIRM_CLICK", "documentName=" + data.optString("documentName", "")
                                        + " needPaymentAmount=" + needPaymentAmount
                                        + " needCashlessMoneyCents=" + needCashlessMoneyCents
                                        + " needCashlessFreeMoneyCents=" + needCashlessFreeMoneyCents
                                        + " branch=manual_confirm_cancel"
                                        + " cardRefundDone=" + cardRefundDone
                                        + " cashlessRefundDone=" + cashlessRefundDone
                                        + " hasPendingRefunds=" + hasPendingRefunds);
                                if (hasPendingRefunds) {
                                    // With refunds still pending, the operator must confirm
                                    // annulling without them, and this dialog stays open until
                                    // then.
                                    showManualAnnulationWithoutRefundsConfirm(activity, dialog, data);
                                    return;
                                }
                                // The annulation is sent before the dialog closes.
                                processCloudAnnulationManualConfirm(data);
                                dialog.dismiss();
                            } catch (JSONException error) {
                                throw new RuntimeException(error);
                            }
                        }
                    });

                    DialogFunctions.showStyledDialog(dialog);
                } else {
                    logAnnulationDebug("GET_EXIST_SUMMARY", "error=true description=" + jsonRoot.optString("description", "")
                            + " rawStatus=" + jsonRoot.optString("status", ""));
                    if (jsonRoot.has("description")) {
                        // Error dialogs use Tpv.activity rather than the activity argument.
                        DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), jsonRoot.getString("description"));
                    } else {
                        DialogFunctions.InfoDialog(Tpv.activity, Tpv.activity.getResources().getString(R.string.error_anulando_documento_title), Tpv.activity.getResources().getString(R.string.error_anulando_documento_not_found_description));
                    }
                    AppLog.d(TAG, "getVeriFactuDocumentExist NO EXISTE: ");
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        AppLog.d(TAG, "configureAndActivateCardPaymentCGP");
    }

    /* ========================= DOCUMENT ANNULATION DIALOGS = */

    public static void showDocumentAnnulationPreview(Activity activity) {
        // Vista previa del dialogo de anulación con textos de ejemplo; no ejecuta devoluciones ni anula.
        View viewGroup = activity.getLayoutInflater().inflate(R.layout.dialog_comfirm_anulation, null, false);
        TextView mi_textViewDocumentX = viewGroup.findViewById(R.id.textViewDocument);
        TextView mi_textViewDocumentTotalX = viewGroup.findViewById(R.id.textViewDocumentTotal);
        TextView mi_textViewDocumentIsoDateX = viewGroup.findViewById(R.id.textViewDocumentIso);
        LinearLayout mi_layoutLegacyRefundPaymentX = viewGroup.findViewById(R.id.layoutLegacyRefundPayment);
        LinearLayout mi_layoutCloudRefundActionsX = viewGroup.findViewById(R.id.layoutCloudRefundActions);
        LinearLayout mi_layoutCashlessRefundActionX = viewGroup.findViewById(R.id.layoutCashlessRefundAction);
        LinearLayout mi_layoutCardRefundActionX = viewGroup.findViewById(R.id.layoutCardRefundAction);
        TextView mi_textViewCashlessRefundDetailsX = viewGroup.findViewById(R.id.textViewCashlessRefundDetails);
        TextView mi_textViewCardRefundDetailsX = viewGroup.findViewById(R.id.textViewCardRefundDetails);
        Button mi_buttonRefundCashlessX = viewGroup.findViewById(R.id.buttonRefundCashless);
        Button mi_buttonRefundCardX = viewGroup.findViewById(R.id.buttonRefundCard);
        Button mi_ButtonCancelX = viewGroup.findViewById(R.id.ButtonCancel);
        Button mi_buttonConfirmSaleX = viewGroup.findViewById(R.id.buttonConfirm);

        mi_textViewDocumentX.setText(R.string.preview_document_id_2026);
        mi_textViewDocumentTotalX.setText(R.string.preview_sale_total);
        mi_textViewDocumentIsoDateX.setText(R.string.preview_sale_date);
        mi_layoutLegacyRefundPaymentX.setVisibility(View.GONE);
        mi_layoutCloudRefundActionsX.setVisibility(View.VISIBLE);
        mi_layoutCashlessRefundActionX.setVisibility(View.VISIBLE);
        mi_layoutCardRefundActionX.setVisibility(View.VISIBLE);
        mi_textViewCashlessRefundDetailsX.setText(R.string.preview_cashless_refund_details);
        mi_textViewCardRefundDetailsX.setText(R.string.preview_card_refund_details);
        applyDocumentAnnulationDialogStyle(activity, viewGroup, mi_ButtonCancelX, mi_buttonConfirmSaleX,
                mi_buttonRefundCashlessX, mi_buttonRefundCardX);

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(viewGroup)
                .create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // Preview refund buttons show a toast and run nothing.
        mi_buttonRefundCashlessX.setOnClickListener(clickedView -> DialogFunctions.showToast(activity, R.string.preview_cashless_refund_not_run));
        mi_buttonRefundCardX.setOnClickListener(clickedView -> DialogFunctions.showToast(activity, R.string.preview_card_refund_not_run));
        mi_ButtonCancelX.setOnClickListener(clickedView -> alertDialog.dismiss());
        mi_buttonConfirmSaleX.setOnClickListener(clickedView -> {
            alertDialog.dismiss();
            DialogFunctions.showToast(activity, R.string.preview_document_not_cancelled);
        });
        // Registers the confirm and cancel buttons for automated tests and unregisters them on
        // dismiss.
        TestModalRegistry.register("document_annulation", mi_buttonConfirmSaleX, null, mi_ButtonCancelX);
        alertDialog.setOnDismissListener(dialog -> TestModalRegistry.clear("document_annulation"));
        DialogFunctions.showStyledDialog(alertDialog);
    }

    private static void applyDocumentAnnulationDialogStyle(Activity activity,
                                                           View root,
                                                           Button cancelButton,
                                                           Button confirmButton,
                                                           Button cashlessButton,
                                                           Button cardButton) {
        // Este bloque aplica los fondos e iconos del tema moderno o clásico al dialogo de anulación.
        boolean isModernTheme = Globals.useModernButtonStyle(activity);
        LinearLayout root_layout = root.findViewById(R.id.annulationDialogRoot);
        LinearLayout header_layout = root.findViewById(R.id.annulationDialogHeader);
        LinearLayout document_layout = root.findViewById(R.id.annulationDocumentPanel);
        LinearLayout legacy_refund_layout = root.findViewById(R.id.layoutLegacyRefundPayment);
        LinearLayout cashless_refund_layout = root.findViewById(R.id.layoutCashlessRefundAction);
        LinearLayout card_refund_layout = root.findViewById(R.id.layoutCardRefundAction);
        TextView title = root.findViewById(R.id.annulationDialogTitle);

        // Both themes share the same layout; only the backgrounds and the button styles differ.
        root_layout.setBackgroundResource(isModernTheme ? R.drawable.modern_kitchen_modal_bg : R.drawable.dialog_question_panel);
        header_layout.setBackgroundResource(isModernTheme ? R.drawable.modern_kitchen_header_bg : R.drawable.dialog_question_title_bg);
        int summaryBackground = isModernTheme ? R.drawable.modern_kitchen_item_bg : R.drawable.dialog_form_field_bg;
        document_layout.setBackgroundResource(summaryBackground);
        legacy_refund_layout.setBackgroundResource(summaryBackground);
        cashless_refund_layout.setBackgroundResource(summaryBackground);
        card_refund_layout.setBackgroundResource(summaryBackground);

        title.setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        // In the modern theme the cashless button gets tint 0, which equals Color.TRANSPARENT, so
        // stylePaymentSelectionCancel leaves that icon untinted.
        if (isModernTheme) {
            stylePaymentSelectionCancel(activity, cancelButton, R.drawable.config_screen_action_secondary,
                    R.drawable.modern_fn_cancelar,
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor), 24);
            stylePaymentSelectionCancel(activity, confirmButton, R.drawable.config_screen_action_primary,
                    R.drawable.modern_confirm_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 24);
            stylePaymentSelectionCancel(activity, cashlessButton, R.drawable.config_screen_action_primary,
                    R.drawable.modern_cashless_refund_white,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 0, 22);
            stylePaymentSelectionCancel(activity, cardButton, R.drawable.config_screen_action_primary,
                    R.drawable.modern_fn_creditcard,
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor),
                    activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor), 22);
            return;
        }

        // The classic theme passes tint 0 for every button, so none of its icons is tinted.
        int iconColor = activity.getResources().getColor(R.color.colorGlobalTitleText);
        stylePaymentSelectionCancel(activity, cancelButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_cancel_icon, iconColor, 0, 28);
        stylePaymentSelectionCancel(activity, confirmButton, R.drawable.classic_bottom_action_button,
                R.drawable.classic_action_confirm_icon, iconColor, 0, 28);
        stylePaymentSelectionCancel(activity, cashlessButton, R.drawable.classic_bottom_action_button,
                R.drawable.cashless_nfc_contactless, iconColor, 0, 24);
        stylePaymentSelectionCancel(activity, cardButton, R.drawable.classic_bottom_action_button,
                R.drawable.creditcard, iconColor, 0, 24);
    }

    /**
     * The annulation dialog is closed only when the operator accepts; cancelling logs the choice
     * and leaves it open.
     */
    private static void showManualAnnulationWithoutRefundsConfirm(Activity activity,
                                                                  AlertDialog alertDialog,
                                                                  JSONObject jsonObject) {
        // Este bloque obliga a confirmar explicitamente la anulación cloud sin devoluciones detectadas.
        DialogFunctions.askQuestionWithCallback(
                activity,
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_title),
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_message),
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_yes),
                activity.getResources().getString(R.string.refund_confirm_annulation_without_refunds_no),
                () -> {
                    try {
                        logAnnulationDebug("CONFIRM_WITHOUT_REFUNDS_ACCEPTED",
                                "documentName=" + jsonObject.optString("documentName", ""));
                        processCloudAnnulationManualConfirm(jsonObject);
                        alertDialog.dismiss();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                },
                () -> logAnnulationDebug("CONFIRM_WITHOUT_REFUNDS_CANCELLED",
                        "documentName=" + jsonObject.optString("documentName", "")));
    }

    /**
     * Examples: need_payment of -3 gives 0, 12.5 gives 12.5, and a key set to JSON null gives 0.
     */
    private static double getNeedPaymentAmount(JSONObject jsonObject) {
        // Este bloque lee need_payment; si falta, es null o negativo cuenta como 0.
        if (jsonObject == null || !jsonObject.has("need_payment") || jsonObject.isNull("need_payment")) {
            return 0.0D;
        }
        return Math.max(0.0D, jsonObject.optDouble("need_payment", 0.0D));
    }

    /**
     * Re-entering with the same active document keeps its done flags and refreshes only the saved
     * reply and the amounts. A different document, or an inactive chain, starts over: the chain is
     * active only if some refund is needed, and its flags and authorisation are cleared.
     */
    private static void ensurePendingCloudAnnulationRefundProcess(String jsonOutput,
                                                                  JSONObject jsonObject,
                                                                  double cardRefundAmount,
                                                                  long cashlessRefundCents,
                                                                  long freeCashlessRefundCents) {
        // Este bloque mantiene el estado de devoluciones pendientes del documento entre llamadas.
        String documentName = jsonObject.optString("documentName", "");
        boolean sameProcess = pendingCloudAnnulationRefundProcessActive
                && pendingCloudAnnulationRefundDocumentName.equals(documentName);
        if (!sameProcess) {
            pendingCloudAnnulationRefundProcessActive = cardRefundAmount > 0.0D || hasCashlessRefund(cashlessRefundCents, freeCashlessRefundCents);
            pendingCloudAnnulationRefundDocumentName = documentName;
            pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
            pendingCloudAnnulationRefundCardDone = false;
            pendingCloudAnnulationRefundCashlessDone = false;
        }
        pendingCloudAnnulationRefundJsonOutput = jsonOutput == null ? "" : jsonOutput;
        pendingCloudAnnulationRefundCardAmount = cardRefundAmount;
        pendingCloudAnnulationRefundCashlessMoneyCents = cashlessRefundCents;
        pendingCloudAnnulationRefundCashlessFreeMoneyCents = freeCashlessRefundCents;
        // A done flag is dropped when the reply no longer asks for that kind of refund.
        if (cardRefundAmount <= 0.0D) pendingCloudAnnulationRefundCardDone = false;
        if (!hasCashlessRefund(cashlessRefundCents, freeCashlessRefundCents)) pendingCloudAnnulationRefundCashlessDone = false;
        logAnnulationDebug("REFUND_PROCESS_STATE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " active=" + pendingCloudAnnulationRefundProcessActive
                        + " sameProcess=" + sameProcess
                        + " cardAmount=" + pendingCloudAnnulationRefundCardAmount
                        + " cashlessMoneyCents=" + pendingCloudAnnulationRefundCashlessMoneyCents
                        + " cashlessFreeMoneyCents=" + pendingCloudAnnulationRefundCashlessFreeMoneyCents
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
    }

    /**
     * Resets every chain field. processCloudAnnulationManualConfirm and
     * processAnulateExistingDocument both call it when the annulation is sent.
     */
    public static void clearPendingCloudAnnulationRefundProgress() {
        logAnnulationDebug("REFUND_PROCESS_CLEAR",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " active=" + pendingCloudAnnulationRefundProcessActive);
        pendingCloudAnnulationRefundProcessActive = false;
        pendingCloudAnnulationRefundJsonOutput = "";
        pendingCloudAnnulationRefundDocumentName = "";
        pendingCloudAnnulationRefundJsonPaymentTarjetaAut = "";
        pendingCloudAnnulationRefundCardAmount = 0.0D;
        pendingCloudAnnulationRefundCashlessMoneyCents = 0L;
        pendingCloudAnnulationRefundCashlessFreeMoneyCents = 0L;
        pendingCloudAnnulationRefundCardDone = false;
        pendingCloudAnnulationRefundCashlessDone = false;
    }

    private static boolean isPendingCloudAnnulationCashlessRefundDone(String documentName) {
        // Este bloque evita volver a pedir cashless cuando ya acabó en el flujo actual.
        return pendingCloudAnnulationRefundProcessActive
                && pendingCloudAnnulationRefundDocumentName.equals(documentName)
                && pendingCloudAnnulationRefundCashlessDone;
    }

    private static boolean isPendingCloudAnnulationCardRefundDone(String documentName) {
        // Este bloque evita volver a pedir tarjeta cuando ya se guardó autorización en el flujo actual.
        return pendingCloudAnnulationRefundProcessActive
                && pendingCloudAnnulationRefundDocumentName.equals(documentName)
                && pendingCloudAnnulationRefundCardDone;
    }

    /**
     * Returns true after marking the cashless step done and moving the chain on. Returns false,
     * changing nothing, when the name does not match the active chain.
     */
    public static boolean processCloudAnnulationCashlessRefundFinishedIfNeeded(String cloudDocumentName) {
        // Este bloque marca el cashless como devuelto y continúa la cadena de devoluciones.
        if (!isPendingCloudAnnulationRefundForDocument(cloudDocumentName)) return false;
        pendingCloudAnnulationRefundCashlessDone = true;
        logAnnulationDebug("REFUND_PROCESS_CASHLESS_DONE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
        continuePendingCloudAnnulationAfterRefund();
        return true;
    }

    /**
     * Same as the cashless callback, but it also stores the card authorisation (null becomes
     * empty) for the final annulation.
     */
    public static boolean processCloudAnnulationCardRefundFinishedIfNeeded(String cloudDocumentName,
                                                                           String jsonPaymentTarjetaAut) {
        // Este bloque guarda la autorización de tarjeta y continúa la cadena de devoluciones.
        if (!isPendingCloudAnnulationRefundForDocument(cloudDocumentName)) return false;
        pendingCloudAnnulationRefundCardDone = true;
        pendingCloudAnnulationRefundJsonPaymentTarjetaAut = jsonPaymentTarjetaAut == null ? "" : jsonPaymentTarjetaAut;
        logAnnulationDebug("REFUND_PROCESS_CARD_DONE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " jsonPaymentLen=" + pendingCloudAnnulationRefundJsonPaymentTarjetaAut.length()
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
        continuePendingCloudAnnulationAfterRefund();
        return true;
    }

    private static boolean isPendingCloudAnnulationRefundForDocument(String cloudDocumentName) {
        // Este bloque evita mezclar el callback tardío de un documento anterior con el actual.
        return pendingCloudAnnulationRefundProcessActive
                && cloudDocumentName != null
                && !cloudDocumentName.equals("")
                && pendingCloudAnnulationRefundDocumentName.equals(cloudDocumentName);
    }

    /**
     * If card or cashless refunds remain, the saved reply is replayed through
     * processConfirmAnulateExistingDocument, so the dialog reopens with the finished step
     * disabled. When both are done, the annulation is sent straight away.
     */
    private static void continuePendingCloudAnnulationAfterRefund() {
        // Este bloque decide el siguiente paso real una vez terminado un refund pendiente.
        boolean cardPending = pendingCloudAnnulationRefundCardAmount > 0.0D && !pendingCloudAnnulationRefundCardDone;
        boolean cashlessPending = hasCashlessRefund(pendingCloudAnnulationRefundCashlessMoneyCents,
                pendingCloudAnnulationRefundCashlessFreeMoneyCents)
                && !pendingCloudAnnulationRefundCashlessDone;
        logAnnulationDebug("REFUND_PROCESS_CONTINUE",
                "documentName=" + pendingCloudAnnulationRefundDocumentName
                        + " cardPending=" + cardPending
                        + " cashlessPending=" + cashlessPending
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone);
        if (cardPending || cashlessPending) {
            // Uses the global Tpv.activity and Tpv.delegate, since no activity is passed to this
            // method.
            processConfirmAnulateExistingDocument(Tpv.activity, Tpv.delegate, pendingCloudAnnulationRefundJsonOutput);
            return;
        }
        try {
            processCloudAnnulationManualConfirm(getPendingCloudAnnulationRefundJsonObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A saved reply that is not valid JSON, including the empty string left by a clear, throws
     * RuntimeException.
     */
    private static JSONObject getPendingCloudAnnulationRefundJsonObject() {
        // Este bloque parsea el JSON guardado para llamar a processAnulateExistingDocument al final de la cadena.
        try {
            return new JSONObject(pendingCloudAnnulationRefundJsonOutput);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The authorisation is read before clearPendingCloudAnnulationRefundProgress runs, because the
     * clear empties it; when no chain is active, an empty authorisation is sent. documentName,
     * veriFactuTotal and veriFactuTotalQuote must be present in the reply.
     */
    private static void processCloudAnnulationManualConfirm(JSONObject jsonObject) throws JSONException {
        // Este bloque pasa la autorización de tarjeta guardada a la anulación del documento y limpia el estado pendiente.
        String jsonPaymentTarjetaAut = pendingCloudAnnulationRefundProcessActive
                ? pendingCloudAnnulationRefundJsonPaymentTarjetaAut
                : "";
        logAnnulationDebug("REFUND_PROCESS_MANUAL_CONFIRM",
                "documentName=" + jsonObject.optString("documentName", "")
                        + " cardRequired=" + (pendingCloudAnnulationRefundCardAmount > 0.0D)
                        + " cashlessRequired=" + hasCashlessRefund(pendingCloudAnnulationRefundCashlessMoneyCents,
                        pendingCloudAnnulationRefundCashlessFreeMoneyCents)
                        + " cardDone=" + pendingCloudAnnulationRefundCardDone
                        + " cashlessDone=" + pendingCloudAnnulationRefundCashlessDone
                        + " jsonPaymentLen=" + jsonPaymentTarjetaAut.length());
        clearPendingCloudAnnulationRefundProgress();
        processAnulateExistingDocument(
                Tpv.activity,
                Tpv.delegate,
                jsonObject.getString("documentName"),
                jsonPaymentTarjetaAut,
                jsonObject.getString("veriFactuTotal"),
                jsonObject.getString("veriFactuTotalQuote")
        );
    }

    private static void startCloudAnnulationCashlessRefund(JSONObject jsonObject,
                                                           long cashlessRefundCents,
                                                           long freeCashlessRefundCents,
                                                           double needPaymentAmount) throws JSONException {
        // Este bloque muestra el aviso en el visor y arranca la devolución cashless.
        Tpv.mi_visor.Cadena_Visor(
                Tpv.activity.getString(R.string.cashless_refund_required),
                buildCashlessRefundDetailsText(cashlessRefundCents, freeCashlessRefundCents, false)
        );
        AppLog.d(TAG, "getVeriFactuDocumentExist EXISTE:  detectado cashless a devolver");
        Tpv.Iniciar_Visor_Hora_Activar(false);
        // The document name, both cent amounts, the card amount and both totals are passed on to
        // Tpv.
        Tpv.startCloudAnnulationCashlessRefund(
                jsonObject.getString("documentName"),
                cashlessRefundCents,
                freeCashlessRefundCents,
                needPaymentAmount,
                jsonObject.getString("veriFactuTotal"),
                jsonObject.getString("veriFactuTotalQuote")
        );
    }

    private static void startCloudAnnulationCardRefund(JSONObject jsonObject,
                                                       double needPaymentAmount) throws JSONException {
        // Este bloque muestra el aviso en el visor y abre el dialogo de devolución de tarjeta.
        Tpv.mi_visor.Cadena_Visor(Tpv.activity.getResources().getString(R.string.devolucion_tarjeta_necesaria),
                formatRefundAmount(needPaymentAmount));
        AppLog.d(TAG, "getVeriFactuDocumentExist EXISTE:  detectado pago a devolver");
        Tpv.Iniciar_Visor_Hora_Activar(false);
        // showRefundSelectionDialog stores the refund context before it chooses the method.
        showRefundSelectionDialog(Tpv.activity, jsonObject.getString("documentName"), needPaymentAmount,
                jsonObject.getString("veriFactuTotal"), jsonObject.getString("veriFactuTotalQuote"));
    }

    /**
     * The cents key wins when it is present and not negative; otherwise the decimal amount key is
     * converted, so 12.34 becomes 1234 cents. A negative cents value also falls back to the amount
     * key, and negative results become 0.
     */
    private static long getCashlessRefundCents(JSONObject jsonObject, String centsKey, String amountKey) {
        // Este bloque lee cents cloud y mantiene compatibilidad si el backend manda importe decimal.
        long cents = optLongFromJson(jsonObject, centsKey, -1L);
        if (cents >= 0L) {
            return Math.max(0L, cents);
        }
        return Math.max(0L, Math.round(optDoubleFromJson(jsonObject, amountKey, 0.0D) * 100.0D));
    }

    /**
     * Numbers are rounded, so 1234.6 gives 1235. Text "1234" gives 1234. Text that is not a whole
     * number goes through Money.parseOrDefault and is rounded as it is, so if that yields 12.5 the
     * result is 13, not 1250. Missing, null or empty values return the fallback.
     */
    private static long optLongFromJson(JSONObject jsonObject, String key, long fallback) {
        // Este bloque acepta número o texto; si el texto no es entero lo interpreta como importe y lo redondea.
        if (jsonObject == null || key == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return fallback;
        }
        Object value = jsonObject.opt(key);
        if (value instanceof Number) {
            return Math.round(((Number) value).doubleValue());
        }
        String text = String.valueOf(value).trim();
        if (text.equals("")) {
            return fallback;
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return Math.round(Money.parseOrDefault(text, fallback));
        }
    }

    private static double optDoubleFromJson(JSONObject jsonObject, String key, double fallback) {
        // Este bloque devuelve el valor por defecto cuando falta la clave, llega null o vacío; acepta número o texto decimal.
        if (jsonObject == null || key == null || !jsonObject.has(key) || jsonObject.isNull(key)) {
            return fallback;
        }
        Object value = jsonObject.opt(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String text = String.valueOf(value).trim();
        if (text.equals("")) {
            return fallback;
        }
        return Money.parseOrDefault(text, fallback);
    }

    /**
     * With 1234 and 250 cents, not yet refunded, the text is "Dinero=12.34", "Regalado=2.50" and
     * "Estado=Pendiente" on three lines, using the device's decimal separator.
     */
    private static String buildCashlessRefundDetailsText(long cashlessRefundCents,
                                                         long freeCashlessRefundCents,
                                                         boolean refunded) {
        // Este bloque prepara el texto de detalle de la devolución cashless.
        return "Dinero=" + formatRefundCents(cashlessRefundCents)
                + "\nRegalado=" + formatRefundCents(freeCashlessRefundCents)
                + "\nEstado=" + (refunded ? "Devuelto" : "Pendiente");
    }

    /**
     * Card amount with two decimals, followed by the pending or refunded state.
     */
    private static String buildCardRefundDetailsText(double cardRefundAmount, boolean completed) {
        // Este bloque prepara el texto de detalle de la devolución de tarjeta.
        return "Importe=" + formatRefundAmount(cardRefundAmount)
                + "\nEstado=" + (completed ? "Devuelto" : "Pendiente");
    }

    /**
     * 1234 cents becomes 12.34 before formatting.
     */
    private static String formatRefundCents(long cents) {
        // Este bloque muestra importes cashless como euros para el operario.
        return formatRefundAmount(cents / 100.0D);
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma.
     */
    private static String formatRefundAmount(double amount) {
        // Este bloque formatea el importe con dos decimales.
        return String.format(Locale.getDefault(), "%.2f", amount);
    }

    /**
     * Example: card 5, real cashless 0 and gift 250 cents give two lines, the card line and
     * "Cashless regalo: 2.50". With nothing to refund the text is empty.
     */
    private static String buildRefundSummaryText(double cardAmount, long realCashlessCents, long freeCashlessCents) {
        // Este bloque resume solo las devoluciones que existen realmente en el documento.
        List<String> lines = new ArrayList<>();
        if (cardAmount > 0.0D) {
            lines.add("Tarjeta aut: " + formatRefundAmount(cardAmount));
        }
        if (realCashlessCents > 0L) {
            lines.add("Cashless real: " + formatRefundCents(realCashlessCents));
        }
        if (freeCashlessCents > 0L) {
            lines.add("Cashless regalo: " + formatRefundCents(freeCashlessCents));
        }
        StringBuilder summary = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                summary.append("\n");
            }
            summary.append(lines.get(i));
        }
        return summary.toString();
    }

    /**
     * Matches "ALB" anywhere in the name, in any letter case.
     */
    private static boolean isAlbaranDocumentName(String documentName) {
        // Este bloque detecta albaranes por contener "ALB" en el nombre del documento.
        return documentName != null && documentName.toUpperCase(Locale.ROOT).contains("ALB");
    }


        /**
         * Builds and sends the annulation document for an existing document, using a new uniqueID
         * and the current dates. The number comes from the delivery-note counter when the annulled
         * document's name contains "ALB"; otherwise it comes from the VeriFactu counter, together
         * with a new chained hash. Preferences are saved before the send. The refund chain, the
         * refund context and the current sale are cleared right after dispatch, without waiting
         * for the reply.
         */
        public static void processAnulateExistingDocument(final Activity context, AsyncResponse asyncResponse, String document_name,String JsonPaymentTarjetaAut, String total, String total_quote) {
            SharedPreferences  sharedPref = Prefs.get(context.getApplicationContext());


            JSONObject jsonD = new JSONObject();
            try {


                String veriFactuDocumentDate = Globals.getFormattedDate();
                // The current year is stored back into Globals.veriFactuDocumentYear before it is
                // written into the payload.
                Globals.veriFactuDocumentYear=Globals.getFormattedYear();
                String veriFactuIsoDate = Globals.getFormattedISODate();

                String uniqueId =  UUID.randomUUID().toString();

                jsonD.put("localDateTime",Globals.getLocalDateTime());
                jsonD.put("utcDateTime",Globals.getUtcDateTime());
                jsonD.put("uniqueID",uniqueId);
                jsonD.put("veriFactuYear",Globals.veriFactuDocumentYear);
                jsonD.put("veriFactuDocumentSerial",Globals.veriFactuDocumentSerial);
                jsonD.put("veriFactuDate",veriFactuDocumentDate);
                jsonD.put("veriFactuNif", Globals.veriFactuNif);
                jsonD.put("veriFactuIsoDate", veriFactuIsoDate);
                // The totals of the annulled document are copied unchanged into the annulation.
                jsonD.put("veriFactuTotalQuote", total_quote);
                jsonD.put("veriFactuTotal", total);
                boolean anulatingAlbaran = isAlbaranDocumentName(document_name);

                String e_document_number_full;
                if (anulatingAlbaran) {
                    // The number is read with false to build the name and the number field; the
                    // call with true that follows does not change the values written into the
                    // payload.
                    String e_document_number_bd = Globals.getNoteDocumentNumber(sharedPref,false);
                    e_document_number_full= Globals.getAlbaranDocumentNumberComplete(e_document_number_bd);
                    Globals.getNoteDocumentNumber(sharedPref,true);
                    jsonD.put("veriFactuDocumentNumber",e_document_number_bd);
                    jsonD.put("veriFactuDocumentName",e_document_number_full);
                    Globals.setLastClosedDocument("albaran", e_document_number_full);
                }else{
                    // The full name is taken before getVeriFactuDocumentNumber is called with true
                    // for the number field.
                    e_document_number_full= Globals.getVeriFactuDocumentNumberComplete();
                    jsonD.put("veriFactuDocumentNumber",Globals.getVeriFactuDocumentNumber(sharedPref,true));
                    jsonD.put("veriFactuDocumentName",e_document_number_full);
                    jsonD.put("veriFactuLastHash",Globals.veriFactuLastHash);

                    // Type "F1" is used when the selected customer has a tax identifier, and "F2"
                    // otherwise.
                    String newDocumentType="F2";
                    if (!Tpv.selectedCustomer.getCustomerNifCif().equals(""))
                    {
                        newDocumentType="F1";

                    }

                    // The hash covers the type, full name, date, ISO date and the two totals. It
                    // becomes the new last hash, so the next document chains from this annulation.
                    String veriFactuHash = Globals.getVeriFactuHash(newDocumentType,e_document_number_full,veriFactuDocumentDate,veriFactuIsoDate,total,total_quote);


                    jsonD.put("veriFactuDocumentType",newDocumentType);

                    jsonD.put("veriFactuHash",veriFactuHash);
                    Globals.veriFactuLastHash=veriFactuHash;
                    Globals.veriFactuLastDoc=e_document_number_full;
                    Globals.veriFactuLastDocDate=veriFactuDocumentDate;
                    Globals.setLastClosedDocument("ticket", e_document_number_full);
                }
                // Counters and the hash are saved before sending, so they persist even if the
                // request fails.
                Globals.savePreferences(sharedPref);

                jsonD.put("functionName", "cancelVeriFactuDocument");

                // Payment data comes from the current sale, which is reset only after the payload
                // has been built.
                JSONArray jsonArrayPaymentData = Tpv.currentSell.get_Payment_Json_Array(false);

                // Card authorisation from a completed refund, or empty.
                jsonD.put("JsonPaymentTarjetaAut", JsonPaymentTarjetaAut);
                jsonD.put("fdp", jsonArrayPaymentData);
                jsonD.put("fdp_pagado", Tpv.currentSell.getTotal_Pagado());
                jsonD.put("documentName", document_name);
                logAnnulationDebug("CANCEL_SEND_SUMMARY",
                        "originalDocument=" + document_name +
                                " newDocument=" + e_document_number_full +
                                " anulatingAlbaran=" + anulatingAlbaran +
                                " fdp_pagado=" + Tpv.currentSell.getTotal_Pagado() +
                                " sellTotal=" + Tpv.currentSell.getSellTotal(true) +
                                " JsonPaymentTarjetaAut_len=" + (JsonPaymentTarjetaAut == null ? 0 : JsonPaymentTarjetaAut.length()) +
                                " fdp_is_null=" + (jsonArrayPaymentData == null) +
                                " fdp_count=" + (jsonArrayPaymentData == null ? 0 : jsonArrayPaymentData.length()));
                logAnnulationDebugLong("CANCEL_FDP_RAW", jsonArrayPaymentData == null ? "null" : jsonArrayPaymentData.toString());
                logAnnulationDebugLong("CANCEL_JSON_PAYMENT_TARJETA_AUT_RAW", JsonPaymentTarjetaAut);
                logAnnulationDebugLong("CANCEL_SEND_RAW", jsonD.toString());
                AppLog.d(TAG, "VERIFACTU_CANCEL_DOCUMENT:send originalDocument=" + document_name +
                        " newDocument=" + e_document_number_full +
                        " anulatingAlbaran=" + anulatingAlbaran +
                        " veriFactuTotal=" + total +
                        " veriFactuTotalQuote=" + total_quote +
                        " totalPagado=" + Tpv.currentSell.getTotal_Pagado() +
                        " sellTotal=" + Tpv.currentSell.getSellTotal(true) +
                        " jsonPaymentTarjetaAutEmpty=" + (JsonPaymentTarjetaAut == null || JsonPaymentTarjetaAut.equals("")));

                String url =   Globals.serverUrl + Globals.serverApiProcessTpvFunction;
                String appName= Globals.android_virtuapos_string;

                // The annulation goes to the cloud on the legacy process-function path.
                // sendAsyncUrlDataToCloud records it in Globals.lastJsonSendError, so
                // sendSellErrorOptions recognises it as an annulation.
                sendAsyncUrlDataToCloud(context, asyncResponse, url, jsonD, "cancelVeriFactuDocument", context.getResources().getString(R.string.sincronizingData) + " " + String.valueOf(Globals.lineas_enviadas), appName, true,true);


                // State is cleared right after dispatch, before any reply arrives.
                clearPendingCloudAnnulationRefundProgress();
                clearPendingRefundContext();
                Tpv.currentSell.initializeSell();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    public static void configureAndActivateCardPaymentCGPold(Activity activity, AsyncResponse asyncResponse) {
        AppLog.d(TAG, "configureAndActivateCardPaymentCGP");
    }

    /**
     * Shows the card payment configuration after the password check. The fields are prefilled from
     * Globals. The install and register buttons, and the status icon, depend on whether the
     * payment app package is installed and enabled. Register requires all three fields, saves
     * them, builds a PaymentDataRequest and starts registration through a new SoftposAppLoader.
     */
    public static void configureAndActivateCardPaymentCGP(Activity activity) {
        AppLog.d(TAG, "configureAndActivateCardPaymentCGP");

        requestPasswordAndExecute(activity, () -> {
            AppLog.d(TAG, "configureAndActivateCardPaymentCGP EXECUTE");
            SharedPreferences sharedPref = Prefs.get(activity);
            // Preferences are reloaded, so the fields show the saved values.
            Globals.loadPreferences(sharedPref);


            // Primero crear el builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);

            // Luego inflar la vista
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_config_cgp, null);
            builder.setView(dialogView);

            // Crear el AlertDialog
            AlertDialog alertDialog = builder.create();

            ImageView appStatusIcon = dialogView.findViewById(R.id.app_status_icon);
            EditText inputMerchantId = dialogView.findViewById(R.id.input_merchant_id);
            EditText inputTerminalId = dialogView.findViewById(R.id.input_terminal_id);
            EditText inputActivationCode = dialogView.findViewById(R.id.input_activation_code);
            Button btnRegister = dialogView.findViewById(R.id.btn_register);
            Button btnCgpCancel = dialogView.findViewById(R.id.btn_cgp_cancel);
            Button buttonInstall = dialogView.findViewById(R.id.buttonInstall);
            applyCgpDialogStyle(activity, dialogView, buttonInstall, btnCgpCancel, btnRegister);

            inputMerchantId.setText(Globals.CGP_merchantId);
            inputTerminalId.setText(Globals.CGP_terminalId);
            inputActivationCode.setText(Globals.CGP_activationCode);

            buttonInstall.setVisibility(View.VISIBLE);
            btnRegister.setVisibility(View.VISIBLE);

            // Installed: install is hidden, register stays visible, and the icon shows either
            // enabled or installed-but-disabled. Not installed: register is hidden and the
            // not-installed icon is shown.
            if (GlobalProcess.isAppInstalled(activity.getApplicationContext(), "com.comercia.app")) {
                buttonInstall.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);
                if (GlobalProcess.isAppEnabled(activity.getApplicationContext(), "com.comercia.app")) {
                    appStatusIcon.setImageResource(R.drawable.ic_app_checked);

                } else {
                    appStatusIcon.setImageResource(R.drawable.ic_app_installed);

                }
            } else {
                btnRegister.setVisibility(View.GONE);
                appStatusIcon.setImageResource(R.drawable.ic_app_not_installed);

            }
            buttonInstall.setOnClickListener(v -> {
                installAppFromMarket(activity, "com.comercia.app");
            });


            btnCgpCancel.setOnClickListener(v -> {
                alertDialog.dismiss(); // Cierra el diálogo
            });

            btnRegister.setOnClickListener(v -> {


                String merchantId = inputMerchantId.getText().toString().trim();
                String terminalId = inputTerminalId.getText().toString().trim();
                String activationCode = inputActivationCode.getText().toString().trim();

                // Validaciones de campos vacíos
                boolean hasError = false;
                // Every empty field gets its own error message, and nothing is saved while any
                // field is empty.
                if (merchantId.isEmpty()) {
                    hasError = true;
                    inputMerchantId.setError("Este campo es obligatorio");
                }
                if (terminalId.isEmpty()) {
                    hasError = true;
                    inputTerminalId.setError("Este campo es obligatorio");
                }
                if (activationCode.isEmpty()) {
                    hasError = true;
                    inputActivationCode.setError("Este campo es obligatorio");
                }

                if (!hasError) {
                    Globals.CGP_merchantId = merchantId;
                    Globals.CGP_terminalId = terminalId;
                    Globals.CGP_activationCode = activationCode;

                    // Values are saved before registration starts.
                    Globals.savePreferences(sharedPref);
                    PaymentDataRequest req = new PaymentDataRequest();
                    req.setMerchantId(Globals.CGP_merchantId);
                    req.setTerminalId(Globals.CGP_terminalId);
                    req.setActivationCode(Globals.CGP_activationCode);

                    // A new loader is stored in Globals before the static registration call.
                    Globals.softposAppLoader = new SoftposAppLoader(activity.getApplicationContext());
                    SoftposAppLoader.getOnlyRegister(req);
                    alertDialog.dismiss(); // Cierra el diálogo

                }
            });

            DialogFunctions.showStyledDialog(alertDialog);


        });
    }


    /**
     * Walks the installed packages and compares their names ignoring case.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packs = pm.getInstalledPackages(0);

        for (PackageInfo pi : packs) {
            if (pi.packageName.equalsIgnoreCase(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the package's enabled flag, or false when the package cannot be looked up.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            return applicationInfo.enabled;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void installAppFromMarket(Activity activity, String packageName) {

        AppLog.d(TAG, "ir a descarga posprinterdriver :");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(android.net.Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }

    /**
     * Runs the action at once when no configuration password is set; otherwise it runs only after
     * the exact password is entered. A wrong password shows an error and leaves the dialog open,
     * and cancel closes it without running the action.
     */
    public static void requestPasswordAndExecute(Activity activity, Runnable onSuccess) {

        // Only whether the password is empty is logged, not its value.
        AppLog.d(TAG, "Globals.optClaveAccesoConfig: " + (Globals.optClaveAccesoConfig.equals("") ? "empty" : "***"));
        if (Globals.optClaveAccesoConfig.equals(""))
        {
            onSuccess.run();
        }else {
            // Crear el builder
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);

            // Inflar la vista
            LayoutInflater inflater = activity.getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_password_request, null);
            builder.setView(dialogView);

            // Crear el AlertDialog
            AlertDialog alertDialog = builder.create();

            // Obtener elementos de la vista
            EditText passwordInput = dialogView.findViewById(R.id.input_password);
            ImageButton btnTogglePassword = dialogView.findViewById(R.id.btn_toggle_password);
            Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
            Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
            applyPasswordDialogStyle(activity, dialogView, btnTogglePassword, btnCancel, btnConfirm);

            passwordInput.setText("");

            // Mostrar/Ocultar contraseña
            btnTogglePassword.setOnClickListener(new View.OnClickListener() {
                // Each dialog's toggle keeps its own visibility state, which starts hidden.
                private boolean isPasswordVisible = false;

                @Override
                public void onClick(View v) {
                    if (isPasswordVisible) {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        btnTogglePassword.setImageResource(R.drawable.ic_eye_closed);
                    } else {
                        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        btnTogglePassword.setImageResource(R.drawable.ic_eye_open);
                    }
                    // Mover el cursor al final del texto
                    passwordInput.setSelection(passwordInput.getText().length());
                    isPasswordVisible = !isPasswordVisible; // Alternar estado
                }
            });

            // Confirmar contraseña
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String enteredPassword = passwordInput.getText().toString();
                    // Exact comparison: no trimming, and case-sensitive.
                    if (Globals.optClaveAccesoConfig.equals(enteredPassword)) {
                        alertDialog.dismiss(); // Cierra el diálogo
                        onSuccess.run(); // Ejecuta la acción
                    } else {
                        DialogFunctions.InfoDialog(activity, activity.getString(R.string.generic_error_title), activity.getString(R.string.incorrect_password_message));

                    }
                }
            });

            // Cancelar acción
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss(); // Cierra el diálogo
                }
            });

            DialogFunctions.showStyledDialog(alertDialog);
        }
    }

    /**
     * Styles the card configuration dialog. Classic style passes tint 0, so the icons keep their
     * own colours.
     */
    private static void applyCgpDialogStyle(Activity activity,
                                            View dialogView,
                                            Button buttonInstall,
                                            Button btnCgpCancel,
                                            Button btnRegister) {
        boolean modernStyle = Globals.useModernButtonStyle(activity);
        View container = dialogView.findViewById(R.id.cgpDialogRoot);
        View title = dialogView.findViewById(R.id.cgpDialogHeader);

        container.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.classic_dialog_panel);
        title.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.style_title_show_screen);
        ((TextView) title).setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        stylePaymentSelectionCancel(activity,
                buttonInstall,
                modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_fn_download : R.drawable.import_database_256,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : 0,
                24);
        stylePaymentSelectionCancel(activity,
                btnCgpCancel,
                modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : 0,
                24);
        stylePaymentSelectionCancel(activity,
                btnRegister,
                modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_confirm_white : R.drawable.classic_action_confirm_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : 0,
                24);
    }

    /**
     * Same styling as the card dialog, applied to the password dialog, plus the toggle button's
     * background.
     */
    private static void applyPasswordDialogStyle(Activity activity,
                                                 View dialogView,
                                                 ImageButton btnTogglePassword,
                                                 Button btnCancel,
                                                 Button btnConfirm) {
        boolean modernStyle = Globals.useModernButtonStyle(activity);
        View container = dialogView.findViewById(R.id.passwordDialogRoot);
        View title = dialogView.findViewById(R.id.passwordDialogHeader);

        container.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_modal_bg
                : R.drawable.classic_dialog_panel);
        title.setBackgroundResource(modernStyle
                ? R.drawable.modern_kitchen_header_bg
                : R.drawable.style_title_show_screen);
        ((TextView) title).setTextColor(activity.getResources().getColor(R.color.ui_header_text));

        btnTogglePassword.setBackgroundResource(modernStyle
                ? R.drawable.config_screen_action_secondary
                : R.drawable.classic_bottom_action_button);
        btnTogglePassword.setStateListAnimator(null);

        stylePaymentSelectionCancel(activity,
                btnCancel,
                modernStyle ? R.drawable.config_screen_action_secondary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionSecondaryTextColor) : 0,
                24);
        stylePaymentSelectionCancel(activity,
                btnConfirm,
                modernStyle ? R.drawable.config_screen_action_primary : R.drawable.classic_bottom_action_button,
                modernStyle ? R.drawable.modern_confirm_white : R.drawable.classic_action_confirm_icon,
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : activity.getResources().getColor(R.color.colorGlobalTitleText),
                modernStyle ? activity.getResources().getColor(R.color.dialogQuestionPrimaryTextColor) : 0,
                24);
    }

    /**
     * Sample card configuration dialog: install shows a notice, and the other buttons only close
     * it.
     */
    public static void showCgpDialogPreview(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_config_cgp, null, false);
        ((ImageView) dialogView.findViewById(R.id.app_status_icon)).setImageResource(R.drawable.ic_app_checked);
        ((EditText) dialogView.findViewById(R.id.input_merchant_id)).setText(R.string.preview_merchant_id);
        ((EditText) dialogView.findViewById(R.id.input_terminal_id)).setText(R.string.preview_terminal_id);
        ((EditText) dialogView.findViewById(R.id.input_activation_code)).setText(R.string.preview_activation_code);
        Button buttonInstall = dialogView.findViewById(R.id.buttonInstall);
        Button btnCgpCancel = dialogView.findViewById(R.id.btn_cgp_cancel);
        Button btnRegister = dialogView.findViewById(R.id.btn_register);
        buttonInstall.setText(R.string.cgp_app_installed);
        applyCgpDialogStyle(activity, dialogView, buttonInstall, btnCgpCancel, btnRegister);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(dialogView)
                .create();
        buttonInstall.setOnClickListener(v -> DialogFunctions.showToast(activity, activity.getString(R.string.preview_test_notice)));
        btnCgpCancel.setOnClickListener(v -> dialog.dismiss());
        btnRegister.setOnClickListener(v -> dialog.dismiss());
        registerPreviewDialog("cgp_config_preview", dialog, btnRegister, btnCgpCancel);
        DialogFunctions.showStyledDialog(dialog);
    }

    /**
     * Sample password dialog: the toggle switches the field to visible text and does not switch it
     * back.
     */
    public static void showPasswordDialogPreview(Activity activity) {
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_password_request, null, false);
        EditText passwordInput = dialogView.findViewById(R.id.input_password);
        passwordInput.setText(R.string.preview_password);
        ImageButton btnTogglePassword = dialogView.findViewById(R.id.btn_toggle_password);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnConfirm = dialogView.findViewById(R.id.btn_confirm);
        applyPasswordDialogStyle(activity, dialogView, btnTogglePassword, btnCancel, btnConfirm);

        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomDialogStyle)
                .setView(dialogView)
                .create();
        btnTogglePassword.setOnClickListener(v -> {
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        });
        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnConfirm.setOnClickListener(v -> dialog.dismiss());
        registerPreviewDialog("password_preview", dialog, btnConfirm, btnCancel);
        DialogFunctions.showStyledDialog(dialog);
    }

    /**
     * Registers the primary and secondary buttons for automated tests while the dialog is shown.
     * Dismissing clears the registration, and this listener replaces any earlier dismiss listener.
     */
    private static void registerPreviewDialog(String name,
                                              AlertDialog dialog,
                                              View primaryButton,
                                              View secondaryButton) {
        TestModalRegistry.register(name, primaryButton, null, secondaryButton);
        dialog.setOnDismissListener(d -> TestModalRegistry.clear(name));
    }

    /**
     * Callback that showPaymentMethodsDialog invokes when the operator picks a method.
     */
    private interface PaymentMethodSelectionHandler {
        void onSelected(PaymentMethod paymentMethod);
    }

    /**
     * With exactly one payment method, its action runs directly, with no dialog and no password
     * option check. Otherwise the operator picks from a list. Three function names start their
     * direct card flows; any other method either goes through the supervisor password screen, when
     * Globals.optAllowCardPaymentWithoutPayPassword is true, or is passed to
     * Tpv.pulsado_forma_de_pago.
     */
    public static void showPaymentSelectionDialog (Activity context) {

        if (Tpv.listPaymentMethods.size() == 1) {
            PaymentMethod metodoPagoDirecto = Tpv.listPaymentMethods.get(0);
            if (metodoPagoDirecto.getFunctionName().equals("creditCardCGPSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_CGPSmartphoneTPV();
                return;
            }
            else if (metodoPagoDirecto.getFunctionName().equals("creditCardDojoSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_DojoSmartphoneTPV();
                return;
            }
            else if (metodoPagoDirecto.getFunctionName().equals("creditCardBralatoPayment")) {
                Tpv.pulsado_pago_directo_datafono_visa_blattapayment();
                return;
            }else{
                Tpv.pulsado_forma_de_pago(metodoPagoDirecto.getFunctionName().toString());
                return;
            }

        }

        showPaymentMethodsDialog(context, new ArrayList<>(Tpv.listPaymentMethods), metodoPago -> {
            if (metodoPago.getFunctionName().equals("creditCardCGPSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_CGPSmartphoneTPV();
                return;
            }

            if (metodoPago.getFunctionName().equals("creditCardDojoSmartphoneTPV")) {
                Tpv.pulsado_pago_directo_DojoSmartphoneTPV();
                return;
            }

            if (metodoPago.getFunctionName().equals("creditCardBralatoPayment")) {
                Tpv.pulsado_pago_directo_datafono_visa_blattapayment();
                return;
            }

            if (Globals.optAllowCardPaymentWithoutPayPassword) {
                // The state and the chosen method name are stored in Globals before the password
                // screen opens.
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_ask_supervisor_password_for_card;
                Globals.payment_after_ask_password_name = metodoPago.getFunctionName().toString();

                Intent cintent = new Intent(context, ScreenGetNumber.class);
                cintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cintent.putExtra("title", context.getApplicationContext().getResources().getString(R.string.supervisor_ask_password));
                cintent.putExtra("defaultValue", "");
                cintent.putExtra("password", Globals.supervisorPassword);
                context.startActivity(cintent);

            }else {
                Tpv.pulsado_forma_de_pago(metodoPago.getFunctionName().toString());
            }
        }, null);
    }

    /**
     * Sample selector with three methods; choosing one only shows a toast.
     */
    public static void showPaymentSelectionPreview(Activity context) {
        ArrayList<PaymentMethod> previewMethods = new ArrayList<>();
        previewMethods.add(buildPreviewPaymentMethod(context.getString(R.string.preview_payment_card), "creditcard"));
        previewMethods.add(buildPreviewPaymentMethod(context.getString(R.string.preview_payment_tap_terminal), "ic_app_installed"));
        previewMethods.add(buildPreviewPaymentMethod(context.getString(R.string.preview_payment_dojo_terminal), "dojo_payment"));

        showPaymentMethodsDialog(
                context,
                previewMethods,
                metodoPago -> DialogFunctions.showToast(context, R.string.preview_payment_not_run),
                "payment_selection"
        );
    }

    private static PaymentMethod buildPreviewPaymentMethod(String name, String icon) {
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setName(name);
        paymentMethod.setIcon(icon);
        paymentMethod.setFunctionName("preview");
        return paymentMethod;
    }

    /**
     * Shows a non-cancelable list of methods and, on a pick, dismisses the dialog before calling
     * the handler. Classic height is 70 dp per method, kept between 70 and 300 dp: three methods
     * give 210 dp and six give 300. Modern height is the content height, capped by the screen
     * space left after margins, header, padding and one gap, with at least one action height of
     * screen space allowed. A non-empty testModalId registers the cancel button for tests.
     */
    private static AlertDialog showPaymentMethodsDialog(Activity context,
                                                        List<PaymentMethod> paymentMethods,
                                                        PaymentMethodSelectionHandler selectionHandler,
                                                        final String testModalId) {
        View paymentSelectionView = context.getLayoutInflater().inflate(R.layout.dialog_payment_selection, null, false);
        ListView listView = paymentSelectionView.findViewById(R.id.list_payment_options);
        Button cancelButton = paymentSelectionView.findViewById(R.id.paymentSelectionCancel);
        listView.setAdapter(new PaymentMethodAdapter(context, paymentMethods));

        int availableListHeight = Math.max(dp(context, 70), Math.min(dp(context, 300), dp(context, paymentMethods.size() * 70)));
        if (Globals.useModernButtonStyle(context)) {
            int actionHeight = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_action_height);
            int actionGap = context.getResources().getDimensionPixelSize(R.dimen.ui_grid_card_gap);
            int modalMargin = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_vertical_margin);
            int headerHeight = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_header_height);
            int padding = context.getResources().getDimensionPixelSize(R.dimen.ui_modal_content_padding);
            int contentHeight = (paymentMethods.size() * actionHeight)
                    + (Math.max(0, paymentMethods.size() - 1) * actionGap)
                    + (padding * 2);
            int availableScreenHeight = context.getResources().getDisplayMetrics().heightPixels
                    - (modalMargin * 2)
                    - headerHeight
                    - (padding * 2)
                    - actionGap;
            // Example: four methods with 60 px actions, 8 px gaps and 16 px padding need 4·60 +
            // 3·8 + 32 = 296 px, which is used unless the screen leaves less.
            availableListHeight = Math.min(contentHeight, Math.max(actionHeight, availableScreenHeight));
        }
        listView.getLayoutParams().height = availableListHeight;
        applyPaymentSelectionStyle(context, paymentSelectionView, cancelButton);

        AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomDialogStyle)
                .setView(paymentSelectionView)
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            PaymentMethod metodoPago = paymentMethods.get(position);
            dialog.dismiss();
            if (selectionHandler != null) {
                selectionHandler.onSelected(metodoPago);
            }
        });

        cancelButton.setOnClickListener(v -> dialog.dismiss());

        if (testModalId != null && !testModalId.equals("")) {
            TestModalRegistry.register(testModalId, null, null, cancelButton);
            dialog.setOnDismissListener(d -> TestModalRegistry.clear(testModalId));
        }

        DialogFunctions.showStyledDialog(dialog);

        return dialog;
    }

    /**
     * Styles the header and the cancel button. Classic style passes Color.TRANSPARENT as the tint,
     * so the icon is not tinted.
     */
    private static void applyPaymentSelectionStyle(Activity context, View paymentSelectionView, Button cancelButton) {
        boolean modern = Globals.useModernButtonStyle(context);
        LinearLayout botonera = paymentSelectionView.findViewById(R.id.paymentSelectionRoot);
        LinearLayout headerLayout = paymentSelectionView.findViewById(R.id.paymentSelectionHeader);
        TextView titleText = paymentSelectionView.findViewById(R.id.paymentSelectionTitle);
        botonera.setBackgroundResource(modern ? R.drawable.modern_kitchen_modal_bg : R.drawable.dialog_question_panel);
        headerLayout.setBackgroundResource(modern ? R.drawable.modern_kitchen_header_bg : R.drawable.dialog_question_title_bg);
        titleText.setTextColor(context.getResources().getColor(R.color.ui_header_text));

        int cancelBackgroundId = modern ? R.drawable.modern_nav_button_bg : R.drawable.classic_bottom_action_button;
        int cancelIconId = modern ? R.drawable.modern_fn_cancelar : R.drawable.classic_action_cancel_icon;
        int textColor = modern
                ? context.getResources().getColor(R.color.ui_navigation_text)
                : context.getResources().getColor(R.color.colorGlobalTitleText);
        int iconTint = modern ? context.getResources().getColor(R.color.ui_navigation_text) : Color.TRANSPARENT;
        int iconSizeDp = modern ? 24 : 28;
        stylePaymentSelectionCancel(context, cancelButton, cancelBackgroundId, cancelIconId, textColor, iconTint, iconSizeDp);
    }

    /**
     * Button styler shared by several dialogs: it sets the background, text colour and bold text,
     * and adds a left icon scaled to iconSizeDp. The icon is tinted only when iconTint is not
     * Color.TRANSPARENT, which is 0.
     */
    private static void stylePaymentSelectionCancel(Activity context, Button cancelButton, int backgroundId, int iconId, int textColor, int iconTint, int iconSizeDp) {
        cancelButton.setBackgroundResource(backgroundId);
        cancelButton.setTextColor(textColor);
        cancelButton.setAllCaps(false);
        cancelButton.setGravity(android.view.Gravity.CENTER);
        cancelButton.setIncludeFontPadding(false);
        cancelButton.setMinHeight(0);
        cancelButton.setMinWidth(0);
        cancelButton.setPadding(dp(context, 8), 0, dp(context, 8), 0);
        cancelButton.setStateListAnimator(null);
        cancelButton.setTypeface(Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        // The icon is mutated so that tinting does not change the shared drawable.
        Drawable iconDrawable = context.getResources().getDrawable(iconId).mutate();
        int iconSizePx = dp(context, iconSizeDp);
        iconDrawable.setBounds(0, 0, iconSizePx, iconSizePx);
        if (iconTint != Color.TRANSPARENT) {
            iconDrawable.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        cancelButton.setCompoundDrawables(iconDrawable, null, null, null);
        cancelButton.setCompoundDrawablePadding(dp(context, 8));
    }

    /**
     * Stores the refund context, reloads the terminal's payment methods and decides how to refund.
     * For a document refund only the three automatic card methods qualify, and when none is
     * configured an error is shown and the context is cleared; without a document every method
     * qualifies. A single candidate starts at once, and several open the selector.
     */
    public static void showRefundSelectionDialog(Activity context, String documentToRefund, Double totalRefundAmount, String veriFactuTotal, String veriFactuTotalQuote) {
        double amount = totalRefundAmount != null ? totalRefundAmount : 0.0;
        boolean isDocumentRefund = documentToRefund != null && !documentToRefund.equals("");
        setPendingRefundContext(documentToRefund, amount, veriFactuTotal, veriFactuTotalQuote);

        // La pantalla de devoluciones debe usar las formas de pago actuales del TPV.
        Tpv.loadPaymentMethods();
        logAnnulationDebug("REFUND_SELECTOR_CONTEXT", "documentToRefund=" + documentToRefund + " amount=" + amount + " veriFactuTotal=" + veriFactuTotal + " veriFactuTotalQuote=" + veriFactuTotalQuote + " loadedMethods=" + describePaymentMethods(Tpv.listPaymentMethods));

        ArrayList<PaymentMethod> automaticRefundMethods = new ArrayList<>();
        for (int i = 0; i < Tpv.listPaymentMethods.size(); i++) {
            PaymentMethod metodoPago = Tpv.listPaymentMethods.get(i);
            // Without a document, every loaded method is offered.
            if (!isDocumentRefund || isAutomaticCardRefundMethod(metodoPago)) {
                automaticRefundMethods.add(metodoPago);
            }
        }

        if (automaticRefundMethods.size() == 0) {
            logAnnulationDebug("REFUND_SELECTOR_EMPTY", "documentToRefund=" + documentToRefund + " amount=" + amount + " loadedMethods=" + describePaymentMethods(Tpv.listPaymentMethods));
            if (isDocumentRefund) {
                DialogFunctions.InfoDialog(
                        context,
                        context.getResources().getString(R.string.devolucion_tarjeta_necesaria),
                        context.getString(R.string.refund_terminal_not_configured)
                );
                clearPendingRefundContext();
            }
            // When this is not a document refund and no methods exist, the method returns with the
            // context still set.
            return;
        }

        if (automaticRefundMethods.size() == 1) {
            logAnnulationDebug("REFUND_SELECTOR_AUTO", "selectedMethods=" + describePaymentMethods(automaticRefundMethods) + " amount=" + amount);
            startRefundForPaymentMethod(context, automaticRefundMethods.get(0), amount);
            return;
        }

        final double refundAmount = amount;
        showPaymentMethodsDialog(context, automaticRefundMethods, metodoPago -> startRefundForPaymentMethod(context, metodoPago, refundAmount), null);
    }

    private static String describePaymentMethods(List<PaymentMethod> paymentMethods) {
        if (paymentMethods == null) {
            return "null";
        }

        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < paymentMethods.size(); i++) {
            PaymentMethod paymentMethod = paymentMethods.get(i);
            if (i > 0) {
                builder.append(", ");
            }
            if (paymentMethod == null) {
                builder.append("null");
            } else {
                builder.append(paymentMethod.getName());
                builder.append(":");
                builder.append(paymentMethod.getFunctionName());
            }
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * These three function names are the same ones that showPaymentSelectionDialog and
     * startRefundForPaymentMethod handle specially.
     */
    private static boolean isAutomaticCardRefundMethod(PaymentMethod paymentMethod) {
        if (paymentMethod == null || paymentMethod.getFunctionName() == null) {
            return false;
        }
        String functionName = paymentMethod.getFunctionName();
        return functionName.equals("creditCardCGPSmartphoneTPV")
                || functionName.equals("creditCardDojoSmartphoneTPV")
                || functionName.equals("creditCardBralatoPayment");
    }

    /**
     * Starts the refund on the chosen method. The first card method puts a positive amount on the
     * display and switches to the amount-to-refund state. The second shows the amount as negative,
     * so 12.5 becomes -12.5. The third takes the amount as an argument. Any other method goes to
     * Tpv.pulsado_forma_de_pago.
     */
    private static void startRefundForPaymentMethod(Activity context, PaymentMethod paymentMethod, double amount) {
        String functionName = paymentMethod.getFunctionName();
        logAnnulationDebug("REFUND_START", "methodName=" + paymentMethod.getName() + " functionName=" + functionName + " amount=" + amount + " documentToRefund=" + Globals.documentToRefund);
        if (functionName.equals("creditCardCGPSmartphoneTPV")) {
            if (amount > 0) {
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(amount));
                Globals.Ultimo_Estado = Globals.Posicion_Actual.enmAskAmountToRefund;
            }
            Tpv.pulsado_pago_directo_CGPSmartphoneTPVRefund();
            return;
        }

        if (functionName.equals("creditCardDojoSmartphoneTPV")) {
            if (amount > 0) {
                Tpv.mi_visor.setCurrentVisorTextValue1(String.valueOf(Math.abs(amount) * -1.0d));
            }
            Tpv.pulsado_pago_directo_DojoSmartphoneTPV();
            return;
        }

        if (functionName.equals("creditCardBralatoPayment")) {
            Tpv.pulsado_devolucion_directo_datafono_visa_blattapayment(amount);
            return;
        }

        Tpv.pulsado_forma_de_pago(functionName);
    }




    /**
     * Opens the function configuration only for a configured terminal, and only after the password
     * check.
     */
    public static void Mostrar_Pantalla_Configuracion_Funciones(Activity contexto) {
        if(testIfConfigured(contexto)) {
            requestPasswordAndExecute(contexto, () -> {
                Intent cintent = new Intent(contexto, ConfigTPVFunctionsActivity.class);
                contexto.startActivity(cintent);
            });
        }
    }



    /**
     * Main configuration menu: each button opens its settings screen, and the export and import
     * icons are tinted. The sync section is shown only when the license policy reports its own
     * build or cloud mode is on. The reprogram button asks first, then deletes every row of
     * familias_funciones and rebuilds them; the menu closes whether or not the operator agrees.
     */
    public static void showConfigurationDialog(Activity activity, AsyncResponse asyncResponse) {
        // Crear un AlertDialog con CustomDialogStyle
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CustomDialogStyle);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_main_config, null);
        RootCertificateActivity.bindEntry(activity, dialogView.findViewById(R.id.installRootCertificate));

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();

        // Botón Exit que cierra el diálogo
        Button exitButton = dialogView.findViewById(R.id.mainConfigExit);
        exitButton.setOnClickListener(v -> dialog.dismiss());
        int exitButtonTextColor = activity.getResources().getColor(R.color.ui_config_title_text);
        // The exit icon is mutated before tinting, so the shared drawable keeps its colour.
        Drawable exitIcon = activity.getResources().getDrawable(R.drawable.ui_icon_exit).mutate();
        int exitIconSize = activity.getResources().getDimensionPixelSize(R.dimen.ui_config_icon_size);
        exitIcon.setBounds(0, 0, exitIconSize, exitIconSize);
        exitIcon.setTint(exitButtonTextColor);
        exitButton.setCompoundDrawables(exitIcon, null, null, null);
        exitButton.setCompoundDrawablePadding(activity.getResources().getDimensionPixelSize(R.dimen.ui_config_icon_gap));

        int actionColor = activity.getResources().getColor(R.color.ui_config_action_text);
        for (int actionButtonId : new int[]{
                R.id.buttonExportVisualConfig,
                R.id.buttonImportVisualConfig}) {
            Button actionButton = dialogView.findViewById(actionButtonId);
            if (actionButton != null) {
                Drawable[] actionIcons = actionButton.getCompoundDrawablesRelative();
                for (Drawable actionIcon : actionIcons) {
                    if (actionIcon != null) {
                        actionIcon.mutate().setTint(actionColor);
                    }
                }
            }
        }

        // Obtener referencias a los botones
        Button btnTPV = dialogView.findViewById(R.id.buttonConfigTpv);
        Button btnFunctions = dialogView.findViewById(R.id.buttonConfigFunctionAvailable);
        Button btnProgramFunction = dialogView.findViewById(R.id.buttonProgramFunction);
        Button btnScreen = dialogView.findViewById(R.id.buttonConfigScreen);
        Button btnWorking = dialogView.findViewById(R.id.buttonConfigWorking);
        Button btnSync = dialogView.findViewById(R.id.buttonConfigSync);
        View syncSectionTitle = dialogView.findViewById(R.id.configSyncSectionTitle);
        View syncDescription = dialogView.findViewById(R.id.configSyncDescription);
        Button btnPrinting = dialogView.findViewById(R.id.buttonConfigPrinting);
        Button btnSecurity = dialogView.findViewById(R.id.buttonConfigSecurity);
        Button btnExportVisualConfig = dialogView.findViewById(R.id.buttonExportVisualConfig);
        Button btnImportVisualConfig = dialogView.findViewById(R.id.buttonImportVisualConfig);
        Button btnExportDiagnostics = dialogView.findViewById(R.id.buttonExportDiagnostics);

        btnFunctions.setOnClickListener(v -> Mostrar_Pantalla_Configuracion_Funciones(activity));

        btnProgramFunction.setOnClickListener(v -> {
            boolean reconfigure = DialogFunctions.askQuestion(
                    activity,
                    activity.getString(R.string.reconfigure_functions_title),
                    activity.getString(R.string.reconfigure_functions_question),
                    activity.getString(R.string.refund_confirm_annulation_without_refunds_yes),
                    activity.getString(R.string.refund_confirm_annulation_without_refunds_no)
            );
            if (reconfigure) {
                // Every function-family row is deleted before regeneration starts.
                DatabaseProvider.get().execSQL("DELETE from familias_funciones");
                AppLog.d(TAG, "SQL ejecutado: DELETE from familias_funciones");
                generar_bases_datos.Programar_funciones(activity, asyncResponse, "mago", false);
            }
            dialog.dismiss();
        });

        btnTPV.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingGlobalActivity.class)));
        btnScreen.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingScreenActivity.class)));
        btnWorking.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingWorkingActivity.class)));
        int syncVisibility = AutonoposLicensePolicy.isAutonoposBuild() || Globals.versionCloudConnected ? View.VISIBLE : View.GONE;
        if (syncSectionTitle != null) {
            syncSectionTitle.setVisibility(syncVisibility);
        }
        if (syncDescription != null) {
            syncDescription.setVisibility(syncVisibility);
        }
        if (btnSync != null) {
            btnSync.setVisibility(syncVisibility);
            btnSync.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingSyncActivity.class)));
        }
        btnPrinting.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingPrintingActivity.class)));
        btnSecurity.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingSecurityActivity.class)));
        if (btnExportVisualConfig != null) {
            btnExportVisualConfig.setOnClickListener(v -> activity.startActivity(new Intent(activity, ConfigExportVisualActivity.class)));
        }
        if (btnImportVisualConfig != null) {
            btnImportVisualConfig.setOnClickListener(v -> activity.startActivity(new Intent(activity, ConfigImportVisualActivity.class)));
        }
        if (btnExportDiagnostics != null) {
            btnExportDiagnostics.setOnClickListener(v -> DiagnosticLog.share(activity));
        }

        DialogFunctions.showStyledDialog(dialog);
            // Classic style stretches the menu to full screen after it is shown.
            if (!Globals.useModernButtonStyle(activity) && dialog.getWindow() != null) {
                dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, android.view.WindowManager.LayoutParams.MATCH_PARENT);
            }

    }
/**
 * Renders dollar-command ticket lines as HTML for on-screen display. A line may first produce QR
 * images. It then takes the style class of the first known size code it contains, or keeps the
 * style of the last printed line, and has its remaining commands stripped.
 */
public static String generateHtmlToPrint(String[] printLines) {
    StringBuilder html = new StringBuilder();

    // Estilos CSS para diferentes formatos
    html.append("<html><head><style>")
            .append("body { font-family: 'Courier New', Courier, monospace; white-space: pre; }")
            .append(".small { font-size: 14px; line-height: 14px; max-width: 42ch; }")
            .append(".small-double { font-size: 14px; line-height: 28px; max-width: 42ch; }")
            .append(".small-bold { font-size: 14px; font-weight: bold; max-width: 21ch; }")
            .append(".small-bold-double { font-size: 14px; font-weight: bold; line-height: 28px; max-width: 21ch; }")
            .append(".medium { font-size: 18px; line-height: 18px; max-width: 32ch; }")
            .append(".medium-double { font-size: 18px; line-height: 36px; max-width: 32ch; }")
            .append(".medium-bold { font-size: 18px; font-weight: bold; max-width: 16ch; }")
            .append(".medium-bold-double { font-size: 18px; font-weight: bold; line-height: 36px; max-width: 16ch; }")
            .append(".medium-underline { font-size: 18px; text-decoration: underline; max-width: 32ch; }")
            .append(".medium-double-underline { font-size: 18px; text-decoration: underline; line-height: 36px; max-width: 32ch; }")
            .append(".medium-bold-underline { font-size: 18px; font-weight: bold; text-decoration: underline; max-width: 16ch; }")
            .append(".medium-bold-double-underline { font-size: 18px; font-weight: bold; text-decoration: underline; line-height: 36px; max-width: 16ch; }")
            .append(".qr { text-align: center; margin: 10px 0; }")
            .append("</style></head><body>");

    // Mapeo de códigos de formato
    Map<String, String> formatMap = new HashMap<>();
    formatMap.put("$letrap$", "small");
    formatMap.put("$letraph$", "small-double");
    formatMap.put("$letrapw$", "small-bold");
    formatMap.put("$letraphw$", "small-bold-double");
    formatMap.put("$letrapu$", "small-underline");
    formatMap.put("$letrapuh$", "small-double-underline");
    formatMap.put("$letrapuw$", "small-bold-underline");
    formatMap.put("$letrapuhw$", "small-bold-double-underline");
    formatMap.put("$letrag$", "medium");
    formatMap.put("$letragh$", "medium-double");
    formatMap.put("$letragw$", "medium-bold");
    formatMap.put("$letraghw$", "medium-bold-double");
    formatMap.put("$letragu$", "medium-underline");
    formatMap.put("$letraguh$", "medium-double-underline");
    formatMap.put("$letraguw$", "medium-bold-underline");
    formatMap.put("$letraguhw$", "medium-bold-double-underline");

    // Lines default to the small style and 42 columns until a printed line sets something else.
    String currentFormat = "small"; // Formato por defecto
    int currentColumns = 42;

    for (String line : printLines) {
        AppLog.d(TAG,"show lineData original:" + line.toString());

        // Procesar QR code
        Pattern qrPattern = Pattern.compile("\\$qr(?:-\\d+)*-([^$]+)\\$?");
        Matcher qrMatcher = qrPattern.matcher(line);

        // The matcher keeps scanning the text it was created on, so several QR commands on one
        // line each produce an image.
        while (qrMatcher.find()) {
            String qrData = qrMatcher.group(1);
            String qrBase64 = generateQRBase64(qrData);
            // After a successful image, every QR command is removed from the line text; when
            // encoding fails, the command text stays in the line.
            if (!qrBase64.isEmpty()) {
                html.append("<div class='qr'>")
                        .append("<img src='").append(qrBase64).append("' width='150' height='150'/>")
                        .append("</div>");
                // Eliminar el comando QR de la línea original
                line = line.replaceAll("\\$qr(?:-\\d+)*-([^$]+)\\$?", "").trim();
            }
        }

        // Determinar formato de la línea (por defecto, el de la última línea impresa)
        String lineFormat = currentFormat;
        // If a line holds several different size codes, which one wins depends on HashMap
        // iteration order.
        for (Map.Entry<String, String> entry : formatMap.entrySet()) {
            if (line.contains(entry.getKey())) {
                lineFormat = entry.getValue();
                break;
            }
        }

        // The column count and the programming commands are resolved by PrintProgrammingFormatter,
        // starting from the carried column count.
        int lineColumns = PrintProgrammingFormatter.resolveColumns(line, currentColumns);
        String formattedLine = PrintProgrammingFormatter.applyProgrammingCommands(line, lineColumns);
        // Eliminar todos los comandos de formato
        String lineData = formattedLine
                .replaceAll("\\$[a-zA-Z0-9]+\\$", "") // Eliminar comandos restantes
                .replaceAll("·[0-9]+·", ""); // Eliminar delimitadores
        AppLog.d(TAG,"show lineData :" + formattedLine.toString());
        // Any remaining "$word$" command and "·digits·" delimiter has been stripped by this point.
        // Lines that end up empty add nothing and do not change the carried style or column count.
        if (!lineData.isEmpty()) {
            html.append("<p class='")
                    .append(lineFormat)
                    .append("'>")
                    .append(lineData)
                    .append("</p>");
            // Style and columns carry over only from lines that printed text.
            currentFormat = lineFormat;
            currentColumns = lineColumns;
        }
        AppLog.d(TAG,"show html :" + html.toString());
    }

    html.append("</body></html>");
    return html.toString();
}

/**
 * Encodes the data as a 150×150 QR PNG data URI. An encoding error returns an empty string, which
 * makes generateHtmlToPrint skip the image.
 */
public static String generateQRBase64(String data) {
    try {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        Bitmap bitmap = barcodeEncoder.createBitmap(barcodeEncoder.encode(data, BarcodeFormat.QR_CODE, 150, 150));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return "data:image/png;base64," + EncodeFunctions.codificar_base64_no_wrap(byteArray);
    } catch (WriterException e) {
        e.printStackTrace();
        return "";
    }
}

    /**
     * Shows the full number of the current VeriFactu document in an information dialog.
     */
    public static void showLastDocument(Activity activity) {
        String message = activity.getString(R.string.document_finished_message, Globals.getVeriFactuDocumentNumberComplete());
        DialogFunctions.InfoDialog(activity, activity.getString(R.string.cloud_document_title), message);
    }

    /**
     * Refreshes the switch from preferences when an activity is given, with true as the default;
     * otherwise it returns the last stored value.
     */
    public static boolean documentsPrintingEnabled(Activity activity) {
        if(activity!=null){
            Globals.optPrintTickets = Prefs.get(activity).getBoolean("optPrintTickets", true);
        }
        return Globals.optPrintTickets;
    }

    /**
     * Returns whether the licence has expired, and decides whether onFinish runs. Permanent lite
     * licences run it and return false. Demo connections outside the license policy's own build
     * run it and return the expiry result. Otherwise an expired licence shows a dialog without
     * running onFinish, 0 to 19 days left shows a warning that runs onFinish when it is closed,
     * and any other day count runs onFinish directly.
     */
    public static boolean showIfExpired(Activity activity, Runnable onFinish) {
        if (AutonoposLicensePolicy.isPermanentLite()) {
            if (onFinish != null) {
                onFinish.run();
            }
            return false;
        }
        // Days until the stored expiry date. A negative count without an expired licence falls
        // through to running onFinish.
        int days = Globals.daysUntil(Globals.expireDate);
        boolean expired = AutonoposLicensePolicy.isCurrentLicenseExpired();
        if (Globals.versionDemoConnected && !AutonoposLicensePolicy.isAutonoposBuild()) {
            if (onFinish != null) {
                onFinish.run();
            }
        } else {
            if (expired) {
                String message = AutonoposLicensePolicy.isAutonoposBuild()
                        ? activity.getString(R.string.autonopos_license_unavailable)
                        : activity.getString(R.string.license_expired_message, Globals.expireDate);
                DialogFunctions.InfoDialogWithCallback(activity, activity.getString(R.string.license_expired_title), message, null);
            } else if (days >= 0 && days < 20) {
                String message = activity.getResources().getQuantityString(R.plurals.license_expires_message, days, Globals.expireDate, days);
                DialogFunctions.InfoDialogWithCallback(activity, activity.getString(R.string.license_expiring_title), message, onFinish);
            } else if (onFinish != null) {
                onFinish.run();
            }
        }

        return expired;
    }

    /**
     * Copies VeriFactu settings from the object into Globals: flags are read as booleans and texts
     * are decoded from Base64. Absent keys keep their current values, and a present key of the
     * wrong type throws RuntimeException.
     */
    public static void processJsonVeriFactuObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("veriFactuActive"))
                Globals.veriFactuActive = jsonObject.getBoolean("veriFactuActive");
            if (jsonObject.has("veriFactuConfirmed"))
                Globals.veriFactuConfirmed = jsonObject.getBoolean("veriFactuConfirmed");
            if (jsonObject.has("veriFactuProduction"))
                Globals.veriFactuProduction = jsonObject.getBoolean("veriFactuProduction");
            if (jsonObject.has("veriFactuAutoSend"))
                Globals.veriFactuAutoSend = jsonObject.getBoolean("veriFactuAutoSend");
            if (jsonObject.has("veriFactuNif"))
                Globals.veriFactuNif = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuNif"));
            if (jsonObject.has("veriFactuName"))
                Globals.veriFactuName = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuName"));
            if (jsonObject.has("veriFactuLocalName"))
                Globals.veriFactuLocalName = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuLocalName"));
            if (jsonObject.has("veriFactuAddress"))
                Globals.veriFactuAddress = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuAddress"));
            if (jsonObject.has("veriFactuLocality"))
                Globals.veriFactuLocality = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuLocality"));
            if (jsonObject.has("veriFactuZipcode"))
                Globals.veriFactuZipcode = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuZipcode"));
            if (jsonObject.has("veriFactuPhone"))
                Globals.veriFactuPhone = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuPhone"));
            if (jsonObject.has("veriFactuExtra01"))
                Globals.veriFactuExtra01 = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuExtra01"));
            if (jsonObject.has("veriFactuExtra02"))
                Globals.veriFactuExtra02 = EncodeFunctions.decodificar_base64(jsonObject.getString("veriFactuExtra02"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the document the server returned for a sale. It does nothing when the last cloud
     * payload was marked as printed locally or when document printing is off. Otherwise the Base64
     * "imprimir" text is decoded and sent to the default printer along with the reply's uniqueID.
     */
    public static void processJsonSellResponseToPrint(String jsonData) {
        AppLog.d(TAG, "processJsonSellResponseToPrint"+jsonData);
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            // Globals.lastJsonSendError holds the payload of the most recent cloud send, so this
            // check covers only the sale that was sent last.
            if(Globals.lastJsonSendError!=null && Globals.lastJsonSendError.optBoolean("improuter_skip_server_print", false)) {
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint skip server imprimir because local document was printed uniqueID="
                        + jsonObject.optString("uniqueID", "")
                        + " hasImprimir=" + jsonObject.has("imprimir")
                        + " localDocumentType=" + Globals.lastJsonSendError.optString("improuter_local_document_type", ""));
                return;
            }
            if(!documentsPrintingEnabled(Tpv.activity)){
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint skip reason=documents_printing_disabled uniqueID="
                        + jsonObject.optString("uniqueID", "")
                        + " hasImprimir=" + jsonObject.has("imprimir"));
                return;
            }
            if (jsonObject.has("imprimir")) {
                String uniqueID="";
                if (jsonObject.has("uniqueID"))
                    uniqueID= jsonObject.getString("uniqueID");
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint uniqueID=" + uniqueID
                        + " hasImprimir=true how=" + Globals.preferencesHowToPrint
                        + " where=" + Globals.preferencesWhereToPrint);
                String imprimirData = jsonObject.getString("imprimir");
                String imprimirDecodificado = EncodeFunctions.decodificar_base64(imprimirData);
                Tpv.sendAsyncDataToDefaultPrinter(imprimirDecodificado, uniqueID, false);
            } else {
                AppLog.d(TAG, "PRINT_FLOW:processJsonSellResponseToPrint uniqueID="
                        + jsonObject.optString("uniqueID", "")
                        + " hasImprimir=false");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * True when either cashless amount is positive.
     */
    private static boolean hasCashlessRefund(long firstAmount, long secondAmount) {
        return firstAmount > 0L || secondAmount > 0L;
    }

    // Indica si quedan devoluciones pendientes antes de anular manualmente el documento
    private static boolean hasPendingRefundsBeforeManualAnnulation(boolean checkRefunded, double pendingAmount,
            boolean amountRefunded, boolean hasCashlessRefund, boolean cashlessRefunded) {
        // && binds more tightly than ||. In cloud mode, a card amount of 10 not yet refunded gives
        // true, while a done card refund plus a done cashless refund give false.
        if (checkRefunded) {
            return pendingAmount > 0.0 && !amountRefunded || hasCashlessRefund && !cashlessRefunded;
        }
        // Without refund tracking, any needed refund counts as pending, whatever refunds have
        // already happened.
        return pendingAmount > 0.0 || hasCashlessRefund;
    }

}
