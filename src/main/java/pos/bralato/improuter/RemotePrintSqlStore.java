/*
 * Keeps ledger entries in one SQLite table keyed by job UUID, creating it on construction. Each
 * state change is a conditional UPDATE that moves a row only from its expected state, and every
 * write stamps updated_tms with the current time.
 */
package pos.bralato.improuter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import pos.bralato.DatabaseProvider;

final class RemotePrintSqlStore implements RemotePrintLedger.Store {

    private static final String TABLE = "local_document_print_receipts";

    private final SQLiteDatabase db;

    RemotePrintSqlStore() {
        db = DatabaseProvider.get();
        if (db == null || !db.isOpen()) throw new IllegalStateException("terminal_not_ready");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " "
            + "(job_uuid TEXT PRIMARY KEY, fingerprint TEXT NOT NULL, state TEXT NOT NULL, "
            + "error TEXT NOT NULL DEFAULT '', updated_tms INTEGER NOT NULL)");
    }

    @Override
    public RemotePrintLedger.Entry register(String id, String fingerprint) {
        ContentValues values = new ContentValues();
        values.put("job_uuid", id);
        values.put("fingerprint", fingerprint);
        values.put("state", RemotePrintLedger.QUEUED);
        values.put("updated_tms", System.currentTimeMillis());
        // CONFLICT_IGNORE leaves an existing row untouched, so a repeated job id returns its
        // stored fingerprint and state instead of being reset to queued.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        RemotePrintLedger.Entry entry = read(id);
        if (entry == null) throw new IllegalStateException("terminal_not_ready");
        return entry;
    }

    @Override
    public boolean claim(String id, String fingerprint) {
        ContentValues values = new ContentValues();
        values.put("state", RemotePrintLedger.DISPATCHING);
        values.put("updated_tms", System.currentTimeMillis());
        // Matching id, fingerprint and queued state in one UPDATE lets only the caller that
        // changes the row win the claim.
        return db.update(TABLE, values, "job_uuid=? AND fingerprint=? AND state=?",
            new String[]{id, fingerprint, RemotePrintLedger.QUEUED}) == 1;
    }

    @Override
    public void finish(String id, boolean accepted, String error) {
        ContentValues values = new ContentValues();
        values.put("state", accepted ? RemotePrintLedger.ACCEPTED : RemotePrintLedger.FAILED);
        values.put("error", error);
        values.put("updated_tms", System.currentTimeMillis());
        // Only a row still dispatching is finished, so an accepted or failed job keeps its first
        // outcome.
        db.update(TABLE, values, "job_uuid=? AND state=?", new String[]{id, RemotePrintLedger.DISPATCHING});
    }

    @Override
    public RemotePrintLedger.Entry read(String id) {
        try (Cursor cursor = db.rawQuery(
            "SELECT fingerprint,state,error FROM " + TABLE + " WHERE job_uuid=?",
            new String[]{id})) {
            return cursor.moveToFirst()
                ? new RemotePrintLedger.Entry(cursor.getString(0), cursor.getString(1), cursor.getString(2))
                : null;
        }
    }
}
