/*
 * Manages IMPROUTER print blocks stored in the local SQLite tables improuter_print_blocks and
 * improuter_print_jobs. It counts and lists blocks in 'pending' or 'error' state, resends them
 * through ImpRouterTcpPrinterClient, cancels them in bulk, and inserts locally failed prints as
 * new error rows. Both resend paths read the block with findBlock and check license and status
 * under ImpRouterManager.printLock(); once the send returns, they mark the block printed and
 * recompute the parent job with refreshJobStatus. A single background loop, guarded by the static
 * autoRetryRunning flag, retries the oldest error block every ten seconds and refreshes the
 * MainSellScreen error button. Printer probes either open a bare TCP connection or query ESC/POS
 * status, and turn the answer into user-facing text.
 */
package pos.bralato.improuter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.licensing.AutonoposLicensePolicy;
import pos.bralato.licensing.AutonoposLicenseRules;
import pos.bralato.virtuapos.MainSellScreen;

/**
 * Gestion operativa de bloques impresos pendientes de IMPROUTER.
 *
 * Opera directamente sobre los bloques persistidos en las tablas locales y
 * reutiliza el cliente TCP ya existente.
 */
public final class ImpRouterPendingCommands {
    private static final String TAG = "ImpRouterPendingCmds";
    /**
     * Pause taken before every automatic attempt, including the first, so consecutive sends of the
     * same failing block are at least ten seconds apart.
     */
    private static final long AUTO_RETRY_DELAY_MS = 10000L;

    /**
     * Monitor that guards autoRetryRunning, so only one caller can flip the flag from false to
     * true even if startAutoRetry is called from several threads at once.
     */
    private static final Object AUTO_RETRY_LOCK = new Object();
    /**
     * True while an auto-retry loop is scheduled or running; it is cleared in the loop's finally
     * block so a later startAutoRetry call can start a new loop.
     */
    private static boolean autoRetryRunning = false;

    private ImpRouterPendingCommands() {
    }

    /**
     * Mutable snapshot of one block row joined with its job's source, sale and table columns;
     * readBlockFromCursor fills it, and strings default to empty rather than null.
     */
    public static final class PendingBlock {
        public int id;
        public String jobGuid = "";
        public String blockGuid = "";
        public String source = "";
        public String saleGuid = "";
        public int tableNumber;
        public int tableSubtype;
        public int printerId;
        public String printerName = "";
        public String printerIp = "";
        public int printerPort;
        public int sendActionId;
        public int orderFormatId;
        public String status = "";
        public int attempts;
        public int maxRetries;
        public String lastError = "";
        public String renderedText = "";
        public String createdAt = "";
        public String updatedAt = "";
    }

    /**
     * Outcome of a manual or automatic resend; success is also true when the block had already
     * left the 'error' state, so callers can treat it as resolved.
     */
    public static final class RetryResult {
        public boolean success;
        public String message = "";
    }

    /**
     * Outcome of cancelAllErrorBlocks: cancelledBlocks is the number of rows the UPDATE changed
     * and affectedJobs the number of distinct jobs recomputed afterwards.
     */
    public static final class CancelAllResult {
        public boolean success;
        public int cancelledBlocks;
        public int affectedJobs;
        public String message = "";
    }

    /**
     * Printer entry for selection lists, with the port defaulted to 9100 and the backup printer's
     * name resolved when it exists in the configuration.
     */
    public static final class PrinterOption {
        public int id;
        public String name = "";
        public String ip = "";
        public int port;
        public int backupPrinterId;
        public String backupPrinterName = "";
    }

    /**
     * Result of the bare TCP probe in checkPrinterConnection; connected is true only when the
     * socket connect call returned without throwing.
     */
    public static final class PrinterConnectionResult {
        public int printerId;
        public String printerName = "";
        public String ip = "";
        public int port;
        public boolean connected;
        public String message = "";
    }

    /**
     * Copy of the ESC/POS status flags returned by ImpRouterTcpPrinterClient.queryStatus, plus the
     * summary, details text and raw status built from them.
     */
    public static final class PrinterStatusResult {
        public int printerId;
        public String printerName = "";
        public String ip = "";
        public int port;
        public boolean connected;
        public boolean statusSupported;
        public boolean partialResponse;
        public boolean ready;
        public boolean hasError;
        public boolean hasWarning;
        public boolean offline;
        public boolean waitingForRecovery;
        public boolean coverOpen;
        public boolean paperNearEnd;
        public boolean paperOut;
        public boolean offlineError;
        public boolean recoverableError;
        public boolean cutterError;
        public boolean unrecoverableError;
        public boolean automaticRecoveryError;
        public String summary = "";
        public String details = "";
        public String rawStatus = "";
    }

