/*
 * Sends Composturas actions as JSON POSTs to the VirtuaPOS process_tpv endpoint and reports back
 * on the UI thread. call adds the selected printer and receipt format to the caller's payload,
 * runs the request on the IO executor, and sorts the reply into data, error or uncertain. For
 * write actions, a successful reply is also handed to RepairPrinting before the Result fires.
 * payload supplies the common fields each request starts from.
 */
package pos.bralato.repairs;

import Utils.HttpUtils;

import android.app.Activity;

import java.io.IOException;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppExecutors;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;

/** Cliente HTTP de Composturas contra VirtuaPOS. */
final class RepairApi {
    /**
     * On success document is the envelope's data and error is null; uncertain is set only for
     * write actions whose outcome could not be confirmed.
     */
    interface Result { void complete(JSONObject document, String error, boolean uncertain); }

    private final Activity activity;
    /**
     * Retries and redirects are turned off, so the client sends each POST at most once and does
     * not follow a redirect.
     */
    private final OkHttpClient client = HttpClients.standard().newBuilder()
            .retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build();

    RepairApi(Activity activity) { this.activity = activity; }

    /**
     * A fresh request_uuid is generated on each call; type_id 31 matches the value RepairDocument
     * requires.
     */
    static JSONObject payload() throws JSONException {
        return new JSONObject().put("repair_api_version", 1).put("type_id", 31)
                .put("request_uuid", UUID.randomUUID().toString());
    }

    void call(String action, JSONObject payload, Result result) {
        if (!Globals.versionCloudConnected || !HttpUtils.hayInternet(activity)) {
            result.complete(null, "Composturas necesita conexión con VirtuaPOS.", false); return;
        }
        try {
            int printerId = ImpRouterLocalDocumentManager.selectedDocumentPrinterId(activity);
            if (printerId > 0) payload.put("improuter_document_printer_id", printerId);
            JSONObject document = payload.optJSONObject("document");
            boolean reprint = "repair_reprint".equals(action) && "receipt".equals(payload.optString("target"));
            boolean receptionPrint = ("save_document".equals(action) || "create_document".equals(action))
                    && document != null && document.optBoolean("print_reception");
            if (reprint || receptionPrint) {
                int format = ImpRouterLocalDocumentManager.selectedProformaFormatId(activity);
                // A receipt reprint carries the format at the top level, while a reception print
                // puts it inside the nested document.
                if (format > 0) (reprint ? payload : document).put("receipt_ticketformat_id", format);
            }
        } catch (JSONException exception) {
            result.complete(null, "No se pudo preparar el formato de impresión.", false); return;
        }
        // Trailing slashes on the server URL are stripped first, so a base ending in one or more
        // slashes still yields a single slash before the path.
        String url = Globals.serverUrl.replaceAll("/+$", "") + "/api/verifactu/cloudtpv/v4/process_tpv/" + action;
        String token = Globals.android_virtuapos_string;
        JSONObject wire = Globals.addDataToSend(payload);
        // Every action other than the two reads is treated as a write: its failures are flagged
        // uncertain and its successes trigger printing.
        boolean uncertainIsUnsafe = !action.equals("get_documents") && !action.equals("get_document");
        AppExecutors.runOnIo(() -> {
            JSONObject data = null; String error = null; boolean uncertain = false;
            try (Response response = client.newCall(new Request.Builder().url(url).header("Authorization", "Bearer " + token)
                    .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), wire.toString())).build()).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                JSONObject envelope;
                // A body that is not JSON, or an ok reply without data, is rethrown as IOException
                // and handled by the catch below as unconfirmed.
                try { envelope = new JSONObject(text); } catch (Exception parseError) { throw new IOException("Respuesta no válida de VirtuaPOS."); }
                if (response.isSuccessful() && "ok".equals(envelope.optString("status"))) {
                    data = envelope.optJSONObject("data");
                    if (data == null) throw new IOException("Respuesta sin datos de Composturas.");
                } else {
                    JSONObject failure = envelope.optJSONObject("error");
                    error = failure == null ? envelope.optString("message", "VirtuaPOS no pudo completar la operación.")
                            : failure.optString("message", "Revisa los datos y vuelve a consultar el encargo.");
                    if (response.code() == 409) error = "El encargo ha cambiado. Recarga antes de continuar. " + error;
                    // A 5xx code or a pending status marks a write as uncertain; other errors,
                    // such as 4xx, are definite.
                    uncertain = uncertainIsUnsafe && (response.code() >= 500 || "pending".equals(envelope.optString("status")));
                }
            } catch (Exception exception) {
                error = "No se ha podido confirmar la respuesta de VirtuaPOS.";
                uncertain = uncertainIsUnsafe;
            }
            JSONObject finalData = data; String finalError = error; boolean finalUncertain = uncertain;
            // If the activity is finishing or destroyed, neither printing nor the Result callback
            // runs.
            AppExecutors.runOnUi(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (uncertainIsUnsafe && finalData != null && finalError == null) RepairPrinting.dispatch(activity, finalData, action.equals("repair_reprint"));
                result.complete(finalData, finalError, finalUncertain); } });
        });
    }
}
