/*
 * Keeps one ActionCable WebSocket open for a table-sync channel and turns incoming broadcasts into
 * Listener callbacks. start builds the channel id, drops any socket for another channel or URL,
 * and posts connectIfNeeded to the main-thread handler; stop clears the state and closes the
 * socket. The socket, channel id, connection flags and duplicate memory are all guarded by
 * stateLock, and each socket callback compares its captured channel with the current one before
 * changing state. Failures and closes reset the flags and schedule a retry after five seconds
 * while the client is still started. Messages are unwrapped and routed to print-test,
 * advisory-leave or need-sync handling.
 */
package pos.bralato.localsync;

import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.Globals;
import pos.bralato.HttpsTrustBootstrap;

/**
 * Minimal ActionCable client dedicated to the table sync.
 */
final class CloudTableSyncCableClient {
    private static final String TAG = "HybridTableCable";
    private static final String CHANNEL_NAME = "WebNotificationsChannel";
    private static final String CHANNEL_SCOPE = "cloud_tables";
    private static final long RECONNECT_DELAY_MS = 5_000L;
    /**
     * A payload uuid or print request id equal to the last one seen within this window is dropped;
     * only the single most recent id of each kind is remembered.
     */
    private static final long DUPLICATE_EVENT_WINDOW_MS = 60_000L;
    private static final String ACTION_PRINT_TEST = "print_test";
    private static final String ACTION_ADVISORY_LEAVE = "advisory_leave";
    private static final String ACTION_NEED_SYNC_TABLE = "need_sync_table";
    // Advisory leave notices older than this (by server timestamp) are ignored as stale.
    private static final long ADVISORY_LEAVE_MAX_AGE_MS = 120_000L;

    interface Listener {
        void onNeedSyncTable(int tableNumber, int tableSubtype, long tableRevision, long tpvgroupId, String payloadUuid);
        void onPrintTest(JSONObject payload);
        void onAdvisoryLeave(int tableNumber, int tableSubtype, String targetDeviceId, String holderLabel);
    }

