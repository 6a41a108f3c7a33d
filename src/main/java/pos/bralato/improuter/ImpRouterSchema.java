/*
 * Creates and upgrades the improuter_* SQLite tables for printers, document and order formats,
 * cash drawers, send templates, actions, operations, table print rules and the print job queue,
 * and remembers which database handle has already been prepared. ensureTables runs every CREATE
 * TABLE IF NOT EXISTS, missing-column ALTER and index statement under one lock, then records the
 * handle. isSchemaReady treats only that exact handle, while open, as prepared. markSchemaReady
 * and invalidateSchemaReady set or clear this record directly, so the next ensureTables call
 * either skips all statements or runs them all again.
 */
package pos.bralato.improuter;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

import pos.bralato.AppLog;
import pos.bralato.virtuapos.DatabaseMaintenance;

public final class ImpRouterSchema {
    private static final String TAG = "ImpRouterSchema";
    /**
     * Serializes schema creation with the updates to schemaReady and schemaDatabase, so two
     * threads never run the statements at the same time.
     */
    private static final Object SCHEMA_LOCK = new Object();
    /**
     * Read together with schemaDatabase, also outside the lock in isSchemaReady; volatile lets
     * that unlocked read see values written by another thread.
     */
    private static volatile boolean schemaReady = false;
    private static volatile SQLiteDatabase schemaDatabase = null;

    private ImpRouterSchema() {
    }

    /**
     * Returns false when database is null, when any statement failed (ensureTables logs the
     * exception and leaves schemaReady false), or when the handle is already closed.
     */
    public static boolean prepareSchemaAtStartup(SQLiteDatabase database) {
        ensureTables(database);
        return isSchemaReady(database);
    }

    /**
     * True only for the same object last prepared or marked, and only while isOpen() holds.
     */
    public static boolean isSchemaReadyFor(SQLiteDatabase database) {
        return isSchemaReady(database);
    }

    /**
     * Records readiness without running any statement, so a later ensureTables on this handle
     * returns at once; passing null leaves the schema marked not ready.
     */
    public static void markSchemaReady(SQLiteDatabase database) {
        synchronized (SCHEMA_LOCK) {
            schemaDatabase = database;
            schemaReady = database != null;
        }
    }

    /**
     * After this, the next ensureTables reruns every statement, which is harmless because tables
     * and indexes use IF NOT EXISTS and columns are checked before being added.
     */
    public static void invalidateSchemaReady() {
        synchronized (SCHEMA_LOCK) {
            schemaReady = false;
            schemaDatabase = null;
        }
    }

