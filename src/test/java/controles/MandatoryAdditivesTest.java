/*
 * Builds a database in which article 202 is linked to two mandatory additive families with one
 * additive each. Setup opens the sale screen, drains its started intents, then adds the article,
 * which is expected to start ScreenSelectAdditivesObligated. The test builds that screen from the
 * intent and loads each family's additives. It selects one additive in the first family and checks
 * that OK keeps the screen open, then selects in the second and checks that OK closes it. The
 * families are read through Tpv.selectedSellItem, so the test and the screen work on the same
 * objects.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Pridario.AdditiveCategory;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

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

import pantallas.ScreenSelectAdditivesObligated;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/** An article whose additive families are mandatory opens the additive screen, which asks for each family. */
@RunWith(RobolectricTestRunner.class)
public class MandatoryAdditivesTest {

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;

    @Before
    public void openSaleScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (2, 202, 2, 'Bocadillo', '202')");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (202, 1, 4.5)");
        // obligada = 1 and mostrar_obligada = 1 make both families mandatory.
        db.execSQL("INSERT INTO familias_aditivos (id_familia_aditivos, nombre, obligada, mostrar_obligada) VALUES (20, 'Pan', 1, 1)");
        db.execSQL("INSERT INTO familias_aditivos (id_familia_aditivos, nombre, obligada, mostrar_obligada) VALUES (21, 'Salsa', 1, 1)");
        db.execSQL("INSERT INTO aditivos (id_aditivo, id_familia_aditivos, nombre, orden) VALUES (201, 20, 'Blanco', 1)");
        db.execSQL("INSERT INTO aditivos (id_aditivo, id_familia_aditivos, nombre, orden) VALUES (211, 21, 'Alioli', 1)");
        // orden 1 and 2 put the bread family first and the sauce family second; the test's get(0)
        // and get(1) rely on this order.
        db.execSQL("INSERT INTO articulos_aditivos (id_articulo, id_familia_aditivos, orden) VALUES (202, 20, 1)");
        db.execSQL("INSERT INTO articulos_aditivos (id_articulo, id_familia_aditivos, orden) VALUES (202, 21, 2)");
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drained before the article is added, so the next started intent is the additive screen.
        while (shadowOf(sale).getNextStartedActivity() != null) { }
        Tpv.Nuevo_Articulo_Pulsado(202, "", 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeSaleScreen() {
        Tpv.currentSell.initializeSell();
        saleScreen.pause().stop().destroy();
    }

    /** OK closes the additive screen only once each mandatory family has a choice. */
    @Test
    public void okWaitsForAChoiceInEveryMandatoryFamily() {
        Intent intent = shadowOf(sale).getNextStartedActivity();
        assertEquals(ScreenSelectAdditivesObligated.class.getName(), intent.getComponent().getClassName());
        ScreenSelectAdditivesObligated screen = Robolectric.buildActivity(ScreenSelectAdditivesObligated.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Selections made on these shared objects are what the screen's OK check sees.
        AdditiveCategory bread = Tpv.selectedSellItem.familiasDeAditivos.get(0);
        AdditiveCategory sauce = Tpv.selectedSellItem.familiasDeAditivos.get(1);
        // Each family loads its additives when the screen shows it.
        bread.Cargar_Aditivos();
        sauce.Cargar_Aditivos();

        bread.listAdditives.get(0).setSelected(true);
        screen.findViewById(R.id.buttonOk).performClick();
        // With only the first family chosen, OK must leave the screen open.
        assertFalse(screen.isFinishing());

        sauce.listAdditives.get(0).setSelected(true);
        screen.findViewById(R.id.buttonOk).performClick();
        // Once both families have a choice, OK finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