    private final Listener listener;
    private final Object stateLock = new Object();
    private final OkHttpClient client = HttpsTrustBootstrap.newClient();
    /**
     * Reconnect attempts run on the main looper, and every post is preceded by removeCallbacks, so
     * at most one attempt stays queued.
     */
    private final Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            connectIfNeeded();
        }
    };

    /**
     * Empty means no channel; connectIfNeeded and scheduleReconnect do nothing while it is empty.
     */
    private String channelId = "";
    /**
     * URL of the socket last stored by connectIfNeeded; start compares it to detect a URL change.
     */
    private String connectedUrl = "";
    private WebSocket webSocket;
    private boolean started;
    /**
     * connecting is set when an attempt is claimed and cleared by onOpen or a failure; connected
     * becomes true only in onOpen for the current channel.
     */
    private boolean connecting;
    private boolean connected;
    private String lastPayloadUuid = "";
    private long lastPayloadReceivedAt = 0L;
    private String lastPrintRequestId = "";
    private long lastPrintRequestReceivedAt = 0L;

    CloudTableSyncCableClient(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns early when the same channel and URL already have a socket open or opening, so
     * repeated calls cost nothing. With the same channel and URL but no socket, state is kept and
     * a fresh attempt is posted.
     */
    void start(String remoteChannelName, long syncTpvgroupId) {
        String nextChannel = buildChannelId(remoteChannelName, syncTpvgroupId);
        // A blank name or non-positive tpvgroup gives an empty channel, so sync cannot run and any
        // existing connection is torn down.
        if (nextChannel.equals("")) {
            AppLog.d(TAG, "CABLE_SYNC_NOT_STARTED missing_channel_or_tpvgroup");
            stop();
            return;
        }
        String url = Globals.getCableUrl();
        WebSocket previous = null;
        synchronized (stateLock) {
            started = true;
            boolean sameChannel = nextChannel.equals(channelId);
            // A null URL never matches, so it counts as a URL change.
            boolean sameUrl = url != null && url.equals(connectedUrl);
            if (sameChannel && sameUrl && (connected || connecting)) {
                return;
            }
            // On a change the old socket is detached under the lock and closed after it is
            // released; the flags are reset so connectIfNeeded will open a new one.
            if (!sameChannel || !sameUrl) {
                previous = webSocket;
                webSocket = null;
                connecting = false;
                connected = false;
                channelId = nextChannel;
            }
        }
        CloudTableCableIndicator.reportStarted();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (previous != null) {
            previous.close(1000, "Cambio de canal o URL del cable de mesas");
        }
        // Posted rather than called directly, so connectIfNeeded runs on the main looper.
        reconnectHandler.post(reconnectRunnable);
    }

    /**
     * Clearing the channel makes any pending reconnect or late socket callback find nothing to act
     * on.
     */
    void stop() {
        WebSocket previous;
        synchronized (stateLock) {
            started = false;
            connecting = false;
            connected = false;
            channelId = "";
            previous = webSocket;
            webSocket = null;
        }
        CloudTableCableIndicator.reportStopped();
        reconnectHandler.removeCallbacks(reconnectRunnable);
        if (previous != null) {
            previous.close(1000, "Sincronizacion de mesas inactiva");
        }
    }

    /**
     * Claims the attempt by setting connecting under the lock, so a second call while one is in
     * progress returns without opening another socket.
     */
    private void connectIfNeeded() {
        String channel;
        synchronized (stateLock) {
            if (!started || connecting || connected || channelId.equals("")) {
                return;
            }
            connecting = true;
            channel = channelId;
        }
        try {
            String url = Globals.getCableUrl();
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("Sec-WebSocket-Protocol", "actioncable-v1-json,actioncable-unsupported")
                    .addHeader("Origin", Globals.getCableOriginUrl())
                    .build();
            AppLog.d(TAG, "CABLE_SYNC_CONNECTING channel=" + channel + " url=" + url);
            // newWebSocket returns at once and connects in the background; the listener's onOpen
            // or onFailure sets the final state.
            WebSocket socket = client.newWebSocket(request, createListener(channel));
            boolean keepSocket;
            synchronized (stateLock) {
                // If stop or a channel change happened while the request was built, the new socket
                // belongs to a stale channel and is closed instead of stored.
                keepSocket = started && channel.equals(channelId);
                if (keepSocket) {
                    webSocket = socket;
                    connectedUrl = url;
                }
            }
            if (!keepSocket) {
                socket.close(1000, "Canal sustituido");
            }
        } catch (Exception e) {
            AppLog.e(TAG, "CABLE_SYNC_CONNECT_ERROR channel=" + channel, e);
            synchronized (stateLock) {
                connecting = false;
                connected = false;
            }
            CloudTableCableIndicator.reportConnected(false);
            scheduleReconnect();
        }
    }

    /**
     * Each listener captures the channel it was created for, so its callbacks can tell whether
     * they still belong to the current subscription.
     */
    private WebSocketListener createListener(String subscribedChannel) {
        return new WebSocketListener() {
            @Override public void onOpen(WebSocket socket, Response response) {
                synchronized (stateLock) {
                    // A socket that opens after stop or a channel change is closed rather than
                    // adopted.
                    if (!started || !subscribedChannel.equals(channelId)) {
                        socket.close(1000, "Canal no vigente");
                        return;
                    }
                    webSocket = socket;
                    connecting = false;
                    connected = true;
                }
                reconnectHandler.removeCallbacks(reconnectRunnable);
                // ActionCable delivers no broadcasts until an explicit subscribe command is sent
                // on the open socket.
                subscribe(socket, subscribedChannel);
                CloudTableCableIndicator.reportConnected(true);
                AppLog.d(TAG, "CABLE_SYNC_CONNECTED channel=" + subscribedChannel);
            }

            @Override public void onMessage(WebSocket socket, String text) {
                handleMessage(subscribedChannel, text);
            }

            @Override public void onMessage(WebSocket socket, ByteString bytes) {
                handleMessage(subscribedChannel, bytes.utf8());
            }

            @Override public void onFailure(WebSocket socket, Throwable t, Response response) {
                AppLog.d(TAG, "CABLE_SYNC_FAILURE channel=" + subscribedChannel
                        + " error=" + (t == null ? "unknown" : t.getMessage()));
                handleDisconnected(socket, subscribedChannel);
            }

            // Answers the server's close handshake with a normal close; cleanup waits for
            // onClosed.
            @Override public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override public void onClosed(WebSocket socket, int code, String reason) {
                AppLog.d(TAG, "CABLE_SYNC_CLOSED channel=" + subscribedChannel
                        + " code=" + code + " reason=" + reason);
                handleDisconnected(socket, subscribedChannel);
            }
        };
    }

    /**
     * The identifier is sent as a JSON string nested inside the command, e.g.
     * {"command":"subscribe","identifier":"{\"channel\":\"WebNotificationsChannel\",\"channel_id\":\"shop:cloud_tables:7\"}"}.
     */
    private void subscribe(WebSocket socket, String subscriptionChannelId) {
        try {
            JSONObject identifier = new JSONObject();
            identifier.put("channel", CHANNEL_NAME);
            identifier.put("channel_id", subscriptionChannelId);
            JSONObject request = new JSONObject();
            request.put("command", "subscribe");
            request.put("identifier", identifier.toString());
            socket.send(request.toString());
            AppLog.d(TAG, "CABLE_SYNC_SUBSCRIBED channel=" + subscriptionChannelId);
        } catch (JSONException e) {
            AppLog.e(TAG, "CABLE_SYNC_SUBSCRIBE_ERROR channel=" + subscriptionChannelId, e);
        }
    }

    /**
     * Control frames are dropped; activity is reported for every message that yields a payload,
     * even one later ignored, and the action field picks the handler.
     */
    private void handleMessage(String subscribedChannel, String text) {
        try {
            JSONObject raw = new JSONObject(text);
            String type = raw.optString("type", "");
            if ("ping".equals(type) || "welcome".equals(type) || "confirm_subscription".equals(type)) {
                return;
            }
            JSONObject payload = messagePayload(raw.opt("message"));
            if (payload == null) return;
            CloudTableCableIndicator.reportActivity();

            String action = payload.optString("action", "");
            if (ACTION_PRINT_TEST.equals(action)) {
                handlePrintTest(subscribedChannel, payload);
                return;
            }
            if (ACTION_ADVISORY_LEAVE.equals(action)) {
                // A zero or missing tpvgroup applies the notice to every group; a positive one
                // must match the local group.
                long targetTpvgroupId = payload.optLong("tpvgroup_id", 0L);
                long localTpvgroupId = TableLocalSyncManager.getSyncTpvgroupId();
                if (targetTpvgroupId > 0L && targetTpvgroupId != localTpvgroupId) {
                    return;
                }
                long serverTms = payload.optLong("server_tms", 0L);
                // Example: a notice 100000 ms old passes, one 130000 ms old is dropped; a missing
                // or zero timestamp skips the age check.
                if (serverTms > 0L && System.currentTimeMillis() - serverTms > ADVISORY_LEAVE_MAX_AGE_MS) {
                    AppLog.d(TAG, "CABLE_ADVISORY_LEAVE_STALE_IGNORED table="
                            + payload.optInt("table_number", 0)
                            + " ageMs=" + (System.currentTimeMillis() - serverTms));
                    return;
                }
                AppLog.d(TAG, "CABLE_ADVISORY_LEAVE"
                        + " table=" + payload.optInt("table_number", 0)
                        + " target=" + payload.optString("target_device_id", "")
                        + " holder=" + payload.optString("holder_label", ""));
                listener.onAdvisoryLeave(
                        payload.optInt("table_number", 0),
                        payload.optInt("table_subtype", 0),
                        payload.optString("target_device_id", ""),
                        payload.optString("holder_label", ""));
                return;
            }
            // Besides the explicit action, a payload with a need_sync_table or need_syncro_table
            // key is also treated as a sync request.
            if (!ACTION_NEED_SYNC_TABLE.equals(action)
                    && !payload.has("need_sync_table")
                    && !payload.has("need_syncro_table")) {
                return;
            }

            // The table number falls back from table_number to need_sync_table to
            // need_syncro_table, then to 0.
            int tableNumber = payload.optInt("table_number", payload.optInt("need_sync_table",
                    payload.optInt("need_syncro_table", 0)));
            int tableSubtype = payload.optInt("table_subtype", 0);
            boolean deleteAfterPrint = payload.optBoolean("delete_after_print", false)
                    || "direct_sale_print".equals(payload.optString("payload_type", ""));
            long payloadTpvgroup = payload.optLong("tpvgroup_id", 0L);
            long localTpvgroup = TableLocalSyncManager.getSyncTpvgroupId();
            // Table 0 is accepted only for delete-after-print payloads such as direct_sale_print;
            // a positive tpvgroup must equal the local one.
            if ((tableNumber <= 0 && !deleteAfterPrint)
                    || (payloadTpvgroup > 0L && payloadTpvgroup != localTpvgroup)) {
                AppLog.d(TAG, "CABLE_SYNC_IGNORED table=" + tableNumber
                        + " deleteAfterPrint=" + deleteAfterPrint
                        + " remoteTpvgroup=" + payloadTpvgroup
                        + " localTpvgroup=" + localTpvgroup);
                return;
            }

            String uuid = payload.optString("payload_uuid", "");
            long now = System.currentTimeMillis();
            synchronized (stateLock) {
                // An empty uuid is never a duplicate but still replaces the remembered one.
                // Example: uuid A at 0 s, A again at 30 s is dropped, A at 61 s passes.
                if (!uuid.equals("") && uuid.equals(lastPayloadUuid)
                        && now - lastPayloadReceivedAt < DUPLICATE_EVENT_WINDOW_MS) {
                    AppLog.d(TAG, "CABLE_SYNC_DUPLICATE_IGNORED table=" + tableNumber
                            + " payload=" + uuid);
                    return;
                }
                lastPayloadUuid = uuid;
                lastPayloadReceivedAt = now;
            }
            AppLog.d(TAG, "CABLE_SYNC_REQUEST channel=" + subscribedChannel
                    + " table=" + tableNumber + " subtype=" + tableSubtype
                    + " revision=" + payload.optLong("table_revision", 0L)
                    + " deleteAfterPrint=" + deleteAfterPrint
                    + " payload=" + uuid);
            Listener currentListener = listener;
            if (currentListener != null) {
                currentListener.onNeedSyncTable(tableNumber, tableSubtype,
                        payload.optLong("table_revision", 0L), payloadTpvgroup, uuid);
            }
        } catch (JSONException e) {
            AppLog.d(TAG, "CABLE_SYNC_INVALID_MESSAGE text=" + text, e);
        }
    }


    /**
     * Stricter than sync requests: the tpvgroup must be positive and equal to the local one, and a
     * non-blank request_id is required because duplicates are suppressed by it.
     */
    private void handlePrintTest(String subscribedChannel, JSONObject payload) {
        long payloadTpvgroup = payload.optLong("tpvgroup_id", 0L);
        long localTpvgroup = TableLocalSyncManager.getSyncTpvgroupId();
        if (payloadTpvgroup <= 0L || payloadTpvgroup != localTpvgroup) {
            AppLog.d(TAG, "CABLE_PRINT_TEST_IGNORED reason=tpvgroup remoteTpvgroup="
                    + payloadTpvgroup + " localTpvgroup=" + localTpvgroup);
            return;
        }
        String requestId = payload.optString("request_id", "").trim();
        if (requestId.equals("")) {
            AppLog.d(TAG, "CABLE_PRINT_TEST_IGNORED reason=missing_request_id channel="
                    + subscribedChannel);
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (stateLock) {
            if (requestId.equals(lastPrintRequestId)
                    && now - lastPrintRequestReceivedAt < DUPLICATE_EVENT_WINDOW_MS) {
                AppLog.d(TAG, "CABLE_PRINT_TEST_DUPLICATE_IGNORED request=" + requestId);
                return;
            }
            lastPrintRequestId = requestId;
            lastPrintRequestReceivedAt = now;
        }
        AppLog.d(TAG, "CABLE_PRINT_TEST_REQUEST channel=" + subscribedChannel
                + " request=" + requestId + " json=" + payload.toString());
        Listener currentListener = listener;
        if (currentListener != null) {
            currentListener.onPrintTest(payload);
        }
    }

    private JSONObject messagePayload(Object rawMessage) throws JSONException {
        // ActionCable envelopes may either carry the real payload in
        // message.data or use the message object itself as payload.
        if (rawMessage instanceof JSONObject) {
            JSONObject message = (JSONObject) rawMessage;
            JSONObject data = jsonObject(message.opt("data"));
            return data != null ? data : message;
        }
        // A string message is parsed as JSON; other types give null, so handleMessage drops the
        // frame.
        return jsonObject(rawMessage);
    }

    /**
     * Returns null for null, non-string values and blank strings; a malformed string throws
     * JSONException, which handleMessage catches and logs.
     */
    private JSONObject jsonObject(Object value) throws JSONException {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) {
            String text = (String) value;
            if (!text.trim().equals("")) return new JSONObject(text);
        }
        return null;
    }

    private void handleDisconnected(WebSocket socket, String subscribedChannel) {
        synchronized (stateLock) {
            // Callbacks from a replaced socket or channel are ignored so they cannot clear the
            // state of the current connection.
            // A pending attempt whose socket is not stored yet is still treated as current.
            if ((webSocket != socket && (webSocket != null || !connecting))
                    || !subscribedChannel.equals(channelId)) {
                return;
            }
            webSocket = null;
            connecting = false;
            connected = false;
        }
        CloudTableCableIndicator.reportConnected(false);
        // The retry is scheduled only if the client is still started with a channel.
        scheduleReconnect();
    }

    /**
     * Removing before posting keeps a single delayed attempt even when several disconnect
     * callbacks arrive.
     */
    private void scheduleReconnect() {
        synchronized (stateLock) {
            if (!started || channelId.equals("")) return;
        }
        reconnectHandler.removeCallbacks(reconnectRunnable);
        reconnectHandler.postDelayed(reconnectRunnable, RECONNECT_DELAY_MS);
    }

    /**
     * Example: name " shop " and tpvgroup 7 give "shop:cloud_tables:7"; a blank name or tpvgroup 0
     * gives "".
     */
    private String buildChannelId(String remoteChannelName, long tpvgroupId) {
        String base = remoteChannelName == null ? "" : remoteChannelName.trim();
        if (base.equals("") || tpvgroupId <= 0L) return "";
        return base + ":" + CHANNEL_SCOPE + ":" + tpvgroupId;
    }
}
