/*
 * Posts a JSON request with a bearer token on a background task, trying local answers before the
 * network and guarding table calls against a group change. doInBackground first asks
 * TableLocalSyncManager for a local open, save or function response. It then resolves the v5 URL
 * and body and sends them through the local primary proxy or directly with OkHttp. A connection
 * failure may be replaced by a local fallback response; otherwise null is returned with
 * connectionErrorMessage set. onPostExecute releases the wake lock taken in onPreExecute and
 * discards results affected by a group change. On success it notifies the sync manager and the
 * delegate, and on failure it can offer a retry.
 */
package DorroRex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.PowerManager;

import com.app.R;

import controles.Tpv;

import functions.DialogFunctions;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.CloudProtocolCapabilities;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.localsync.LocalCloudProxyManager;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.TpvGroupChange;
import pos.bralato.testcontrol.TestProbe;

public class AsyncPostWithToken extends PooledTask<String, Void, String> {
    /** Hace peticiones SERVIDOR al servidor y gestiona la respuesta, el token o el mensage de error*/
    private ProgressDialog progressDialog;
    private Activity activity;
    private PowerManager.WakeLock wakeLock;
    private String token;
    private AsyncResponse delegate;
    private String serverUrl;
    private JSONObject json;
    private OkHttpClient client = HttpClients.standard();
    private String TAG = "AsyncPostWithToken";
    private String processName;
    private String processDescription;
    private boolean askToReconnect = true;
    private boolean visibleConnection = true;
    /**
     * Written on the background thread when a connection fails and read in onPostExecute; when it
     * is blank, the generic connection_or_data_error string is shown instead.
     */
    private String connectionErrorMessage = "";
    /**
     * Captured in the constructor, before any background work, and only for table calls; it is
     * retained in preference to groupRequest when the server answers TPVGROUP_CHANGED.
     */
    private JSONObject openSaleCheckpoint;
    private boolean groupTableCall;
    /**
     * Epoch read at the start of doInBackground; a different epoch in onPostExecute means the
     * group changed while the request was in flight.
     */
    private long groupEpoch;
    private JSONObject groupRequest;

    public AsyncPostWithToken(Activity inActivity, AsyncResponse inDelegate, String inServerUrl, JSONObject inJson, String inProcessName, String inProcessDescription, String inToken, Boolean inVisibleConnection, Boolean inAskToReconnect) {
        delegate = inDelegate;
        activity = inActivity;
        serverUrl = inServerUrl;
        json = inJson;
        token = inToken;
        processName =inProcessName;
        if (TpvGroupChange.isTableCall(serverUrl, processName)) {
            openSaleCheckpoint = TpvGroupChange.captureOpenSale();
        }
        processDescription = inProcessDescription;
        askToReconnect = inAskToReconnect;
        visibleConnection = inVisibleConnection;
		// Development-only dialog; the token itself is never shown, only whether it is empty.
		if (Boolean.TRUE.equals(Globals.development_show_asyncpost)) {
			GlobalProcess.showDevelopmentDebugDialog(inActivity, "AsyncPostWithToken SEND",
					"this.processName=" + this.processName + "\n"
							+ "this.processDescription=" + this.processDescription + "\n"
							+ "serverUrl=" + this.serverUrl + "\n"
							+ "visibleConnection=" + this.visibleConnection + "\n"
							+ "askToReconnect=" + this.askToReconnect + "\n"
							+ "tokenEmpty=" + (this.token == null || this.token.equals("")) + "\n"
							+ "json.funcion=" + (this.json != null ? this.json.optString("funcion", "") : "json=null") + "\n"
							+ "json.functionName=" + (this.json != null ? this.json.optString("functionName", "") : "json=null") + "\n"
							+ "json.backgroundMode=" + (this.json != null ? this.json.optString("backgroundMode", "") : "json=null") + "\n"
							+ "json.uniqueID=" + (this.json != null ? this.json.optString("uniqueID", "") : "json=null") + "\n\n"
                        + "JSON:\n" + (this.json != null ? this.json.toString() : "json=null"));
		}
    }

