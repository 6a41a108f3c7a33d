/*
 * Runs a small HTTP endpoint on the loopback interface so a test driver on the same device can
 * inspect and drive the point-of-sale screens. start binds an activity and runs serverLoop on an
 * IO thread. Each accepted socket goes to handleClient on its own IO task, which reads only the
 * request line, routes method and target through dispatch, and always answers 200 with a JSON body
 * whose "ok" field carries the outcome. Most routes wrap their work in a UiAction that runOnUi
 * posts to the main thread and waits on, while read-only probes, database lookups and network
 * calls run on the client thread. boundActivity, running and reconnectDemoStatus are static and
 * shared by all client threads, so start must come before any request that needs an activity, and
 * stop clears them.
 */
package pos.bralato.testcontrol;

import DorroRex.AsyncResponse;

import Pridario.AdditiveCategory;
import Pridario.Additives;
import Pridario.SellData;
import Pridario.SellItem;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.app.R;

import controles.Tpv;

import functions.DialogFunctions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pantallas.SaleAuxScreens;
import pantallas.ScreenClaimMenu;
import pantallas.ScreenGetNumber;
import pantallas.ScreenGetText;
import pantallas.ScreenImpRouterPendingCommands;
import pantallas.ScreenSelectAdditivesObligated;
import pantallas.ScreenSelectFunction;
import pantallas.ScreenSelectRate;
import pantallas.ScreenSelectRemoteCustomer;
import pantallas.ScreenSelectWaiter;
import pantallas.ScreenShowCashlessBalanceActivity;
import pantallas.ScreenShowCurrentCustomerActivity;
import pantallas.ScreenShowSalon;
import pantallas.ScreenShowSalonVisual;
import pantallas.ScreenShowTables;
import pantallas.ScreenShowTablesActive;
import pantallas.ScreenSplitTablePart;
import pantallas.ScreenTableKitchenMessages;
import pantallas.screenShowTicket;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.Prefs;
import pos.bralato.VirtuaposApplication;
import pos.bralato.improuter.ImpRouterRemotePrintTest;
import pos.bralato.improuter.NetworkPrinterDiscovery;
import pos.bralato.localsync.LocalCloudProxyManager;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.CloudTableLayoutManager;
import pos.bralato.virtuapos.CashlessNfcCaptureActivity;
import pos.bralato.virtuapos.ConfigExportVisualActivity;
import pos.bralato.virtuapos.ConfigGuideActivity;
import pos.bralato.virtuapos.ConfigImportVisualActivity;
import pos.bralato.virtuapos.ConfigTPVFunctionsActivity;
import pos.bralato.virtuapos.DeviceBarcodeCaptureActivity;
import pos.bralato.virtuapos.SettingGlobalActivity;
import pos.bralato.virtuapos.SettingPrintingActivity;
import pos.bralato.virtuapos.SettingScreenActivity;
import pos.bralato.virtuapos.SettingSecurityActivity;
import pos.bralato.virtuapos.SettingSyncActivity;
import pos.bralato.virtuapos.SettingWorkingActivity;
import pos.bralato.virtuapos.WayletPayActivity;
import pos.bralato.virtuapos.WizarActivity;

/**
 * Static-only holder for the control server; nothing is instantiated, and all state lives in the
 * static fields below, shared between the accept thread, every client thread and the main thread.
 */
public final class TestControlServer {

    private static final String TAG = "TestControlServer";
    /**
     * Not read inside this class; start always receives its port from the caller.
     */
    public static final int DEFAULT_PORT = 18299;
    /**
     * Single-server guard: start flips it with compareAndSet, stop clears it, and serverLoop
     * clears it in its finally block, so a failed bind lets a later start try again.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Written by start and stop on the caller's thread and read by client and main-thread tasks,
     * hence volatile; runOnUi refuses every UI route while it is null.
     */
    private static volatile Activity boundActivity;
    /**
     * Kept in a field so stop, running on another thread, can close it and so unblock the accept
     * call in serverLoop.
     */
    private static volatile ServerSocket serverSocket;
    /**
     * Progress of the asynchronous demo relink started by /cloud/reconnect-demo: "idle" until the
     * first attempt, "running" while the link request is in flight, then "complete" or "failed";
     * /cloud/scope reports it for polling.
     */
    private static volatile String reconnectDemoStatus = "idle";

    private TestControlServer() {}

