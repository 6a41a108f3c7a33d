/*
 * Holds one process-wide SQLiteDatabase reference in a static volatile field; get() returns null
 * until set() is first called.
 */
package pos.bralato;

import android.database.sqlite.SQLiteDatabase;

/**
 * Locator global de la BD SQLite abierta.
 */
public final class DatabaseProvider {
    private static volatile SQLiteDatabase current;

    private DatabaseProvider() {
    }

    public static SQLiteDatabase get() {
        return current;
    }

    public static void set(SQLiteDatabase database) {
        DatabaseProvider.current = database;
    }
}