    public static void ensureTables(SQLiteDatabase database) {
        // Unlocked fast path for the common case where the schema was already prepared for this
        // open handle.
        if (database == null || isSchemaReady(database)) {
            return;
        }
        synchronized (SCHEMA_LOCK) {
            // Checked again under the lock because another thread may have finished preparing
            // while this one waited.
            if (isSchemaReady(database)) {
                return;
            }
            // Paired with DatabaseMaintenance.end in the finally block under the same key, so end
            // runs even when a statement throws.
            DatabaseMaintenance.begin("improuter_schema");
            try {
                // CREATE TABLE IF NOT EXISTS leaves an existing older table untouched, which is
                // why the ensureColumn calls follow; on a freshly created table separator_enabled
                // and separator_plu already exist, so those two calls do nothing.
                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_config_state ("
                        + "id INTEGER PRIMARY KEY,"
                        + "improuter_version TEXT DEFAULT '',"
                        + "active INTEGER DEFAULT 1,"
                        + "changed INTEGER DEFAULT 0,"
                        + "config_template_id INTEGER DEFAULT 0,"
                        + "config_template_name TEXT DEFAULT '',"
                        + "config_template_is_default INTEGER DEFAULT 0,"
                        + "print_orders_enabled_default INTEGER DEFAULT 0,"
                        + "printer_timeout_ms INTEGER DEFAULT 5000,"
                        + "printer_max_retries INTEGER DEFAULT 3,"
                        + "separator_enabled INTEGER DEFAULT 1,"
                        + "separator_plu TEXT DEFAULT '999',"
                        + "synced_at TEXT DEFAULT ''"
                        + ")");
                ensureColumn(database, "improuter_config_state", "separator_enabled", "INTEGER DEFAULT 1");
                ensureColumn(database, "improuter_config_state", "separator_plu", "TEXT DEFAULT '999'");
                // Columns from here on exist only through ALTER; for example, on a table without
                // mode, the column is added and existing rows read its default ''.
                ensureColumn(database, "improuter_config_state", "mode", "TEXT DEFAULT ''");
                ensureColumn(database, "improuter_config_state", "revision", "TEXT DEFAULT ''");
                ensureColumn(database, "improuter_config_state", "cap_command_routing", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_config_state", "cap_document_printing", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_config_state", "cap_proformas", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_config_state", "cap_totals", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_config_state", "default_printer_id", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_config_state", "default_printer_key", "TEXT DEFAULT ''");
                ensureColumn(database, "improuter_config_state", "default_document_format_key", "TEXT DEFAULT ''");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_printers ("
                        + "id INTEGER PRIMARY KEY,"
                        + "name TEXT DEFAULT '',"
                        + "ip TEXT DEFAULT '',"
                        + "port INTEGER DEFAULT 9100,"
                        + "letrap_columns INTEGER DEFAULT 42,"
                        + "letrag_columns INTEGER DEFAULT 32,"
                        + "letrapw_columns INTEGER DEFAULT 21,"
                        + "letragw_columns INTEGER DEFAULT 16,"
                        + "backup_printer_id INTEGER DEFAULT 0,"
                        + "is_check_status_before_print INTEGER DEFAULT 1"
                        + ")");
                ensureColumn(database, "improuter_printers", "letrap_columns", "INTEGER DEFAULT 42");
                ensureColumn(database, "improuter_printers", "letrag_columns", "INTEGER DEFAULT 32");
                ensureColumn(database, "improuter_printers", "letrapw_columns", "INTEGER DEFAULT 21");
                ensureColumn(database, "improuter_printers", "letragw_columns", "INTEGER DEFAULT 16");
                // is_totals, source, printer_key and the format columns are absent from the CREATE
                // statement above, so ALTER is the only place they are added.
                ensureColumn(database, "improuter_printers", "is_totals", "INTEGER DEFAULT 1");
                ensureColumn(database, "improuter_printers", "backup_printer_id", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_printers", "is_check_status_before_print", "INTEGER DEFAULT 1");
                ensureColumn(database, "improuter_printers", "source", "TEXT DEFAULT ''");
                ensureColumn(database, "improuter_printers", "printer_key", "TEXT DEFAULT ''");
                ensureColumn(database, "improuter_printers", "ticketformat_id", "INTEGER DEFAULT 0");
                ensureColumn(database, "improuter_printers", "document_format_key", "TEXT DEFAULT ''");
                ensureColumn(database, "improuter_printers", "document_format_source", "TEXT DEFAULT ''");

                // This table and the ones up to the send operations have no ensureColumn calls, so
                // their columns come only from the CREATE statement when the table does not yet
                // exist.
                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_document_formats ("
                        + "format_key TEXT PRIMARY KEY,"
                        + "id INTEGER DEFAULT 0,"
                        + "name TEXT DEFAULT '',"
                        + "tickettext_id INTEGER DEFAULT 0,"
                        + "tickettext_name TEXT DEFAULT '',"
                        + "tickettext_source TEXT DEFAULT '',"
                        + "format_json TEXT DEFAULT ''"
                        + ")");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_cash_drawers ("
                        + "id INTEGER PRIMARY KEY,"
                        + "printer_id INTEGER DEFAULT 0,"
                        + "name TEXT DEFAULT '',"
                        + "main_drawer_command TEXT DEFAULT '',"
                        + "secondary_drawer_command TEXT DEFAULT ''"
                        + ")");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_order_formats ("
                        + "id INTEGER PRIMARY KEY,"
                        + "name TEXT DEFAULT '',"
                        + "title TEXT DEFAULT '',"
                        + "body TEXT DEFAULT '',"
                        + "footer TEXT DEFAULT '',"
                        + "additives_title TEXT DEFAULT '',"
                        + "additives_body TEXT DEFAULT '',"
                        + "additives_footer TEXT DEFAULT ''"
                        + ")");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_send_templates ("
                        + "id INTEGER PRIMARY KEY,"
                        + "name TEXT DEFAULT '',"
                        + "is_no_print INTEGER DEFAULT 0"
                        + ")");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_send_actions ("
                        + "id INTEGER PRIMARY KEY,"
                        + "send_template_id INTEGER DEFAULT 0,"
                        + "printer_id INTEGER DEFAULT 0,"
                        + "order_format_id INTEGER DEFAULT 0"
                        + ")");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_send_operations ("
                        + "id INTEGER PRIMARY KEY,"
                        + "pos_id INTEGER DEFAULT 0,"
                        + "from_table_number INTEGER DEFAULT 0,"
                        + "to_table_number INTEGER DEFAULT 0,"
                        + "plu TEXT DEFAULT '',"
                        + "category TEXT DEFAULT '',"
                        + "send_template_id INTEGER DEFAULT 0"
                        + ")");

                database.execSQL("CREATE TABLE IF NOT EXISTS improuter_table_document_print_rules ("
                        + "id INTEGER PRIMARY KEY,"
                        + "from_table_number INTEGER DEFAULT 0,"
                        + "to_table_number INTEGER DEFAULT 0,"
                        + "totals_printer_id INTEGER DEFAULT 0,"
                        + "proforma_printer_id INTEGER DEFAULT 0"
                        + ")");

                // Indexes use IF NOT EXISTS so rerunning the whole method after
                // invalidateSchemaReady does not fail.
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_improuter_table_document_rules_table ON improuter_table_document_print_rules("
                        + "from_table_number, to_table_number"
                        + ")");
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_improuter_send_operations_table ON improuter_send_operations("
                        + "pos_id, from_table_number, to_table_number"
                        + ")");
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_improuter_send_operations_plu ON improuter_send_operations(plu)");
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_improuter_send_operations_category ON improuter_send_operations(category)");
                // Covers send_template_id and then id, so the rows of one template can be read in
                // id order from the index.
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_improuter_send_actions_template ON improuter_send_actions(send_template_id, id)");

                // Queue tables must exist before the ALTER check below, and the
                // delivery_batch_uuid column must exist before its index, otherwise CREATE INDEX
                // fails.
                ensureQueueTables(database);
                ensureColumn(database, "improuter_print_jobs", "delivery_batch_uuid", "TEXT DEFAULT ''");
                database.execSQL("CREATE INDEX IF NOT EXISTS idx_improuter_print_jobs_delivery_batch ON improuter_print_jobs(delivery_batch_uuid)");
                // Readiness is recorded only after every statement above succeeded, and still
                // inside the lock.
                schemaDatabase = database;
                schemaReady = true;
                AppLog.d(TAG, "IMPROUTER_SCHEMA_READY");
            } catch (Exception e) {
                // The exception is logged and not rethrown; schemaReady stays false, so a later
                // call tries all statements again.
                AppLog.e(TAG, "Cannot ensure IMPROUTER tables", e);
            } finally {
                DatabaseMaintenance.end("improuter_schema");
            }
        }
    }

    /**
     * Compares handles by identity, so a different or reopened SQLiteDatabase object is treated as
     * not prepared; an exception from isOpen() counts as not ready.
     */
    private static boolean isSchemaReady(SQLiteDatabase database) {
        try {
            return schemaReady
                    && schemaDatabase == database
                    && database.isOpen();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void ensureColumn(SQLiteDatabase database, String table, String column, String definition) {
        if (columnExists(database, table, column)) {
            return;
        }
        try {
            database.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        } catch (SQLException error) {
            // Locale.ROOT keeps the lowercase conversion independent of the device language, and a
            // null message becomes empty so it is rethrown.
            String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
            if (!message.contains("duplicate column")) {
                throw error;
            }
        }
    }

    private static boolean columnExists(SQLiteDatabase database, String table, String column) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                // Matched case-insensitively, as SQLite treats column names; a negative nameIndex
                // makes every row a non-match.
                if (nameIndex >= 0 && column.equalsIgnoreCase(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } catch (SQLException error) {
            throw error;
        } finally {
            // Closed here on every path, including the early return true from inside the loop.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Jobs and blocks get AUTOINCREMENT ids, unique text guids and a status that defaults to
     * 'pending'; blocks refer to their job by job_guid text, with no foreign key declared.
     */
    private static void ensureQueueTables(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS improuter_print_jobs ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "job_guid TEXT UNIQUE,"
                + "source TEXT DEFAULT '',"
                + "sale_guid TEXT DEFAULT '',"
                + "delivery_batch_uuid TEXT DEFAULT '',"
                + "table_number INTEGER DEFAULT 0,"
                + "table_subtype INTEGER DEFAULT 0,"
                + "status TEXT DEFAULT 'pending',"
                + "created_at TEXT DEFAULT '',"
                + "updated_at TEXT DEFAULT '',"
                + "printed_at TEXT DEFAULT ''"
                + ")");
        database.execSQL("CREATE TABLE IF NOT EXISTS improuter_print_blocks ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "job_guid TEXT DEFAULT '',"
                + "block_guid TEXT UNIQUE,"
                + "segment_index INTEGER DEFAULT 0,"
                + "first_original_position INTEGER DEFAULT 0,"
                + "send_template_id INTEGER DEFAULT 0,"
                + "send_action_id INTEGER DEFAULT 0,"
                + "printer_id INTEGER DEFAULT 0,"
                + "printer_name TEXT DEFAULT '',"
                + "printer_ip TEXT DEFAULT '',"
                + "printer_port INTEGER DEFAULT 9100,"
                + "order_format_id INTEGER DEFAULT 0,"
                + "status TEXT DEFAULT 'pending',"
                + "attempts INTEGER DEFAULT 0,"
                + "max_retries INTEGER DEFAULT 0,"
                + "last_error TEXT DEFAULT '',"
                + "rendered_text TEXT DEFAULT '',"
                + "created_at TEXT DEFAULT '',"
                + "updated_at TEXT DEFAULT ''"
                + ")");
    }
}
