/*
 * Copies the printing configuration held in nine SQLite tables to a versioned JSON object and
 * writes such an object back. Export reads every table in one transaction and turns each row into
 * a JSON object keyed by column name. Restore checks the whole object against the live table
 * columns, empties all nine tables, reinserts the rows and runs a caller's settings commit, all in
 * one transaction. Both paths hold the lock from ImpRouterManager.printLock() throughout and get
 * the database through database(), which also ensures the tables exist.
 */
package pos.bralato.improuter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.DatabaseProvider;

public final class PrintingConfigSnapshot {
    /**
     * Fixed set and order of tables for export and restore; only these names are pasted into SQL
     * strings, and validate requires the JSON to hold exactly this many table keys.
     */
    private static final String[] TABLES = {
            "improuter_config_state", "improuter_printers", "improuter_document_formats", "improuter_cash_drawers",
            "improuter_order_formats", "improuter_send_templates", "improuter_send_actions",
            "improuter_send_operations", "improuter_table_document_print_rules"
    };

    /**
     * Callback that restore runs inside its open transaction after the rows are written; throwing
     * from it rolls those writes back.
     */
    public interface CommitSettings {
        void commit() throws Exception;
    }

    private PrintingConfigSnapshot() {
    }

    public static JSONObject exportConfig() throws Exception {
        SQLiteDatabase db = database();
        synchronized (ImpRouterManager.printLock()) {
            db.beginTransactionNonExclusive();
            try {
                JSONObject tables = new JSONObject();
                for (String table : TABLES) {
                    JSONArray rows = new JSONArray();
                    try (Cursor cursor = db.rawQuery("SELECT * FROM " + table, null)) {
                        while (cursor.moveToNext()) {
                            JSONObject row = new JSONObject();
                            for (int index = 0; index < cursor.getColumnCount(); index++) {
                                // Each cell keeps its SQLite storage type: INTEGER becomes a JSON
                                // long, REAL a double, TEXT a string and NULL JSONObject.NULL; a
                                // BLOB cell aborts the whole export because the JSON form has no
                                // binary type.
                                switch (cursor.getType(index)) {
                                    case Cursor.FIELD_TYPE_NULL:
                                        row.put(cursor.getColumnName(index), JSONObject.NULL);
                                        break;
                                    case Cursor.FIELD_TYPE_INTEGER:
                                        row.put(cursor.getColumnName(index), cursor.getLong(index));
                                        break;
                                    case Cursor.FIELD_TYPE_FLOAT:
                                        row.put(cursor.getColumnName(index), cursor.getDouble(index));
                                        break;
                                    case Cursor.FIELD_TYPE_STRING:
                                        row.put(cursor.getColumnName(index), cursor.getString(index));
                                        break;
                                    default:
                                        throw new IOException("Unsupported printing configuration value");
                                }
                            }
                            rows.put(row);
                        }
                    }
                    tables.put(table, rows);
                }
                db.setTransactionSuccessful();
                // Result shape: {"schema":1,"tables":{"improuter_printers":[{...}],...}}, with an
                // empty array for an empty table.
                return new JSONObject().put("schema", 1).put("tables", tables);
            } finally {
                db.endTransaction();
            }
        }
    }

    public static void restore(JSONObject config, CommitSettings commit) throws Exception {
        // A null config changes no tables and only runs the settings commit, outside any
        // transaction and without the print lock.
        if (config == null) {
            commit.commit();
            return;
        }
        SQLiteDatabase db = database();
        synchronized (ImpRouterManager.printLock()) {
            db.beginTransaction();
            try {
                // Validation runs before any delete, so a malformed config throws while the tables
                // are still untouched.
                JSONObject tables = validate(db, config);
                // Every table is emptied before any row is inserted, so the result holds exactly
                // the snapshot's rows.
                for (String table : TABLES) {
                    db.delete(table, null, null);
                }
                for (String table : TABLES) {
                    JSONArray rows = tables.getJSONArray(table);
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject row = rows.getJSONObject(index);
                        ContentValues values = new ContentValues();
                        Iterator<String> keys = row.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            Object value = row.get(key);
                            if (value == JSONObject.NULL) {
                                values.putNull(key);
                            } else if (value instanceof Number) {
                                // A value like 2.5 arrives from org.json as Double and is stored
                                // as REAL; 3 arrives as an integral Number and is stored as
                                // INTEGER through longValue. validate has already limited values
                                // to NULL, String or Number, so the String cast below holds.
                                if (value instanceof Double || value instanceof Float) {
                                    values.put(key, ((Number) value).doubleValue());
                                } else {
                                    values.put(key, ((Number) value).longValue());
                                }
                            } else {
                                values.put(key, (String) value);
                            }
                        }
                        db.insertOrThrow(table, null, values);
                    }
                }
                // The settings commit runs before setTransactionSuccessful: if it or any
                // insertOrThrow throws, endTransaction rolls back every delete and insert.
                commit.commit();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private static JSONObject validate(SQLiteDatabase db, JSONObject config) throws Exception {
        if (config.getInt("schema") != 1) {
            throw new IOException("Unsupported printing configuration schema");
        }
        JSONObject tables = config.getJSONObject("tables");
        if (tables.length() != TABLES.length) {
            throw new IOException("Incomplete printing configuration");
        }
        for (String table : TABLES) {
            JSONArray rows = tables.getJSONArray(table);
            Set<String> columns = new HashSet<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            }
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.getJSONObject(index);
                if (row.length() == 0) {
                    throw new IOException("Empty printing configuration row");
                }
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = row.get(key);
                    if (!columns.contains(key)
                            || (value != JSONObject.NULL
                            && !(value instanceof String)
                            && !(value instanceof Number))) {
                        throw new IOException("Incompatible printing configuration column");
                    }
                }
            }
        }
        return tables;
    }

    /**
     * Throws IOException when the shared database is missing or closed, and calls
     * ImpRouterSchema.ensureTables on every use.
     */
    private static SQLiteDatabase database() throws IOException {
        SQLiteDatabase database = DatabaseProvider.get();
        if (database == null || !database.isOpen()) {
            throw new IOException("Configuration database unavailable");
        }
        ImpRouterSchema.ensureTables(database);
        return database;
    }
}
