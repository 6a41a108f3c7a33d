/*
 * Brings the local extension tables of three components (ImpRouterSchema, TableLocalSyncManager,
 * CloudTableLayoutManager) up to one recorded schema version, and remembers which open database
 * handle has been verified. prepareAtStartup reads the stored version from a version table. If
 * that version is older, it runs the three component migrations and the version write inside one
 * transaction; if it is newer, it refuses; if it matches, it only marks the component caches
 * ready. Either way it then asks each component to confirm readiness. onDatabaseOpened clears the
 * shared static ready state and the component caches whenever a different handle appears, so the
 * next prepareAtStartup checks again.
 */
package pos.bralato.virtuapos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pos.bralato.DiagnosticLog;
import pos.bralato.improuter.ImpRouterSchema;
import pos.bralato.localsync.TableLocalSyncManager;
import pos.bralato.tablelayout.CloudTableLayoutManager;

/**
 * Prepares the local Android extension tables in one explicit startup
 * operation and tracks their installed schema version.
 */
public final class DatabaseSchemaManager {
    private static final String TAG = "DatabaseSchemaManager";
    private static final String VERSION_TABLE = "virtuapos_android_schema_versions";
    private static final String VERSION_COMPONENT = "local_extensions";
    /**
     * Required version: any database whose stored version is lower runs applyUpgrade on the next
     * prepareAtStartup, and 0 stands for "table or row absent".
     */
    private static final int LOCAL_SCHEMA_VERSION = 2;

    /**
     * LOCK serializes every change to the ready state, while the volatile fields let isReady read
     * it without taking the lock.
     */
    private static final Object LOCK = new Object();
    private static volatile boolean ready;
    private static volatile SQLiteDatabase readyDatabase;

    private DatabaseSchemaManager() {}

    public static void onDatabaseOpened(SQLiteDatabase database) {
        synchronized (LOCK) {
            // Reopening the same handle keeps the verified state; any other handle, null included,
            // drops readiness and the component caches.
            if (readyDatabase == database) {
                return;
            }
            ready = false;
            readyDatabase = null;
            invalidateComponentCaches();
        }
    }

