/*
 * Guards legacy write paths against tables whose key appears in hybrid_cas_managed. Each check
 * first looks that table up in sqlite_master, so a database that never created it counts as having
 * nothing managed instead of failing the query. The require methods turn a positive check into an
 * IllegalStateException, and hasPendingCloud joins the markers with local_table_statuses.
 */
package pos.bralato.localsync;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Bloquea las escrituras legacy sobre mesas gestionadas por CAS híbrido. */
public final class HybridWriteFence {
    private HybridWriteFence() {}
    /**
     * A null database reports unmanaged, so requireLegacyWritable lets the write through in that
     * case.
     */
    public static boolean managed(SQLiteDatabase database, String tableKey) {
        if (database == null) return false;
        try (Cursor table = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='hybrid_cas_managed'", null)) {
            if (!table.moveToFirst()) return false;
        }
        try (Cursor marker = database.rawQuery("SELECT 1 FROM hybrid_cas_managed WHERE table_key=?", new String[]{tableKey})) {
            return marker.moveToFirst();
        }
    }
    /**
     * Uses the same existence guard as managed, but any marker row at all counts as managed.
     */
    public static boolean anyManaged(SQLiteDatabase database) {
        if (database == null) return false;
        try (Cursor table = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='hybrid_cas_managed'", null)) {
            if (!table.moveToFirst()) return false;
        }
        try (Cursor marker = database.rawQuery("SELECT 1 FROM hybrid_cas_managed LIMIT 1", null)) {
            return marker.moveToFirst();
        }
    }

    /** Falla si alguna mesa está gestionada por CAS híbrido. */
    public static void requireLegacyScopeWritable(SQLiteDatabase database) {
        if (anyManaged(database)) throw new IllegalStateException("hybrid_scope_reset_requires_review");
    }

    /** Indica si alguna mesa gestionada tiene cambios sin sincronizar con la nube. */
    public static boolean hasPendingCloud(SQLiteDatabase database) {
        // Pending means a managed key whose status row has cloud_synced=0; a managed key with no
        // status row is not counted, because the join drops it.
        if (!anyManaged(database)) return false;
        try (Cursor pending = database.rawQuery(
                "SELECT 1 FROM hybrid_cas_managed m JOIN local_table_statuses s ON s.table_key=m.table_key WHERE s.cloud_synced=0 LIMIT 1",
                null)) {
            return pending.moveToFirst();
        }
    }

    public static void requireLegacyWritable(SQLiteDatabase database, String tableKey) {
        if (managed(database, tableKey)) throw new IllegalStateException("hybrid_scope_requires_cas");
    }
}
