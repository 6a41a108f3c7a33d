/*
 * Starts a local HTTP server that records the requested path and answers 404, builds the app
 * database, then runs a catalogue sync whose single familias row carries a Base64-encoded image
 * URL on that server. After the sync reports success, the test waits for the image download job to
 * be pending, then runs the synchronize step directly and checks that the server saw the article's
 * image path. Two result slots keep the database creation and sync callbacks apart.
 */
package pos.bralato.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import DorroRex.AsyncCreateDbFromJson;
import DorroRex.AsyncMountDb;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pos.bralato.DatabaseProvider;
import sincronizar.generar_bases_datos;

/** Finishing a catalogue sync hands the articles' images to the download job. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ArticleImagesSyncTest {

    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    private static String b64(String text) {
        // Catalogue fields are sent Base64-encoded with NO_WRAP so no line breaks enter the value;
        // ISO-8859-1 turns each character of these ASCII strings into one byte.
        return Base64.encodeToString(text.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void catalogueSyncSchedulesTheArticleImageDownload() throws Exception {
        final String[] requested = new String[1];
        // Port 0 lets the system pick a free port, read back through getAddress to build the image
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested[0] = exchange.getRequestURI().getPath();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("tpv.sqlite"), null);
        DatabaseProvider.set(db);
        // Slot 0 is for database creation and slot 1 for the sync; each stays null until its
        // callback reports.
        final String[] result = new String[2];
        AsyncCreateDbFromJson create = new AsyncCreateDbFromJson();
        create.initialice((name, ok, json) -> result[0] = String.valueOf(ok), db, generar_bases_datos.getJsonArrayDB(),
                activity, true, 31, true);
        create.execute();
        await(() -> result[0] != null);

        JSONObject article = new JSONObject().put("id_familia", "7").put("id_articulo", "501").put("id_padre", "7")
                .put("nombre", b64("Tarta")).put("image_tms", "5")
                .put("image_path", b64("http://127.0.0.1:" + server.getAddress().getPort() + "/tarta.png"));
        // One table entry for familias, with existen and borrar_actual set to "1" and datos
        // holding the lone article row.
        JSONArray catalogue = new JSONArray().put(new JSONObject().put("tabla", "familias").put("existen", "1")
                .put("borrar_actual", "1").put("datos", new JSONArray().put(article)));
        AsyncMountDb sync = new AsyncMountDb("saveItemsInDb");
        sync.initialice((name, ok, json) -> result[1] = String.valueOf(ok), db, catalogue, activity);
        sync.execute();
        await(() -> result[1] != null);
        assertEquals("true", result[1]);

        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        // A successful sync alone does not pass: the test also waits until a job with
        // ArticleImages.JOB_ID is pending.
        await(() -> {
            for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == ArticleImages.JOB_ID) return true;
            return false;
        });
        // The job's run fetches the synced article's image.
        ArticleImages.synchronize(activity.getApplicationContext(), new AtomicBoolean());
        // Only the path is checked; the 404 reply holds no image data.
        assertEquals("/tarta.png", requested[0]);
    }
}
