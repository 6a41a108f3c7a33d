/*
 * Sends a single booking field change to the server and applies the validated booking to the
 * session reader. The request goes through the local primary proxy when it answers, otherwise
 * straight over HTTP, and the reply is checked by TableBookingMutation.response. Session and
 * table-manager state are checked before sending, after the reply and before applying it, so a
 * scope change at any point ends in a scope_changed Failure.
 */
package pos.bralato.tablelayout;

import android.content.Context;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import pos.bralato.CloudProtocolCapabilities;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.localsync.LocalCloudProxyManager;

/** Saves one Table Manager booking field through the v5 endpoint. */
public final class TableBookingWriter {
    private final Context context;
    private final TableSessionReader reader;
    /**
     * Server, identity, token and group are read once at construction, so later changes in Globals
     * or the stored group are not seen by this instance.
     */
    private final String server = Globals.serverUrl;
    private final String world = String.valueOf(Globals.android_world_id);
    private final String terminal = String.valueOf(Globals.android_idtpv);
    private final String token = Globals.android_virtuapos_string;
    private final long group =
            CloudTableLayoutManager.getStoredTpvgroupId(DatabaseProvider.get());

    public TableBookingWriter(Context context, TableSessionReader reader) {
        // Keeps the application context, which outlives any Activity passed in.
        this.context = context.getApplicationContext();
        this.reader = reader;
    }

    /** Posts one field and returns the server booking only after protocol validation. */
    public JSONObject save(String field, JSONObject expected, String value) throws Exception {
        active();
        JSONObject request = TableBookingMutation.request(field, expected, value, group);
        CloudProtocolCapabilities.markOwnRequest(request);
        String url = server + "/api/verifactu/android/v5/table_layouts/" + field;
        String auth = "Token token=\"" + token + "\"";
        String bodyString = "";
        int status = 0;
        LocalCloudProxyManager.ProxyResponse localResponse =
                LocalCloudProxyManager.postThroughLocalPrimaryWithAuthorization(
                        context, url, auth, "writeTableBooking", request);
        // A null proxy response means the proxy did not handle the call, so the request is sent
        // directly.
        if (localResponse != null) {
            status = localResponse.statusCode;
            bodyString = localResponse.body;
        } else {
            Request rq = new Request.Builder()
                    .url(url)
                    .header("Authorization", auth)
                    .post(RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            request.toString()))
                    .build();
            // Turning off connection retries stops OkHttp from re-sending this POST on its own
            // after a connection failure.
            OkHttpClient client = HttpClients.standard().newBuilder()
                    .retryOnConnectionFailure(false)
                    .build();
            try (Response response = client.newCall(rq).execute()) {
                status = response.code();
                bodyString = response.body() == null ? "" : response.body().string();
            }
        }
        // The session may have changed while the request was in flight.
        active();
        if (TpvGroupChange.handleResponse(bodyString)) {
            throw new TableBookingMutation.Failure("scope_changed");
        }
        JSONObject body = null;
        // An unparseable body stays null, which response reports as invalid_data once the status
        // checks pass.
        try { body = new JSONObject(bodyString); } catch (Exception ignored) {}
        final JSONObject result;
        try {
            result = TableBookingMutation.response(status, body, expected, world, terminal, group);
        } catch (TableBookingMutation.Failure failure) {
            if ("module_inactive".equals(failure.code)) {
                // Records the table manager as disabled locally before the failure is rethrown.
                CloudTableLayoutManager.applyModules(DatabaseProvider.get(),
                        new JSONObject("{\"modules\":{\"table_manager\":false}}"));
            }
            // A conflict snapshot is applied so the cache shows the server's version even though
            // the save failed.
            if (failure.current != null) reader.applyBooking(failure.current);
            throw failure;
        }
        active();
        reader.applyBooking(result);
        return result;
    }

    /** Fails when the session is no longer current or the table manager is disabled. */
    private void active() throws TableBookingMutation.Failure {
        if (!reader.current()
                || !CloudTableLayoutManager.tableManagerEnabled(DatabaseProvider.get())) {
            throw new TableBookingMutation.Failure("scope_changed");
        }
    }
}