    public static boolean isReady(SQLiteDatabase database) {
        // Lock-free check: true only for the exact handle that was verified, and only while it is
        // still open; an exception from isOpen counts as not ready.
        if (ready && readyDatabase == database && database != null) {
            try {
                return database.isOpen();
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    public static void prepareAtStartup(SQLiteDatabase database) {
        // Fast path without the lock; the second isReady inside the lock covers another thread
        // finishing preparation in the meantime.
        if (isReady(database)) {
            return;
        }
        if (database == null || !database.isOpen()) {
            throw new IllegalStateException("La base de datos no esta abierta para preparar el esquema");
        }
        synchronized (LOCK) {
            if (isReady(database)) {
                return;
            }
            int installed = readInstalledVersion(database);
            DiagnosticLog.i(TAG, "LOCAL_SCHEMA_CHECK installed="
                    + installed + " required=" + LOCAL_SCHEMA_VERSION);
            // Example: a fresh database reads 0, so it is upgraded; 2 only marks caches; 3 throws,
            // because this code cannot handle a newer layout.
            if (installed < LOCAL_SCHEMA_VERSION) {
                applyUpgrade(database, installed);
            } else if (installed > LOCAL_SCHEMA_VERSION) {
                throw new IllegalStateException("La version del esquema local es posterior: instalada="
                        + installed + " soportada=" + LOCAL_SCHEMA_VERSION);
            } else {
                markComponentCachesReady(database);
            }
            // Verification runs after both branches, so a component that reports not ready leaves
            // ready false and the caches cleared.
            if (!componentsAreReady(database)) {
                invalidateComponentCaches();
                throw new IllegalStateException("No se pudo preparar el esquema local Android");
            }
            // Readiness is recorded only after verification succeeds, so isReady never sees a
            // handle that failed the checks.
            readyDatabase = database;
            ready = true;
            DiagnosticLog.i(TAG, "LOCAL_SCHEMA_READY version="
                    + LOCAL_SCHEMA_VERSION + " db=" + DiagnosticLog.databaseState(database));
        }
    }

    /**
     * Brackets the migration with DatabaseMaintenance begin/end under one label, e.g.
     * "startup_local_schema_0_to_2", and every exit path, normal or throwing, calls end with that
     * same label.
     */
    private static void applyUpgrade(SQLiteDatabase database, int installed) {
        DatabaseMaintenance.begin("startup_local_schema_" + installed
                + "_to_" + LOCAL_SCHEMA_VERSION);
        boolean transactionOpen = false;
        try {
            database.beginTransaction();
            transactionOpen = true;

            ensureVersionTable(database);
            boolean improuter = ImpRouterSchema.prepareSchemaAtStartup(database);
            boolean localTables = TableLocalSyncManager.prepareSchemaAtStartup(database);
            boolean cloudLayout = CloudTableLayoutManager.prepareSchemaAtStartup(database);
            // A false result from any component throws before setTransactionSuccessful, so the
            // transaction rolls back all three migrations and the version row.
            if (!improuter || !localTables || !cloudLayout) {
                throw new IllegalStateException("Migracion local incompleta: improuter="
                        + improuter + " localTables=" + localTables + " cloudLayout=" + cloudLayout);
            }
            // The version row is written last inside the transaction, so it is committed only
            // together with the component changes.
            writeInstalledVersion(database, LOCAL_SCHEMA_VERSION);
            database.setTransactionSuccessful();
        } catch (Throwable error) {
            // endTransaction is called only if beginTransaction succeeded; if it throws, that
            // error is the one propagated instead of the original.
            if (transactionOpen) {
                try {
                    database.endTransaction();
                } catch (Throwable endError) {
                    invalidateComponentCaches();
                    DatabaseMaintenance.end("startup_local_schema_" + installed
                            + "_to_" + LOCAL_SCHEMA_VERSION);
                    throw endError;
                }
            }
            invalidateComponentCaches();
            DatabaseMaintenance.end("startup_local_schema_" + installed
                    + "_to_" + LOCAL_SCHEMA_VERSION);
            throw error;
        }
        // The commit happens here; a failure at commit still clears the caches and ends
        // maintenance before rethrowing.
        try {
            database.endTransaction();
        } catch (Throwable error) {
            invalidateComponentCaches();
            DatabaseMaintenance.end("startup_local_schema_" + installed
                    + "_to_" + LOCAL_SCHEMA_VERSION);
            throw error;
        }
        DatabaseMaintenance.end("startup_local_schema_" + installed
                + "_to_" + LOCAL_SCHEMA_VERSION);
    }

    /**
     * Returns 0 when the version table or the component's row is missing, so a database that never
     * had the extensions is treated as fully out of date.
     */
    private static int readInstalledVersion(SQLiteDatabase database) {
        if (!tableExists(database, VERSION_TABLE)) {
            return 0;
        }
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT version FROM " + VERSION_TABLE + " WHERE component = ? LIMIT 1",
                    new String[]{VERSION_COMPONENT});
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Looks the name up in sqlite_master, so views or indexes with the same name do not count.
     */
    private static boolean tableExists(SQLiteDatabase database, String tableName) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ? LIMIT 1",
                    new String[]{tableName});
            return cursor.moveToFirst();
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * component is the primary key, so each component has exactly one row, which
     * writeInstalledVersion overwrites.
     */
    private static void ensureVersionTable(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE
                + " (component TEXT PRIMARY KEY,"
                + " version INTEGER NOT NULL DEFAULT 0,"
                + " updated_at INTEGER NOT NULL DEFAULT 0)");
    }

    /**
     * CONFLICT_REPLACE replaces an existing row for the component; insertWithOnConflict returns -1
     * on failure, which is turned into an exception so the transaction rolls back.
     */
    private static void writeInstalledVersion(SQLiteDatabase database, int version) {
        ContentValues values = new ContentValues();
        values.put("component", VERSION_COMPONENT);
        values.put("version", version);
        values.put("updated_at", System.currentTimeMillis());
        long id = database.insertWithOnConflict(VERSION_TABLE, null,
                values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            throw new IllegalStateException("No se pudo guardar la version del esquema local");
        }
    }

    /**
     * Short-circuit order: later components are not asked once one reports not ready.
     */
    private static boolean componentsAreReady(SQLiteDatabase database) {
        return ImpRouterSchema.isSchemaReadyFor(database)
                && TableLocalSyncManager.isSchemaReadyFor(database)
                && CloudTableLayoutManager.isSchemaReadyFor(database);
    }

    /**
     * Used only when the stored version already matches, instead of running the migrations.
     */
    private static void markComponentCachesReady(SQLiteDatabase database) {
        ImpRouterSchema.markSchemaReady(database);
        TableLocalSyncManager.markSchemaReady(database);
        CloudTableLayoutManager.markSchemaReady(database);
    }

    private static void invalidateComponentCaches() {
        ImpRouterSchema.invalidateSchemaReady();
        TableLocalSyncManager.invalidateSchemaReady();
        CloudTableLayoutManager.invalidateSchemaReady();
    }

    private static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

}
