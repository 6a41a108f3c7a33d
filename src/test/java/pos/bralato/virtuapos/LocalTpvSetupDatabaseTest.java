/*
 * Runs the local TPV setup's database step against a database built by AppDatabaseForTests, once
 * at the current schema version and once one version behind. Each test builds a
 * ConfigToSistemActivity, sets Globals.configDbStatus to 2, calls dataBaseCreateOrUpdate, and
 * expects the status to end at 9 with the database at Globals.db_version. The rebuild case can
 * still report -2 when the call returns, so it pumps the main looper until the status moves on.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import DorroRex.AppDatabaseForTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pos.bralato.Globals;
import pos.bralato.Prefs;

/** The local TPV setup's database step on a first install, where the start screen made the database. */
@RunWith(RobolectricTestRunner.class)
public class LocalTpvSetupDatabaseTest {

    @Test
    public void theDatabaseMadeByTheStartScreenPassesTheDatabaseStep() throws Exception {
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        ConfigToSistemActivity setup = Robolectric.buildActivity(ConfigToSistemActivity.class).create().get();
        Globals.configDbStatus = 2;
        setup.dataBaseCreateOrUpdate();
        assertEquals(9, Globals.configDbStatus);
        assertEquals(Globals.db_version, db.getVersion());
    }

    @Test
    public void anOlderDatabaseIsRebuiltAndPassesTheDatabaseStep() throws Exception {
        Activity start = Robolectric.buildActivity(Activity.class).setup().get();
        Globals.loadPreferences(Prefs.get(start));
        SQLiteDatabase db = AppDatabaseForTests.create(start);
        // Lowering the version by one makes the database older than Globals.db_version, which is
        // the case the step has to rebuild.
        db.setVersion(Globals.db_version - 1);
        ConfigToSistemActivity setup = Robolectric.buildActivity(ConfigToSistemActivity.class).create().get();
        Globals.configDbStatus = 2;
        setup.dataBaseCreateOrUpdate();
        // Up to 500 rounds of 10 ms, about five seconds: sleep gives the rebuild time and idle
        // runs what it posted to the main looper; the loop stops as soon as the status leaves -2.
        for (int i = 0; i < 500 && Globals.configDbStatus == -2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(9, Globals.configDbStatus);
        // Reading the version through the same handle shows the rebuild ended on the database the
        // test made.
        assertEquals(Globals.db_version, db.getVersion());
    }
}
