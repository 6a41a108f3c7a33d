/*
 * Checks that lines arriving from the server keep the prices they carry. A v5 table reply passes
 * through TPVProcessV5.processAccessToTableResponse, and a cloud budget through
 * Tpv.processCloudDocumentLoadResponse. The test database has no price rows, so the expected
 * totals can only come from each line's unit_price. Setup opens a real sale screen, and teardown
 * empties the static sale before closing it.
 */
package pos.bralato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import controles.Tpv;

import DorroRex.AppDatabaseForTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/** A table or a budget that comes back from the server keeps the prices of its lines. */
@RunWith(RobolectricTestRunner.class)
public class ReopenedTablePricesTest {

    private ActivityController<MainSellScreen> saleScreen;

    @Before
    public void openSaleScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        // Only the schema is built; no articles or prices are inserted.
        DatabaseSchemaManager.prepareAtStartup(db);
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeSaleScreen() {
        Tpv.currentSell.initializeSell();
        saleScreen.pause().stop().destroy();
    }

    /**
     * Builds one server line: uuid "l-" plus the item, plu as the item in text, and tax 10
     * included in the price.
     */
    private static JSONObject line(int item, String name, double quantity, double price) throws Exception {
        return new JSONObject().put("line_uuid", "l-" + item).put("item_id", item).put("plu", String.valueOf(item))
                .put("name", name).put("quantity", quantity).put("unit_price", price).put("tax1", 10).put("tax_included", true);
    }

    @Test
    public void reopenedTableLinesCostTheirPrices() throws Exception {
        JSONObject reply = new JSONObject().put("schema", "virtuapos.cloud.table.v5")
                .put("table", new JSONObject().put("number", 5).put("subtype", 0).put("status", "open"))
                .put("lines", new JSONArray().put(line(102, "Caña", 2, 2.0)).put(line(201, "Tostada", 1, 2.5)));
        // The reply uses the v5 table schema, open table 5, subtype 0.
        TPVProcessV5.processAccessToTableResponse(reply.toString());

        // The table number is read back as the string "5".
        assertEquals("5", Tpv.currentSell.getVenta_mesa_numero());
        assertEquals(2, Tpv.currentSell.mis_Articulos.size());
        // 2 × 2.0 + 1 × 2.5 = 6.5, which only holds if each line's unit_price is used.
        assertEquals(6.5, Tpv.currentSell.getSellTotal(false), 0.001);
    }

    @Test
    public void loadedBudgetLinesCostTheirPrices() throws Exception {
        JSONObject budget = new JSONObject().put("type_id", 30).put("document_id", 1).put("document_number_txt", "30-0001")
                .put("lines", new JSONArray().put(line(202, "Bocadillo", 2, 4.5)).put(line(103, "Agua", 1, 1.5)));
        // The budget arrives wrapped as {"status":"ok","data":…}, the form the load response
        // reads.
        Tpv.processCloudDocumentLoadResponse(new JSONObject().put("status", "ok").put("data", budget).toString());

        assertEquals(2, Tpv.currentSell.mis_Articulos.size());
        // 2 × 4.5 + 1 × 1.5 = 10.5, again taken from the lines' own prices.
        assertEquals(10.5, Tpv.currentSell.getSellTotal(false), 0.001);
    }
}
