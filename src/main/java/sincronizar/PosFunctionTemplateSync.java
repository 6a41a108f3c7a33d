/*
 * Fetches the cloud-managed button template in two steps: request sends a sync request to the
 * cloud asynchronously, and mountResponse later decodes the server's reply, keeps only the
 * familias_funciones rows and starts an asynchronous database mount with them. The two
 * process-name constants label the download and the mount handed to the async helpers. Both
 * methods return false whenever they start nothing, so the local template stays as it is.
 */
package sincronizar;

import DorroRex.AsyncMountDb;
import DorroRex.AsyncResponse;

import android.app.Activity;

import com.app.R;

import belriNix.EncodeFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

/**
 * Asynchronous request and local storage of the cloud-managed button template.
 */
public final class PosFunctionTemplateSync {

    public static final String PROCESS_DOWNLOAD = "sincronizeCloudTpvFunctions";
    public static final String PROCESS_MOUNT = "saveTpvFunctionsInDb";
    private static final String TAG = "PosFunctionTemplateSync";

    private PosFunctionTemplateSync() {
    }

    /**
     * Returns false without contacting the server when the cloud version is off or the endpoint
     * path is null or blank; true only means the request was handed off, not that it succeeded.
     */
    public static boolean request(Activity activity, AsyncResponse response, boolean showProgressBar) {
        if (!Globals.versionCloudConnected
                || Globals.serverApiSincronizeTpvFunctionsUrl == null
                || Globals.serverApiSincronizeTpvFunctionsUrl.trim().equals("")) {
            return false;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("funcion", "sincro");
            jsonObject.put("funcion2", "tpv_functions");
            jsonObject.put("version", Globals.syncro_version);
        } catch (JSONException e) {
            AppLog.e(TAG, "No se pudo preparar la petición de botoneras", e);
            return false;
        }

        GlobalProcess.sendAsyncUrlDataToCloud(activity, response,
                Globals.serverUrl + Globals.serverApiSincronizeTpvFunctionsUrl, jsonObject,
                PROCESS_DOWNLOAD, activity.getString(R.string.ui_downloading_functions),
                Globals.android_virtuapos_string, showProgressBar, false);
        return true;
    }

    public static boolean mountResponse(Activity activity, AsyncResponse response, String result) {
        try {
            // A null result goes through the same decode-and-parse path, so a failed parse ends in
            // the JSONException branch instead of a null dereference.
            String wire = result != null ? result : "";
            String decoded = EncodeFunctions.decodificar_base64(wire);
            JSONObject responseJSON = new JSONObject(decoded);
            // The reply must echo both markers sent by request; a missing key defaults to "" and
            // is rejected.
            if (!"sincro".equals(responseJSON.optString("funcion", ""))
                    || !"tpv_functions".equals(responseJSON.optString("funcion2", ""))) {
                AppLog.w(TAG, "Respuesta de botoneras no reconocida");
                return false;
            }

            JSONArray rows = responseJSON.optJSONArray("data");
            if (rows == null || rows.length() == 0) {
                AppLog.i(TAG, "El servidor no devolvió una botonera; se conserva la local");
                return false;
            }

            // Only rows of the familias_funciones table are stored
            JSONArray templateRows = new JSONArray();
            // Rows whose tabla is "FAMILIAS_FUNCIONES", "articulos" and a non-object entry give
            // one kept row, since the match ignores case and null entries are skipped.
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row != null
                        && "familias_funciones".equalsIgnoreCase(row.optString("tabla", ""))) {
                    templateRows.put(row);
                }
            }
            if (templateRows.length() == 0) {
                AppLog.i(TAG, "La respuesta no contiene familias_funciones; se conserva la local");
                return false;
            }

            AsyncMountDb mountDb = new AsyncMountDb(PROCESS_MOUNT);
            mountDb.useCharsetISO = false;
            mountDb.initialice(response, DatabaseProvider.get(), templateRows, activity);
            mountDb.execute();
            // True means only that the mount was started.
            return true;
        } catch (JSONException e) {
            AppLog.e(TAG, "Respuesta de botoneras inválida; se conserva la local", e);
            return false;
        }
    }
}
