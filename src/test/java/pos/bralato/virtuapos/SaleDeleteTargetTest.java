/*
 * Opens MainSellScreen on a prepared database with a far-off expiry date in preferences. It then
 * checks that DemoTargetRegistry resolves both "control:delete" and "clear" to the same
 * buttonDelete view. The Before step writes the preferences and readies the schema before the
 * screen is built. The After step takes the screen through pause, stop and destroy.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import pos.bralato.testcontrol.DemoTargetRegistry;

/** The sale screen's delete button answers to its demo target control:delete and to its older key "clear". */
@RunWith(RobolectricTestRunner.class)
public class SaleDeleteTargetTest {

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;

    @Before
    public void openSaleScreen() throws Exception {
        // Licence state as the server would have delivered it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        // The database is made through a throwaway activity, and prepareAtStartup runs on it
        // before the sale screen exists, so the screen opens on a ready schema.
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        // Idling runs anything the screen posted during setup before the lookups are made.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void closeSaleScreen() {
        saleScreen.pause().stop().destroy();
    }

    @Test
    public void deleteTargetStaysOnTheDeleteButtonBesideItsOldKey() {
        // assertSame demands the very same view instance, so both keys must point at the one
        // button.
        assertSame(sale.findViewById(R.id.buttonDelete), DemoTargetRegistry.findShown("control:delete"));
        assertSame(sale.findViewById(R.id.buttonDelete), DemoTargetRegistry.findShown("clear"));
    }
}
