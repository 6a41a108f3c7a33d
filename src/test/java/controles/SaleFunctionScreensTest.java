/*
 * Checks, under Robolectric, that function buttons of the sale screen start the right screen: the
 * kitchen-message function adds the chosen message to a table sale, and both the repair function
 * and Total during a repair reception open RepairsActivity for a new repair. Each test drives the
 * static Tpv entry points, then reads the next started intent through started(). The sale itself
 * lives in Tpv's static state, while setup and teardown open and close a real MainSellScreen
 * around every test.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import com.app.R;

import DorroRex.AppDatabaseForTests;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pantallas.ScreenTableKitchenMessages;
import pos.bralato.repairs.RepairsActivity;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/** Function buttons of the sale screen that open a screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class SaleFunctionScreensTest {

    /**
     * Kept so teardown can run the screen's lifecycle down to destroy.
     */
    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;

    @Before
    public void openSaleScreen() throws Exception {
        // Licence state as the server would have delivered it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2)
                .putString("tableQuickActionsFamilyId", "50").commit();
        // A throwaway activity supplies the context for the test database, and prepareAtStartup
        // then builds the schema the sale screen reads.
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        // A parent family 50 ('Mensajes') with one child message, article 501. The
        // tableQuickActionsFamilyId preference points at family 50, so this child is the first
        // entry of the kitchen-message list.
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre) VALUES (50, 0, 0, 'Mensajes')");
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (50, 501, 50, 'Sin sal', '501')");
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every activity the sale screen started while opening, so started() only sees what
        // the test itself starts.
        while (shadowOf(sale).getNextStartedActivity() != null) { }
    }

    /** Closes the sale screen as the app does, which also stops its visor clock. */
    @After
    public void closeSaleScreen() {
        saleScreen.pause().stop().destroy();
    }

    /**
     * Idles the main looper first, because the function handlers may post the start instead of
     * calling it directly.
     */
    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(sale).getNextStartedActivity();
    }

    @Test
    public void kitchenMessageFunctionAddsTheChosenMessageToTheTable() {
        // The message function is exercised on a table sale, here table 5.
        Tpv.currentSell.setVenta_mesa(true);
        Tpv.currentSell.setVenta_mesa_numero(5);
        Tpv.Funcion_Pulsada("300043");
        Intent intent = started();
        assertEquals(ScreenTableKitchenMessages.class.getName(), intent.getComponent().getClassName());

        ScreenTableKitchenMessages screen = Robolectric.buildActivity(ScreenTableKitchenMessages.class, intent).setup().get();
        ((LinearLayout) screen.findViewById(R.id.kitchenMessagesList)).getChildAt(0).performClick();
        // The chosen message is appended as the sale's last line, so the last entry of
        // mis_Articulos is the one to check.
        SellItem line = Tpv.currentSell.mis_Articulos.get(Tpv.currentSell.mis_Articulos.size() - 1);
        assertEquals(501, line.getid_articulo());
        assertTrue(line.isInformativo());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void repairFunctionOpensTheRepairsScreen() {
        Tpv.Funcion_Pulsada("210300");
        Intent intent = started();
        assertEquals(RepairsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("new_repair", false));
    }

    /** While a repair reception owns the sale, Total goes back to the reception instead of charging. */
    @Test
    public void totalDuringARepairReceptionReturnsToTheReception() throws Exception {
        // The draft's sale_uuid equals the current sale's unique id, which ties the stored
        // reception to the sale that restore then picks up.
        sale.getSharedPreferences("repair_reception", 0).edit().putString("draft", new JSONObject()
                .put("ticketguid", "g-1").put("sale_uuid", Tpv.currentSell.getuniqueID()).toString()).commit();
        RepairModuleEntry.restore(sale);
        Tpv.pulsadoTotal();
        Intent intent = started();
        assertEquals(RepairsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("new_repair", false));
    }
}
