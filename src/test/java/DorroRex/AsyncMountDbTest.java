/*
 * Builds one catalogue sync page in memory and passes it to
 * GlobalProcess.processSincronizeTpvDBFromJson. It then waits for the delegate callback and checks
 * both the callback text and the row written to the test database. The page has a single table
 * entry with column types, one data row and the paging flags. The delegate joins name, ok flag and
 * JSON into one string, so a single prefix check covers the first two and the rest is parsed as
 * JSON.
 */
package DorroRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import belriNix.EncodeFunctions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pos.bralato.GlobalProcess;
import pos.bralato.Globals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncMountDbTest {

    /** Catalogue sync: a decoded sync page is mounted into the local tables and reported as mount_db ok. */
    @Test
    public void syncPageIsMountedIntoTheLocalDatabase() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = AppDatabaseForTests.create(activity);
        // Static flag set before the call and never reset by this test, so it stays set for
        // anything that runs later in the same process.
        Globals.versionCloudConnected = true;
        // datos_tipos gives each column's type and datos holds the rows. The name is
        // base64-encoded here, and the query at the end expects it stored as plain text.
        JSONObject table = new JSONObject().put("tabla", "formas_de_pago").put("existen", "1")
                .put("borrar_actual", "1")
                .put("datos_tipos", new JSONArray().put(new JSONObject().put("id_forma_de_pago", "NUMERIC").put("nombre", "CHAR")))
                .put("datos", new JSONArray().put(new JSONObject().put("id_forma_de_pago", "3")
                        .put("nombre", EncodeFunctions.codificar_base64("Bizum"))));
        String page = new JSONObject().put("funcion", "sincro").put("lineas_enviadas", "1").put("finalizado", "1")
                .put("data", new JSONArray().put(table)).toString();
        // One-element array so the lambda can write to it; it stays null until the delegate runs.
        final String[] reply = new String[1];

        GlobalProcess.processSincronizeTpvDBFromJson(activity, (name, ok, json) -> reply[0] = name + ok + json, page);
        // Polls at most 500 times 10 ms, about five seconds, and idles the main looper each round
        // so a result posted there gets delivered. It stops as soon as the reply is set.
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The reply is the plain concatenation, for example "saveItemsInDb" + true + "{...}", so
        // the prefix checks name and ok together. Passing the reply as the message shows all of it
        // on failure.
        assertTrue(reply[0], reply[0].startsWith("saveItemsInDbtrue"));
        assertEquals("mount_db", new JSONObject(reply[0].substring("saveItemsInDbtrue".length())).getString("async"));
        try (Cursor c = db.rawQuery("SELECT nombre FROM formas_de_pago WHERE id_forma_de_pago = 3", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Bizum", c.getString(0));
        }
        // The page's "lineas_enviadas" string "1" is expected to end up as the integer 1 in this
        // global.
        assertEquals(1, Globals.lineas_enviadas_finalizado);
    }
}
