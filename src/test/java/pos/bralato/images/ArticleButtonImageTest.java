/*
 * Builds the app database on disk, adds one group and one priced article whose image reference
 * matches a file written straight into the image store, then opens the sale screen and waits until
 * that article's button shows a drawable. The await helper polls while idling the main looper,
 * because database creation and button loading both finish through posted work. Order matters:
 * schema before inserts, image file before catalogChanged, sale screen last.
 */
package pos.bralato.images;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import DorroRex.AsyncCreateDbFromJson;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pos.bralato.DatabaseProvider;
import pos.bralato.testcontrol.DemoTargetRegistry;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;
import sincronizar.generar_bases_datos;

/** An article's image already on disk shows on its button of the sale screen. */
@RunWith(RobolectricTestRunner.class)
public class ArticleButtonImageTest {

    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    private ActivityController<MainSellScreen> saleScreen;

    @After
    public void closeSaleScreen() {
        if (saleScreen != null) saleScreen.pause().stop().destroy();
    }

    /**
     * Polls at most 500 times with 10 ms sleeps, about five seconds, idling the main looper each
     * turn so posted callbacks run; the final assert turns a timeout into a failure instead of a
     * silent pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void anArticleImageOnDiskShowsOnItsButton() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(activity.getDatabasePath("tpv.sqlite"), null);
        DatabaseProvider.set(db);
        final String[] result = new String[1];
        AsyncCreateDbFromJson create = new AsyncCreateDbFromJson();
        create.initialice((name, ok, json) -> result[0] = String.valueOf(ok), db, generar_bases_datos.getJsonArrayDB(),
                activity, true, 31, true);
        create.execute();
        await(() -> result[0] != null);
        DatabaseSchemaManager.prepareAtStartup(db);
        // The row with id_articulo 0 is group 1; the next row, same id_familia 1 with id_padre 1,
        // puts article 102 under it, matching the article_group:1 and article:102 targets looked
        // up below.
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre) VALUES (1, 0, 0, 'Bebidas')");
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu, image_path, image_tms) VALUES (1, 102, 1, 'Caña', '102', ?, 5)",
                new Object[] {"http://127.0.0.1:9/images/102.png"});
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (102, 1, 2.0)");
        // Built from the same path and timestamp 5 as the row, so reference.key names the file the
        // sale screen should find.
        ArticleImageReference reference = new ArticleImageReference("http://127.0.0.1:9/images/102.png", 5, "");
        try (FileOutputStream out = new FileOutputStream(ArticleImages.file(activity, reference.key))) {
            out.write(Base64.decode(PNG, Base64.DEFAULT));
        }
        ArticleImages.catalogChanged(activity);

        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> DemoTargetRegistry.findShown("article_group:1") != null);
        // The group is clicked first; the test then waits for the article's button inside it.
        DemoTargetRegistry.findShown("article_group:1").performClick();
        await(() -> DemoTargetRegistry.findShown("article:102") != null);
        View button = DemoTargetRegistry.findShown("article:102");
        ImageView image = (ImageView) button.findViewWithTag("article_placeholder");
        assertNotNull(image);
        // The drawable may arrive after the button exists, so it is awaited rather than asserted
        // at once.
        await(() -> image.getDrawable() != null);
    }
}
