/*
 * Checks that adding an article whose name carries a question marker opens a question dialog, and
 * that the typed answer renames the new sale line. Setup seeds a test database with one priced
 * article, opens the sale screen and clears the activities it started. The test then adds the
 * article through the static Tpv calls, answers the dialog and reads the line back from
 * Tpv.currentSell. Teardown empties that shared sale, so later tests start from nothing.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.app.R;

import DorroRex.AppDatabaseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/** An article whose name holds the question marker asks for a text that names the new line. */
@RunWith(RobolectricTestRunner.class)
public class ItemQuestionTest {

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;

    @Before
    public void openSaleScreen() throws Exception {
        // Committed synchronously before any screen or database exists, so the values are already
        // stored when the sale screen is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        // The database is built on a throwaway plain Activity; the sale screen comes later.
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        // The question's title ends with the name: there is no closing "$".
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (1, 110, 1, 'Tarta $PREGUNTA#Dedicatoria', '110')");
        // Price 12.0 for article 110 under turno 1.
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (110, 1, 12.0)");
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each call pops one started activity, and the empty body just repeats until the queue is
        // drained.
        while (shadowOf(sale).getNextStartedActivity() != null) { }
    }

    @After
    public void closeSaleScreen() {
        // currentSell is static and outlives the screen, so it is reset here.
        Tpv.currentSell.initializeSell();
        saleScreen.pause().stop().destroy();
    }

    @Test
    public void aQuestionWithoutClosingMarkIsAskedAndNamesTheLine() {
        Tpv.Nuevo_Articulo_Pulsado(110, "", 0, 0, false);
        // Runs the posted work that shows the question dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The line already exists before the question is answered.
        assertEquals(1, Tpv.currentSell.mis_Articulos.size());

        Dialog question = ShadowDialog.getLatestDialog();
        // The title is the text after '#': 'Tarta $PREGUNTA#Dedicatoria' gives "Dedicatoria".
        assertEquals("Dedicatoria", ((TextView) question.findViewById(R.id.input_name_id)).getText().toString());
        ((EditText) question.findViewById(R.id.input_id)).setText("Feliz día");
        question.findViewById(R.id.btn_edit_item_ok).performClick();
        // The name is the title, a space, then the answer: "Dedicatoria" + " " + "Feliz día". The
        // article's own name, "Tarta", is not kept.
        assertEquals("Dedicatoria Feliz día", Tpv.currentSell.mis_Articulos.get(0).getNombre());
    }
}
