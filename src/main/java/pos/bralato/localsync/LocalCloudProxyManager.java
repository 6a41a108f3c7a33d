/*
 * Routes cloud API calls from a secondary terminal through the local primary terminal when table
 * sync is enabled and the saved route preference asks for it. On the secondary,
 * postThroughLocalPrimaryWithAuthorization wraps the target path, Authorization value and JSON
 * payload in a base64-encoded envelope. It posts that envelope to the primary's /cloud/proxy path
 * with the sync-group header, and returns null when the call should not be proxied. On the
 * primary, handlePrimaryProxyRequest validates the envelope, replays the payload against its own
 * configured cloud server, and returns the upstream status and base64 body under ok true. Every
 * failure there becomes an ok false envelope carrying an error message.
 */
package pos.bralato.localsync;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.CloudProtocolCapabilities;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.Prefs;

public final class LocalCloudProxyManager {
    private static final String TAG = "LocalCloudProxy";
    public static final String LOCAL_PROXY_PATH = "/cloud/proxy";
    public static final String SYNC_GROUP_HEADER = "X-Virtuapos-Sync-Group";
    public static final String PREF_CLOUD_ROUTE_KEY = "preference_cloud_route";
    public static final String ROUTE_DIRECT = "direct";
    public static final String ROUTE_LOCAL_PRIMARY = "local_primary";

    /**
     * Sent in every envelope and required to match exactly by the primary, so both sides must
     * carry the same value.
     */
    private static final String SCHEMA = "virtuapos.local_cloud_proxy.v1";
    private static final int LOCAL_CONNECT_TIMEOUT_SECONDS = 6;
    /**
     * The secondary's read wait spans the primary's own wait on the cloud, so the same read value
     * is used on both hops.
     */
    private static final int CLOUD_READ_TIMEOUT_SECONDS = 90;
    private static final int FORWARD_WRITE_TIMEOUT_SECONDS = 30;
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private LocalCloudProxyManager() {
    }

    /**
     * Cloud status and body as relayed by the primary; body is never null, becoming "" when
     * absent.
     */
    public static final class ProxyResponse {
        public final int statusCode;
        public final String body;

        ProxyResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body == null ? "" : body;
        }

