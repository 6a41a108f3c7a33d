/*
 * Creates an in-memory SQLite database and registers it with DatabaseProvider, so app code reads
 * from it. It then runs AsyncCreateDbFromJson with the schema JSON and waits for its callback. The
 * wait alternates short sleeps with idling Robolectric's main looper, so work posted there runs
 * while the test thread waits.
 */
package DorroRex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import pos.bralato.DatabaseProvider;
import sincronizar.generar_bases_datos;

/** Builds the app's local schema the way the app does (generar_bases_datos + AsyncCreateDbFromJson). */
public final class AppDatabaseForTests {
    private AppDatabaseForTests() {
    }

    public static SQLiteDatabase create(Activity activity) throws InterruptedException {
        // A null path gives an in-memory database that is discarded when closed.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        DatabaseProvider.set(db);
        // A one-element array lets the lambda store its result; it stays null until the callback
        // runs.
        final String[] result = new String[1];
        AsyncCreateDbFromJson task = new AsyncCreateDbFromJson();
        // The callback stores ok concatenated with the JSON, so a successful run yields a string
        // starting with "true".
        task.initialice((name, ok, json) -> result[0] = ok + json, db, generar_bases_datos.getJsonArrayDB(),
                activity, true, 31, true);
        task.execute();
        // Up to 500 rounds of 10 ms, about five seconds of sleeping, ending as soon as a result is
        // stored.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(10);
            // Runs whatever has been posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout the failure message reads "null"; otherwise it shows the stored result.
        assertTrue(String.valueOf(result[0]), result[0] != null && result[0].startsWith("true"));
        return db;
    }
}
