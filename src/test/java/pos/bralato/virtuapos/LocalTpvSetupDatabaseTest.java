package pos.bralato.virtuapos;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import DorroRex.AppDatabaseForTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pos.bralato.Globals;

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
}
