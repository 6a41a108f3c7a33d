/*
 * Serves a layout reply from a local HTTP server whose tpvgroup_id comes from an AtomicInteger,
 * applies device info that assigns the terminal to group 4, and checks that the downloaded floors,
 * lounges and table numbers are stored. It then switches the reply to group 9 and checks that a
 * second download leaves the stored group and tables unchanged. The download helper counts server
 * calls, so each step waits for its own request before the database is checked.
 */
package pos.bralato.tablelayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import DorroRex.AppDatabaseForTests;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;

/**
 * The cloud salon plan: the link gives the terminal its group, the layout download of that group
 * is stored (floors, lounges, tables), and a reply for another group is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudTableLayoutDownloadTest {
    private HttpServer cloud;

    @After
    public void tearDown() {
        if (cloud != null) cloud.stop(0);
        Globals.versionCloudConnected = false;
        Globals.virtuaPosConfigured = false;
        DatabaseProvider.set(null);
    }

    @Test
    public void theGroupsLayoutIsStoredAndAnotherGroupsReplyIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = AppDatabaseForTests.create(activity);
        // The group the server answers for; it is changed mid-test to exercise the refusal.
        AtomicInteger replyGroup = new AtomicInteger(4);
        AtomicInteger calls = new AtomicInteger();
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext(CloudTableLayoutManager.ENDPOINT, exchange -> {
            int group = replyGroup.get();
            // Table 11 gets table_number group + 1, which is 5 for group 4; entry 12 has is_table
            // false and only a number field, and the expected map below holds just 11 → 5.
            String reply = "{\"ok\":true,\"schema\":\"" + CloudTableLayoutManager.SCHEMA + "\",\"world_id\":101,"
                    + "\"tpv\":{\"tpvgroup_id\":" + group + ",\"pos_id\":\"1\"},\"revision\":7,\"changed_since\":true,"
                    + "\"flors\":[{\"id\":1,\"tpvgroup_id\":" + group + ",\"name\":\"Planta baja\",\"active\":true}],"
                    + "\"lounges\":[{\"id\":2,\"tpvgroup_id\":" + group + ",\"flor_id\":1,\"name\":\"Terraza\",\"active\":true}],"
                    + "\"tables\":[{\"id\":11,\"tpvgroup_id\":" + group + ",\"flor_id\":1,\"lounge_id\":2,\"name\":\"Mesa 5\","
                    + "\"table_number\":" + (group + 1) + ",\"active\":true,\"is_table\":true,\"x\":40,\"y\":60},"
                    + "{\"id\":12,\"tpvgroup_id\":" + group + ",\"flor_id\":1,\"lounge_id\":2,\"name\":\"Barra\","
                    + "\"number\":6,\"active\":true,\"is_table\":false}],\"styles\":[]}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            // Counted before the reply is sent, so the helper can tell which download has reached
            // the server.
            calls.incrementAndGet();
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
        cloud.start();
        Globals.versionCloudConnected = true;
        Globals.virtuaPosConfigured = true;
        Globals.serverUrl = "http://127.0.0.1:" + cloud.getAddress().getPort();
        Globals.android_virtuapos_string = "token-1";
        Globals.android_world_id = "101";
        Globals.android_idtpv = "1";

        // The device info carries group 4, which the download's reply must match.
        CloudTableLayoutManager.applyDeviceInfo(db, new JSONObject(
                "{\"error\":\"ok\",\"world_id\":\"101\",\"tpv\":{\"pos_id\":\"1\",\"tpvgroup_id\":4}}"));
        assertEquals(4L, CloudTableLayoutManager.getStoredTpvgroupId(db));
        download(activity, calls, 1, () -> CloudTableLayoutManager.hasCloudLayout(db));
        assertTrue(CloudTableLayoutManager.hasCloudLayout(db));
        // The single floor is read back as one salon.
        assertEquals(1, CloudTableLayoutManager.loadFlorsAsSalons(db).size());
        Map<Long, Integer> tables = new HashMap<>();
        tables.put(11L, 5);
        assertEquals(tables, CloudTableLayoutManager.tableNumbers(db));

        // The server answers for group 9 while the terminal belongs to group 4: nothing changes.
        replyGroup.set(9);
        // With nothing to wait for in the database, the helper waits only for the second call and
        // then its settling idle loop.
        download(activity, calls, 2, () -> true);
        assertEquals(4L, CloudTableLayoutManager.getStoredTpvgroupId(db));
        assertEquals(tables, CloudTableLayoutManager.tableNumbers(db));
    }

    /** Asks for the download and waits for the server's call, then for the stored result (stored). */
    private static void download(Activity activity, AtomicInteger calls, int expected, BooleanSupplier stored) throws InterruptedException {
        CloudTableLayoutManager.requestDownload(activity, true);
        // Waits up to 1000 rounds of 10 ms (about ten seconds) for the expected call count and the
        // stored condition, idling the main looper so posted work runs.
        for (int i = 0; i < 1000 && (calls.get() < expected || !stored.getAsBoolean()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count must be equal, not just at least, so an extra request also fails.
        assertEquals(expected, calls.get());
        // A further 50 idle rounds (about half a second) give the reply's processing time to
        // finish before the caller inspects the database; this matters for the refused reply,
        // where stored is always true.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
