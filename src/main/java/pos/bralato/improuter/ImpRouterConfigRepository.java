/*
 * Loads the IMPROUTER printing configuration from SQLite into one ImpRouterConfig, and records
 * print jobs and their blocks along with their progress. loadConfig makes sure the tables exist,
 * reads the state row, then fills each config list from its own table through a private reader.
 * Each reader catches its own exception, so a failing table leaves its list empty or partial while
 * the other tables still load. Printing goes through createJob, then createBlock for each block
 * under that job guid, then markBlockPrinted or markBlockError for each block, and finally
 * markJobFinished. Status updates never touch a row already marked 'cancelled'. Every method gets
 * the database from DatabaseProvider and returns "", false or an inactive config when it is null
 * or a query throws.
 */
package pos.bralato.improuter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import belriNix.DateFormats;

import java.util.List;
import java.util.UUID;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;

/**
 * Holds no state of its own: every public method fetches the database again, so one instance can
 * serve any number of calls.
 */
final class ImpRouterConfigRepository {
    private static final String TAG = "ImpRouterConfigRepo";

	/**
	 * Builds a new config on each call, so nothing carries over from an earlier load. The readers
	 * append to the config's lists and only read the database. With no database, the config comes
	 * back inactive and no list is filled.
	 */
	ImpRouterConfig loadConfig() {
        SQLiteDatabase db = DatabaseProvider.get();
        ImpRouterConfig config = new ImpRouterConfig();
        if (db == null) {
            AppLog.d(TAG, "IMPROUTER config skip: db is null");
            config.active = false;
            return config;
        }

        // Runs before any SELECT so that every reader below queries the schema this call sets up.
        ImpRouterSchema.ensureTables(db);
        readState(db, config);
        readPrinters(db, config);
        readDocumentFormats(db, config);
        readCashDrawers(db, config);
        readOrderFormats(db, config);
        readSendTemplates(db, config);
        readSendActions(db, config);
        readSendOperations(db, config);
        readTableDocumentPrintRules(db, config);
        return config;
    }

	/**
	 * Reads only the improuter_config_state row; with no db the config comes back inactive.
	 */
	ImpRouterConfig loadState(SQLiteDatabase db) {
        ImpRouterConfig config = new ImpRouterConfig();
        if (db == null) {
            config.active = false;
            return config;
        }
        ImpRouterSchema.ensureTables(db);
        readState(db, config);
        return config;
    }

