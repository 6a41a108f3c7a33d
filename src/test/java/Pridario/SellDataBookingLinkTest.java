/*
 * Checks the booking link on a sale's table payload. A new SellData sends no booking id. After
 * restoreTableBookingLink gets a table reply carrying an id and a name, both the getter and the
 * payload return them. A later reply without the id resets it to 0. Tpv's activity and selected
 * waiter are static state set before any payload is built.
 */
package Pridario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.SharedPreferences;

import controles.Tpv;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pos.bralato.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SellDataBookingLinkTest {

    /** A table opened from a booking keeps the link the server confirmed and sends it back with the table. */
    @Test
    public void bookingLinkFromTheTableReplyTravelsWithTheTablePayload() throws Exception {
        Tpv.activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tpv.selectedWaiter = new Waiter();
        SharedPreferences prefs = Prefs.get(RuntimeEnvironment.getApplication());
        SellData sell = new SellData();
        // A new sale leaves the key out of the payload entirely, rather than sending 0.
        assertFalse(sell.getJsonV5SellTable(prefs, false).getJSONObject("table").has("table_manager_booking_id"));

        sell.restoreTableBookingLink(new JSONObject("{\"number\":5,\"table_manager_booking_id\":42,\"booking_name\":\"Ana\"}"));
        // The reply's JSON integer 42 is kept as the long 42.
        assertEquals(42L, sell.getTableBookingId());
        JSONObject table = sell.getJsonV5SellTable(prefs, false).getJSONObject("table");
        assertEquals(42L, table.getLong("table_manager_booking_id"));
        assertEquals("Ana", table.getString("booking_name"));

        // A reply without the key clears the link to 0, so a booking from an earlier reply is not
        // carried on.
        sell.restoreTableBookingLink(new JSONObject("{\"number\":5}"));
        assertEquals(0L, sell.getTableBookingId());
    }
}
