/*
 * Runs GlobalProcess and TableLocalSyncManager against a local HTTP server that plays the cloud,
 * records each request body and sends back one fixed reply. With local sync off, a table is read
 * and saved straight from the cloud with no device fields or local snapshots. With sync on, two
 * managers on loopback ports elect one primary and lock tables against each other, even when a
 * terminal's label has non-ASCII characters. The remaining tests cover a failed move, which leaves
 * no lock behind, and annulling a table part, which closes at that part's own revision. State
 * lives in static Globals, Tpv.activity and DatabaseProvider, and tearDown resets it after every
 * test. Helpers poll the main looper for asynchronous answers and pick free ports for the
 * managers.
 */
package pos.bralato.localsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import DorroRex.AppDatabaseForTests;
import DorroRex.AsyncResponse;

import Pridario.SellData;
import Pridario.Waiter;

import controles.Tpv;

import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pos.bralato.DatabaseProvider;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/**
 * A plain Application keeps the app's own startup out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableLocalSyncManagerTest {
    /**
     * The server answers every path in the same way, so these paths only have to match what is set
     * on Globals.
     */
    private static final String GET_TABLE = "/api/verifactu/android/v5/cloud_tables/get_table/";
    private static final String PAYLOADS = "/api/verifactu/android/v5/cloud_tables/payloads/";
    /**
     * Null when a test starts no server; stopped in tearDown otherwise.
     */
    private HttpServer cloud;

    @After
    public void tearDown() {
        // Stops the server with no delay, freeing its port for the next test.
        if (cloud != null) cloud.stop(0);
        Globals.sync_local_tables = false;
        Globals.sync_local_tables_primary = false;
        Globals.versionCloudConnected = false;
        // Clears the database registered by the test so the next one sets its own.
        DatabaseProvider.set(null);
        Tpv.activity = null;
    }

    /** Sync off: the local schema is prepared and a table opens and saves with the cloud, the hooks passing everything on. */
    @Test
    public void singleTerminalOpensAndSavesATableStraightWithTheCloud() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tpv.activity = activity;
        Tpv.selectedWaiter = new Waiter();
        SQLiteDatabase db = AppDatabaseForTests.create(activity);
        DatabaseSchemaManager.prepareAtStartup(db);
        assertTrue(DatabaseSchemaManager.isReady(db));

        List<JSONObject> received = new ArrayList<>();
        // The reply reports table 5 at revision 3; the test expects it to be passed on unchanged.
        String tableReply = "{\"schema\":\"virtuapos.cloud.table.v5\",\"table\":{\"number\":5,\"subtype\":0,"
                + "\"status\":\"open\",\"revision\":3},\"table_revision\":3,\"lines\":[],\"payments\":[]}";
        startCloud(tableReply, received);
        Globals.versionCloudConnected = true;
        Globals.sync_local_tables = false;
        // The server was bound to port 0, so the port the system chose is read back here.
        Globals.serverUrl = "http://127.0.0.1:" + cloud.getAddress().getPort();
        Globals.serverApiCloudV5TableGet = GET_TABLE;
        Globals.serverApiCloudV5TablePayloads = PAYLOADS;

        String[] answer = new String[2];
        AsyncResponse delegate = (process, ok, output) -> {
            // Gives for example "mesa:true" for the read and "ventadatos:true" for the save.
            answer[0] = process + ":" + ok;
            answer[1] = output;
        };
        SellData sell = new SellData();
        sell.setVenta_mesa(true);
        sell.setVenta_mesa_numero(5);
        GlobalProcess.serverGetTableData(activity, delegate, sell);
        waitFor(answer);
        assertEquals("mesa:true", answer[0]);
        assertEquals(tableReply, answer[1]);

        // Diners set as the string "2" come out as the integer 2 in the save body.
        sell.setComensales("2");
        // Without this reset, waitFor would return at once on the first answer.
        answer[0] = null;
        GlobalProcess.serverSetTableData(activity, delegate, sell, false, "");
        waitFor(answer);
        assertEquals("ventadatos:true", answer[0]);

        // One read and one save, with no extra requests while sync is off.
        assertEquals(2, received.size());
        JSONObject open = received.get(0);
        assertEquals(5, open.getJSONObject("table").getInt("number"));
        // With sync off, neither request carries device or advisory fields.
        assertFalse(open.has("source_device_id"));
        assertFalse(open.has("advisory"));
        JSONObject save = received.get(1);
        assertEquals("add_lines", save.getString("payload_type"));
        assertEquals(2, save.getJSONObject("table").getInt("diners"));
        assertFalse(save.has("source_device_id"));
        assertFalse(save.has("move_to_table"));
        // No table snapshot is stored locally while sync is off.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "local_table_snapshots"));
    }

    /** Two terminals on loopback: both claim the primary role, the senior keeps it, and each refuses the table the other holds. */
    @Test
    public void twoTerminalsElectOnePrimaryAndRefuseATableTheOtherHolds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Globals.versionCloudConnected = true;
        Globals.sync_local_tables = true;
        Globals.android_world_id = "7";
        // A settings screen left resumed by an earlier test would reload the preferences on B's demotion.
        TableLocalSyncManager.setLocalPrimaryStateListener(null);
        // The Wi-Fi of this host is the loopback, so the discovery broadcast stays on 127.0.0.1.
        DhcpInfo dhcp = new DhcpInfo();
        // Together with the netmask, this makes the computed broadcast address loopback, as the
        // assertion below confirms.
        dhcp.ipAddress = 0x0100007F;
        // An all-ones mask leaves no host bits, so the broadcast address equals the address
        // itself.
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals("127.0.0.1", LocalNetworkInfo.getWifiBroadcastAddress(context).getHostAddress());

        // Kept because B has to reach A at this port.
        int portA = freeTcpPort();
        // Arguments are device id, label, HTTP port and discovery UDP port; the label is what a
        // refused claim returns.
        TableLocalSyncManager a = new TableLocalSyncManager(context, "dev-a", "Caja A", portA, freeUdpPort());
        TableLocalSyncManager b = new TableLocalSyncManager(context, "dev-b", "Caja B", freeTcpPort(), freeUdpPort());
        // Both start claiming primary, so the election has to resolve a conflict.
        a.setPrimary(true);
        b.setPrimary(true);
        a.start();
        b.start();
        boolean met = false;
        // Up to 50 tries, 100 ms apart, for B to reach A; once it does, B is expected to have
        // stepped down.
        for (int i = 0; i < 50 && !met; i++) {
            met = b.ping("http://127.0.0.1:" + portA, "");
            if (!met) Thread.sleep(100);
        }
        assertTrue(met);
        // A, set primary and started first, is expected to keep the role.
        assertTrue(a.isPrimary());
        assertFalse(b.isPrimary());

        // claimTable returns "" when it grants the table, or the holder's label when it refuses: A
        // gets 5, so B is refused with "Caja A".
        assertEquals("", a.claimTable(5, false));
        assertEquals("Caja A", b.claimTable(5, false));
        assertEquals("", b.claimTable(7, false));
        assertEquals("Caja B", a.claimTable(7, false));
        // After B releases table 7, A's claim that was refused now succeeds.
        b.releaseTable(7);
        assertEquals("", a.claimTable(7, false));
    }

    /** A terminal named with an accent (its requests hold more bytes than characters) meets the primary and claims a table through it. */
    @Test
    public void terminalNamedWithAnAccentClaimsATableThroughThePrimary() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Globals.versionCloudConnected = true;
        Globals.sync_local_tables = true;
        Globals.android_world_id = "7";
        TableLocalSyncManager.setLocalPrimaryStateListener(null);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        // Same loopback network setup as the two-terminal test.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        int portA = freeTcpPort();
        TableLocalSyncManager a = new TableLocalSyncManager(context, "dev-a", "Caja A", portA, freeUdpPort());
        // "ñ" takes two bytes in UTF-8, so this label is one byte longer than its character count.
        TableLocalSyncManager b = new TableLocalSyncManager(context, "dev-b", "Terraza Peña", freeTcpPort(), freeUdpPort());
        a.setPrimary(true);
        // Only A is primary here, so no election takes place.
        a.start();
        b.start();
        // Waits up to 50 × 100 ms until A's HTTP port accepts a connection; the probe socket
        // closes at once.
        for (int i = 0; i < 50; i++) {
            try (Socket probe = new Socket("127.0.0.1", portA)) {
                break;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue(b.ping("http://127.0.0.1:" + portA, ""));
        assertEquals("", b.claimTable(5, false));
        // A's refusal returns B's label with the accent intact, so the label arrived undamaged.
        assertEquals("Terraza Peña", a.claimTable(5, false));
    }

    /** Lines moved to a table whose cloud read answers nothing: the move fails and the destination is not left locked by this terminal. */
    @Test
    public void moveToATableTheCloudCannotReadLeavesItUnlocked() throws Exception {
        // Only create() runs; the activity is never resumed.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Tpv.activity = activity;
        // The schema is not prepared here, unlike the other tests.
        AppDatabaseForTests.create(activity);
        // The reply "{}" holds no table data for any request.
        startCloud("{}", new ArrayList<>());
        Globals.versionCloudConnected = true;
        Globals.sync_local_tables = true;
        Globals.serverUrl = "http://127.0.0.1:" + cloud.getAddress().getPort();
        Globals.serverApiCloudV5TableGet = GET_TABLE;
        // Turns this terminal's local primary role on before the move.
        TableLocalSyncManager.setLocalPrimaryEnabled(activity, true);

        SellData sell = new SellData();
        sell.setVenta_mesa(true);
        sell.setVenta_mesa_numero(5);
        String[] answer = new String[2];
        // Moves from table 5 to table 8, with empty line lists; the callback reports success and a
        // message.
        TableLocalSyncManager.moveTableItemsAsync(activity, sell, 8, 0L, new ArrayList<>(), new ArrayList<>(),
                (success, message, result) -> {
                    answer[0] = String.valueOf(success);
                    answer[1] = message;
                });
        waitFor(answer);
        assertEquals("false", answer[0]);
        assertEquals("No se pudo leer la mesa 8.", answer[1]);
        // An empty label means no terminal holds table 8 after the failed move.
        assertEquals("", TableLocalSyncManager.tableLockOwnerLabel(8));
    }

    /** Annulling the part of a table (subtype 10) closes it at the part's own revision, not the main table's. */
    @Test
    public void annullingATablePartClosesItAtThePartRevision() throws Exception {
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).create().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        ActivityController<MainSellScreen> saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = saleScreen.get();
        List<JSONObject> closes = new ArrayList<>();
        // Every request, including the close, is answered {"ok":true} and recorded in closes.
        startCloud("{\"ok\":true}", closes);
        Globals.versionCloudConnected = true;
        Globals.sync_local_tables = true;
        Globals.serverUrl = "http://127.0.0.1:" + cloud.getAddress().getPort();
        Globals.serverApiCloudV5TableClose = "/api/verifactu/android/v5/cloud_tables/close/";
        TableLocalSyncManager.setLocalPrimaryEnabled(activity, true);
        // Remembers revision 7 for the main table (subtype 0) and revision 2 for its part (subtype
        // 10), both open.
        TableLocalSyncManager.rememberKnownCloseFromGetTable(6, 0, new JSONObject().put("revision", 7).put("status", "open"));
        TableLocalSyncManager.rememberKnownCloseFromGetTable(6, 10, new JSONObject().put("revision", 2).put("status", "open"));

        SellData part = new SellData();
        part.setVenta_mesa(true);
        part.setVenta_mesa_numero(6);
        // The subtype is set as the string "10".
        part.setVenta_mesa_subtipo_str("10");
        // The call returns at once; the close request arrives later, so the test polls for it.
        assertTrue(TableLocalSyncManager.annulTableWithNegativeCommands(activity, part));
        // Waits up to 5 s for the close, running the main looper between checks.
        for (int i = 0; i < 500 && closes.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, closes.size());
        JSONObject close = closes.get(0);
        assertEquals(10, close.getJSONObject("table").getInt("subtype"));
        assertEquals("annulled", close.getString("reason"));
        // The expected revision is 2, the part's own, not the main table's 7.
        assertEquals(2, close.getLong("expected_revision"));
        saleScreen.pause().stop().destroy();
    }

    /** Starts the cloud stand-in of a test: each request body is kept in received, and every request gets reply. */
    private void startCloud(String reply, List<JSONObject> received) throws Exception {
        // Port 0 lets the system choose; a backlog of 0 means the system default.
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/", exchange -> {
            JSONObject body;
            // An empty or unparsable body is recorded as an empty object, so every request still
            // counts in received.
            try {
                body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                body = new JSONObject();
            }
            // The handler runs on the server's own threads, so adding to the list is synchronized.
            synchronized (received) {
                received.add(body);
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count of the reply, not its character count.
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        cloud.start();
    }

    private static void waitFor(String[] answer) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s, running the main looper each turn so callbacks posted
        // there can set the answer.
        for (int i = 0; i < 500 && answer[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if no answer arrived in time.
        assertNotNull(answer[0]);
    }

    private static int freeTcpPort() throws Exception {
        // Port 0 makes the system pick an unused port; the socket is closed and its number is
        // returned for a manager to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
