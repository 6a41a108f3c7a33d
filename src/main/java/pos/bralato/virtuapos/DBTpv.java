/*
 * Opens the app's tpv.sqlite database and keeps one connection shared through DatabaseProvider.
 * getDataBase returns that shared connection when it is open; otherwise it makes sure the file
 * exists through createDataBase, opens it directly in read-write mode, turns on write-ahead
 * logging where available, registers the connection and hands it to DatabaseSchemaManager. The
 * helper's onCreate and onUpgrade are empty, so table setup rests on the schema manager, and close
 * does nothing so the shared connection stays open.
 */
package pos.bralato.virtuapos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;

public class DBTpv extends SQLiteOpenHelper {

    private static String TAG = "DBTPV";
    private static String DB_NAME = "tpv.sqlite";
    private final Context ctx;
    /**
     * Static, so it records whether the file existed at the last createDataBase call made by any
     * instance.
     */
    private static boolean database_existe_ok = false;
    /**
     * Static lock shared by all instances, so two threads cannot both find no shared connection
     * and open two.
     */
    private static final Object DATABASE_LOCK = new Object();
    private static int DATABASE_VERSION = 1;

    public DBTpv(Context context){
        super(context, DB_NAME, null, DATABASE_VERSION);
        this.ctx = context;
    }

    /**
     * The folder where the helper creates the file, also used for the direct open below.
     */
    private String getDbPath() {
        return ctx.getDatabasePath(DB_NAME).getParent() + "/";
    }

    public void createDataBase() throws IOException {
        // When no openable file exists, getReadableDatabase lets SQLiteOpenHelper create it; with
        // onCreate empty the new file has no tables.
        boolean dbExist = checkDataBase();
        if (!dbExist) {
            database_existe_ok = false;
            this.getReadableDatabase();
        } else {
            database_existe_ok = true;
        }

    }

    /**
     * A file exists and opens read-write only if openDatabase succeeds; the test connection is
     * closed at once.
     */
    private boolean checkDataBase() {
        SQLiteDatabase checkDB = null;
        try {
            checkDB = SQLiteDatabase.openDatabase(getDbPath() + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            // A failure is logged only when the file is present, since a missing file is the
            // normal first-run case.
            if (ctx.getDatabasePath(DB_NAME).exists()) {
                DiagnosticLog.w(TAG, "No se pudo comprobar la base de datos existente path="
                        + getDbPath() + DB_NAME, e);
            }
        }
        if (checkDB != null) {
            checkDB.close();
        }
        return checkDB != null;
    }

    public boolean DataBaseExiteOk() {
        return database_existe_ok;
    }

    public SQLiteDatabase getDataBase() {
        synchronized (DATABASE_LOCK) {
            try {
                // Errors from the shared-connection check are ignored, and the code falls through
                // to open a new connection.
                if (DatabaseProvider.get() != null && DatabaseProvider.get().isOpen()) {
                    DiagnosticLog.i(TAG, "DB_OPEN reuse shared " + DiagnosticLog.databaseState(DatabaseProvider.get()));
                    return DatabaseProvider.get();
                }
            } catch (Exception ignored) {
            }

            try {
                createDataBase();
            } catch (IOException e) {
                throw new Error("Ha sido imposible crear la Base de Datos");
            }

            String path = getDbPath() + DB_NAME;
            DiagnosticLog.i(TAG, "DB_OPEN requested path=" + path);
            try {
                SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                try {
                    boolean walEnabled = db.enableWriteAheadLogging();
                    DiagnosticLog.i(TAG, "DB_WAL enabled=" + walEnabled);
                } catch (Exception e) {
                    DiagnosticLog.w(TAG, "DB_WAL unavailable", e);
                }
                DiagnosticLog.i(TAG, "DB_OPEN success " + DiagnosticLog.databaseState(db));
                // Registered before the schema manager runs, so later getDataBase calls reuse this
                // connection.
                DatabaseProvider.set(db);
                DatabaseSchemaManager.onDatabaseOpened(db);
                return db;
            } catch (RuntimeException e) {
                DiagnosticLog.e(TAG, "DB_OPEN failed path=" + path, e);
                throw e;
            }
        }
    }

    @Override
    public void close() {
        // No-op: la conexión compartida no se cierra desde aquí.
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
