/*
 * Builds a menu article, 301, whose first group holds an automatic article, 310, besides two
 * dishes to choose, and whose second group holds one dish. The test sells the menu and gives a
 * quantity of two. It opens ScreenMenuItems and taps dishes through DemoTargetRegistry. It then
 * counts article 310 across the sale's menu items and expects exactly one per menu.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import DorroRex.AppDatabaseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pantallas.ScreenMenuItems;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/** A menu whose first group holds an automatic article (bread) besides the dishes to choose. */
@RunWith(RobolectricTestRunner.class)
public class MenuAutomaticArticlesTest {

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;

    @Before
    public void openSaleScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu, id_tipo) VALUES (3, 301, 3, 'Menú del día', '301', 9)");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (301, 1, 12)");
        // Parallel arrays: index i describes one article, for example i = 3 is 321 "Filete" in
        // group 2.
        int[] articles = {310, 311, 312, 321};
        String[] names = {"Pan", "Ensalada", "Sopa", "Filete"};
        int[] groups = {1, 1, 1, 2};
        for (int i = 0; i < articles.length; i++) {
            db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (4, ?, 4, ?, ?)",
                    new Object[]{articles[i], names[i], String.valueOf(articles[i])});
            db.execSQL("INSERT INTO menus (id_menu, id_grupo, id_articulo, automatico) VALUES (301, ?, ?, ?)",
                    new Object[]{groups[i], articles[i], i == 0 ? 1 : 0});
            // Article 310 is left out of familias_menus, so it is never offered as a button. orden
            // is i, giving 311, 312 and 321 the orders 1, 2 and 3.
            if (i > 0) db.execSQL("INSERT INTO familias_menus (id_familia, id_menu, id_grupo, id_articulo, id_padre, nombre, plu, orden)"
                    + " VALUES (2, 301, ?, ?, 0, ?, ?, ?)", new Object[]{groups[i], articles[i], names[i], String.valueOf(articles[i]), i});
        }
        db.execSQL("INSERT INTO menus_grupos_nombre (id_menu, id_grupo, nombre) VALUES (301, 1, 'Primeros')");
        db.execSQL("INSERT INTO menus_grupos_nombre (id_menu, id_grupo, nombre) VALUES (301, 2, 'Segundos')");
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(sale).getNextStartedActivity() != null) { }
    }

    @After
    public void closeSaleScreen() {
        Tpv.currentSell.initializeSell();
        saleScreen.pause().stop().destroy();
    }

    private void tap(String target) {
        // Finds the visible view registered under a target such as "article:311", clicks it, then
        // idles so posted work runs.
        DemoTargetRegistry.findVisible(target).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two menus bring two breads, however often the group's page is built while the dishes are chosen. */
    @Test
    public void twoMenusBringOneAutomaticArticleEach() {
        Tpv.Nuevo_Articulo_Pulsado(301, "", 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sale).getNextStartedActivity();
        // The quantity screen's answer: two menus.
        Tpv.set_Current_Menu_quantity(2);
        Intent intent = shadowOf(sale).getNextStartedActivity();
        assertEquals(ScreenMenuItems.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(ScreenMenuItems.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // For two menus: 311 and 312 are chosen in group 1, then 321 twice in group 2.
        tap("article:311");
        tap("article:312");
        tap("article:321");
        tap("article:321");

        // Counts 310 in every menu's components; exactly 2 means one per menu, with no extra
        // copies from rebuilding the group's page.
        int breads = 0;
        for (SellItem menu : Tpv.currentSell.mis_Articulos) {
            for (SellItem dish : menu.articulos_del_menu) {
                if (dish.getid_articulo() == 310) breads++;
            }
        }
        assertEquals(2, breads);
    }
}