    /**
     * Inicia, si procede, un hilo en segundo plano que reintenta cada 10 segundos
     * el bloque con error mas antiguo. Si se resuelve, pasa al siguiente. Si no
     * se puede reimprimir, se queda en el mismo bloque hasta que no tenga errores
     * pendientes o se cancele todo el listado.
     */
    public static void startAutoRetry(Activity activity) {
        // The check runs before taking the lock, so with no retriable error block nothing is
        // scheduled and the flag is never touched.
        PendingBlock firstError = findNextErrorBlock();
        if (firstError == null) {
            return;
        }
        // Test-and-set under the lock: if a loop is already active this call returns and the
        // existing loop keeps going, so at most one loop runs at a time.
        synchronized (AUTO_RETRY_LOCK) {
            if (autoRetryRunning) {
                return;
            }
            autoRetryRunning = true;
        }
        // Only a weak reference crosses to the background thread, so the loop does not keep a
        // closed Activity alive; each refresh reads the reference again and may get null.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(activity);
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                try {
                    autoRetryLoop(activityRef);
                } finally {
                    // The flag must be cleared before the restart check below, otherwise the
                    // recursive startAutoRetry would see it still set and return without
                    // scheduling anything.
                    synchronized (AUTO_RETRY_LOCK) {
                        autoRetryRunning = false;
                    }
                    // May be null if the Activity was collected; notifyUiRefresh ignores null, and
                    // startAutoRetry then runs without UI refreshes.
                    Activity currentActivity = activityRef.get();
                    notifyUiRefresh(currentActivity);
                    // countErrorBlocks counts every error row, including ones the license filter
                    // skips; for those, findNextErrorBlock returns null at the start of
                    // startAutoRetry, so no new loop starts and the cycle ends.
                    if (countErrorBlocks() > 0) {
                        startAutoRetry(currentActivity);
                    }
                }
            }
        }, "improuter-auto-retry");
    }

    /**
     * Loops until no license-allowed error block remains. Because findNextErrorBlock orders by
     * created_at ascending, a block whose retry fails stays the oldest and is picked again on the
     * next turn, while a block that prints drops out and the next oldest takes its place.
     */
    private static void autoRetryLoop(WeakReference<Activity> activityRef) {
        while (true) {
            PendingBlock block = findNextErrorBlock();
            // A block without a GUID could not be looked up again by retryBlock, so the loop stops
            // instead of spinning on it.
            if (block == null || safe(block.blockGuid).trim().equals("")) {
                return;
            }
            // Sleeping before the attempt means the first retry happens ten seconds after the loop
            // starts, not immediately.
            sleepBeforeAutoRetry();
            // Passes 1 as the retry count, overriding the block's stored max_retries, so each turn
            // of the loop makes a single send call before pausing again.
            RetryResult result = retryBlockOnce(block.blockGuid);
            int pendingErrors = countErrorBlocks();
            AppLog.d(TAG, "IMPROUTER auto retry block=" + safe(block.blockGuid)
                    + " printer=" + block.printerId
                    + " success=" + result.success
                    + " pending=" + pendingErrors
                    + " message=" + safe(result.message));
            // Refreshes the error button after every attempt, success or failure, so the pending
            // count on screen follows the database.
            notifyUiRefresh(activityRef.get());
            // Both outcomes lead back to the top of the loop; the difference is only which block
            // findNextErrorBlock returns next.
            if (result.success) {
                continue;
            }
            // Mantener el mismo bloque pendiente hasta resolverlo o cancelarlo.
        }
    }

    private static void sleepBeforeAutoRetry() {
        try {
            Thread.sleep(AUTO_RETRY_DELAY_MS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that Thread.sleep cleared, so code further up the thread
            // can still see that an interrupt was requested.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Safe to call from any thread: the work is posted to the UI thread, and only a MainSellScreen
     * gets its IMPROUTER error button refreshed.
     */
    private static void notifyUiRefresh(Activity activity) {
        if (activity == null) return;
        final Activity act = activity;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the refresh when the Activity is already finishing, since the task may run
                // after the screen has been closed.
                if (act.isFinishing()) return;
                if (act instanceof MainSellScreen) {
                    ((MainSellScreen) act).refreshImpRouterErrorButton();
                }
            }
        });
    }

    /**
     * Counts only 'error' rows, with no license filter; returns 0 both when the database is
     * unavailable and when the query fails.
     */
    public static int countErrorBlocks() {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) return 0;
        Cursor cursor = null;
        try {
            // Called before each query so the tables exist even when this runs before any
            // IMPROUTER job was created.
            ImpRouterSchema.ensureTables(db);
            cursor = db.rawQuery("SELECT COUNT(*) AS total FROM improuter_print_blocks WHERE status = 'error'", null);
            if (cursor != null && cursor.moveToFirst()) {
                return getInt(cursor, "total", 0);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot count IMPROUTER error blocks: " + safe(e.getMessage()));
        } finally {
            close(cursor);
        }
        return 0;
    }

    /**
     * Counts the rows that cancelAllErrorBlocks would change, that is every block still in
     * 'pending' or 'error' state.
     */
    public static int countCancellableBlocks() {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) return 0;
        Cursor cursor = null;
        try {
            ImpRouterSchema.ensureTables(db);
            cursor = db.rawQuery("SELECT COUNT(*) AS total FROM improuter_print_blocks WHERE status IN ('pending', 'error')", null);
            if (cursor != null && cursor.moveToFirst()) {
                return getInt(cursor, "total", 0);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot count cancellable IMPROUTER blocks: " + safe(e.getMessage()));
        } finally {
            close(cursor);
        }
        return 0;
    }

    /**
     * Despite the name, returns pending as well as error blocks, newest update first, with ties
     * broken by the higher id; an empty list also means a failed query.
     */
    public static List<PendingBlock> listErrorBlocks() {
        List<PendingBlock> blocks = new ArrayList<PendingBlock>();
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) return blocks;
        Cursor cursor = null;
        try {
            ImpRouterSchema.ensureTables(db);
            // LEFT JOIN keeps blocks whose job row is missing; the job columns then read as NULL
            // and fall back to the defaults in readBlockFromCursor.
            cursor = db.rawQuery(
                    "SELECT b.*, j.source, j.sale_guid, j.table_number, j.table_subtype "
                            + "FROM improuter_print_blocks b "
                            + "LEFT JOIN improuter_print_jobs j ON j.job_guid = b.job_guid "
                            + "WHERE b.status IN ('pending', 'error') "
                            + "ORDER BY b.updated_at DESC, b.id DESC",
                    null);
            while (cursor != null && cursor.moveToNext()) {
                blocks.add(readBlockFromCursor(cursor));
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot list IMPROUTER error blocks: " + safe(e.getMessage()));
        } finally {
            close(cursor);
        }
        return blocks;
    }

    /**
     * Builds one option per configured printer in configuration order; any exception leaves the
     * list as filled so far.
     */
    public static List<PrinterOption> listPrinters() {
        List<PrinterOption> result = new ArrayList<PrinterOption>();
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) return result;
        try {
            // The configuration is loaded through the repository, so the database null check above
            // only short-circuits when no local database exists.
            ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
            for (int i = 0; i < config.printers.size(); i++) {
                ImpRouterPrinter printer = config.printers.get(i);
                PrinterOption option = new PrinterOption();
                option.id = printer.id;
                option.name = safe(printer.name);
                option.ip = safe(printer.ip);
                // A port of zero or below is shown as 9100, the same default applied to block
                // ports elsewhere in this class.
                option.port = printer.port > 0 ? printer.port : 9100;
                option.backupPrinterId = printer.backupPrinterId;
                // A backup id that matches no configured printer leaves backupPrinterName empty
                // while backupPrinterId keeps the raw value.
                ImpRouterPrinter backup = config.findPrinter(printer.backupPrinterId);
                option.backupPrinterName = backup == null ? "" : safe(backup.name);
                result.add(option);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot list IMPROUTER printers: " + safe(e.getMessage()));
        }
        return result;
    }


    /**
     * Crea un trabajo y un bloque en estado error para que aparezcan en el
     * listado de impresiones fallidas y se puedan resolver reenviando después
     * a una impresora disponible.
     */
    public static boolean enqueueLocalPrintError(String source,
                                                 String saleGuid,
                                                 int tableNumber,
                                                 ImpRouterPrinter fallbackPrinter,
                                                 String renderedText,
                                                 int maxRetries,
                                                 String errorMessage) {
        SQLiteDatabase db = DatabaseProvider.get();
        // Rejects the call when there is no database, no printer or only blank text, since a block
        // without text could never be resent.
        if (db == null || fallbackPrinter == null || safe(renderedText).trim().equals("")) {
            AppLog.e(TAG, "Cannot enqueue IMPROUTER local print error db=" + (db != null)
                    + " printer=" + (fallbackPrinter != null)
                    + " textLen=" + safe(renderedText).length());
            return false;
        }
        // Fresh random GUIDs link the job row to its single block; nothing else in this class
        // creates job GUIDs.
        String jobGuid = UUID.randomUUID().toString();
        String blockGuid = UUID.randomUUID().toString();
        String now = nowSql();
        // Clamps the retry limit so a stored block never has max_retries below 1; for example 0
        // becomes 1.
        if (maxRetries < 1) maxRetries = 1;
        boolean startedTransaction = false;
        try {
            ImpRouterSchema.ensureTables(db);
            // Job and block are written in one transaction, so an exception between the two
            // inserts leaves neither row behind.
            db.beginTransaction();
            startedTransaction = true;

            ContentValues jobValues = new ContentValues();
            jobValues.put("job_guid", jobGuid);
            // A blank source is stored as 'local_document'; a non-blank one is stored as given,
            // not trimmed.
            jobValues.put("source", safe(source).trim().equals("") ? "local_document" : source);
            jobValues.put("sale_guid", safe(saleGuid));
            jobValues.put("delivery_batch_uuid", "");
            // Negative table numbers are stored as 0, for example -5 becomes 0.
            jobValues.put("table_number", Math.max(0, tableNumber));
            jobValues.put("table_subtype", 0);
            jobValues.put("status", "error");
            jobValues.put("created_at", now);
            jobValues.put("updated_at", now);
            jobValues.put("printed_at", "");
            db.insert("improuter_print_jobs", null, jobValues);

            ContentValues blockValues = new ContentValues();
            blockValues.put("job_guid", jobGuid);
            blockValues.put("block_guid", blockGuid);
            blockValues.put("segment_index", 0);
            blockValues.put("first_original_position", 0);
            blockValues.put("send_template_id", 0);
            blockValues.put("send_action_id", 0);
            blockValues.put("printer_id", fallbackPrinter.id);
            blockValues.put("printer_name", safe(fallbackPrinter.name));
            blockValues.put("printer_ip", safe(fallbackPrinter.ip));
            blockValues.put("printer_port", fallbackPrinter.port > 0 ? fallbackPrinter.port : 9100);
            blockValues.put("order_format_id", 0);
            blockValues.put("status", "error");
            // Attempts is set equal to max_retries so the block is recorded as having used up its
            // retries; it then waits for manual or automatic resend.
            blockValues.put("attempts", maxRetries);
            blockValues.put("max_retries", maxRetries);
            blockValues.put("last_error", safe(errorMessage));
            blockValues.put("rendered_text", renderedText);
            blockValues.put("created_at", now);
            blockValues.put("updated_at", now);
            db.insert("improuter_print_blocks", null, blockValues);

            // Marks the transaction for commit; the commit itself happens in endTransaction in the
            // finally block, which rolls back if this line was not reached.
            db.setTransactionSuccessful();
            AppLog.d(TAG, "IMPROUTER_LOCAL_PRINT_ENQUEUED source=" + safe(source)
                    + " job=" + jobGuid
                    + " block=" + blockGuid
                    + " sale=" + safe(saleGuid)
                    + " table=" + tableNumber
                    + " printer=" + fallbackPrinter.id
                    + " name=" + safe(fallbackPrinter.name)
                    + " textLen=" + renderedText.length()
                    + " error=" + safe(errorMessage));
            return true;
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot enqueue IMPROUTER local print error: " + errorSummary(e), e);
            return false;
        } finally {
            // endTransaction is called only when beginTransaction succeeded, since calling it
            // without an open transaction would throw.
            if (startedTransaction) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    AppLog.e(TAG, "Cannot finish IMPROUTER local print enqueue transaction", e);
                }
            }
        }
    }

    /**
     * Comprueba de forma rápida si la impresora puede aceptar una conexión TCP.
     * No envía datos ESC/POS ni imprime nada; solo intenta abrir el puerto.
     */
    public static PrinterConnectionResult checkPrinterConnection(int printerId, int timeoutMs) {
        // Nothing is sent to the printer here; result.connected stays false on every early return
        // and on every exception.
        PrinterConnectionResult result = new PrinterConnectionResult();
        result.printerId = printerId;
        ImpRouterPrinter printer = findPrinter(printerId);
        if (printer == null) {
            result.message = "Impresora no encontrada";
            return result;
        }
        result.printerName = safe(printer.name);
        result.ip = safe(printer.ip);
        result.port = printer.port > 0 ? printer.port : 9100;
        // A printer with a blank IP is reported without attempting any connection.
        if (result.ip.trim().equals("")) {
            result.message = "Sin IP";
            return result;
        }
        // Clamps the timeout to the range 300 to 5000 ms: 100 becomes 300, 8000 becomes 5000, and
        // 1000 stays 1000.
        int safeTimeout = timeoutMs >= 300 ? Math.min(timeoutMs, 5000) : 300;
        Socket socket = null;
        try {
            socket = new Socket();
            // Only the connect call is timed; any failure, including a timeout or an unknown host,
            // ends up in the catch and its class and message become result.message.
            socket.connect(new InetSocketAddress(result.ip.trim(), result.port), safeTimeout);
            result.connected = true;
            result.message = "Conectada";
        } catch (Exception e) {
            result.message = errorSummary(e);
        } finally {
            // The socket is closed whether or not the connect succeeded, and close errors are
            // ignored because the result is already decided.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    /**
     * Consulta el estado ESC/POS de una impresora. A diferencia de la
     * comprobación de conexión, esta llamada usa el canal bidireccional del
     * cliente TCP para detectar papel, tapa abierta, cortador o errores.
     */
    public static PrinterStatusResult checkPrinterStatus(int printerId,
                                                         int timeoutMs) {
        // Missing printers return with connected false and a fixed summary; otherwise the status
        // query does the network work and this method only copies fields.
        PrinterStatusResult result = new PrinterStatusResult();
        result.printerId = printerId;
        ImpRouterPrinter printer = findPrinter(printerId);
        if (printer == null) {
            result.summary = "IMPRESORA NO ENCONTRADA";
            result.details = "No se ha encontrado la impresora en la configuración de IMPROUTER.";
            return result;
        }
        result.printerName = safe(printer.name);
        result.ip = safe(printer.ip);
        result.port = printer.port > 0 ? printer.port : 9100;

        // Unlike checkPrinterConnection, the timeout is passed on as given without clamping.
        ImpRouterTcpPrinterClient.PrinterStatus status =
                ImpRouterTcpPrinterClient.queryStatus(printer, timeoutMs);
        result.connected = status.connected;
        result.statusSupported = status.statusSupported;
        result.partialResponse = status.partialResponse;
        result.ready = status.ready;
        result.hasError = status.hasError;
        result.hasWarning = status.hasWarning;
        result.offline = status.offline;
        result.waitingForRecovery = status.waitingForRecovery;
        result.coverOpen = status.coverOpen;
        result.paperNearEnd = status.paperNearEnd;
        result.paperOut = status.paperOut;
        result.offlineError = status.offlineError;
        result.recoverableError = status.recoverableError;
        result.cutterError = status.cutterError;
        result.unrecoverableError = status.unrecoverableError;
        result.automaticRecoveryError = status.automaticRecoveryError;
        // An empty status message is replaced so the summary shown to the user is never blank.
        result.summary = safe(status.message).equals("") ? "ESTADO DESCONOCIDO" : status.message;
        result.rawStatus = status.rawStatusText();
        // Built last because buildPrinterStatusDetails reads the connection, support flags,
        // summary and raw status set above.
        result.details = buildPrinterStatusDetails(result);
        return result;
    }

    /**
     * Produces the detail text in three stages: without a TCP connection it stops after the result
     * line; without ESC/POS status support it adds an explanation and stops; otherwise it lists
     * the detected conditions, a partial-response warning and the raw status.
     */
    private static String buildPrinterStatusDetails(PrinterStatusResult result) {
        StringBuilder details = new StringBuilder();
        details.append("Impresora: ")
                .append(safe(result.printerName).equals("") ? "Sin nombre" : result.printerName)
                .append("\nDirección: ")
                .append(safe(result.ip)).append(':').append(result.port)
                .append("\nConexión TCP: ")
                .append(result.connected ? "OK" : "SIN CONEXIÓN");

        // Status flags are meaningless when the connection failed, so they are left out.
        if (!result.connected) {
            details.append("\n\nResultado: ").append(result.summary);
            return details.toString();
        }

        details.append("\nEstado ESC/POS: ")
                .append(result.statusSupported ? "RESPONDE" : "NO RESPONDE");
        details.append("\n\nResultado: ").append(result.summary);

        if (!result.statusSupported) {
            details.append("\n\nLa impresora acepta la conexión, pero no devuelve información de papel, tapa o errores. Puede que el modelo o su interfaz de red no soporte estado bidireccional.");
            return details.toString();
        }

        // Conditions are listed in this fixed order, so with paperOut and coverOpen both true the
        // text shows 'Sin papel' followed by 'Tapa abierta'.
        ArrayList<String> active = new ArrayList<String>();
        addDetectedStatus(active, result.paperOut, "Sin papel");
        addDetectedStatus(active, result.paperNearEnd, "Papel próximo a terminar");
        addDetectedStatus(active, result.coverOpen, "Tapa abierta");
        addDetectedStatus(active, result.offline, "Fuera de línea");
        addDetectedStatus(active, result.waitingForRecovery, "Esperando recuperación");
        addDetectedStatus(active, result.cutterError, "Error del cortador");
        addDetectedStatus(active, result.recoverableError, "Error recuperable");
        addDetectedStatus(active, result.automaticRecoveryError, "Error de recuperación automática");
        addDetectedStatus(active, result.unrecoverableError, "Error no recuperable");
        addDetectedStatus(active, result.offlineError, "Error general");
        if (active.size() == 0) {
            details.append("\n\nNo se ha detectado ningún error.");
        } else {
            details.append("\n\nDetectado:");
            for (int i = 0; i < active.size(); i++) {
                details.append("\n• ").append(active.get(i));
            }
        }
        // Added after the condition list, so a partial answer is flagged even when no error was
        // detected.
        if (result.partialResponse) {
            details.append("\n\nAviso: la impresora solo ha contestado parte de las consultas.");
        }
        details.append("\n\nRespuesta técnica (1-4): ").append(result.rawStatus);
        return details.toString();
    }

    private static void addDetectedStatus(List<String> target,
                                          boolean active,
                                          String label) {
        if (active) target.add(label);
    }

    /**
     * Public retry entry point; passing 0 as the override keeps the block's stored max_retries, or
     * the configured default when that is below 1.
     */
    public static RetryResult retryBlock(String blockGuid) {
        return retryBlock(blockGuid, 0);
    }

    /**
     * Marca como canceladas todas las impresiones que siguen pendientes o con
     * error. Así desaparecen del listado de impresiones fallidas.
     */
    public static CancelAllResult cancelAllErrorBlocks() {
        // Cancels every pending or error block in one transaction and then recomputes the status
        // of each job that had such a block.
        CancelAllResult result = new CancelAllResult();
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) {
            result.message = "La base de datos local no esta disponible";
            return result;
        }
        boolean startedTransaction = false;
        Cursor cursor = null;
        try {
            ImpRouterSchema.ensureTables(db);
            db.beginTransaction();
            startedTransaction = true;

            List<String> jobGuids = new ArrayList<String>();
            // Job GUIDs are collected before the update, because afterwards the blocks are
            // 'cancelled' and no longer match this filter.
            cursor = db.rawQuery(
                    "SELECT DISTINCT job_guid FROM improuter_print_blocks "
                            + "WHERE status IN ('pending', 'error') AND job_guid <> ''",
                    null);
            while (cursor != null && cursor.moveToNext()) {
                String guid = getString(cursor, "job_guid", "");
                if (!guid.equals("")) jobGuids.add(guid);
            }
            // The cursor is closed and cleared here so the finally block does not close it a
            // second time.
            close(cursor);
            cursor = null;

            ContentValues values = new ContentValues();
            values.put("status", "cancelled");
            values.put("last_error", "Cancelada manualmente desde Impresiones pendientes");
            values.put("updated_at", nowSql());
            // Matches on status alone, so blocks with an empty job_guid are cancelled too even
            // though no job is recomputed for them.
            result.cancelledBlocks = db.update(
                    "improuter_print_blocks",
                    values,
                    "status IN (?, ?)",
                    new String[]{"pending", "error"});

            // With all of a job's blocks now cancelled or printed, refreshJobStatus sets the job
            // to 'cancelled' when at least one of them is cancelled.
            for (int i = 0; i < jobGuids.size(); i++) {
                refreshJobStatus(jobGuids.get(i));
            }
            result.affectedJobs = jobGuids.size();
            db.setTransactionSuccessful();
            result.success = true;
            // A successful run with no matching rows still reports success, with a message that
            // nothing was left.
            result.message = result.cancelledBlocks == 0
                    ? "No quedaban impresiones pendientes"
                    : "Impresiones canceladas: " + result.cancelledBlocks;
            AppLog.d(TAG, "IMPROUTER_CANCEL_ALL_FINISHED blocks=" + result.cancelledBlocks
                    + " jobs=" + result.affectedJobs);
        } catch (Exception e) {
            result.message = "No se han podido cancelar las impresiones: " + errorSummary(e);
            AppLog.e(TAG, "IMPROUTER_CANCEL_ALL_FAILED error=" + errorSummary(e), e);
        } finally {
            close(cursor);
            if (startedTransaction) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                    AppLog.e(TAG, "Cannot finish IMPROUTER cancellation transaction", e);
                }
            }
        }
        return result;
    }

    /**
     * Decides whether a block may be resent: null blocks are refused, and blocks that are not
     * command jobs are always allowed.
     */
    public static boolean isBlockAllowedByLicense(PendingBlock block) {
        if (block == null) return false;
        if (!AutonoposLicenseRules.isCommandJob(block.source, block.sendActionId)) return true;
        // Command jobs are allowed outside the Autonopos build, or inside it only when the license
        // policy allows function 3.
        return !AutonoposLicensePolicy.isAutonoposBuild() || AutonoposLicensePolicy.isFunctionAllowed(3);
    }

    /**
     * Resends an error block to a printer chosen by the caller instead of the one stored in the
     * block. On failure the stored row is left as it was and only the message and log report the
     * error.
     */
    public static RetryResult sendBlockToPrinter(String blockGuid, int printerId) {
        RetryResult result = new RetryResult();
        // Holding the shared print lock keeps this send from overlapping with retryBlock and with
        // any other code that takes the same lock.
        synchronized (ImpRouterManager.printLock()) {
            PendingBlock block = findBlock(blockGuid);
            if (block == null || safe(block.blockGuid).trim().equals("")) {
                result.message = "No se ha encontrado la impresión pendiente";
                return result;
            }
            if (!isBlockAllowedByLicense(block)) {
                result.message = ImpRouterManager.licenseModeMessage();
                return result;
            }
            // Any status other than 'error', including 'pending', is reported as success without
            // sending, so a block that was already printed or cancelled is not printed twice.
            if (!"error".equalsIgnoreCase(safe(block.status))) {
                result.success = true;
                result.message = "La impresión ya no esta pendiente";
                return result;
            }
            if (safe(block.renderedText).trim().equals("")) {
                result.message = "La impresión no tiene texto para reenviar";
                return result;
            }

            // An unknown printer id fails here; unlike retryBlock there is no fallback built from
            // the stored block data.
            ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
            ImpRouterPrinter target = config.findPrinter(printerId);
            if (target == null) {
                result.message = "No se ha encontrado la impresora seleccionada";
                return result;
            }

            int timeoutMs = config.printerTimeoutMs;
            // A stored limit below 1 falls back to the configured printerMaxRetries; otherwise the
            // block's own limit is used.
            int maxRetries = block.maxRetries < 1 ? config.printerMaxRetries : block.maxRetries;
            try {
                // A normal return is taken as a successful print, and any exception is the failure
                // path; sendResult.printer may differ from target when a fallback printer was
                // used.
                ImpRouterTcpPrinterClient.SendResult sendResult =
                        ImpRouterTcpPrinterClient.sendWithFallback(
                                config,
                                target,
                                block.renderedText,
                                timeoutMs,
                                maxRetries);
                // The block is marked printed with the attempt count reported by the client, and
                // the parent job is recomputed right after.
                updateBlockStatus(block.blockGuid, "printed", sendResult.attempts, "");
                refreshJobStatus(block.jobGuid);
                result.success = true;
                result.message = "Impresión enviada a "
                        + safe(sendResult.printer == null ? target.name : sendResult.printer.name);
            } catch (Exception e) {
                result.message = "No se ha podido enviar a " + safe(target.name) + ": " + errorSummary(e);
                AppLog.e(TAG, "IMPROUTER manual printer send failed block=" + block.blockGuid
                        + " printer=" + target.id + " error=" + errorSummary(e));
            }
            return result;
        }
    }

    /**
     * Used only by the auto-retry loop, so each automatic attempt passes a single retry to the
     * client.
     */
    private static RetryResult retryBlockOnce(String blockGuid) {
        return retryBlock(blockGuid, 1);
    }

    /**
     * Shared by the manual and automatic retries: it reloads the block and checks license, status
     * and text, resolves the printer, sends, and writes the outcome to both the block and its job.
     */
    private static RetryResult retryBlock(String blockGuid, int maxRetriesOverride) {
        RetryResult result = new RetryResult();
        synchronized (ImpRouterManager.printLock()) {
            PendingBlock block = findBlock(blockGuid);
            if (block == null || safe(block.blockGuid).trim().equals("")) {
                result.message = "No se ha encontrado la impresión pendiente";
                return result;
            }
            if (!isBlockAllowedByLicense(block)) {
                result.message = ImpRouterManager.licenseModeMessage();
                return result;
            }
            if (!"error".equalsIgnoreCase(safe(block.status))) {
                result.success = true;
                result.message = "La impresión ya no esta pendiente";
                return result;
            }
            if (safe(block.renderedText).trim().equals("")) {
                result.message = "La impresión no tiene texto para reenviar";
                return result;
            }

            // The configuration is reloaded on every call, so printer changes made since the block
            // was stored take effect on the next retry.
            ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
            // When the stored printer id is no longer configured, a temporary printer is built
            // from the name, IP and port saved on the block, with port 9100 when none was saved.
            ImpRouterPrinter target = config.findPrinter(block.printerId);
            if (target == null) {
                target = new ImpRouterPrinter();
                target.id = block.printerId;
                target.name = block.printerName;
                target.ip = block.printerIp;
                target.port = block.printerPort > 0 ? block.printerPort : 9100;
            }

            int timeoutMs = config.printerTimeoutMs;
            int maxRetries = block.maxRetries < 1 ? config.printerMaxRetries : block.maxRetries;
            // Only a positive override replaces the limit; for example the auto loop passes 1,
            // while the public retryBlock passes 0 and keeps the resolved value.
            if (maxRetriesOverride > 0) {
                maxRetries = maxRetriesOverride;
            }
            try {
                ImpRouterTcpPrinterClient.SendResult sendResult =
                        ImpRouterTcpPrinterClient.sendWithFallback(
                                config,
                                target,
                                block.renderedText,
                                timeoutMs,
                                maxRetries);
                updateBlockStatus(block.blockGuid, "printed", sendResult.attempts, "");
                refreshJobStatus(block.jobGuid);
                result.success = true;
                result.message = "Impresión reenviada a "
                        + safe(sendResult.printer == null ? block.printerName : sendResult.printer.name);
            } catch (Exception e) {
                // On failure the block stays 'error' with attempts set to the limit just used and
                // the exception summary as last_error; cancelled blocks are not touched because of
                // updateBlockStatus's filter.
                updateBlockStatus(block.blockGuid, "error", maxRetries, errorSummary(e));
                refreshJobStatus(block.jobGuid);
                result.message = "No se ha podido reenviar: " + errorSummary(e);
                AppLog.e(TAG, "IMPROUTER retry failed block=" + block.blockGuid
                        + " printer=" + block.printerId + " error=" + errorSummary(e));
            }
            return result;
        }
    }

    public static String escapeCommandText(String text) {
        String source = safe(text);
        StringBuilder out = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (c == '\n') {
                out.append("\\n");
            } else if (c == '\r') {
                out.append("\\r");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (c == '\\') {
                out.append("\\\\");
            } else if (c < 0x20 || c == 0x7f) {
                out.append("\\u");
                String hex = Integer.toHexString((int) c);
                for (int j = hex.length(); j < 4; j++) out.append('0');
                out.append(hex.toUpperCase(Locale.US));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Looks up one block by GUID with its job columns; returns null for a blank GUID, for no
     * match, and when the query throws.
     */
    private static PendingBlock findBlock(String blockGuid) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || safe(blockGuid).trim().equals("")) return null;
        Cursor cursor = null;
        try {
            ImpRouterSchema.ensureTables(db);
            cursor = db.rawQuery(
                    "SELECT b.*, j.source, j.sale_guid, j.table_number, j.table_subtype "
                            + "FROM improuter_print_blocks b "
                            + "LEFT JOIN improuter_print_jobs j ON j.job_guid = b.job_guid "
                            + "WHERE b.block_guid = ? LIMIT 1",
                    new String[]{ blockGuid });
            if (cursor != null && cursor.moveToFirst()) {
                return readBlockFromCursor(cursor);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot find IMPROUTER block: " + safe(e.getMessage()));
        } finally {
            close(cursor);
        }
        return null;
    }

    /**
     * Returns the oldest error block that the license allows, skipping blocked ones, so the auto
     * loop never picks a block it is not allowed to send.
     */
    private static PendingBlock findNextErrorBlock() {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null) return null;
        Cursor cursor = null;
        try {
            ImpRouterSchema.ensureTables(db);
            cursor = db.rawQuery(
                    "SELECT b.*, j.source, j.sale_guid, j.table_number, j.table_subtype "
                            + "FROM improuter_print_blocks b "
                            + "LEFT JOIN improuter_print_jobs j ON j.job_guid = b.job_guid "
                            + "WHERE b.status = 'error' "
                            + "ORDER BY b.created_at ASC, b.id ASC",
                    null);
            // Rows are read in ascending created_at then id order, so the first allowed row is the
            // oldest.
            while (cursor != null && cursor.moveToNext()) {
                PendingBlock block = readBlockFromCursor(cursor);
                if (!isBlockAllowedByLicense(block)) continue;
                return block;
            }
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot find next IMPROUTER error block: " + safe(e.getMessage()));
        } finally {
            close(cursor);
        }
        return null;
    }

    /**
     * Ids of zero or below return null without loading the configuration.
     */
    private static ImpRouterPrinter findPrinter(int printerId) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || printerId <= 0) return null;
        try {
            ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
            return config.findPrinter(printerId);
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot find IMPROUTER printer: " + safe(e.getMessage()));
            return null;
        }
    }

    /**
     * Maps one joined row into a PendingBlock; columns that are missing or NULL take the defaults
     * given here.
     */
    private static PendingBlock readBlockFromCursor(Cursor cursor) {
        PendingBlock block = new PendingBlock();
        block.id = getInt(cursor, "id", 0);
        block.jobGuid = getString(cursor, "job_guid", "");
        block.blockGuid = getString(cursor, "block_guid", "");
        block.source = getString(cursor, "source", "");
        block.saleGuid = getString(cursor, "sale_guid", "");
        block.tableNumber = getInt(cursor, "table_number", 0);
        block.tableSubtype = getInt(cursor, "table_subtype", 0);
        block.printerId = getInt(cursor, "printer_id", 0);
        block.printerName = getString(cursor, "printer_name", "");
        block.printerIp = getString(cursor, "printer_ip", "");
        // A missing port defaults to 9100 and a missing max_retries to 1, matching the defaults
        // used when rows are written.
        block.printerPort = getInt(cursor, "printer_port", 9100);
        block.sendActionId = getInt(cursor, "send_action_id", 0);
        block.orderFormatId = getInt(cursor, "order_format_id", 0);
        block.status = getString(cursor, "status", "");
        block.attempts = getInt(cursor, "attempts", 0);
        block.maxRetries = getInt(cursor, "max_retries", 1);
        block.lastError = getString(cursor, "last_error", "");
        block.renderedText = getString(cursor, "rendered_text", "");
        block.createdAt = getString(cursor, "created_at", "");
        block.updatedAt = getString(cursor, "updated_at", "");
        return block;
    }

    /**
     * Writes the outcome of a send; failures are logged and not rethrown, so the caller's result
     * reflects the send and not the write.
     */
    private static void updateBlockStatus(String blockGuid, String status, int attempts, String lastError) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || safe(blockGuid).trim().equals("")) return;
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("attempts", attempts);
            values.put("last_error", safe(lastError));
            values.put("updated_at", nowSql());
            // Rows already 'cancelled' are excluded, so a block cancelled while a send was in
            // progress keeps its cancelled state.
            db.update(
                    "improuter_print_blocks",
                    values,
                    "block_guid = ? AND status <> 'cancelled'",
                    new String[]{ blockGuid });
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot update IMPROUTER block retry status: " + safe(e.getMessage()));
        }
    }

    /**
     * Recomputes a job's status from its blocks: any error block makes the job 'error'; when every
     * block is printed or cancelled it becomes 'cancelled' if at least one is cancelled, otherwise
     * 'printed'; anything else leaves it 'pending'.
     */
    private static void refreshJobStatus(String jobGuid) {
        SQLiteDatabase db = DatabaseProvider.get();
        if (db == null || safe(jobGuid).trim().equals("")) return;
        Cursor cursor = null;
        try {
            // SUM returns NULL when the job has no blocks; getInt then reads 0, total is 0, and
            // the job falls through to 'pending'.
            cursor = db.rawQuery(
                    "SELECT SUM(CASE WHEN status = 'error' THEN 1 ELSE 0 END) AS errors, "
                            + "SUM(CASE WHEN status = 'printed' THEN 1 ELSE 0 END) AS printed, "
                            + "SUM(CASE WHEN status = 'cancelled' THEN 1 ELSE 0 END) AS cancelled, "
                            + "COUNT(*) AS total "
                            + "FROM improuter_print_blocks WHERE job_guid = ?",
                    new String[]{ jobGuid });
            if (cursor == null || !cursor.moveToFirst()) return;
            int errors = getInt(cursor, "errors", 0);
            int printed = getInt(cursor, "printed", 0);
            int cancelled = getInt(cursor, "cancelled", 0);
            int total = getInt(cursor, "total", 0);
            String status;
            // Example: two printed blocks and one cancelled give printed + cancelled = 3 = total,
            // so the job becomes 'cancelled'; three printed give 'printed'; one pending block
            // among printed ones gives 'pending'.
            if (errors > 0) status = "error";
            else if (total > 0 && printed + cancelled == total) status = cancelled > 0 ? "cancelled" : "printed";
            else status = "pending";

            ContentValues values = new ContentValues();
            values.put("status", status);
            values.put("updated_at", nowSql());
            // printed_at is written only when the job becomes fully printed; other statuses leave
            // the earlier value in place.
            if ("printed".equals(status)) values.put("printed_at", nowSql());
            db.update("improuter_print_jobs", values, "job_guid = ?", new String[]{ jobGuid });
        } catch (Exception e) {
            AppLog.e(TAG, "Cannot refresh IMPROUTER job status: " + safe(e.getMessage()));
        } finally {
            close(cursor);
        }
    }

    /**
     * This fixed-width pattern sorts in time order as plain text, which the ORDER BY created_at
     * and updated_at clauses rely on.
     */
    private static String nowSql() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
    }

    /**
     * Prefixes the exception's simple class name, so a null message still gives a readable text
     * such as 'SocketTimeoutException: '.
     */
    private static String errorSummary(Exception e) {
        if (e == null) return "";
        return e.getClass().getSimpleName() + ": " + safe(e.getMessage());
    }

    /**
     * getColumnIndex returns -1 for a column the query did not select, so the default also covers
     * queries that lack the column.
     */
    private static int getInt(Cursor cursor, String column, int defaultValue) {
        int idx = cursor.getColumnIndex(column);
        if (idx < 0 || cursor.isNull(idx)) return defaultValue;
        return cursor.getInt(idx);
    }

    private static String getString(Cursor cursor, String column, String defaultValue) {
        int idx = cursor.getColumnIndex(column);
        if (idx < 0 || cursor.isNull(idx)) return defaultValue;
        return cursor.getString(idx);
    }

    private static void close(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    /**
     * Maps null to the empty string so the trim and equals checks throughout the class can run
     * without null checks.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