        public boolean isSuccessful() {
            return statusCode >= 200 && statusCode < 300;
        }
    }

    /**
     * An absent preference reads as direct.
     */
    public static boolean usesLocalPrimaryRoute(Context context) {
        if (context == null)
            return false;
        return ROUTE_LOCAL_PRIMARY.equals(Prefs.get(context).getString(PREF_CLOUD_ROUTE_KEY, ROUTE_DIRECT));
    }

    /**
     * True only on a secondary, meaning sync is enabled and this terminal is not primary, whose
     * route preference is local_primary.
     */
    public static boolean shouldProxyThroughLocalPrimary(Context context) {
        return context != null
                && TableLocalSyncManager.isEnabled(context)
                && !TableLocalSyncManager.isLocalPrimary(context)
                && usesLocalPrimaryRoute(context);
    }

    /**
     * apply writes in the background, but later reads of the preference in this process already
     * see direct.
     */
    public static void forceDirectRoute(Context context, String reason) {
        if (context == null)
            return;
        Prefs.get(context).edit()
                .putString(PREF_CLOUD_ROUTE_KEY, ROUTE_DIRECT)
                .apply();
        AppLog.d(TAG, "LOCAL_CLOUD_ROUTE_CHANGED route=" + ROUTE_DIRECT + " reason=" + safe(reason));
    }

    /**
     * Checks run in the same order as shouldProxyThroughLocalPrimary, so a primary reports
     * local_primary whatever its route preference says.
     */
    public static String describeTerminalMode(Context context) {
        if (!TableLocalSyncManager.isEnabled(context))
            return "remote_cloud_direct";
        if (TableLocalSyncManager.isLocalPrimary(context))
            return "local_primary";
        if (usesLocalPrimaryRoute(context))
            return "local_secondary_via_primary";
        return "local_secondary_cloud_direct";
    }

    public static ProxyResponse postThroughLocalPrimary(Context context, String url, String token, String processName,
            JSONObject payload) throws IOException {
        // A null or empty token yields an empty Authorization, which the primary then leaves off
        // the upstream request.
        String authorization = safe(token).equals("") ? "" : "Bearer " + token;
        return postThroughLocalPrimaryWithAuthorization(context, url, authorization, processName, payload);
    }

    public static ProxyResponse postThroughLocalPrimaryWithAuthorization(Context context, String url,
            String authorization, String processName, JSONObject payload) throws IOException {
        // markOwnRequest runs before the route check, so it applies to calls that end up going
        // direct as well as proxied ones.
        CloudProtocolCapabilities.markOwnRequest(payload);
        // Returning null instead of throwing tells the caller this call was not proxied.
        if (!shouldProxyThroughLocalPrimary(context))
            return null;
        // linkDevice is never proxied, even on a secondary routed through the primary.
        if ("linkDevice".equals(processName)) {
            AppLog.d(TAG, "LOCAL_CLOUD_PROXY_SKIPPED_LINK_DEVICE url=" + safe(url));
            return null;
        }
        String primary = TableLocalSyncManager.getLocalPrimaryHttpBaseUrl(context, true);
        // A route configured for the primary but with no primary found is an error, not a fallback
        // to direct.
        if (primary == null || primary.trim().equals("")) {
            AppLog.d(TAG, "LOCAL_CLOUD_PROXY_PRIMARY_NOT_FOUND process=" + safe(processName));
            throw new IOException("No se puede conectar con el equipo principal local.");
        }

        // Only path and query travel; the primary supplies scheme and host from its own server
        // URL. A URL outside /api/ throws here before anything is sent.
        String targetPath = extractApiPath(url);
        JSONObject root = new JSONObject();
        try {
            root.put("schema", SCHEMA);
            root.put("request_uuid", UUID.randomUUID().toString());
            root.put("target_path", targetPath);
            root.put("process_name", safe(processName));
            // Authorization and payload are base64 of their UTF-8 bytes, so any text survives as a
            // plain JSON string.
            root.put("authorization_base64", encode(authorization));
            root.put("payload_base64", encode(payload == null ? "{}" : payload.toString()));
            root.put("requester_device_id", TableLocalSyncManager.getLocalDeviceId(context));
            root.put("requester_tpv_id", safe(Globals.android_idtpv));
            root.put("requester_world_id", safe(Globals.android_world_id));
            root.put("requester_tpvgroup_id", TableLocalSyncManager.getSyncTpvgroupId());
        } catch (JSONException e) {
            throw new IOException("No se pudo preparar la llamada al equipo principal.", e);
        }

        String proxyUrl = primary + LOCAL_PROXY_PATH;
        AppLog.d(TAG, "LOCAL_CLOUD_PROXY_SEND process=" + safe(processName)
                + " target=" + targetPath
                + " primary=" + primary
                + " tpv=" + safe(Globals.android_idtpv)
                + " payloadBytes=" + root.optString("payload_base64", "").length());
        OkHttpClient client = HttpClients.withTimeouts(LOCAL_CONNECT_TIMEOUT_SECONDS,
                CLOUD_READ_TIMEOUT_SECONDS, CLOUD_READ_TIMEOUT_SECONDS);
        Request.Builder builder = new Request.Builder()
                .url(proxyUrl)
                .post(RequestBody.create(JSON, root.toString()));
        String syncGroup = TableLocalSyncManager.getLocalSyncGroupHeaderValue();
        if (!syncGroup.equals(""))
            builder.header(SYNC_GROUP_HEADER, syncGroup);

        Response response = null;
        try {
            response = client.newCall(builder.build()).execute();
            String bodyText = response.body() == null ? "" : response.body().string();
            // A non-2xx status here comes from the primary itself. The cloud's own status arrives
            // inside the envelope as upstream_status.
            if (!response.isSuccessful()) {
                throw new IOException("El equipo principal ha rechazado la llamada (HTTP "
                        + response.code() + ").");
            }
            JSONObject out = new JSONObject(bodyText);
            // With ok false, the primary's error text becomes the exception message, or a default
            // text if none was sent.
            if (!out.optBoolean("ok", false)) {
                String error = out.optString("error", "El equipo principal no pudo acceder al cloud.");
                AppLog.d(TAG, "LOCAL_CLOUD_PROXY_REJECTED process=" + safe(processName)
                        + " target=" + targetPath
                        + " error=" + safe(error));
                throw new IOException(error);
            }
            // A missing upstream_status defaults to 500, so isSuccessful reports false.
            int upstreamStatus = out.optInt("upstream_status", 500);
            String upstreamBody = decode(out.optString("response_body_base64", ""));
            AppLog.d(TAG, "LOCAL_CLOUD_PROXY_RECEIVED process=" + safe(processName)
                    + " target=" + targetPath
                    + " upstreamStatus=" + upstreamStatus
                    + " responseBytes=" + upstreamBody.getBytes(UTF_8).length);
            return new ProxyResponse(upstreamStatus, upstreamBody);
        } catch (JSONException e) {
            throw new IOException("Respuesta no valida del equipo principal.", e);
        } catch (IOException e) {
            String detail = safe(e.getMessage());
            AppLog.d(TAG, "LOCAL_CLOUD_PROXY_PRIMARY_UNAVAILABLE process=" + safe(processName)
                    + " target=" + targetPath
                    + " primary=" + primary
                    + " detail=" + detail);
            throw new IOException("No se puede conectar con el equipo principal local"
                    + (detail.equals("") ? "." : ": " + detail), e);
        } finally {
            if (response != null)
                response.close();
        }
    }

    /**
     * Never throws. Invalid JSON, bad base64, a disallowed path, a missing cloud URL and network
     * failures all become an ok false envelope. A terminal that is not primary refuses every
     * request.
     */
    public static String handlePrimaryProxyRequest(Context context, String requestBody, String remoteAddress) {
        try {
            if (!TableLocalSyncManager.isLocalPrimary(context))
                return errorResponse("Este equipo no es el principal local.");
            JSONObject request = new JSONObject(requestBody == null ? "{}" : requestBody);
            if (!SCHEMA.equals(request.optString("schema", "")))
                return errorResponse("Contrato de proxy local no valido.");

            String targetPath = validateApiPath(request.optString("target_path", ""));
            String processName = request.optString("process_name", "");
            String authorization = decode(request.optString("authorization_base64", ""));
            // Without a full Authorization value, a bare token is sent as Bearer
            if (authorization.equals("") && request.has("token_base64")) {
                String legacyToken = decode(request.optString("token_base64", ""));
                authorization = legacyToken.equals("") ? "" : "Bearer " + legacyToken;
            }
            String payloadText = decode(request.optString("payload_base64", ""));
            if (payloadText.trim().equals(""))
                payloadText = "{}";
            // Parsed only to reject a payload that is not a JSON object; the original text is
            // forwarded unchanged.
            new JSONObject(payloadText);

            String upstreamUrl = buildUpstreamUrl(targetPath);
            String requesterDevice = request.optString("requester_device_id", "");
            String requesterTpv = request.optString("requester_tpv_id", "0");
            AppLog.d(TAG, "LOCAL_CLOUD_PROXY_FORWARD process=" + safe(processName)
                    + " target=" + targetPath
                    + " from=" + safe(remoteAddress)
                    + " device=" + shortId(requesterDevice)
                    + " tpv=" + safe(requesterTpv)
                    + " authorizationPresent=" + !authorization.equals("")
                    + " payloadBytes=" + payloadText.getBytes(UTF_8).length);
            OkHttpClient client = HttpClients.withTimeouts(10,
                    FORWARD_WRITE_TIMEOUT_SECONDS, CLOUD_READ_TIMEOUT_SECONDS);
            // The requester's device and tpv ids are sent as headers even when empty; tpv falls
            // back to "0" if missing from the envelope.
            Request.Builder builder = new Request.Builder()
                    .url(upstreamUrl)
                    .header("X-Virtuapos-Proxy-Device", requesterDevice)
                    .header("X-Virtuapos-Proxy-Tpv", requesterTpv)
                    .post(RequestBody.create(JSON, payloadText));
            if (!authorization.equals(""))
                builder.header("Authorization", authorization);

            Response response = null;
            try {
                response = client.newCall(builder.build()).execute();
                // Any upstream status, 4xx and 5xx included, is returned with ok true. Only
                // failing to get a response at all produces ok false.
                int upstreamStatus = response.code();
                String upstreamBody = response.body() == null ? "" : response.body().string();
                JSONObject out = new JSONObject();
                out.put("ok", true);
                out.put("schema", SCHEMA);
                out.put("upstream_status", upstreamStatus);
                out.put("response_body_base64", encode(upstreamBody));
                AppLog.d(TAG, "LOCAL_CLOUD_PROXY_UPSTREAM_RESPONSE process=" + safe(processName)
                        + " target=" + targetPath
                        + " device=" + shortId(requesterDevice)
                        + " tpv=" + safe(requesterTpv)
                        + " status=" + upstreamStatus
                        + " responseBytes=" + upstreamBody.getBytes(UTF_8).length);
                return out.toString();
            } finally {
                if (response != null)
                    response.close();
            }
        } catch (Exception e) {
            AppLog.w(TAG, "LOCAL_CLOUD_PROXY_FORWARD_ERROR from=" + safe(remoteAddress)
                    + " type=" + e.getClass().getSimpleName()
                    + " message=" + safe(e.getMessage()));
            return errorResponse("No se ha podido conectar con el cloud desde el equipo principal: "
                    + safe(e.getMessage()));
        }
    }

    private static String extractApiPath(String url) throws IOException {
        try {
            URI uri = URI.create(url == null ? "" : url.trim());
            String path = uri.getRawPath();
            String query = uri.getRawQuery();
            String relative = query == null || query.equals("") ? path : path + "?" + query;
            return validateApiPath(relative);
        } catch (IllegalArgumentException e) {
            throw new IOException("URL cloud no valida para el proxy local.", e);
        }
    }

    /**
     * Accepts only paths beginning /api/ and rejects "://", backslashes, "..", and the encoded
     * forms %2e and %5c in either case. The same check runs on the secondary before sending and on
     * the primary before forwarding.
     */
    private static String validateApiPath(String path) throws IOException {
        String safePath = path == null ? "" : path.trim();
        String lower = safePath.toLowerCase();
        if (!safePath.startsWith("/api/") || safePath.contains("://") || safePath.contains("\\")
                || safePath.contains("..") || lower.contains("%2e") || lower.contains("%5c")) {
            throw new IOException("Ruta cloud no permitida en el proxy local.");
        }
        return safePath;
    }

    private static String buildUpstreamUrl(String relativePath) throws IOException {
        try {
            URI base = URI.create(Globals.serverUrl == null ? "" : Globals.serverUrl.trim());
            if (base.getScheme() == null || base.getRawAuthority() == null)
                throw new IllegalArgumentException("Cloud base without scheme/host");
            int query = relativePath.indexOf('?');
            String rawPath = query < 0 ? relativePath : relativePath.substring(0, query);
            String rawQuery = query < 0 ? null : relativePath.substring(query + 1);
            URI target = URI.create(base.getScheme() + "://" + base.getRawAuthority() + rawPath
                    + (rawQuery == null ? "" : "?" + rawQuery));
            return target.toASCIIString();
        } catch (Exception e) {
            throw new IOException("El equipo principal no tiene configurado un servidor cloud valido.", e);
        }
    }

    /**
     * The catch only satisfies the checked exception on put; a minimal envelope is still returned.
     */
    private static String errorResponse(String message) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false);
            out.put("schema", SCHEMA);
            out.put("error", safe(message));
        } catch (JSONException ignored) {
        }
        return out.toString();
    }

    private static String encode(String value) {
        // NO_WRAP keeps the output on one line. decode uses DEFAULT, which also accepts
        // line-wrapped input.
        return Base64.encodeToString(safe(value).getBytes(UTF_8), Base64.NO_WRAP);
    }

    private static String decode(String value) throws IOException {
        try {
            return new String(Base64.decode(safe(value), Base64.DEFAULT), UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IOException("Contenido Base64 no valido en el proxy local.", e);
        }
    }

    /**
     * Device ids are logged by their first 8 characters only; shorter values are logged whole.
     */
    private static String shortId(String value) {
        String safe = safe(value);
        if (safe.length() <= 8)
            return safe;
        return safe.substring(0, 8);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