    @Override
    protected boolean useOrderedTableIo() {
        // Compares the literals against processName, so a null process name returns false.
        return "mesa".equals(processName)
                || "ventadatos".equals(processName)
                || "ventacuenta".equals(processName);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running during the request and is released at the
        // start of onPostExecute.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        // The dialog is created even when it is not shown, so onPostExecute can always call
        // isShowing on it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(processDescription);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        if (visibleConnection == true) {
            progressDialog.show();
        }
    }

    @Override
    protected String doInBackground(String... sUrl) {
        // The epoch is read before any other step, so a group change during local resolution or
        // the network call is also detected.
        groupEpoch = TpvGroupChange.epoch();
        groupTableCall = TpvGroupChange.isTableCall(serverUrl, processName);
        if (groupTableCall && TpvGroupChange.isBlocked()) {
            return TpvGroupChange.pausedResponse();
        }
        try {
            // Local answers are tried in the order open, save, function; the first non-null one is
            // returned and no network request is made.
            String preferredLocalResponse = TableLocalSyncManager.resolvePreferredLocalTableOpenResponse(activity, processName, json);
            if (preferredLocalResponse != null) {
                return preferredLocalResponse;
            }
            preferredLocalResponse = TableLocalSyncManager.resolvePreferredLocalTableSaveResponse(activity, processName, json);
            if (preferredLocalResponse != null) {
                return preferredLocalResponse;
            }
            preferredLocalResponse = TableLocalSyncManager.resolvePreferredLocalFunctionResponse(activity, processName, json);
            if (preferredLocalResponse != null) {
                return preferredLocalResponse;
            }

            // The URL and body may be rewritten for the v5 protocol, so the table-call test is
            // repeated on the resolved URL and the blocked check runs again.
            String requestServerUrl = TableLocalSyncManager.resolveCloudV5ServerUrl(activity, serverUrl, processName, json);
            JSONObject requestJson = TableLocalSyncManager.resolveCloudV5Request(activity, processName, json);
            groupTableCall = groupTableCall || TpvGroupChange.isTableCall(requestServerUrl, processName);
            if (groupTableCall && TpvGroupChange.isBlocked()) {
                return TpvGroupChange.pausedResponse();
            }
            // Un cierre de venta v5 siempre lleva tpvgroup_id, aunque sea null.
            if ("virtuapos.sale.close.v5".equals(requestJson.optString("schema")) && !requestJson.has("tpvgroup_id")) {
                try {
                    requestJson.put("tpvgroup_id", JSONObject.NULL);
                } catch (JSONException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            // Kept so onPostExecute can retain the request actually sent when no open-sale
            // checkpoint was captured.
            groupRequest = requestJson;
            CloudProtocolCapabilities.markOwnRequest(requestJson);
            if (groupTableCall) {
                TpvGroupChange.stamp(requestJson);
            }
            if ("mesa".equals(processName)) {
                TableLocalSyncManager.logGetTablePayload("cloud", "request", "async_post", requestServerUrl, requestJson.toString());
            }
            // A non-null proxy response means the local primary handled the call and the direct
            // OkHttp request is skipped; as with the direct path, 409 passes its body through.
            LocalCloudProxyManager.ProxyResponse localProxyResponse =
                    LocalCloudProxyManager.postThroughLocalPrimary(activity, requestServerUrl, token, processName, requestJson);
            if (localProxyResponse != null) {
                if (localProxyResponse.statusCode == 409 || localProxyResponse.isSuccessful()) {
                    return localProxyResponse.body;
                }
                return "Error: " + localProxyResponse.statusCode;
            }

            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, requestJson.toString());
            Request request = new Request.Builder()
                    .url(requestServerUrl)
                    .addHeader("Authorization", "Bearer " + token)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            // A 409 body is returned like a success, so it reaches onPostExecute unchanged; other
            // statuses become text such as "Error: 500", which onPostExecute treats as failure by
            // its prefix.
            if (response.code() == 409 || response.isSuccessful()) {
                String responseBody = response.body().string();
                if ("mesa".equals(processName)) {
                    TableLocalSyncManager.logGetTablePayload("cloud", "response", "async_post_raw", requestServerUrl, responseBody);
                }
                return responseBody;
            }
            String errorResponse = "Error: " + response.code();
            if ("mesa".equals(processName)) {
                TableLocalSyncManager.logGetTablePayload("cloud", "response", "async_post_error", requestServerUrl, errorResponse);
            }
            return errorResponse;
        } catch (IOException e) {
            // A connection failure while a group change is blocking table calls is reported as a
            // pause rather than as an error.
            if (groupTableCall && TpvGroupChange.isBlocked()) {
                return TpvGroupChange.pausedResponse();
            }
            String connectionErrorType = e.getClass().getSimpleName();
            String connectionErrorDetail = e.getMessage() == null ? "" : e.getMessage();
            connectionErrorMessage = "Error de conexion con el servidor. connection_error_type=" + connectionErrorType
                    + " message=" + connectionErrorDetail;
            AppLog.w(TAG, "connection_error process=" + processName
                    + " url=" + serverUrl
                    + " type=" + connectionErrorType
                    + " message=" + connectionErrorDetail);
            // The fallback receives the original json, not the rewritten request; if it returns
            // nothing, a non-blank message left by the sync manager replaces the one built above.
            String fallbackConnectionResponse = TableLocalSyncManager.resolveCloudConnectionError(activity, processName, json, connectionErrorMessage);
            if (fallbackConnectionResponse != null) {
                return fallbackConnectionResponse;
            }
            String fallbackErrorMessage = TableLocalSyncManager.consumeLastFallbackErrorMessage();
            if (fallbackErrorMessage != null && !fallbackErrorMessage.trim().equals("")) {
                connectionErrorMessage = fallbackErrorMessage;
            }
        }
        // null marks failure for onPostExecute, which then shows connectionErrorMessage.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        AppLog.d(TAG, "onPostExecute process=" + processName + " result=" + result);
        // Released before any branch, so every outcome frees the wake lock.
        wakeLock.release();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // For a table call rejected with TPVGROUP_CHANGED, the sale captured at construction is
        // retained if present, otherwise the request that was sent.
        if (groupTableCall && result != null && result.contains("TPVGROUP_CHANGED")) {
            TpvGroupChange.retainRejectedRequest(
                    openSaleCheckpoint == null ? groupRequest : openSaleCheckpoint);
        }
        // Results produced under a blocked or changed group are not applied: the delegate gets a
        // failure with a fixed message and the success handlers are skipped.
        if (TpvGroupChange.handleResponse(result)
                || (groupTableCall && (TpvGroupChange.isBlocked()
                || groupEpoch != TpvGroupChange.epoch()))) {
            delegate.processFinish(processName, false,
                    "Cambio de grupo pendiente. Se conservan los cambios locales.");
            return;
        }
        // Success means any non-null result without the "Error:" prefix.
        if (result != null && !result.startsWith("Error:")) {
            // Sync state and sale-close confirmation are updated before the delegate sees the
            // result, and the probe records the exchange afterwards.
            TableLocalSyncManager.onCloudRequestSuccess(activity, processName, json, result);
            Tpv.onCloudTableSaleCloseConfirmed(json, result);
            delegate.processFinish(processName, true, result);
            TestProbe.recordTableExchange(processName, json, result);
        } else {
            String visibleMessage = connectionErrorMessage != null && !connectionErrorMessage.trim().isEmpty()
                    ? connectionErrorMessage
                    : activity.getString(R.string.connection_or_data_error);
            if (askToReconnect) {
                DialogFunctions.askQuestionWithCallback(activity, activity.getString(R.string.connection_retry_title), activity.getString(R.string.retry_message_format, visibleMessage), activity.getString(R.string.retry_action), activity.getString(R.string.textCancel), ()->{
                    AppLog.d(TAG, "JSONSENDERROR:");
                    AppLog.d(TAG, "JSONSENDERROR:" + json);
                    // Retry builds a fresh task with the original json and settings, so URL
                    // rewriting, group checks and local fallbacks all run again.
                    AsyncPostWithToken newTask = new AsyncPostWithToken(activity,delegate, serverUrl, json,processName, processDescription,token,visibleConnection,askToReconnect);
                    newTask.execute();
                }, ()->{
                    // On cancel the unsent body is kept in Globals.lastJsonSendError and the
                    // delegate receives a cancelled failure.
                    Globals.lastJsonSendError = json;
                    delegate.processFinish(processName, false, activity.getString(R.string.operation_cancelled_by_user));
                });
            } else {
                delegate.processFinish(processName, false, visibleMessage);
            }

        }

    }

}