    /**
     * A null activity is ignored outright, so no server starts. The activity is stored before the
     * running check, so calling start again while the server is up only rebinds the activity and
     * does not open a second socket; the port argument is then ignored.
     */
    public static void start(Activity activity, int port) {
        if (activity == null) return;
        boundActivity = activity;
        // compareAndSet makes concurrent start calls race-free: only the caller that moves running
        // from false to true launches the loop.
        if (!running.compareAndSet(false, true)) return;
        // serverLoop blocks inside accept for the whole server lifetime, so it must run off the
        // calling thread.
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() { serverLoop(port); }
        }, "test-control-server");
        // Reached only by the call that actually started the loop, because a second start returns
        // early above.
        AppLog.i(TAG, "TEST_CONTROL_SERVER_START port=" + port);
    }

    /**
     * running is cleared before the socket is closed, so the exception that close raises in the
     * pending accept is seen by serverLoop as a shutdown and ends the loop instead of retrying.
     */
    public static void stop() {
        running.set(false);
        TestGuideOverlay.stop();
        // Once this is null, runOnUi answers "no_activity" for every later UI route.
        boundActivity = null;
        try {
            // Closing the listening socket is the only way to wake a thread blocked in accept; a
            // failure here is ignored because the server is shutting down anyway.
            if (serverSocket != null) serverSocket.close();
        } catch (Exception ignored) {}
    }

    /**
     * Accept loop: one listening socket, one IO task per connection, so a request stuck waiting on
     * the main thread does not stop other clients from connecting.
     */
    private static void serverLoop(int port) {
        try {
            // Binding to the loopback address with a backlog of 50 makes the port reachable only
            // from the same device; if the port is already taken the constructor throws and the
            // loop is never entered.
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            while (running.get()) {
                final Socket client;
                try {
                    // Blocks until a client connects or stop closes the socket.
                    client = serverSocket.accept();
                } catch (Exception e) {
                    // An accept failure while running is true is treated as transient and the loop
                    // keeps listening; once stop has cleared the flag the same failure ends the
                    // loop.
                    if (!running.get()) break;
                    continue;
                }
                // client is final so the anonymous Runnable can capture it; each connection is
                // handled and closed by its own task.
                AppExecutors.runOnIo(new Runnable() {
                    @Override
                    public void run() { handleClient(client); }
                }, "test-control-client");
            }
        } catch (Exception e) {
            // Bind and other fatal errors end up here and are only logged; callers of start get no
            // error back.
            AppLog.e(TAG, "TEST_CONTROL_SERVER_ERROR " + e.getClass().getSimpleName() + ":" + e.getMessage());
        } finally {
            // Resets the guard on every exit path, including a bind failure, so start can be
            // called again later.
            running.set(false);
        }
    }

    /**
     * Minimal HTTP/1.1 handling: the request line is parsed, header lines are read and discarded,
     * and no request body is ever read, so all parameters must travel in the query string or the
     * path. The reply is always status 200 with a JSON body and Connection: close.
     */
    private static void handleClient(Socket socket) {
        try {
            // UTF-8 decoding of the request line; percent-escapes in the target are decoded later,
            // only by the routes that call urlDecode or queryParam.
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), Charset.forName("UTF-8")));
            // A null first line means the client closed the connection without sending anything.
            String first = reader.readLine();
            if (first == null) {
                socket.close();
                return;
            }
            String line;
            // Consumes header lines up to the blank line that ends them, or up to end of stream;
            // their content is never used.
            do {
                line = reader.readLine();
                if (line == null) break;
            } while (!line.isEmpty());

            String method = "";
            String target = "/";
            // Splitting on single spaces: "POST /plu/12?qty=2 HTTP/1.1" gives method "POST" and
            // target "/plu/12?qty=2". A line with only one token keeps the default target "/",
            // which dispatch answers with unknown_path:/.
            String[] parts = first.split(" ");
            if (parts.length > 0) method = parts[0];
            if (parts.length > 1) target = parts[1];
            // dispatch never throws for route errors; those come back as a JSON object with ok
            // false, still sent with status 200.
            String body = dispatch(method, target).toString();
            // Content-Length must count encoded bytes, not characters: a name such as "Café" is
            // four characters but five UTF-8 bytes.
            byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
            String response = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: application/json; charset=utf-8\r\n"
                    + "Content-Length: " + bytes.length + "\r\n"
                    + "Connection: close\r\n"
                    + "\r\n"
                    + body;
            OutputStream out = socket.getOutputStream();
            // Header and body are encoded together; the header part is plain ASCII, so its byte
            // count matches its characters and the declared length covers exactly the body.
            out.write(response.getBytes(Charset.forName("UTF-8")));
            out.flush();
            socket.close();
        } catch (Exception e) {
            // I/O failures, such as a client that disconnects mid-reply, are only logged at debug
            // level.
            AppLog.d(TAG, "handleClient error " + e.getClass().getSimpleName());
        }
    }

    /**
     * Routes one request: the target is split at the first '?', then the path is compared against
     * each route in order and the first match wins. Routes guarded by a POST check fall through
     * when called with another method and usually end at unknown_path, so GET /test-guide/start
     * returns "unknown_path:/test-guide/start". Routes without that check act on any method. Any
     * exception thrown by route code on this thread, such as a JSONException, is turned into an
     * error object at the bottom.
     */
    private static JSONObject dispatch(final String method, String target) {
        try {
            String path = target;
            String query = "";
            // Only the first '?' splits; a target "/catalog?name=a?b" yields path "/catalog" and
            // query "name=a?b". The path itself is not percent-decoded here.
            int q = target.indexOf('?');
            if (q >= 0) {
                path = target.substring(0, q);
                query = target.substring(q + 1);
            }
            // Read-only snapshot taken directly on the client thread, without runOnUi, so it also
            // answers while no activity is bound.
            if (path.equals("/test-guide")) {
                return TestGuideOverlay.snapshot();
            } else if (path.equals("/test-guide/start") && "POST".equalsIgnoreCase(method)) {
                // Parameters are parsed on the client thread and captured as finals, so the
                // main-thread action only does the UI work.
                final String title = queryParam(query, "title");
                // Flags accept "true" in any case or exactly "1"; anything else, including a
                // missing parameter, means false. The same rule is used for "demo" and for
                // "submit" in /number.
                final boolean automatic = "true".equalsIgnoreCase(queryParam(query, "automatic")) || "1".equals(queryParam(query, "automatic"));
                final boolean demo = "true".equalsIgnoreCase(queryParam(query, "demo")) || "1".equals(queryParam(query, "demo"));
                // A missing or non-numeric total_steps becomes 0.
                final int total = parseIntSafe(queryParam(query, "total_steps"), 0);
                return runOnUi(new UiAction() {
                    @Override
                    public JSONObject run() {
                        // The overlay is attached to whatever activity is in the foreground at run
                        // time, not to boundActivity.
                        return TestGuideOverlay.start(VirtuaposApplication.foregroundActivityForTest(), title, automatic, demo, total);
                    }
                });
            } else if (path.equals("/test-guide/step") && "POST".equalsIgnoreCase(method)) {
                // Step number and caption duration default to 0 when missing or non-numeric;
                // action and expected default to the empty string.
                final int number = parseIntSafe(queryParam(query, "number"), 0);
                final String action = queryParam(query, "action");
                final String expected = queryParam(query, "expected");
                final int captionDuration = parseIntSafe(queryParam(query, "caption_duration_ms"), 0);
                return runOnUi(new UiAction() {
                    @Override
                    public JSONObject run() {
                        return TestGuideOverlay.showStep(VirtuaposApplication.foregroundActivityForTest(), number, action, expected, captionDuration);
                    }
                });
            } else if (path.equals("/test-guide/decision") && "POST".equalsIgnoreCase(method)) {
                final String value = queryParam(query, "value");
                // The decision value is passed through as decoded text; an empty string is passed
                // when the parameter is missing.
                return runOnUi(new UiAction() { public JSONObject run() { return TestGuideOverlay.decide(value); } });
            } else if (path.equals("/test-guide/stop") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() { public JSONObject run() { return TestGuideOverlay.stop(); } });
            } else if (path.equals("/demo/targets")) {
                // The target list is built on the main thread through runOnUi.
                return runOnUi(new UiAction() { public JSONObject run() { return DemoTargetRegistry.visibleTargets(); } });
            } else if (path.equals("/demo/action")) {
                // Unlike /demo/targets, the current demo action is read directly on the client
                // thread.
                return TestGuideOverlay.demoActionSnapshot();
            } else if (path.equals("/demo/click") && "POST".equalsIgnoreCase(method)) {
                final String demoTarget = queryParam(query, "target");
                // Duration defaults to 1200 when missing or not an integer; the same default
                // applies to /demo/highlight.
                final int duration = parseIntSafe(queryParam(query, "duration"), 1200);
                return runOnUi(new UiAction() {
                    public JSONObject run() { return TestGuideOverlay.animateClick(VirtuaposApplication.foregroundActivityForTest(), demoTarget, duration); }
                });
            } else if (path.equals("/demo/highlight") && "POST".equalsIgnoreCase(method)) {
                final String demoTarget = queryParam(query, "target");
                final int duration = parseIntSafe(queryParam(query, "duration"), 1200);
                return runOnUi(new UiAction() {
                    public JSONObject run() { return TestGuideOverlay.animateHighlight(VirtuaposApplication.foregroundActivityForTest(), demoTarget, duration); }
                });
            } else if (path.startsWith("/locate/function/")) {
                // Everything after the prefix is percent-decoded, so a code containing spaces or
                // slashes can be sent as "%20" or "%2F"; the database lookup runs on the main
                // thread.
                final String code = urlDecode(path.substring("/locate/function/".length()));
                return runOnUi(new UiAction() { public JSONObject run() { return locateFunction(code); } });
            } else if (path.startsWith("/locate/article/")) {
                final String searchPlu = urlDecode(path.substring("/locate/article/".length()));
                return runOnUi(new UiAction() { public JSONObject run() { return locateArticle(searchPlu); } });
            } else if (path.startsWith("/locate/table/")) {
                // Table numbers below 1, and non-numeric suffixes that parse to -1, are rejected
                // before any main-thread work.
                int locateTableNumber = parseIntSafe(path.substring("/locate/table/".length()), -1);
                if (locateTableNumber < 1) return errorState("bad_table_number");
                final int tableNumber = locateTableNumber;
                return runOnUi(new UiAction() { public JSONObject run() { return locateTable(tableNumber); } });
            } else if (path.startsWith("/table-indicator/")) {
                // Same validation as /locate/table: "/table-indicator/0" and "/table-indicator/x"
                // both return bad_table_number.
                int indicatorTableNumber = parseIntSafe(path.substring("/table-indicator/".length()), -1);
                if (indicatorTableNumber < 1) return errorState("bad_table_number");
                final int tableNumber = indicatorTableNumber;
                return runOnUi(new UiAction() { public JSONObject run() { return tableIndicatorState(tableNumber); } });
            } else if (path.equals("/state")) {
                // Full sale snapshot with no action taken; the "action" field is just the label
                // "state".
                return runOnUi(new UiAction() { public JSONObject run() { return saleState("state"); } });
            } else if (path.equals("/visor") || path.equals("/visor/clear")) {
                // GET on either path only reads the display; clearing needs POST on /visor/clear,
                // so a GET /visor/clear reports cleared false and leaves the value untouched.
                final boolean clear = path.equals("/visor/clear") && "POST".equalsIgnoreCase(method);
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    JSONObject o = new JSONObject();
                    try {
                        // Checked on the main thread because the display object may not exist yet
                        // when the sale screen has not been built.
                        if (Tpv.mi_visor == null) {
                            o.put("ok", false);
                            o.put("error", "visor_not_ready");
                            return o;
                        }
                        // The value is read before clearing so the response shows both the old and
                        // the new value.
                        String before = Tpv.mi_visor.getVisorCurrentStringNumber1();
                        // Clearing is done by sending an empty number through the display's own
                        // input method.
                        if (clear) Tpv.mi_visor.pulsado_numero("");
                        o.put("ok", true);
                        o.put("before", before);
                        o.put("value", Tpv.mi_visor.getVisorCurrentStringNumber1());
                        o.put("line1", Tpv.mi_visor.getCurrentVisorStringText1());
                        o.put("line2", Tpv.mi_visor.getCurrentVisorStringText2());
                        o.put("cleared", clear);
                    } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.equals("/visual") || path.equals("/visual/close")) {
                // Runs directly on the client thread: the ticket viewer's test accessors are
                // called here without a hop to the main thread.
                JSONObject o = new JSONObject();
                boolean close = path.equals("/visual/close") && "POST".equalsIgnoreCase(method);
                // close_requested is true only for a POST to /visual/close when closeForTest also
                // reports that it closed something.
                boolean closed = close && screenShowTicket.closeForTest();
                o.put("ok", true);
                o.put("visible", screenShowTicket.isVisibleForTest());
                o.put("close_requested", closed);
                o.put("open_count", screenShowTicket.getOpenedCountForTest());
                o.put("unique_id", screenShowTicket.getActiveUniqueIdForTest());
                o.put("title", screenShowTicket.getActiveTitleForTest());
                o.put("display_mode", screenShowTicket.getActiveDisplayModeForTest());
                o.put("button_style", screenShowTicket.getActiveButtonStyleForTest());
                o.put("print_action_visible", screenShowTicket.isPrintActionVisibleForTest());
                o.put("mail_action_visible", screenShowTicket.isMailActionVisibleForTest());
                return o;
            } else if (path.equals("/cloud/refresh-layout") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // The forced layout download is only requested here; the returned state is
                    // taken right away and does not reflect the download's result.
                    CloudTableLayoutManager.requestDownload(boundActivity, true);
                    return saleState("refresh-cloud-layout");
                }
                });
            } else if (path.equals("/cloud/scope")) {
                // Runs on the client thread: the test configuration snapshot is extended with the
                // layout scope stored in the database, the relink status and the known local-sync
                // peers.
                JSONObject o = TestConfigController.snapshot(boundActivity);
                o.put("layout_world_id", CloudTableLayoutManager.getStoredWorldId(DatabaseProvider.get()));
                o.put("layout_group_id", CloudTableLayoutManager.getStoredTpvgroupId(DatabaseProvider.get()));
                o.put("layout_revision", CloudTableLayoutManager.getStoredRevision(DatabaseProvider.get()));
                o.put("explicit_group_confirmed", CloudTableLayoutManager.isGroupConfirmedByInfo(DatabaseProvider.get()));
                o.put("reconnect_status", reconnectDemoStatus);
                o.put("peers", TableLocalSyncManager.describeKnownPeers(boundActivity));
                return o;
            } else if (path.equals("/cloud/reconnect-demo") && "POST".equalsIgnoreCase(method)) {
                // Allowed only when the app is in both demo mode and cloud mode.
                if (!Globals.versionDemoConnected || !Globals.versionCloudConnected) {
                    return errorState("demo_only");
                }
                // A second relink is refused while one is in flight; the status leaves "running"
                // only when the link callback or a payload error sets it.
                if ("running".equals(reconnectDemoStatus)) return errorState("reconnect_in_progress");
                // The current world id is captured first; it selects the matching entry in the
                // demo list and later validates the world id in the link response.
                final String originalWorldId = Globals.android_world_id;
                // The demo list is fetched synchronously on the client thread, before the
                // main-thread hop, so the network wait never blocks the UI; the body is an empty
                // JSON object.
                Request listRequest = new Request.Builder()
                        .url(Globals.serverUrl + Globals.serverApiGetDemoData)
                        .post(RequestBody.create(MediaType.parse("application/json"), "{}"))
                        .build();
                String selectedDemoId = "";
                // try-with-resources closes the HTTP response on every path, including the early
                // error return for a non-2xx status.
                try (Response listResponse = HttpClients.standard().newCall(listRequest).execute()) {
                    if (!listResponse.isSuccessful()) return errorState("demo_list_unavailable");
                    JSONArray data = new JSONObject(listResponse.body().string()).optJSONArray("data");
                    if (data != null) {
                        // The loop does not stop at a match, so if several entries share the world
                        // id, the last one's id_string is used.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject demo = data.optJSONObject(i);
                            if (demo != null && originalWorldId.equals(demo.optString("id"))) {
                                selectedDemoId = demo.optString("id_string", "");
                            }
                        }
                    }
                }
                // Also reached when the list has no "data" array or the matching entry has no
                // id_string.
                if (selectedDemoId.equals("")) return errorState("current_demo_not_found");
                final String demoId = selectedDemoId;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // The relink is refused while tickets are still pending, or while the current
                    // sale is a table sale or already has items.
                    if (Globals.get_tickets_pendientes() != 0
                            || (Tpv.currentSell != null && (Tpv.currentSell.isVenta_mesa()
                            || !Tpv.currentSell.mis_Articulos.isEmpty()))) {
                        return errorState("finish_current_sale_first");
                    }
                    try {
                        // The selected demo id is stored and the direct route forced before the
                        // link payload is built and the request sent.
                        Globals.demoWorldIdString = demoId;
                        LocalCloudProxyManager.forceDirectRoute(boundActivity, "test_reconnect_demo");
                        JSONObject params = ConfigGuideActivity.buildCloudLinkPayload();
                        // Set before the asynchronous call, so the immediate reply reports
                        // "running" and a second request is refused until the callback finishes.
                        reconnectDemoStatus = "running";
                        // The callback marks failure unless the call succeeded, the response's
                        // "error" field equals "OK", and its world_id matches the original world;
                        // only a successful ProcessWebLink sets "complete" and triggers the salon
                        // reload and a forced layout download.
                        GlobalProcess.sendAsyncUrlDataToCloud(boundActivity, (output, result, data) -> {
                                try {
                                    JSONObject linkResponse = new JSONObject(data);
                                    // A response body that is not JSON throws here and is caught
                                    // below, also ending as "failed".
                                    if (!result || !"OK".equals(linkResponse.optString("error"))
                                            || !originalWorldId.equals(linkResponse.optString("world_id"))) {
                                        reconnectDemoStatus = "failed";
                                        return;
                                    }
                                    boolean linked = Globals.ProcessWebLink(Prefs.get(boundActivity), data);
                                    reconnectDemoStatus = linked ? "complete" : "failed";
                                    if (linked) {
                                        Tpv.Cargar_Salones();
                                        CloudTableLayoutManager.requestDownload(boundActivity, true);
                                    }
                                } catch (Exception ignored) {
                                    reconnectDemoStatus = "failed";
                                }
                        }, Globals.serverUrl + Globals.serverApiLinkDeviceUrl, params, "linkDevice",
                        boundActivity.getString(R.string.connectionLinkDevice), Globals.android_virtuapos_string, true, true);
                        // The reply returns at once with "running"; the final outcome is only
                        // visible later through reconnect_status in /cloud/scope.
                        JSONObject o = new JSONObject();
                        o.put("ok", true);
                        o.put("reconnect_status", reconnectDemoStatus);
                        return o;
                    } catch (JSONException e) {
                        // Building the link payload failed before any request was sent, so the
                        // status must not stay "running".
                        reconnectDemoStatus = "failed";
                        return errorState("invalid_reconnect_payload");
                    }
                }
                });
            } else if (path.equals("/config")) {
                // POST turns every query parameter into a string field of a JSON object and
                // applies it; any other method returns the current snapshot. Both run on the
                // client thread, not through runOnUi.
                if ("POST".equalsIgnoreCase(method)) {
                    return TestConfigController.apply(boundActivity, queryObject(query));
                }
                return TestConfigController.snapshot(boundActivity);
            } else if (path.equals("/screen/current-customer") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // Each /screen/... route below follows the same pattern: build an intent or
                    // call a preview helper on the main thread, start it from boundActivity, and
                    // return a sale snapshot labelled "screen:<name>". The preview extras are what
                    // put those screens into their test mode.
                    Intent intent = new Intent(boundActivity, ScreenShowCurrentCustomerActivity.class);
                    intent.putExtra("current_customer_test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:current-customer");
                }
                });
            } else if (path.equals("/screen/cashless-balance") && "POST".equalsIgnoreCase(method)) {
                // The query string is copied into a final local so the anonymous action can read
                // it on the main thread.
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    JSONObject card = new JSONObject();
                    try {
                        // Blank values fall back to a demo card: name "CASHLESS-DEMO", money 12345
                        // and free money 500; non-numeric values also fall back through
                        // parseLongSafe.
                        card.put("card_name", defaultValue(queryParam(uiQuery, "card"), "CASHLESS-DEMO"));
                        card.put("actual_money", parseLongSafe(queryParam(uiQuery, "money"), 12345));
                        card.put("actual_free_money", parseLongSafe(queryParam(uiQuery, "free_money"), 500));
                        // Counters default to their own index, so with no parameters counter_1 is
                        // 1 and counter_4 is 4; a parameter such as counter_3=70 overrides just
                        // that one.
                        for (int i = 1; i <= 4; i++) {
                            card.put("counter_" + i, parseLongSafe(queryParam(uiQuery, "counter_" + i), i));
                        }
                    } catch (Exception ignored) {}
                    Intent intent = new Intent(boundActivity, ScreenShowCashlessBalanceActivity.class);
                    intent.putExtra("card_json", card.toString());
                    boundActivity.startActivity(intent);
                    return saleState("screen:cashless-balance");
                }
                });
            } else if (path.equals("/screen/payment-result") && "POST".equalsIgnoreCase(method)) {
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // All seven strings fall back to fixed demo values when blank, and are passed
                    // in this order: amount, result, authorisation code, method, card,
                    // verification, transaction id.
                    Tpv.showPaymentError(boundActivity,
                            defaultValue(queryParam(uiQuery, "amount"), "12,34 €"),
                            defaultValue(queryParam(uiQuery, "result"), "DECLINED"),
                            defaultValue(queryParam(uiQuery, "auth_code"), "A12345"),
                            defaultValue(queryParam(uiQuery, "method"), "CONTACTLESS"),
                            defaultValue(queryParam(uiQuery, "card"), "VISA"),
                            defaultValue(queryParam(uiQuery, "verification"), "PIN"),
                            defaultValue(queryParam(uiQuery, "transaction_id"), "TX-DEMO-0001"));
                    return saleState("screen:payment-result");
                }
                });
            } else if (path.equals("/screen/waylet-payment") && "POST".equalsIgnoreCase(method)) {
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // Fixed demo QR and transaction id; only the amount and the preview status
                    // come from the query.
                    Intent intent = new Intent(boundActivity, WayletPayActivity.class);
                    intent.putExtra("qrcode", "WAYLET-DEMO");
                    intent.putExtra("transactionuuid", "WAYLET-DEMO-0001");
                    // The amount travels as a string extra, "1234" by default, not as a number.
                    intent.putExtra("paycents", defaultValue(queryParam(uiQuery, "amount_cents"), "1234"));
                    intent.putExtra("test_preview", true);
                    intent.putExtra("preview_status", defaultValue(queryParam(uiQuery, "status"),
                            boundActivity.getString(R.string.waylet_payment_preview_status)));
                    boundActivity.startActivity(intent);
                    return saleState("screen:waylet-payment");
                }
                });
            } else if (path.equals("/screen/gallery-activity") && "POST".equalsIgnoreCase(method)) {
                // Launches a screen by class name, but only names on this allow-list; the check is
                // exact and case-sensitive and happens before any main-thread work.
                final String activityName = queryParam(query, "name");
                java.util.HashSet<String> allowed = new java.util.HashSet<String>(java.util.Arrays.asList(
                        "pos.bralato.virtuapos.ConfigPaymentsActivity",
                        "pos.bralato.virtuapos.NetworkDevicesActivity",
                        "pos.bralato.virtuapos.ManualBarcodeCaptureActivity",
                        "pos.bralato.virtuapos.ItemsActivity",
                        "pos.bralato.virtuapos.RootCertificateActivity",
                        "pos.bralato.virtuapos.ConfigToDemoActivity",
                        "pos.bralato.virtuapos.ConfigToSistemActivity",
                        "pos.bralato.virtuapos.ConfigGuideActivity",
                        "pos.bralato.virtuapos.ConfigVisorQuickActionsActivity",
                        "pantallas.ScreenShowSalonVisual",
                        "pantallas.ScreenTableKitchenMessages",
                        "pantallas.ScreenSelectSalon",
                        "pantallas.ScreenFindItem",
                        "pantallas.ScreenSelectRate",
                        "pantallas.screenSelectCustomer",
                        "pantallas.ScreenGetText",
                        "pantallas.ScreenGetNumber",
                        "pantallas.ScreenSelectCashMovementSupplier",
                        "pantallas.screenShowTicket"));
                // An unknown or empty name is refused here, so arbitrary class names cannot reach
                // setClassName.
                if (!allowed.contains(activityName)) return errorState("gallery_activity_not_allowed");
                // The stage is read for every request but only passed to ConfigToDemoActivity.
                final int demoStage = parseIntSafe(queryParam(query, "stage"), 0);
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent();
                    // The bound activity supplies the package context for the explicit class name.
                    intent.setClassName(boundActivity, activityName);
                    intent.putExtra("test_preview", true);
                    if (activityName.equals("pos.bralato.virtuapos.ConfigToDemoActivity")) {
                        intent.putExtra("test_demo_stage", demoStage);
                    }
                    if (activityName.equals("pantallas.ScreenGetNumber")) {
                        // The number-entry screen is opened from an inactive sale state with its
                        // showing flag cleared, and gets a title and a default value of "0".
                        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
                        Globals.ScreenGetNumberShowing = false;
                        intent.putExtra("title", "Cantidad?");
                        intent.putExtra("defaultValue", "0");
                    }
                    if (activityName.equals("pantallas.ScreenGetText")) {
                        intent.putExtra("title", "Entrada de texto");
                        intent.putExtra("defaultValue", "Texto de ejemplo");
                    }
                    if (activityName.equals("pantallas.ScreenSelectCashMovementSupplier")) {
                        intent.putExtra("functionNumber", "200100");
                    }
                    if (activityName.equals("pantallas.ScreenShowSalonVisual")) {
                        intent.putExtra("salon", "1");
                    }
                    if (activityName.equals("pantallas.screenShowTicket")) {
                        // The ticket viewer gets a fixed sample ticket in HTML, with the QR code
                        // and print button off and nothing to print.
                        intent.putExtra("uniqueID", "gallery-preview");
                        intent.putExtra("showQr", false);
                        intent.putExtra("showPrintButton", false);
                        intent.putExtra("titleText", "Ticket de ejemplo");
                        intent.putExtra("textToPrint", "");
                        intent.putExtra("textToShow", "<html><body><h2>CAFETERÍA DEMO</h2>"
                                + "<p>Ticket de ejemplo · Sin validez fiscal</p><hr>"
                                + "<p>2 Café con leche — 3,20 €</p>"
                                + "<p>1 Tostada — 2,50 €</p>"
                                + "<p>1 Zumo de naranja — 3,00 €</p><hr>"
                                + "<h3>Total: 8,70 €</h3></body></html>");
                    }
                    boundActivity.startActivity(intent);
                    return saleState("screen:gallery-activity");
                }
                });
            } else if (path.equals("/screen/wizard") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, WizarActivity.class));
                    return saleState("screen:wizard");
                }
                });
            } else if (path.equals("/screen/cashless-nfc") && "POST".equalsIgnoreCase(method)) {
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // The mode is lowercased and limited to four values: "PAYMENT" becomes
                    // "payment", while "refund" or a missing mode becomes "info".
                    String mode = defaultValue(queryParam(uiQuery, "mode"), "info").toLowerCase();
                    if (!mode.equals("info") && !mode.equals("payment") && !mode.equals("charge") && !mode.equals("format")) {
                        mode = "info";
                    }
                    Intent intent = new Intent(boundActivity, CashlessNfcCaptureActivity.class);
                    intent.putExtra("cashless_mode", mode);
                    intent.putExtra("cashless_base_key", "TEST-PREVIEW");
                    // The amount is always 1234 as a long extra; the query cannot change it.
                    intent.putExtra("cashless_amount_cents", 1234L);
                    intent.putExtra("cashless_test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:cashless-nfc");
                }
                });
            } else if (path.equals("/screen/split-table") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent(boundActivity, ScreenSplitTablePart.class);
                    intent.putExtra("split_table_test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:split-table");
                }
                });
            } else if (path.equals("/screen/claim-menu") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent(boundActivity, ScreenClaimMenu.class);
                    intent.putExtra("claim_menu_test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:claim-menu");
                }
                });
            } else if (path.equals("/screen/remote-customers") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent(boundActivity, ScreenSelectRemoteCustomer.class);
                    intent.putExtra("remote_customer_test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:remote-customers");
                }
                });
            } else if (path.equals("/screen/functions") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ScreenSelectFunction.class));
                    return saleState("screen:functions");
                }
                });
            } else if (path.equals("/screen/item-text-question") && "POST".equalsIgnoreCase(method)) {
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // Both dialog previews only show a toast in their callback, so confirming them
                    // changes no data.
                    String question = defaultValue(queryParam(uiQuery, "question"),
                            boundActivity.getString(R.string.preview_item_preparation_question));
                    // The empty string is the initial answer text; the last argument is passed as
                    // null.
                    DialogFunctions.showItemTextQuestionDialog(boundActivity, question, "",
                            actionText -> DialogFunctions.showToast(boundActivity, R.string.preview_item_not_changed),
                            null);
                    return saleState("screen:item-text-question");
                }
                });
            } else if (path.equals("/screen/payment-selection") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showPaymentSelectionPreview(boundActivity);
                    return saleState("screen:payment-selection");
                }
                });
            } else if (path.equals("/screen/document-mail") && "POST".equalsIgnoreCase(method)) {
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    String customerEmail = defaultValue(queryParam(uiQuery, "email"),
                            boundActivity.getString(R.string.preview_email_address));
                    DialogFunctions.showDocumentMailDialog(boundActivity, customerEmail,
                            email -> DialogFunctions.showToast(boundActivity, R.string.preview_email_not_sent),
                            null);
                    return saleState("screen:document-mail");
                }
                });
            } else if (path.equals("/screen/document-annulation") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showDocumentAnnulationPreview(boundActivity);
                    return saleState("screen:document-annulation");
                }
                });
            } else if (path.equals("/screen/waiters") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ScreenSelectWaiter.class));
                    return saleState("screen:waiters");
                }
                });
            } else if (path.equals("/screen/tables") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ScreenShowTables.class));
                    return saleState("screen:tables");
                }
                });
            } else if (path.equals("/screen/active-tables") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent(boundActivity, ScreenShowTablesActive.class);
                    intent.putExtra("test_active_tables_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:active-tables");
                }
                });
            } else if (path.equals("/screen/salon") && "POST".equalsIgnoreCase(method)) {
                final String uiQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent(boundActivity, ScreenShowSalon.class);
                    intent.putExtra("salon", defaultValue(queryParam(uiQuery, "id"), "1"));
                    intent.putExtra("test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:salon");
                }
                });
            } else if (path.equals("/screen/pending-prints") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ScreenImpRouterPendingCommands.class));
                    return saleState("screen:pending-prints");
                }
                });
            } else if (path.equals("/screen/barcode") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Intent intent = new Intent(boundActivity, DeviceBarcodeCaptureActivity.class);
                    intent.putExtra("test_preview", true);
                    boundActivity.startActivity(intent);
                    return saleState("screen:barcode");
                }
                });
            } else if (path.equals("/screen/option-list") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // Three fixed options from resources; the selection callback receives a
                    // zero-based position, so the toast shows position + 1.
                    CharSequence[] optionItems = new CharSequence[] {
                            boundActivity.getString(R.string.option_apply_item),
                            boundActivity.getString(R.string.option_apply_table),
                            boundActivity.getString(R.string.option_do_not_apply)
                    };
                    DialogFunctions.showOptionListDialog(boundActivity,
                            boundActivity.getString(R.string.option_list_title),
                            boundActivity.getString(R.string.option_list_message),
                            optionItems, position -> DialogFunctions.showToast(boundActivity,
                                    boundActivity.getString(R.string.preview_option_selected, position + 1)),
                            null);
                    return saleState("screen:option-list");
                }
                });
            } else if (path.equals("/screen/main-configuration") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // The configuration dialog reports back to the bound activity when it
                    // implements AsyncResponse; otherwise a do-nothing handler is passed so the
                    // dialog still gets a handler.
                    AsyncResponse responseHandler = boundActivity instanceof AsyncResponse
                            ? (AsyncResponse) boundActivity
                            : (output, result, data) -> {};
                    GlobalProcess.showConfigurationDialog(boundActivity, responseHandler);
                    return saleState("screen:main-configuration");
                }
                });
            } else if (path.equals("/screen/global-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, SettingGlobalActivity.class));
                    return saleState("screen:global-settings");
                }
                });
            } else if (path.equals("/screen/screen-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, SettingScreenActivity.class));
                    return saleState("screen:screen-settings");
                }
                });
            } else if (path.equals("/screen/working-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, SettingWorkingActivity.class));
                    return saleState("screen:working-settings");
                }
                });
            } else if (path.equals("/screen/security-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, SettingSecurityActivity.class));
                    return saleState("screen:security-settings");
                }
                });
            } else if (path.equals("/screen/sync-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, SettingSyncActivity.class));
                    return saleState("screen:sync-settings");
                }
                });
            } else if (path.equals("/screen/printing-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, SettingPrintingActivity.class));
                    return saleState("screen:printing-settings");
                }
                });
            } else if (path.equals("/screen/available-functions") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ConfigTPVFunctionsActivity.class));
                    return saleState("screen:available-functions");
                }
                });
            } else if (path.equals("/screen/export-visual-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ConfigExportVisualActivity.class));
                    return saleState("screen:export-visual-settings");
                }
                });
            } else if (path.equals("/screen/import-visual-settings") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boundActivity.startActivity(new Intent(boundActivity, ConfigImportVisualActivity.class));
                    return saleState("screen:import-visual-settings");
                }
                });
            } else if (path.equals("/screen/cloud-budget-search") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.showCloudBudgetSearchPreview(boundActivity);
                    return saleState("screen:cloud-budget-search");
                }
                });
            } else if (path.equals("/screen/cloud-budget-customer") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.showCloudBudgetCustomerSearchPreview(boundActivity);
                    return saleState("screen:cloud-budget-customer");
                }
                });
            } else if (path.equals("/screen/cloud-document-list") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.showCloudDocumentListPreview(boundActivity);
                    return saleState("screen:cloud-document-list");
                }
                });
            } else if (path.equals("/screen/table-lock-preview") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    DialogFunctions.showTableSyncLockPreview(boundActivity);
                    return saleState("screen:table-lock-preview");
                }
                });
            } else if (path.equals("/screen/salon-visual-info") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    DialogFunctions.showSalonVisualInfoPreview(boundActivity);
                    return saleState("screen:salon-visual-info");
                }
                });
            } else if (path.equals("/screen/cgp-config") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showCgpDialogPreview(boundActivity);
                    return saleState("screen:cgp-config");
                }
                });
            } else if (path.equals("/screen/password-request") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showPasswordDialogPreview(boundActivity);
                    return saleState("screen:password-request");
                }
                });
            } else if (path.equals("/screen/verifactu-status") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showVeriFactuStatusPreview(boundActivity);
                    return saleState("screen:verifactu-status");
                }
                });
            } else if (path.equals("/screen/verifactu-send-error") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showVeriFactuErrorPreview(boundActivity);
                    return saleState("screen:verifactu-send-error");
                }
                });
            } else if (path.equals("/screen/document-number") && "POST".equalsIgnoreCase(method)) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    GlobalProcess.showDocumentNumberSelectionPreview(boundActivity);
                    return saleState("screen:document-number");
                }
                });
            } else if (path.equals("/network-printers")) {
                // Runs on the client thread and blocks it for up to 12 seconds; port defaults to
                // 9100 when missing or invalid, and "ip" is an optional preferred address passed
                // as an empty string when absent. Any method is accepted.
                return discoverNetworkPrinters(
                        parseIntSafe(queryParam(query, "port"), 9100),
                        queryParam(query, "ip"));
            } else if (path.equals("/network-printer-test")) {
                // Unlike the /screen routes, a wrong method here gets an explicit "post_required"
                // error instead of falling through to unknown_path.
                if (!"POST".equalsIgnoreCase(method)) return errorState("post_required");
                return testNetworkPrinter(queryParam(query, "ip"),
                        parseIntSafe(queryParam(query, "port"), 9100));
            } else if (path.equals("/catalog")) {
                // The "name" parameter is the search text; an empty one matches every catalog row,
                // up to the query's limit of 50.
                final String searchQuery = queryParam(query, "name");
                return runOnUi(new UiAction() {
                    public JSONObject run() { return catalogSearch(searchQuery); }
                });
            } else if (path.equals("/functions")) {
                return runOnUi(new UiAction() {
                    public JSONObject run() { return configuredFunctions(); }
                });
            } else if (path.equals("/ui") || path.equals("/ui/close")) {
                // GET on either path only reports UI state; closing the foreground auxiliary
                // screen needs POST on /ui/close.
                final boolean closeAux = path.equals("/ui/close") && "POST".equalsIgnoreCase(method);
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // The && short-circuits, so closeForegroundAuxiliaryForTest is called only
                    // when a close was actually requested.
                    boolean closed = closeAux && VirtuaposApplication.closeForegroundAuxiliaryForTest();
                    JSONObject o = uiState();
                    try { o.put("close_requested", closed); } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.equals("/input") || path.equals("/input/cancel") || path.equals("/input/text") || path.equals("/input/number")) {
                // Parameters are read once here; GET /input only reports input state, and each
                // POST variant acts before the state is read back.
                final String submittedValue = queryParam(query, "value");
                final boolean isPost = "POST".equalsIgnoreCase(method);
                final String inputPath = path;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boolean requested = false;
                    if (inputPath.equals("/input/cancel") && isPost) {
                        // Cancel tries the text screen first and tries the number screen only if
                        // that returned false, so at most one screen is cancelled per request.
                        requested = ScreenGetText.cancelForTest() || ScreenGetNumber.cancelForTest();
                    } else if (inputPath.equals("/input/text") && isPost) {
                        requested = ScreenGetText.submitForTest(submittedValue);
                    } else if (inputPath.equals("/input/number") && isPost) {
                        requested = ScreenGetNumber.submitForTest(submittedValue);
                    }
                    JSONObject o = inputState();
                    try { o.put("requested", requested); } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.equals("/additives-screen")) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    JSONObject o = new JSONObject();
                    // The selected sale item is read on the main thread, at the moment the
                    // readiness check runs.
                    SellItem current = Tpv.selectedSellItem;
                    try {
                        o.put("ok", true);
                        o.put("visible", ScreenSelectAdditivesObligated.isVisibleForTest());
                        o.put("ready", ScreenSelectAdditivesObligated.isReadyForTest(current));
                        o.put("item_id", ScreenSelectAdditivesObligated.activeItemIdForTest());
                    } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.startsWith("/sale-status/")) {
                String uuidPart = path.substring("/sale-status/".length());
                // The suffix is decoded and trimmed, so "%20" alone counts as missing; the cloud
                // query then runs on the client thread.
                final String saleUuid = urlDecode(uuidPart).trim();
                if (saleUuid.equals("")) return errorState("missing_sale_uuid");
                final String expectedTotal = queryParam(query, "total");
                // The optional "total" parameter is forwarded to the server with the request.
                return cloudSaleStatus(saleUuid, expectedTotal);
            } else if (path.equals("/comandas")) {
                // Command probe snapshot, read on the client thread without touching the UI.
                return TestProbe.snapshot();
            } else if (path.startsWith("/locked/")) {
                int lockedTableNumber = parseIntSafe(path.substring("/locked/".length()), -1);
                // Unlike /locate/table, 0 is accepted here; only negative or non-numeric suffixes
                // are refused. /advisory/ and /table/ use the same rule.
                if (lockedTableNumber < 0) return errorState("bad_table_number");
                final int tableNumber = lockedTableNumber;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    String owner = TableLocalSyncManager.tableLockOwnerLabel(tableNumber);
                    JSONObject o = new JSONObject();
                    try {
                        o.put("ok", true);
                        o.put("table", tableNumber);
                        // An empty owner label is taken to mean the table is not locked.
                        o.put("locked", !owner.equals(""));
                        o.put("owner", owner);
                    } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.startsWith("/advisory/")) {
                int advisoryTableNumber = parseIntSafe(path.substring("/advisory/".length()), -1);
                if (advisoryTableNumber < 0) return errorState("bad_table_number");
                final int tableNumber = advisoryTableNumber;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    JSONObject o = new JSONObject();
                    try {
                        o.put("ok", true);
                        o.put("table", tableNumber);
                        // Reports the advisory holder known for the table and whether that holder
                        // is this device.
                        o.put("holder", TableLocalSyncManager.advisoryKnownHolderForTest(tableNumber));
                        o.put("own", TableLocalSyncManager.advisoryKnownHolderIsSelfForTest(boundActivity, tableNumber));
                    } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.equals("/comandas/reset")) {
                // The reset routes act on any method, GET included, and return the freshly reset
                // snapshot.
                TestProbe.reset();
                return TestProbe.snapshot();
            } else if (path.equals("/prints")) {
                return TestProbe.printSnapshot();
            } else if (path.equals("/prints/reset")) {
                // Clears the recorded prints, then returns the now-empty print snapshot.
                TestProbe.resetPrints();
                return TestProbe.printSnapshot();
            } else if (path.equals("/tables")) {
                return TestProbe.tableSnapshot();
            } else if (path.equals("/tables/reset")) {
                // Same reset-then-snapshot pattern for recorded table events.
                TestProbe.resetTableEvents();
                return TestProbe.tableSnapshot();
            } else if (path.equals("/modal")) {
                JSONObject o = new JSONObject();
                try {
                    o.put("ok", true);
                    // Lists the active modal and all registered modals, read on the client thread.
                    o.put("modal", TestModalRegistry.active());
                    o.put("modals", TestModalRegistry.activeList());
                } catch (Exception ignored) {}
                return o;
            } else if (path.startsWith("/modal/")) {
                String rest = path.substring("/modal/".length());
                // "/modal/confirm" gives action "confirm" with no modal name; "/modal/payment/ok"
                // gives modal "payment" and action "ok". Only a slash at position 1 or later
                // splits, so "/modal//x" keeps the whole "/x" as the action. None of these parts
                // is percent-decoded.
                int slash = rest.indexOf('/');
                String forceModal = null;
                String forceAction = rest;
                // Only the first slash splits, so "/modal/a/b/c" targets modal "a" with action
                // "b/c".
                if (slash > 0) {
                    forceModal = rest.substring(0, slash);
                    forceAction = rest.substring(slash + 1);
                }
                final String modalName = forceModal;
                final String action = forceAction;
                // The click is issued from the client thread; the no-name form leaves the choice
                // of modal to the registry.
                boolean ok = modalName == null ? TestModalRegistry.click(action) : TestModalRegistry.click(modalName, action);
                JSONObject o = new JSONObject();
                try {
                    o.put("ok", ok);
                    o.put("action", action);
                    if (modalName != null) o.put("modal", modalName);
                    if (!ok) o.put("error", "no_modal_or_bad_action");
                } catch (Exception ignored) {}
                return o;
            } else if (path.startsWith("/function/")) {
                // The decoded code is pressed first and the support check is reported afterwards,
                // so an unsupported code is still sent to the sale screen.
                final String code = urlDecode(path.substring("/function/".length()));
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // Pressing happens on the main thread inside the action.
                    Tpv.Funcion_Pulsada(code);
                    JSONObject o = saleState("function:" + code);
                    try { o.put("function_supported", Tpv.isSupportedTpvFunctionForTest(code)); } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.startsWith("/function-supported/")) {
                // Checks support without pressing anything, directly on the client thread.
                final String code = urlDecode(path.substring("/function-supported/".length()));
                JSONObject o = new JSONObject();
                o.put("ok", true);
                o.put("code", code);
                o.put("supported", Tpv.isSupportedTpvFunctionForTest(code));
                return o;
            } else if (path.startsWith("/table/")) {
                // Non-negative table numbers, 0 included, are passed to the table press; the
                // resulting state is labelled "table:<n>".
                int tableTarget = parseIntSafe(path.substring("/table/".length()), -1);
                if (tableTarget < 0) return errorState("bad_table_number");
                final int tableNumber = tableTarget;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.Pulsado_Mesa(tableNumber);
                    return saleState("table:" + tableNumber);
                }
                });
            } else if (path.startsWith("/plu/")) {
                // The PLU must parse as a non-negative int; "/plu/abc" and "/plu/-5" both return
                // bad_plu.
                int pluTarget = parseIntSafe(path.substring("/plu/".length()), -1);
                if (pluTarget < 0) return errorState("bad_plu");
                final int plu = pluTarget;
                // Quantity defaults to 1 when missing or non-numeric.
                final int qty = parseIntSafe(queryParam(query, "qty"), 1);
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // Each unit is a separate item press; Math.max makes qty 0 or negative still
                    // add one item, while the label echoes the raw value, for example "plu:12x0".
                    for (int i = 0; i < Math.max(1, qty); i++) {
                        Tpv.Nuevo_Articulo_Pulsado(plu, "", 0, 0, true);
                    }
                    return saleState("plu:" + plu + "x" + qty);
                }
                });
            } else if (path.startsWith("/line/")) {
                String linePart = path.substring("/line/".length());
                String[] lineParts = linePart.split("/");
                int lineIndex = -1;
                String lineAction = "";
                if (lineParts.length > 0) lineIndex = parseIntSafe(lineParts[0], -1);
                if (lineParts.length > 1) lineAction = lineParts[1];
                if (lineIndex < 0 || lineAction.equals("")) return errorState("bad_line_action");
                final int line = lineIndex;
                final String action = lineAction;
                final String[] lineRoute = lineParts;
                final String lineQuery = query;
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    SellData sale = Tpv.currentSell;
                    // Bounds are checked on the main thread against the sale as it stands when the
                    // action runs, not when the request was parsed.
                    if (sale == null || sale.mis_Articulos == null || line >= sale.mis_Articulos.size()) return errorState("bad_line_index");
                    SellItem item = sale.mis_Articulos.get(line);
                    if (item == null) return errorState("missing_line");
                    if (action.equals("select")) {
                        // Selection toggles only when the item can be selected; an informative
                        // line that cannot be selected gets its own error text.
                        if (!Tpv.canSelectSellItem(item)) {
                            return errorState(item.isInformativo()
                                    ? "informative_line_already_sent" : "line_not_selectable");
                        }
                        // Toggling means a second "select" on the same line deselects it; the
                        // button panel and grid are refreshed so they match the new flag.
                        item.setSeleccionado(!item.isSeleccionado());
                        Tpv.actualizar_botonera_por_estado_seleccion();
                        if (Tpv.sellGrid != null) Tpv.sellGrid.refreshLineSelectionUiForTest();
                    } else if (action.equals("discount")) {
                        // The discount goes through the grid's own press handler; a missing grid
                        // or a refused press gives line_discount_not_available.
                        if (Tpv.sellGrid == null || !Tpv.sellGrid.pressLineDiscountForTest(line)) {
                            return errorState("line_discount_not_available");
                        }
                    } else if (action.equals("additive")) {
                        // Informative lines refuse additives; the error text says they only allow
                        // delete.
                        if (item.isInformativo()) return errorState("informative_line_delete_only");
                        // A missing category or additive segment becomes -1; the category is
                        // checked here against the item's list, while the additive index is left
                        // to the press methods, which report failure.
                        int category = lineRoute.length > 2 ? parseIntSafe(lineRoute[2], -1) : -1;
                        int additive = lineRoute.length > 3 ? parseIntSafe(lineRoute[3], -1) : -1;
                        if (item.familiasDeAditivos == null || category < 0 || category >= item.familiasDeAditivos.size()) return errorState("bad_additive_category");
                        AdditiveCategory familia = item.familiasDeAditivos.get(category);
                        boolean selected;
                        // Categories marked as required selection or shown as required go through
                        // the required-additives screen; all others go through the additive button
                        // panel, which must exist.
                        if (familia != null && (familia.isSeleccion_obligada() || familia.isMostrar_obligada())) {
                            selected = ScreenSelectAdditivesObligated.pressAdditiveForTest(item, category, additive);
                        } else {
                            selected = Tpv.botoneraAdditives != null && Tpv.botoneraAdditives.pressAdditiveForTest(item, category, additive);
                        }
                        if (!selected) return errorState("line_additive_not_available");
                        // The subtotal is recomputed after the additive change so the returned
                        // state carries updated totals.
                        Tpv.funcion_subtotal();
                    } else if (action.equals("note")) {
                        // A note is refused on locked informative lines, on empty or whitespace
                        // text, and on lines that already have a positive database id.
                        if (Tpv.isLockedInformativeItem(item)) return errorState("informative_line_locked");
                        String note = queryParam(lineQuery, "text").trim();
                        if (note.equals("")) return errorState("missing_note_text");
                        // Notes are only added to lines not yet stored, that is, with an id of 0
                        // or below.
                        if (item.getIdd() > 0) return errorState("note_not_allowed_on_existing_line");
                        // The note call takes no line index, so the target line is made the only
                        // selected line first.
                        sale.Seleccionar_SoloEste(line);
                        sale.anadirNotaAArticulo(note);
                        Tpv.funcion_subtotal();
                        return saleState("line:" + line + ":" + action);
                    } else if (action.equals("plus")) {
                        // The plus press is refused when the grid is missing or its handler
                        // returns false; the error text covers both "not available" and "not
                        // selected".
                        if (Tpv.sellGrid == null || !Tpv.sellGrid.pressLinePlusForTest(line)) return errorState("line_plus_not_available_or_not_selected");
                    } else if (action.equals("claim")) {
                        // Claims are checked against the same rule that the sale state reports,
                        // then pressed by line index.
                        if (!Tpv.canClaimSellItem(item)) return errorState("line_claim_not_available");
                        Tpv.pulsado_ReclamarLinea(line);
                    } else {
                        // Any other action returns its name in the error, for example
                        // "unknown_line_action:delete".
                        return errorState("unknown_line_action:" + action);
                    }
                    return saleState("line:" + line + ":" + action);
                }
                });
            } else if (path.equals("/escape")) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.Pulsado_Escape();
                    return saleState("escape");
                }
                });
            } else if (path.equals("/number")) {
                // The value is required and checked before the main-thread hop; with submit true
                // or 1 the subtotal key is pressed right after the number.
                final String value = queryParam(query, "value");
                final boolean submit = "true".equalsIgnoreCase(queryParam(query, "submit")) || "1".equals(queryParam(query, "submit"));
                // The empty-value check sees the decoded value, so "value=" and a missing
                // parameter both fail.
                if (value.equals("")) return errorState("missing_number_value");
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.pulsado_numero(value);
                    if (submit) Tpv.Pulsado_subtotal();
                    return saleState("number:" + value + (submit ? ":submit" : ""));
                }
                });
            } else if (path.equals("/subtotal")) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.Pulsado_subtotal();
                    return saleState("subtotal");
                }
                });
            } else if (path.equals("/reset")) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    Tpv.resetSaleForTest();
                    return saleState("reset");
                }
                });
            } else if (path.equals("/cash-close")) {
                // A missing or empty amount is sent as "0".
                final String closeCash = queryParam(query, "amount").equals("") ? "0" : queryParam(query, "amount");
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    boolean requested = Tpv.closeCashRegisterForTest(closeCash);
                    JSONObject o = saleState("cash-close");
                    try {
                        o.put("requested", requested);
                        o.put("cash_amount", closeCash);
                    } catch (Exception ignored) {}
                    return o;
                }
                });
            } else if (path.equals("/close")) {
                return runOnUi(new UiAction() {
                public JSONObject run() {
                    // The sale id is captured before the close runs, so the response names the
                    // sale that was current when the request arrived.
                    String closedSaleUuid = Tpv.currentSell == null ? "" : Tpv.currentSell.getuniqueID();
                    boolean ok = Tpv.closeSaleWithCashForTest();
                    JSONObject o = saleState("close");
                    try {
                        o.put("closed", ok);
                        o.put("closed_sale_uuid", closedSaleUuid);
                        // Type and name of the closed document are read from globals right after
                        // the close call.
                        o.put("closed_document_type", Globals.lastClosedDocumentType);
                        o.put("closed_document_name", Globals.lastClosedDocumentName);
                    } catch (Exception ignored) {}
                    return o;
                }
                });
            } else {
                // The error echoes the path without its query, for example "unknown_path:/foo".
                return errorState("unknown_path:" + path);
            }
        } catch (Exception e) {
            // Covers exceptions thrown on the client thread, mostly JSONException from put and
            // failures of the synchronous cloud requests; main-thread failures are caught in
            // runOnUi instead.
            return errorState(e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Turns the asynchronous discovery into a blocking call: the callback stores its result in a
     * one-element array and releases the latch, and this thread waits at most 12 seconds. A result
     * that arrives after the wait leaves the array empty, so the reply is a timeout error.
     */
    private static JSONObject discoverNetworkPrinters(int port, String preferredAddress) {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final NetworkPrinterDiscovery.Result[] result = new NetworkPrinterDiscovery.Result[1];
        // A one-element array is used because the lambda can only capture effectively final locals
        // but needs to hand back a value.
        NetworkPrinterDiscovery.start(port, preferredAddress, value -> {
            result[0] = value;
            done.countDown();
        });
        try {
            // The boolean from await is ignored; a null result after the wait is what signals the
            // timeout.
            done.await(12, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so code further up the thread can still see it; the
            // reply then reports a timeout.
            Thread.currentThread().interrupt();
        }
        JSONObject o = new JSONObject();
        try {
            NetworkPrinterDiscovery.Result current = result[0];
            // The result is read once into a local, so a callback firing during formatting cannot
            // change what is reported.
            if (current == null) {
                o.put("ok", false);
                o.put("error", "network_printer_search_timeout");
            } else {
                o.put("ok", current.isOk());
                o.put("port", current.port);
                o.put("checked_addresses", current.checkedAddresses);
                o.put("error", current.error);
                JSONArray printers = new JSONArray();
                for (int i = 0; i < current.addresses.size(); i++) {
                    printers.put(current.addresses.get(i));
                }
                o.put("printers", printers);
            }
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Same latch-and-holder pattern as discoverNetworkPrinters, with a 12-second limit; the reply
     * echoes the requested address and port next to the test result.
     */
    private static JSONObject testNetworkPrinter(String address, int port) {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final ImpRouterRemotePrintTest.Result[] result = new ImpRouterRemotePrintTest.Result[1];
        ImpRouterRemotePrintTest.enqueueNetworkPrinterTest(address, port, value -> {
            result[0] = value;
            done.countDown();
        });
        try {
            // The wait may end early when the callback fires; otherwise the missing result is
            // reported as network_printer_test_timeout.
            done.await(12, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        JSONObject o = new JSONObject();
        try {
            ImpRouterRemotePrintTest.Result current = result[0];
            // Null means the print test callback did not arrive within the wait.
            if (current == null) {
                o.put("ok", false);
                o.put("error", "network_printer_test_timeout");
            } else {
                o.put("ok", current.success);
                o.put("ip", address);
                o.put("port", port);
                o.put("destination", current.destination);
                o.put("attempts", current.attempts);
                o.put("message", current.message);
            }
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * One unit of main-thread work that produces the JSON reply; dispatch wraps most routes in one
     * and hands it to runOnUi.
     */
    private interface UiAction {
        JSONObject run();
    }

    /**
     * Runs the action on the main thread and blocks the client thread until it finishes or 15
     * seconds pass. On timeout the reply is "ui_timeout_maybe_modal" while the posted action may
     * still run later, and its result is then discarded. Exceptions inside the action come back as
     * "ui:<class>:<message>".
     */
    private static JSONObject runOnUi(UiAction action) {
        // Checked before posting, so with no bound activity no main-thread work is queued at all.
        if (boundActivity == null) return errorState("no_activity");
        final JSONObject[] out = new JSONObject[1];
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        final UiAction finalAction = action;
        // The result travels back through a one-element array, since the Runnable cannot assign a
        // local of the waiting thread.
        AppExecutors.runOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    out[0] = finalAction.run();
                } catch (Exception e) {
                    out[0] = errorState("ui:" + e.getClass().getSimpleName() + ":" + e.getMessage());
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            // The 15-second limit keeps a main thread blocked by a dialog from hanging the HTTP
            // client indefinitely.
            if (!done.await(15, java.util.concurrent.TimeUnit.SECONDS)) {
                return errorState("ui_timeout_maybe_modal");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting, so the owning executor can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return errorState("interrupted");
        }
        return out[0];
    }

    /**
     * Builds the sale snapshot most routes return. Device and screen fields are always present;
     * sale fields, lines and totals appear only when there is a current sale, and has_sale says
     * which. Any exception keeps the fields written so far and sets ok to false with the error.
     */
    private static JSONObject saleState(String action) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            o.put("action", action);
            o.put("tpv_started", Tpv.TPV_Iniciada);
            o.put("tpv_state", Globals.Ultimo_Estado == null ? "" : Globals.Ultimo_Estado.name());
            o.put("foreground_activity", VirtuaposApplication.foregroundActivityNameForTest());
            o.put("documents_to_screen", Tpv.isDocumentsToScreenActive());
            o.put("commands_to_screen", Tpv.isCommandsToScreenActive());
            o.put("print_tickets", Globals.optPrintTickets);
            o.put("base_font_size", Globals.baseFontSize);
            o.put("sell_grid_font_size", Globals.sellGridFontSize);
            // An empty string stands in when the sale grid or item panel does not exist yet.
            o.put("effective_sell_grid_font_size",
                    Tpv.sellGrid == null ? "" : Tpv.sellGrid.resolvedFontSizeForTest());
            o.put("items_toggle_style", Tpv.botoneraItems != null
                    ? Tpv.botoneraItems.getHorizontalToggleStyleForTest() : "");
            SellData sale = Tpv.currentSell;
            // Without a current sale, the reply stops after the device fields with has_sale false.
            if (sale == null) {
                o.put("has_sale", false);
                return o;
            }
            o.put("has_sale", true);
            o.put("table_number", sale.getVenta_mesa_numero());
            o.put("table_subtype", sale.getVenta_mesa_subtipo());
            o.put("table_proforma", sale.isVenta_mesa_proforma());
            o.put("table_close_confirmed", sale.venta_mesa_confirmada);
            o.put("diners", sale.getComensales());
            o.put("rate_id", sale.getId_tarifa());
            o.put("rate_number", sale.getid_tarifa_numero());
            o.put("global_discount", sale.getGlobalDiscount());
            o.put("sale_uuid", sale.getuniqueID());
            o.put("world_id", Globals.android_world_id);
            o.put("tpv_id", Globals.android_idtpv);
            o.put("device_name", Globals.android_name);
            o.put("pending_sales", Globals.get_tickets_pendientes());
            o.put("async_sale_send", Globals.send_back);
            o.put("local_table_sync", Globals.sync_local_tables);
            o.put("local_primary", Globals.sync_local_tables_primary);
            // The overall sale total comes from the sale itself, independent of the line sums
            // computed below.
            o.put("total", sale.getSellTotal(true));
            JSONArray lines = new JSONArray();
            JSONArray visibleLines = new JSONArray();
            double visibleTotal = 0;
            double linesTotal = 0;
            if (sale.mis_Articulos != null) {
                for (SellItem item : sale.mis_Articulos) {
                    // Null and deleted lines are left out of every list and total.
                    if (item == null || item.isBorrado()) continue;
                    JSONObject line = new JSONObject();
                    line.put("name", item.getNombre());
                    line.put("item_id", item.getid_articulo());
                    line.put("plu", item.getPlu());
                    line.put("qty", item.getQuantity());
                    line.put("base_price_with_tax", item.getBasePriceWithTax(false));
                    line.put("subtotal", item.getSubtotal());
                    line.put("total", item.getTotal());
                    line.put("uuid", item.getExistingItemUuid());
                    line.put("reverses_uuid", item.getReversesLineUuid());
                    line.put("discount_active", item.isDescontar_Activo());
                    line.put("command_processed", item.isImpRouterCommandProcessed());
                    line.put("informative", item.isInformativo());
                    line.put("claim_requested", item.isClaimRequested());
                    line.put("claim_line", item.isClaimLine());
                    line.put("claim_target_uuid", item.getClaimTargetLineUuid());
                    // The remaining claim quantity and the selection rules come from the same
                    // helpers the /line route uses, so the snapshot predicts which actions will be
                    // refused.
                    line.put("claim_remaining_qty", Tpv.remainingClaimQuantity(item));
                    line.put("selectable", Tpv.canSelectSellItem(item));
                    // Informative lines report "notes_and_delete" when still selectable and
                    // "locked" when not; ordinary lines report "full".
                    line.put("selection_mode", item.isInformativo()
                            ? (Tpv.canSelectSellItem(item) ? "notes_and_delete" : "locked") : "full");
                    line.put("line_discount", item.getLineDiscount());
                    line.put("invited", item.isInvitar_Activo());
                    line.put("selected", item.isSeleccionado());
                    line.put("grouped", item.isLineaAgrupadaVisual());
                    line.put("grouped_qty", item.getCantidadVisualAgrupada());
                    line.put("grouped_hidden", item.isOcultoAgrupado());
                    line.put("additive_categories", additiveState(item));
                    lines.put(line);
                    // lines_total counts every non-deleted line, including lines hidden by visual
                    // grouping.
                    linesTotal += item.getTotal();
                    if (!item.isOcultoAgrupado()) {
                        visibleLines.put(line);
                        double visibleLineTotal = item.getTotal();
                        // A visually grouped line is rescaled to its grouped quantity: a line
                        // totalling 9.00 with quantity 3 and grouped quantity 5 contributes 9.00 /
                        // 3 × 5 = 15.00. A quantity closer to zero than 0.0001 skips the division
                        // and keeps the raw total.
                        if (item.isLineaAgrupadaVisual() && Math.abs(item.getQuantity()) >= 0.0001) {
                            visibleLineTotal = item.getTotal() / item.getQuantity() * item.getCantidadVisualAgrupada();
                        }
                        visibleTotal += visibleLineTotal;
                    }
                }
            }
            o.put("lines", lines);
            o.put("line_count", lines.length());
            o.put("lines_total", linesTotal);
            o.put("visible_lines", visibleLines);
            o.put("visible_line_count", visibleLines.length());
            o.put("visible_lines_total", visibleTotal);
            // Display lines mirror the rows the sale grid shows; each row's "com" value is an
            // index into mis_Articulos, and rows whose index is missing, out of range or points to
            // a deleted item are skipped.
            JSONArray displayLines = new JSONArray();
            if (Tpv.map_lista_items_venta != null) {
                for (java.util.HashMap<String, String> displayLine : Tpv.map_lista_items_venta) {
                    if (displayLine == null) continue;
                    // A missing or non-numeric "com" value parses to -1 and the row is skipped.
                    int sourceIndex = parseIntSafe(displayLine.get("com"), -1);
                    if (sourceIndex < 0 || sale.mis_Articulos == null) continue;
                    if (sourceIndex >= sale.mis_Articulos.size()) continue;
                    SellItem source = sale.mis_Articulos.get(sourceIndex);
                    if (source == null || source.isBorrado()) continue;
                    JSONObject display = new JSONObject();
                    display.put("source_index", sourceIndex);
                    display.put("name", source.getNombre());
                    display.put("qty", source.getQuantity());
                    display.put("claim_line", source.isClaimLine());
                    display.put("claim_target_uuid", source.getClaimTargetLineUuid());
                    // claim_grouped is true only when the row's value is exactly "1".
                    display.put("claim_grouped", "1".equals(displayLine.get("claim_grouped")));
                    JSONArray linkedClaims = new JSONArray();
                    // Each linked claim row is parsed as JSON; a malformed row throws and turns
                    // the whole reply into ok false, keeping only the fields already written.
                    for (String rawClaim : sale.getLinkedClaimDetailRowsForOwner(sourceIndex)) {
                        linkedClaims.put(new JSONObject(rawClaim));
                    }
                    display.put("linked_claim_count", linkedClaims.length());
                    display.put("linked_claims", linkedClaims);
                    // Details are reported as expanded when the line is selected, or when it has
                    // menu items and the menu is expanded in the grid.
                    display.put("details_expanded", source.isSeleccionado() ||
                            (source.tieneArticulosDeMenu() && source.isMenuExpandidoEnGrid()));
                    displayLines.put(display);
                }
            }
            o.put("display_lines", displayLines);
        } catch (Exception e) {
            // The object may already hold part of the snapshot; ok is overwritten to false and the
            // error added beside those fields.
            try {
                o.put("ok", false);
                o.put("error", e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception ignored) {}
        }
        return o;
    }

    /**
     * Foreground activity plus the names of the open auxiliary sale screens; /ui returns it as is
     * and inputState builds on it.
     */
    private static JSONObject uiState() {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", true);
            o.put("foreground_activity", VirtuaposApplication.foregroundActivityNameForTest());
            JSONArray screens = new JSONArray();
            // Names are copied one by one into a JSON array, in the order activeNamesForTest
            // returns them.
            for (String screen : SaleAuxScreens.activeNamesForTest()) {
                screens.put(screen);
            }
            o.put("sale_aux_screens", screens);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Extends uiState with the test accessors of the text input, number input, kitchen messages
     * and rate selector screens. Any exception stops adding fields, and the partly filled object
     * is still returned with ok true.
     */
    private static JSONObject inputState() {
        JSONObject o = uiState();
        try {
            o.put("text_visible", ScreenGetText.isVisibleForTest());
            o.put("text_input_style_profile", ScreenGetText.activeStyleProfileForTest());
            o.put("text_input_surface_matches_profile", ScreenGetText.activeSurfaceMatchesProfileForTest());
            o.put("text_input_surface_color", ScreenGetText.activeSurfaceColorForTest());
            o.put("number_visible", ScreenGetNumber.isVisibleForTest());
            o.put("number_key_min_size_dp", ScreenGetNumber.activeMinimumKeySizeDpForTest());
            o.put("number_title", ScreenGetNumber.activeTitleForTest());
            o.put("number_value", ScreenGetNumber.activeValueForTest());
            o.put("number_request_type", ScreenGetNumber.activeRequestTypeForTest());
            o.put("number_style_profile", ScreenGetNumber.activeStyleProfileForTest());
            o.put("number_surface_matches_profile", ScreenGetNumber.activeSurfaceMatchesProfileForTest());
            o.put("number_surface_color", ScreenGetNumber.activeSurfaceColorForTest());
            // Min and max are only added when they are not NaN, because org.json refuses NaN
            // values and the resulting exception would skip every field after it.
            double minValue = ScreenGetNumber.activeMinValueForTest();
            double maxValue = ScreenGetNumber.activeMaxValueForTest();
            if (!Double.isNaN(minValue)) o.put("number_min_value", minValue);
            if (!Double.isNaN(maxValue)) o.put("number_max_value", maxValue);
            o.put("kitchen_messages_visible", ScreenTableKitchenMessages.isVisibleForTest());
            o.put("kitchen_messages_style", ScreenTableKitchenMessages.activeButtonStyleForTest());
            o.put("kitchen_messages_style_profile", ScreenTableKitchenMessages.activeStyleProfileForTest());
            o.put("kitchen_messages_background_matches_profile",
                    ScreenTableKitchenMessages.activeBackgroundMatchesProfileForTest());
            o.put("kitchen_messages_background_color",
                    ScreenTableKitchenMessages.activeBackgroundColorForTest());
            o.put("kitchen_messages_item_count", ScreenTableKitchenMessages.activeItemCountForTest());
            o.put("kitchen_messages_width", ScreenTableKitchenMessages.activeWidthForTest());
            o.put("kitchen_messages_height", ScreenTableKitchenMessages.activeHeightForTest());
            o.put("kitchen_messages_missing_family_notice",
                    ScreenTableKitchenMessages.isMissingFamilyNoticeVisibleForTest());
            o.put("rate_selector_visible", ScreenSelectRate.isVisibleForTest());
            o.put("rate_selector_style_profile", ScreenSelectRate.activeStyleProfileForTest());
            o.put("rate_selector_background_matches_profile",
                    ScreenSelectRate.activeBackgroundMatchesProfileForTest());
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * One entry per non-null additive category, each listing its additives; the "index" values are
     * the list positions that /line/<n>/additive/<category>/<additive> expects. A category that
     * fails is logged and left out while the others are still listed.
     */
    private static JSONArray additiveState(SellItem item) {
        JSONArray arr = new JSONArray();
        if (item == null || item.familiasDeAditivos == null) return arr;
        for (int i = 0; i < item.familiasDeAditivos.size(); i++) {
            AdditiveCategory fam = item.familiasDeAditivos.get(i);
            // Null categories are skipped, so the category indexes in the output can have gaps.
            if (fam == null) continue;
            try {
                // The category's additives are loaded before listAdditives is read.
                fam.Cargar_Aditivos();
                JSONObject f = new JSONObject();
                f.put("index", i);
                f.put("id", fam.getAdditiveCategoryId());
                f.put("name", fam.getName());
                f.put("simple", fam.isSeleccion_simple());
                f.put("required", fam.isSeleccion_obligada());
                f.put("shown_as_required", fam.isMostrar_obligada());
                f.put("informative", fam.isInformativo());
                JSONArray adds = new JSONArray();
                for (int j = 0; j < fam.listAdditives.size(); j++) {
                    Additives ad = fam.listAdditives.get(j);
                    if (ad == null) continue;
                    JSONObject oad = new JSONObject();
                    oad.put("index", j);
                    oad.put("id", ad.getAdditiveId());
                    oad.put("name", ad.getName());
                    oad.put("selected", ad.isSelected());
                    oad.put("price", ad.getAdditivePriceWithOrWithoutTax());
                    oad.put("base_price", ad.getBasePrice());
                    oad.put("with", ad.isWithWithout());
                    oad.put("double", ad.isDoubleOf());
                    adds.put(oad);
                }
                f.put("additives", adds);
                arr.put(f);
            } catch (Exception e) {
                // The warning goes to the log only; the reply shows the failure as a missing
                // category entry.
                AppLog.w(TAG, "No se pudo describir la familia de aditivos", e);
            }
        }
        return arr;
    }

    /**
     * Case-insensitive substring search over the catalog rows: the trimmed text is wrapped in '%'
     * for LIKE, rows need a positive item id and a non-empty PLU, duplicates collapse through
     * DISTINCT, and at most 50 rows come back sorted by name then id. A '%' or '_' in the text
     * acts as a wildcard.
     */
    private static JSONObject catalogSearch(String rawQuery) {
        JSONObject result = new JSONObject();
        Cursor cursor = null;
        try {
            result.put("ok", true);
            result.put("query", rawQuery == null ? "" : rawQuery);
            JSONArray items = new JSONArray();
            if (DatabaseProvider.get() == null) {
                result.put("ok", false);
                result.put("error", "database_not_ready");
                return result;
            }
            // A null or blank query becomes "%%", which matches every eligible row.
            String search = "%" + (rawQuery == null ? "" : rawQuery.trim()) + "%";
            // The search text is bound as a query argument, not concatenated into the SQL.
            cursor = DatabaseProvider.get().rawQuery(
                    "SELECT DISTINCT id_articulo, plu, nombre FROM familias "
                            + "WHERE id_articulo>0 AND plu<>'' AND nombre LIKE ? COLLATE NOCASE "
                            + "ORDER BY nombre, id_articulo LIMIT 50",
                    new String[] { search });
            // The null check on the cursor also covers a rawQuery that returns null, which simply
            // yields no items.
            while (cursor != null && cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("item_id", cursor.getInt(cursor.getColumnIndexOrThrow("id_articulo")));
                item.put("plu", cursor.getString(cursor.getColumnIndexOrThrow("plu")));
                item.put("name", cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                items.put(item);
            }
            result.put("items", items);
            result.put("count", items.length());
        } catch (Exception e) {
            try {
                result.put("ok", false);
                result.put("error", "catalog:" + e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception ignored) {}
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Lists every configured function entry with a non-blank function code, ordered by type,
     * parent, order and id, with the raw columns renamed into JSON fields. The cursor is closed in
     * finally on every path.
     */
    private static JSONObject configuredFunctions() {
        JSONObject result = new JSONObject();
        Cursor cursor = null;
        try {
            if (DatabaseProvider.get() == null) {
                result.put("ok", false);
                result.put("error", "database_not_ready");
                return result;
            }
            JSONArray functions = new JSONArray();
            // TRIM and COALESCE make NULL, empty and whitespace-only codes all count as
            // unconfigured.
            cursor = DatabaseProvider.get().rawQuery(
                    "SELECT id_familia, id_padre, orden, nombre, funcion, icono, id_tipo, "
                            + "visible, min_level, group_password FROM familias_funciones "
                            + "WHERE TRIM(COALESCE(funcion, ''))<>'' "
                            + "ORDER BY id_tipo, id_padre, orden, id_familia",
                    null);
            while (cursor != null && cursor.moveToNext()) {
                JSONObject item = new JSONObject();
                item.put("id", cursor.getInt(cursor.getColumnIndexOrThrow("id_familia")));
                item.put("parent_id", cursor.getInt(cursor.getColumnIndexOrThrow("id_padre")));
                item.put("order", cursor.getInt(cursor.getColumnIndexOrThrow("orden")));
                item.put("name", cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                item.put("code", cursor.getString(cursor.getColumnIndexOrThrow("funcion")));
                item.put("icon", cursor.getString(cursor.getColumnIndexOrThrow("icono")));
                item.put("type", cursor.getInt(cursor.getColumnIndexOrThrow("id_tipo")));
                // visible is stored as an integer; any non-zero value is reported as true.
                item.put("visible", cursor.getInt(cursor.getColumnIndexOrThrow("visible")) != 0);
                item.put("min_level", cursor.getInt(cursor.getColumnIndexOrThrow("min_level")));
                item.put("password_group",
                        cursor.getInt(cursor.getColumnIndexOrThrow("group_password")));
                functions.put(item);
            }
            result.put("ok", true);
            result.put("functions", functions);
            result.put("count", functions.length());
        } catch (Exception e) {
            try {
                result.put("ok", false);
                result.put("error", "functions:" + e.getClass().getSimpleName()
                        + ":" + e.getMessage());
            } catch (Exception ignored) {}
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Finds where a function code is configured: each row whose trimmed code matches
     * case-insensitively becomes one location with its menu path. The support flag and the visible
     * on-screen target are filled first, so even a "database_not_ready" reply carries them.
     */
    private static JSONObject locateFunction(String rawCode) {
        JSONObject result = new JSONObject();
        String code = rawCode == null ? "" : rawCode.trim();
        Cursor cursor = null;
        try {
            result.put("ok", true);
            result.put("kind", "function");
            result.put("code", code);
            // Support is checked on the trimmed code; a null code becomes "".
            result.put("supported", Tpv.isSupportedTpvFunctionForTest(code));
            result.put("visible_target", DemoTargetRegistry.describe("function:" + code));
            JSONArray locations = new JSONArray();
            // The database check comes after the first fields, so this early return keeps kind,
            // code, supported and visible_target.
            if (DatabaseProvider.get() == null) {
                result.put("ok", false);
                result.put("error", "database_not_ready");
                return result;
            }
            // Matching uses the stored code trimmed and compared without case, so " pay " in the
            // table matches a request for "PAY".
            cursor = DatabaseProvider.get().rawQuery(
                    "SELECT id_familia, id_padre, orden, nombre, funcion, id_tipo, visible "
                    + "FROM familias_funciones WHERE TRIM(COALESCE(funcion, '')) = ? COLLATE NOCASE "
                    + "ORDER BY id_tipo, id_padre, orden, id_familia",
                    new String[] { code });
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id_familia"));
                int parent = cursor.getInt(cursor.getColumnIndexOrThrow("id_padre"));
                int type = cursor.getInt(cursor.getColumnIndexOrThrow("id_tipo"));
                JSONObject location = new JSONObject();
                location.put("id", id);
                location.put("parent_id", parent);
                location.put("order", cursor.getInt(cursor.getColumnIndexOrThrow("orden")));
                location.put("name", cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                location.put("type", type);
                location.put("configured_visible",
                        cursor.getInt(cursor.getColumnIndexOrThrow("visible")) != 0);
                location.put("path", functionPath(parent, type,
                        cursor.getString(cursor.getColumnIndexOrThrow("nombre"))));
                locations.put(location);
            }
            // configured is true as soon as one row matches, whether or not that row is marked
            // visible.
            result.put("configured", locations.length() > 0);
            result.put("locations", locations);
            result.put("location_count", locations.length());
        } catch (Exception e) {
            try {
                result.put("ok", false);
                result.put("error", "locate_function:" + e.getClass().getSimpleName()
                        + ":" + e.getMessage());
            } catch (Exception ignored) {}
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Rebuilds the menu path of a function entry by walking id_padre upwards within the same
     * id_tipo, collecting names from leaf to root and then reversing them. With the leaf "Pay"
     * under parent 7 named "Till", whose parent 2 is "Main" with parent 0, the result is ["Main",
     * "Till", "Pay"]. Database exceptions are not caught here and reach locateFunction's catch.
     */
    private static JSONArray functionPath(int startParent, int type, String leafName) {
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        names.add(leafName == null ? "" : leafName);
        int parent = startParent;
        int depth = 0;
        // The walk ends at a parent of 0 or below, after 32 steps, or when the database is gone;
        // the step cap bounds any cycle longer than a self-reference.
        while (parent > 0 && depth++ < 32 && DatabaseProvider.get() != null) {
            Cursor cursor = null;
            try {
                cursor = DatabaseProvider.get().rawQuery(
                        "SELECT id_padre, nombre FROM familias_funciones "
                                + "WHERE id_familia=? AND id_tipo=? LIMIT 1",
                        new String[] { String.valueOf(parent), String.valueOf(type) });
                if (cursor == null || !cursor.moveToFirst()) break;
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                int next = cursor.getInt(cursor.getColumnIndexOrThrow("id_padre"));
                // A row that names itself as its own parent would otherwise loop until the step
                // cap.
                if (next == parent) break;
                parent = next;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        JSONArray array = new JSONArray();
        // Names were collected leaf first, so they are added in reverse to read from root to leaf.
        for (int i = names.size() - 1; i >= 0; i--) {
            array.put(names.get(i));
        }
        return array;
    }

    /**
     * Finds every place a PLU is configured: plain catalog rows first, then menu rows, each with a
     * name path and a group route. The on-screen target is described before the database check, as
     * in locateFunction.
     */
    private static JSONObject locateArticle(String rawPlu) {
        JSONObject result = new JSONObject();
        String plu = rawPlu == null ? "" : rawPlu.trim();
        try {
            result.put("ok", true);
            result.put("kind", "article");
            result.put("plu", plu);
            // A null PLU becomes "" and the value is trimmed before both the lookup and the target
            // description.
            result.put("visible_target", DemoTargetRegistry.describe("article:" + plu));
            if (DatabaseProvider.get() == null) {
                result.put("ok", false);
                result.put("error", "database_not_ready");
                return result;
            }
            JSONArray locations = new JSONArray();
            // Order matters for readers of the reply: locations from "familias" always come before
            // those from "familias_menus".
            appendArticleLocations(locations, "familias", plu, false);
            appendArticleLocations(locations, "familias_menus", plu, true);
            result.put("configured", locations.length() > 0);
            result.put("locations", locations);
            result.put("location_count", locations.length());
        } catch (Exception e) {
            try {
                result.put("ok", false);
                result.put("error", "locate_article:" + e.getClass().getSimpleName()
                        + ":" + e.getMessage());
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Adds one location per row in the given table whose trimmed PLU matches case-insensitively.
     * The table name is concatenated into the SQL, and locateArticle only passes two fixed names.
     * Menu rows also carry a menu id and group id, which restrict the parent lookups to the same
     * menu and group. Query errors propagate to locateArticle.
     */
    private static void appendArticleLocations(JSONArray locations, String table,
                                              String plu, boolean menus) throws Exception {
        Cursor cursor = null;
        try {
            // The menu table is read with two more columns; for plain rows menuId and menuGroupId
            // stay 0 and are not used by the path walks.
            String columns = menus
                    ? "id_familia, id_articulo, id_padre, orden, nombre, plu, id_menu, id_grupo"
                    : "id_familia, id_articulo, id_padre, orden, nombre, plu";
            // Only the PLU is bound as an argument; ordering by parent and order keeps locations
            // under the same group together.
            cursor = DatabaseProvider.get().rawQuery(
                    "SELECT " + columns + " FROM " + table
                            + " WHERE TRIM(COALESCE(plu, '')) = ? COLLATE NOCASE "
                            + "ORDER BY id_padre, orden, id_familia",
                    new String[] { plu });
            while (cursor != null && cursor.moveToNext()) {
                int parent = cursor.getInt(cursor.getColumnIndexOrThrow("id_padre"));
                // For plain rows these stay 0, and the menu fields are then left out of the
                // location.
                int menuId = menus ? cursor.getInt(cursor.getColumnIndexOrThrow("id_menu")) : 0;
                int menuGroupId = menus ? cursor.getInt(cursor.getColumnIndexOrThrow("id_grupo")) : 0;
                String name = cursor.getString(cursor.getColumnIndexOrThrow("nombre"));
                JSONObject location = new JSONObject();
                location.put("source", table);
                location.put("family_id", cursor.getInt(cursor.getColumnIndexOrThrow("id_familia")));
                location.put("item_id", cursor.getInt(cursor.getColumnIndexOrThrow("id_articulo")));
                location.put("parent_id", parent);
                location.put("order", cursor.getInt(cursor.getColumnIndexOrThrow("orden")));
                location.put("name", name);
                if (menus) {
                    location.put("menu_id", menuId);
                    location.put("menu_group_id", menuGroupId);
                }
                // Both walks start from the row's parent, so path includes the article's own name
                // while group_route lists only the groups above it.
                location.put("path", articlePath(table, parent, name, menus, menuId, menuGroupId));
                location.put("group_route", articleGroupRoute(table, parent, menus, menuId, menuGroupId));
                locations.put(location);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Builds the name path of an article by walking upwards through group rows, those with
     * id_articulo 0, starting at the given parent. For menu rows every step must also match the
     * same menu and group ids. The walk uses the same stopping rules as functionPath, but a query
     * error ends it quietly, keeping the names found so far.
     */
    private static JSONArray articlePath(String source, int parent, String name,
                                        boolean menus, int menuId, int menuGroupId) {
        java.util.ArrayList<String> path = new java.util.ArrayList<String>();
        path.add(name == null ? "" : name);
        int current = parent;
        int depth = 0;
        // Stops at a parent of 0 or below, after 32 steps, or when the database is unavailable.
        while (current > 0 && depth++ < 32 && DatabaseProvider.get() != null) {
            Cursor cursor = null;
            try {
                // Only rows with id_articulo 0 are treated as groups, so an article row sharing a
                // family id is never taken for a parent.
                String sql = "SELECT id_padre, nombre FROM " + source
                        + " WHERE id_familia=? AND id_articulo=0";
                java.util.ArrayList<String> args = new java.util.ArrayList<String>();
                args.add(String.valueOf(current));
                if (menus) {
                    sql += " AND id_menu=? AND id_grupo=?";
                    args.add(String.valueOf(menuId));
                    args.add(String.valueOf(menuGroupId));
                }
                cursor = DatabaseProvider.get().rawQuery(sql + " LIMIT 1",
                        args.toArray(new String[args.size()]));
                if (cursor == null || !cursor.moveToFirst()) break;
                path.add(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                int next = cursor.getInt(cursor.getColumnIndexOrThrow("id_padre"));
                // A group that is its own parent ends the walk instead of repeating its name.
                if (next == current) break;
                current = next;
            } catch (Exception ignored) {
                // Any query error ends the walk; the partial path is still returned, reversed to
                // root-first order.
                break;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        JSONArray result = new JSONArray();
        for (int i = path.size() - 1; i >= 0; i--) result.put(path.get(i));
        return result;
    }

    /**
     * Same upward walk as articlePath, but each step records the group's family id and name as an
     * object, and the article itself is not included. The route is returned root first, so its
     * first entry is the top-level group.
     */
    private static JSONArray articleGroupRoute(String source, int parent, boolean menus,
                                              int menuId, int menuGroupId) {
        java.util.ArrayList<JSONObject> route =
                new java.util.ArrayList<JSONObject>();
        int current = parent;
        int depth = 0;
        // The same stopping rules as articlePath apply: non-positive parent, 32 steps, or no
        // database.
        while (current > 0 && depth++ < 32 && DatabaseProvider.get() != null) {
            Cursor cursor = null;
            try {
                String sql = "SELECT id_padre, id_familia, nombre FROM " + source
                        + " WHERE id_familia=? AND id_articulo=0";
                java.util.ArrayList<String> args =
                        new java.util.ArrayList<String>();
                args.add(String.valueOf(current));
                if (menus) {
                    sql += " AND id_menu=? AND id_grupo=?";
                    args.add(String.valueOf(menuId));
                    args.add(String.valueOf(menuGroupId));
                }
                cursor = DatabaseProvider.get().rawQuery(sql + " LIMIT 1",
                        args.toArray(new String[args.size()]));
                if (cursor == null || !cursor.moveToFirst()) break;
                // Each group is recorded with the id that a caller can use to open that level.
                JSONObject group = new JSONObject();
                group.put("family_id", cursor.getInt(cursor.getColumnIndexOrThrow("id_familia")));
                group.put("name", cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                route.add(group);
                int next = cursor.getInt(cursor.getColumnIndexOrThrow("id_padre"));
                if (next == current) break;
                current = next;
            } catch (Exception ignored) {
                break;
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        JSONArray result = new JSONArray();
        // Collected from the closest group upwards, so the list is reversed to start at the top
        // level.
        for (int index = route.size() - 1; index >= 0; index--) {
            result.put(route.get(index));
        }
        return result;
    }

    /**
     * Lists every salon holding a table number from two independent sources: the cloud layout
     * tables first, then the legacy salon data with flor_id fixed at 0. Each source has its own
     * try block, so a failure in one is only logged and the other still contributes.
     */
    private static JSONObject locateTable(final int tableNumber) {
        JSONObject result = new JSONObject();
        JSONArray locations = new JSONArray();
        Cursor cursor = null;
        try {
            result.put("ok", true);
            result.put("kind", "table");
            result.put("table_number", tableNumber);
            if (DatabaseProvider.get() == null) {
                result.put("ok", false);
                result.put("error", "database_not_ready");
                return result;
            }
            try {
                // ensureTables runs before the query, so the layout tables it manages are in place
                // when the query runs.
                CloudTableLayoutManager.ensureTables(DatabaseProvider.get());
                // Only active layout rows flagged as tables count; the lounge name falls back to
                // "" through the LEFT JOIN when no lounge row matches.
                cursor = DatabaseProvider.get().rawQuery(
                        "SELECT t.lounge_id AS salon_id, t.flor_id AS flor_id, "
                                + "COALESCE(l.name, '') AS salon_name "
                                + "FROM cloud_table_layout_tables t "
                                + "LEFT JOIN cloud_table_layout_lounges l ON l.id = t.lounge_id "
                                + "WHERE t.table_number = ? AND t.active <> 0"
                                + " AND t.is_table <> 0"
                                + " ORDER BY t.lounge_id",
                        new String[] { String.valueOf(tableNumber) });
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    row.put("source", "cloud");
                    row.put("salon_id", cursor.getInt(cursor.getColumnIndexOrThrow("salon_id")));
                    row.put("flor_id", cursor.getInt(cursor.getColumnIndexOrThrow("flor_id")));
                    row.put("salon_name", cursor.getString(cursor.getColumnIndexOrThrow("salon_name")));
                    locations.put(row);
                }
            } catch (Exception cloudError) {
                // A cloud-layout failure is logged at debug level and the legacy lookup still
                // runs.
                AppLog.d(TAG, "locateTable cloud error", cloudError);
            } finally {
                // cursor is reset to null after closing, so if the legacy query throws before
                // assigning it, the second finally does not close the same cursor again.
                if (cursor != null) { cursor.close(); cursor = null; }
            }
            try {
                // The legacy lookup matches the table number against the table column of the salon
                // data, again with a LEFT JOIN for the salon name.
                cursor = DatabaseProvider.get().rawQuery(
                        "SELECT sd.id_salon AS salon_id, COALESCE(s.nombre, '') AS salon_name "
                                + "FROM salonesdatos sd "
                                + "LEFT JOIN salones s ON s.id_salon = sd.id_salon "
                                + "WHERE sd.mesa = ? ORDER BY sd.id_salon",
                        new String[] { String.valueOf(tableNumber) });
                while (cursor != null && cursor.moveToNext()) {
                    JSONObject row = new JSONObject();
                    row.put("source", "legacy");
                    row.put("salon_id", cursor.getInt(cursor.getColumnIndexOrThrow("salon_id")));
                    // Legacy rows have no floor, so 0 is reported for a consistent shape.
                    row.put("flor_id", 0);
                    row.put("salon_name", cursor.getString(cursor.getColumnIndexOrThrow("salon_name")));
                    locations.put(row);
                }
            } catch (Exception legacyError) {
                AppLog.d(TAG, "locateTable legacy error", legacyError);
            } finally {
                if (cursor != null) cursor.close();
            }
            result.put("locations", locations);
            result.put("count", locations.length());
        } catch (Exception ignored) {}
        // An exception outside the two lookups leaves the reply with only the fields written so
        // far.
        return result;
    }

    /**
     * Reports how a table is drawn on whichever table screen is showing: the salon view when it is
     * the foreground activity, otherwise the visual table panel if it is visible. With neither,
     * the defaults stay: screen "none", status -1, and every flag false.
     */
    private static JSONObject tableIndicatorState(final int tableNumber) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("table_number", tableNumber);
            result.put("screen", "none");
            result.put("status", -1);
            result.put("proforma", false);
            result.put("blinking", false);
            result.put("blink_phase", false);
            // The foreground activity is used, not boundActivity, because the salon view is
            // checked by its type.
            Activity activity = VirtuaposApplication.foregroundActivityForTest();
            // The salon view takes priority; the panel is only checked when the salon view is not
            // in the foreground.
            if (activity instanceof ScreenShowSalonVisual) {
                ScreenShowSalonVisual visual = (ScreenShowSalonVisual) activity;
                int status = visual.tableStatusForTest(tableNumber);
                result.put("screen", "salon");
                result.put("salon_id", visual.salonIdForTest());
                result.put("status", status);
                // Status 2 is the value reported as proforma, in both branches.
                result.put("proforma", status == 2);
                result.put("blinking", visual.tableBlinkingForTest(tableNumber));
                result.put("blink_phase", visual.blinkPhaseForTest());
                result.put("visible_target", DemoTargetRegistry.describe("salon_scene"));
            } else if (Tpv.botoneraVisualMesas != null && Tpv.botoneraVisualMesas.isBotonera_visible()) {
                int status = Tpv.botoneraVisualMesas.tableStatusForTest(tableNumber);
                result.put("screen", "visual_tables");
                result.put("status", status);
                result.put("proforma", status == 2);
                result.put("blinking", Tpv.botoneraVisualMesas.tableBlinkingForTest(tableNumber));
                result.put("blink_phase", Tpv.botoneraVisualMesas.blinkPhaseForTest());
                result.put("visible_target", DemoTargetRegistry.describe("visual_table:" + tableNumber));
            }
        } catch (Exception e) {
            try {
                result.put("ok", false);
                result.put("error", "table_indicator:" + e.getClass().getSimpleName() + ":" + e.getMessage());
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Every failure reply has the same two-field shape, ok false plus an error string, which the
     * client checks through "ok".
     */
    private static JSONObject errorState(String error) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", error);
        } catch (Exception ignored) {}
        return o;
    }

    /**
     * Trims and parses as a decimal int; null, blank, non-numeric and out-of-range input all
     * return the default. "12 " gives 12, while "1e3" and "99999999999" give the default.
     */
    private static int parseIntSafe(String value, int defaultValue) {
        if (value == null || value.trim().equals("")) return defaultValue;
        try { return Integer.parseInt(value.trim()); } catch (Exception e) { return defaultValue; }
    }

    /**
     * Long counterpart of parseIntSafe with the same trimming and fallback rules.
     */
    private static long parseLongSafe(String value, long defaultValue) {
        if (value == null || value.trim().equals("")) return defaultValue;
        try { return Long.parseLong(value.trim()); } catch (Exception e) { return defaultValue; }
    }

    /**
     * Returns the trimmed value, or the fallback when the value is null or only whitespace; "
     * VISA " becomes "VISA".
     */
    private static String defaultValue(String value, String defaultValue) {
        if (value == null || value.trim().isEmpty()) return defaultValue;
        return value.trim();
    }

    /**
     * Returns the decoded value of the first pair whose raw, still-encoded key equals key exactly
     * and case-sensitively; it never returns null. For "a=1&b=x%20y&a=2", key "b" gives "x y" and
     * key "a" gives "1".
     */
    private static String queryParam(String query, String key) {
        if (query == null || query.equals("")) return "";
        String[] parts = query.split("&");
        for (String part : parts) {
            int eq = part.indexOf('=');
            // Pairs without '=' or with an empty key, such as "flag" or "=x", are skipped.
            if (eq <= 0) continue;
            String k = part.substring(0, eq);
            // Keys are compared before decoding, so "na%6De=x" does not match "name".
            if (!k.equals(key)) continue;
            return urlDecode(part.substring(eq + 1));
        }
        return "";
    }

    /**
     * Builds a flat JSON object of string values for /config: keys and values are decoded and
     * trimmed, a key without '=' gets an empty value, empty keys are dropped, and a repeated key
     * keeps the last value because put replaces it.
     */
    private static JSONObject queryObject(String query) {
        JSONObject result = new JSONObject();
        if (query == null || query.equals("")) return result;
        String[] parts = query.split("&");
        for (String part : parts) {
            int eq = part.indexOf('=');
            // Unlike queryParam, the key is decoded here too, so an encoded key matches its plain
            // name.
            String key = urlDecode(eq >= 0 ? part.substring(0, eq) : part).trim();
            String value = urlDecode(eq >= 0 ? part.substring(eq + 1) : "").trim();
            // An empty key also results from a pair that is only whitespace after decoding, for
            // example "%20=1".
            if (key.equals("")) continue;
            try {
                result.put(key, value);
            } catch (Exception ignored) {}
        }
        return result;
    }

    /**
     * Asks the cloud for a sale's status by POSTing its unique id, this terminal's id and an
     * optional expected total as JSON with a bearer header, synchronously on the client thread.
     * The server's JSON reply is returned with ok, http_status and queried_uuid written over any
     * keys of the same name.
     */
    private static JSONObject cloudSaleStatus(String saleUuid, String expectedTotal) {
        // Without cloud mode or with a blank status URL the request is never sent.
        if (!Globals.versionCloudConnected || Globals.serverApiCheckSellStatusURL == null
                || Globals.serverApiCheckSellStatusURL.trim().equals("")) {
            return errorState("sale_status_requires_cloud_mode");
        }
        Response response = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("uniqueID", saleUuid);
            payload.put("android_idtpv", Globals.android_idtpv);
            // The total is sent as a trimmed string, only when the caller supplied one.
            if (expectedTotal != null && !expectedTotal.trim().equals("")) {
                payload.put("total", expectedTotal.trim());
            }
            okhttp3.RequestBody body = okhttp3.RequestBody.create(okhttp3.MediaType.parse(
                    "application/json; charset=utf-8"), payload.toString());
            // The endpoint is the server base URL plus the configured status path.
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(Globals.serverUrl + Globals.serverApiCheckSellStatusURL)
                    .addHeader("Authorization", "Bearer " + Globals.android_virtuapos_string)
                    .post(body)
                    .build();
            response = HttpClients.standard().newCall(request).execute();
            String raw = response.body() == null ? "" : response.body().string();
            // An empty body becomes an empty object; a body that is not JSON throws and becomes a
            // "sale_status:" error.
            JSONObject state = raw.trim().equals("") ? new JSONObject() : new JSONObject(raw);
            // ok reflects the HTTP status, not any field the server put in its body.
            state.put("ok", response.isSuccessful());
            state.put("http_status", response.code());
            state.put("queried_uuid", saleUuid);
            return state;
        } catch (Exception e) {
            return errorState("sale_status:" + e.getClass().getSimpleName() + ":" + e.getMessage());
        } finally {
            // The response is closed on every path, including when parsing the body failed.
            if (response != null) response.close();
        }
    }

    /**
     * Percent-decodes as UTF-8 and turns '+' into a space; malformed input such as "%zz" makes
     * URLDecoder throw, and the raw value is returned unchanged.
     */
    private static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