	/**
	 * Finds the category of an article in familias, where an article row has id_articulo != 0 and
	 * its category is the parent row (id_articulo = 0) reached through id_padre. Example: itemId
	 * 12 matches a row with id_padre 3, and the row with id_familia 3 and id_articulo 0 supplies
	 * the returned name. Returns "" when there is no database, no match, only a blank name, or an
	 * exception.
	 */
	String resolveCategoryName(int itemId, String plu) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) {
            return "";
        }
        Cursor cursor = null;
        try {
            // An itemId of 0 or less skips the id lookup and goes straight to the PLU lookup.
            if (itemId > 0) {
                cursor = db.rawQuery(
                        "SELECT parent.nombre AS category "
                                + "FROM familias item "
                                + "LEFT JOIN familias parent ON parent.id_familia = item.id_padre AND parent.id_articulo = 0 "
                                + "WHERE item.id_articulo = ? AND item.id_articulo <> 0 LIMIT 1",
                        new String[]{String.valueOf(itemId)});
                // The LEFT JOIN yields a NULL name when the parent row is missing, and getString
                // turns that into "". That counts as not found and falls through to the PLU query.
                if (cursor != null && cursor.moveToFirst()) {
                    String category = getString(cursor, "category", "");
                    if (!category.trim().equals("")) {
                        return category.trim();
                    }
                }
                // The first cursor is closed and cleared here because the variable is reused for
                // the second query, and the finally block closes only the cursor it finally holds.
                close(cursor);
                cursor = null;
            }

            // No category found by item id: fall back to a lookup by PLU
            String normalizedPlu = plu == null ? "" : plu.trim();
            // A null or blank PLU ends the search. The cursor is null at this point, so the
            // finally block has nothing to close.
            if (normalizedPlu.equals("")) {
                return "";
            }

            cursor = db.rawQuery(
                    "SELECT parent.nombre AS category "
                            + "FROM familias item "
                            + "LEFT JOIN familias parent ON parent.id_familia = item.id_padre AND parent.id_articulo = 0 "
                            + "WHERE item.plu = ? AND item.id_articulo <> 0 LIMIT 1",
                    new String[]{normalizedPlu});
            if (cursor != null && cursor.moveToFirst()) {
                // The name may still be "" when the matched article has no parent category.
                return getString(cursor, "category", "").trim();
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot resolve IMPROUTER category itemId=" + itemId + " plu=" + plu, ex);
        } finally {
            close(cursor);
        }
        // Reached when the PLU query finds no row or either query throws.
        return "";
    }

	/**
	 * Creates the job with no delivery batch, so hasJobForDeliveryBatch never finds it.
	 */
	String createJob(String source, List<ImpRouterPrintBlock> blocks) {
        return createJob(source, blocks, "");
    }

	/**
	 * Inserts one 'pending' row in improuter_print_jobs and returns its new guid. The sale guid
	 * and table data come from the first line of the first block. Returns "" when there is no
	 * database, blocks is null or empty, or the insert throws.
	 */
	String createJob(String source, List<ImpRouterPrintBlock> blocks, String deliveryBatchUuid) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || blocks == null || blocks.size() == 0) {
            return "";
        }
        // Is null when the first block has no lines. The job is then stored with an empty sale
        // guid and table 0 / subtype 0.
        ImpRouterCommandLine first = blocks.get(0).lines.size() == 0
                ? null
                : blocks.get(0).lines.get(0);
        String jobGuid = UUID.randomUUID().toString();
        // One timestamp is used for both created_at and updated_at, so the two columns match on a
        // new job.
        String now = nowSql();
        try {
            ImpRouterSchema.ensureTables(db);
            ContentValues values = new ContentValues();
            values.put("job_guid", jobGuid);
            values.put("source", source);
            values.put("sale_guid", first == null ? "" : first.saleGuid);
            // A null batch is stored as "", which hasJobForDeliveryBatch treats as having no
            // batch.
            values.put("delivery_batch_uuid", safe(deliveryBatchUuid).trim());
            values.put("table_number", first == null ? 0 : first.tableNumber);
            values.put("table_subtype", first == null ? 0 : first.tableSubtype);
            values.put("status", "pending");
            values.put("created_at", now);
            values.put("updated_at", now);
            // Stays empty until markJobFinished is called without an error.
            values.put("printed_at", "");
            db.insert("improuter_print_jobs", null, values);
            return jobGuid;
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot create IMPROUTER print job", ex);
            return "";
        }
    }

	/**
	 * Reports whether any job row already carries this delivery batch uuid. A null or blank uuid,
	 * no database or a failing query all give false.
	 */
	boolean hasJobForDeliveryBatch(String deliveryBatchUuid) {
        SQLiteDatabase db = DatabaseProvider.get();
        String batchUuid = safe(deliveryBatchUuid).trim();
        if (db == null || batchUuid.equals("")) {
            return false;
        }
        Cursor cursor = null;
        try {
            ImpRouterSchema.ensureTables(db);
            cursor = db.rawQuery("SELECT 1 FROM improuter_print_jobs WHERE delivery_batch_uuid = ? LIMIT 1",
                    new String[]{batchUuid});
            return cursor != null && cursor.moveToFirst();
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot inspect IMPROUTER delivery batch=" + batchUuid, ex);
            return false;
        } finally {
            close(cursor);
        }
    }

	/**
	 * Inserts one 'pending' row in improuter_print_blocks for the job and returns the block guid.
	 * Attempts start at 0 and max_retries comes from the caller. The template, action, printer and
	 * format are dereferenced inside the try, so if any of them is null the exception is logged
	 * and "" is returned. This method does not call ensureTables itself and relies on createJob
	 * having done so.
	 */
	String createBlock(String jobGuid,
                       ImpRouterPrintBlock block,
                       int segmentIndex,
                       int maxRetries,
                       String renderedText) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || block == null) {
            return "";
        }
        // A guid the caller set for rendering ($ENVIO_ID$) is kept; otherwise a new one is made.
        String blockGuid = safe(block.blockGuid).trim().equals("") ? UUID.randomUUID().toString() : block.blockGuid;
        // Records where the block's first line stood in the original order, or 0 for a block with
        // no lines.
        int firstOriginalPosition = block.lines.size() == 0 ? 0 : block.lines.get(0).originalPosition;
        String now = nowSql();
        try {
            ContentValues values = new ContentValues();
            values.put("job_guid", jobGuid);
            values.put("block_guid", blockGuid);
            values.put("segment_index", segmentIndex);
            values.put("first_original_position", firstOriginalPosition);
            values.put("send_template_id", block.template.id);
            values.put("send_action_id", block.action.id);
            values.put("printer_id", block.printer.id);
            values.put("printer_name", block.printer.name);
            values.put("printer_ip", block.printer.ip);
            values.put("printer_port", block.printer.port);
            values.put("order_format_id", block.format.id);
            values.put("status", "pending");
            values.put("attempts", 0);
            values.put("max_retries", maxRetries);
            values.put("last_error", "");
            values.put("rendered_text", renderedText);
            values.put("created_at", now);
            values.put("updated_at", now);
            db.insert("improuter_print_blocks", null, values);
            return blockGuid;
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot create IMPROUTER print block", ex);
            return "";
        }
    }

	/**
	 * Stores attempts as passed in; the caller does the counting and this method does not
	 * increment it.
	 */
	void markBlockPrinted(String blockGuid, int attempts) {
        updateBlockStatus(blockGuid, "printed", attempts, "");
    }

	/**
	 * A null message is saved as "" by updateBlockStatus.
	 */
	void markBlockError(String blockGuid, int attempts, String errorMessage) {
        updateBlockStatus(blockGuid, "error", attempts, errorMessage);
    }

	/**
	 * Sets the job to 'error' with an empty printed_at, or to 'printed' with printed_at set to
	 * now. A job already marked 'cancelled' is left as it is. A null or blank guid, or no
	 * database, does nothing.
	 */
	void markJobFinished(String jobGuid, boolean anyError) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || jobGuid == null || jobGuid.trim().equals("")) {
            return;
        }
        String now = nowSql();
        try {
            ContentValues values = new ContentValues();
            values.put("status", anyError ? "error" : "printed");
            values.put("updated_at", now);
            values.put("printed_at", anyError ? "" : now);
            db.update("improuter_print_jobs", values, "job_guid = ? AND status <> 'cancelled'", new String[]{jobGuid});
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot update IMPROUTER print job status job=" + jobGuid, ex);
        }
    }

	/**
	 * True only when the block row exists and its status equals 'cancelled', in any letter case. A
	 * missing row, a blank guid or a query error gives false.
	 */
	boolean isBlockCancelled(String blockGuid) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || safe(blockGuid).trim().equals("")) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT status FROM improuter_print_blocks WHERE block_guid = ? LIMIT 1",
                    new String[]{blockGuid});
            return cursor != null && cursor.moveToFirst()
                    && "cancelled".equalsIgnoreCase(getString(cursor, "status", ""));
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot inspect IMPROUTER cancelled block=" + blockGuid, ex);
            return false;
        } finally {
            close(cursor);
        }
    }

    /**
     * Writes status, attempts, last error and updated_at for one block. The 'cancelled' guard in
     * the WHERE clause keeps a cancellation made while the block was printing from being
     * overwritten by the printed or error result.
     */
    private void updateBlockStatus(String blockGuid,
                                   String status,
                                   int attempts,
                                   String errorMessage) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || blockGuid == null || blockGuid.trim().equals("")) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("attempts", attempts);
            values.put("last_error", errorMessage == null ? "" : errorMessage);
            values.put("updated_at", nowSql());
            db.update("improuter_print_blocks", values, "block_guid = ? AND status <> 'cancelled'", new String[]{blockGuid});
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot update IMPROUTER print block status block=" + blockGuid, ex);
        }
    }

    /**
     * Reads only the lowest-id row of improuter_config_state. With no row, the config keeps
     * whatever values it was constructed with, and the range checks below are skipped.
     */
    private void readState(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_config_state ORDER BY id LIMIT 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                config.active = getInt(cursor, "active", 1) != 0;
                config.mode = getString(cursor, "mode", "");
                // Each capability falls back to the active flag when its column is missing or
                // NULL. Example: active = 0 with NULL capability columns turns all four
                // capabilities off.
                config.capCommandRouting = getInt(cursor, "cap_command_routing", config.active ? 1 : 0) != 0;
                config.capDocumentPrinting = getInt(cursor, "cap_document_printing", config.active ? 1 : 0) != 0;
                config.capProformas = getInt(cursor, "cap_proformas", config.active ? 1 : 0) != 0;
                config.capTotals = getInt(cursor, "cap_totals", config.active ? 1 : 0) != 0;
                config.defaultPrinterId = getInt(cursor, "default_printer_id", 0);
                config.defaultPrinterKey = getString(cursor, "default_printer_key", "");
                config.defaultDocumentFormatKey = getString(cursor, "default_document_format_key", "");
                config.printerTimeoutMs = getInt(cursor, "printer_timeout_ms", 5000);
                config.printerMaxRetries = getInt(cursor, "printer_max_retries", 3);
                config.separatorEnabled = getInt(cursor, "separator_enabled", 1) != 0;
                config.separatorPlu = getString(cursor, "separator_plu", "999");
                // A timeout below 1000 ms is not raised to 1000 but reset to 5000. Example: 800
                // becomes 5000, while 1200 is kept.
                if (config.printerTimeoutMs < 1000) {
                    config.printerTimeoutMs = 5000;
                }
                // At least one attempt is always allowed. Example: 0 or -2 becomes 1.
                if (config.printerMaxRetries < 1) {
                    config.printerMaxRetries = 1;
                }
                // A blank separator PLU falls back to "999", the same value used when the column
                // is missing.
                if (config.separatorPlu.trim().equals("")) {
                    config.separatorPlu = "999";
                }
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER state", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Adds one printer per row, in id order. Missing or non-positive column widths fall back to 42
     * for letrap and 32 for letrag. The wide variants default to half of the resolved normal
     * width, so letrap 42 gives a letrapw of 21 when that column is NULL or not positive.
     */
    private void readPrinters(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_printers ORDER BY id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterPrinter printer = new ImpRouterPrinter();
                printer.id = getInt(cursor, "id", 0);
                printer.name = getString(cursor, "name", "");
                printer.ip = getString(cursor, "ip", "");
                printer.port = getInt(cursor, "port", 9100);
                printer.letrapColumns = positiveColumns(getInt(cursor, "letrap_columns", 42), 42);
                printer.letragColumns = positiveColumns(getInt(cursor, "letrag_columns", 32), 32);
                printer.letrapwColumns = positiveColumns(getInt(cursor, "letrapw_columns", halfColumns(printer.letrapColumns)), halfColumns(printer.letrapColumns));
                printer.letragwColumns = positiveColumns(getInt(cursor, "letragw_columns", halfColumns(printer.letragColumns)), halfColumns(printer.letragColumns));
                printer.isTotals = getInt(cursor, "is_totals", 1) != 0;
                printer.backupPrinterId = getInt(cursor, "backup_printer_id", 0);
                // Accepts either column name. The first one that exists with a non-NULL value
                // wins, and the default of 1 turns the status check on.
                printer.isCheckStatusBeforePrint = getIntAny(cursor, 1, "is_check_status_before_print", "check_status_before_print") != 0;
                printer.source = getString(cursor, "source", "");
                printer.printerKey = getString(cursor, "printer_key", "");
                printer.ticketformatId = getInt(cursor, "ticketformat_id", 0);
                printer.documentFormatKey = getString(cursor, "document_format_key", "");
                printer.documentFormatSource = getString(cursor, "document_format_source", "");
                // A port of 0 or less stored in the row becomes 9100, the same default used for a
                // missing column.
                if (printer.port <= 0) {
                    printer.port = 9100;
                }
                config.printers.add(printer);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER printers", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Adds one document format per row, in id order, with "" or 0 for any missing column.
     */
    private void readDocumentFormats(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_document_formats ORDER BY id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterDocumentFormat format = new ImpRouterDocumentFormat();
                format.formatKey = getString(cursor, "format_key", "");
                format.id = getInt(cursor, "id", 0);
                format.name = getString(cursor, "name", "");
                format.tickettextId = getInt(cursor, "tickettext_id", 0);
                format.tickettextName = getString(cursor, "tickettext_name", "");
                format.tickettextSource = getString(cursor, "tickettext_source", "");
                format.formatJson = getString(cursor, "format_json", "");
                config.documentFormats.add(format);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER document formats", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Adds one order format per row, in id order: the title, body and footer texts plus their
     * additives counterparts.
     */
    private void readOrderFormats(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_order_formats ORDER BY id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterOrderFormat format = new ImpRouterOrderFormat();
                format.id = getInt(cursor, "id", 0);
                format.name = getString(cursor, "name", "");
                format.title = getString(cursor, "title", "");
                format.body = getString(cursor, "body", "");
                format.footer = getString(cursor, "footer", "");
                format.additivesTitle = getString(cursor, "additives_title", "");
                format.additivesBody = getString(cursor, "additives_body", "");
                format.additivesFooter = getString(cursor, "additives_footer", "");
                config.orderFormats.add(format);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER formats", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Adds one cash drawer per row, in id order, with the printer id it belongs to and its two
     * drawer command strings.
     */
    private void readCashDrawers(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_cash_drawers ORDER BY id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterCashDrawer drawer = new ImpRouterCashDrawer();
                drawer.id = getInt(cursor, "id", 0);
                drawer.printerId = getInt(cursor, "printer_id", 0);
                drawer.name = getString(cursor, "name", "");
                drawer.mainDrawerCommand = getString(cursor, "main_drawer_command", "");
                drawer.secondaryDrawerCommand = getString(cursor, "secondary_drawer_command", "");
                config.cashDrawers.add(drawer);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER cash drawers", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Adds one send template per row. A non-zero is_no_print sets noPrint.
     */
    private void readSendTemplates(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_send_templates ORDER BY id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterSendTemplate template = new ImpRouterSendTemplate();
                template.id = getInt(cursor, "id", 0);
                template.name = getString(cursor, "name", "");
                template.noPrint = getInt(cursor, "is_no_print", 0) != 0;
                config.sendTemplates.add(template);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER send templates", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Ordered by template and then by id, so each template's actions sit next to each other in the
     * list.
     */
    private void readSendActions(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_send_actions ORDER BY send_template_id, id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterSendAction action = new ImpRouterSendAction();
                action.id = getInt(cursor, "id", 0);
                action.sendTemplateId = getInt(cursor, "send_template_id", 0);
                action.printerId = getInt(cursor, "printer_id", 0);
                action.orderFormatId = getInt(cursor, "order_format_id", 0);
                config.sendActions.add(action);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER send actions", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Adds one send operation per row, in id order, with its pos, table range, PLU, category and
     * target template.
     */
    private void readSendOperations(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_send_operations ORDER BY id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterSendOperation op = new ImpRouterSendOperation();
                op.id = getInt(cursor, "id", 0);
                op.posId = getInt(cursor, "pos_id", 0);
                op.fromTableNumber = getInt(cursor, "from_table_number", 0);
                op.toTableNumber = getInt(cursor, "to_table_number", 0);
                op.plu = getString(cursor, "plu", "");
                op.category = getString(cursor, "category", "");
                op.sendTemplateId = getInt(cursor, "send_template_id", 0);
                config.sendOperations.add(op);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER send operations", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * Ordered by table range (from, then to, then id), so rules appear in the list by their
     * starting table.
     */
    private void readTableDocumentPrintRules(SQLiteDatabase db, ImpRouterConfig config) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM improuter_table_document_print_rules ORDER BY from_table_number, to_table_number, id", null);
            while (cursor != null && cursor.moveToNext()) {
                ImpRouterTableDocumentPrintRule rule = new ImpRouterTableDocumentPrintRule();
                rule.id = getInt(cursor, "id", 0);
                rule.fromTableNumber = getInt(cursor, "from_table_number", 0);
                rule.toTableNumber = getInt(cursor, "to_table_number", 0);
                rule.totalsPrinterId = getInt(cursor, "totals_printer_id", 0);
                rule.proformaPrinterId = getInt(cursor, "proforma_printer_id", 0);
                config.tableDocumentPrintRules.add(rule);
            }
        } catch (Exception ex) {
            AppLog.e(TAG, "Cannot read IMPROUTER table document print rules", ex);
        } finally {
            close(cursor);
        }
    }

    /**
     * A fixed-width pattern with the largest field first, so stored timestamps sort in time order
     * when compared as text.
     */
    private static String nowSql() {
        return DateFormats.now("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Example: (0, 42) gives 42, (30, 42) gives 30, and (-5, 0) gives 1, so a width is never below
     * 1.
     */
    private static int positiveColumns(int value, int fallback) {
        return value > 0 ? value : (fallback > 0 ? fallback : 1);
    }

    /**
     * Example: 42 gives 21, 31 gives 15, and 1 gives 1 instead of 0.
     */
    private static int halfColumns(int columns) {
        return Math.max(1, columns / 2);
    }

    /**
     * A missing column (index -1) or a NULL value gives the default, so rows from a table that
     * lacks a column still load.
     */
    private static int getInt(Cursor cursor, String column, int defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getInt(index);
    }

    /**
     * Tries the column names in order and returns the first non-NULL value. Returns the default
     * when none of them is present or all are NULL.
     */
    private static int getIntAny(Cursor cursor, int defaultValue, String... columns) {
        if (columns == null) {
            return defaultValue;
        }
        for (int i = 0; i < columns.length; i++) {
            int index = cursor.getColumnIndex(columns[i]);
            if (index >= 0 && !cursor.isNull(index)) {
                return cursor.getInt(index);
            }
        }
        return defaultValue;
    }

    /**
     * Same fallback rule as getInt, applied to text columns.
     */
    private static String getString(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }

    /**
     * Maps null to "" so callers can trim and compare without a null check.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Accepts null, because a query that throws leaves the cursor unassigned.
     */
    private static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }
}
