/*
 * Checks that the VeriFactu serial, document number and last hash carried by a server reply reach
 * the stored preferences, so that reading the preferences again brings them back instead of the
 * values held before the reply.
 */
package pos.bralato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import DorroRex.AppDatabaseForTests;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VeriFactuSyncTest {

    /** A new VeriFactu series from the server is still there after the preferences are read again. */
    @Test
    public void newSeriesFromTheServerSurvivesAPreferencesReload() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppDatabaseForTests.create(activity);
        Globals.loadPreferences(activity);
        // The serial starts at 1, so the later check for 7 passes only if the reply's value was
        // stored and read back.
        Globals.veriFactuDocumentSerial = 1;
        String reply = new JSONObject().put("veriFactuSerial", 7).put("veriFactuDocumentNumber", "120")
                .put("veriFactuLastHash", "3C464DAF61ACB827").toString();

        // The reply is built as a JSON string with the three keys that
        // processSincronizeVeriFactuData reads, and the call must report success.
        assertTrue(GlobalProcess.processSincronizeVeriFactuData(activity, null, reply, false));
        // Reading the preferences again replaces the in-memory Globals values with what was
        // stored, which is the point of the test: a value kept only in memory would be lost here.
        Globals.loadPreferences(activity);

        assertEquals(7, Globals.veriFactuDocumentSerial);
        assertEquals(Long.valueOf(120), Globals.veriFactuDocumentNumber);
        assertEquals("3C464DAF61ACB827", Globals.veriFactuLastHash);
    }
}
