package pos.bralato.improuter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pos.bralato.AppLog;
import pos.bralato.DiagnosticLog;

final class ImpRouterTcpPrinterClient {
    /**
     * Log tag shared by every AppLog and DiagnosticLog call in this class.
     */
    private static final String TAG = "ImpRouterTcpPrinter";
    /**
     * Single-byte charset used for all printable text, so each char from U+0000 to U+00FF becomes
     * exactly one byte; chars outside that range are replaced by the charset's substitute byte.
     */
    private static final Charset PRINTER_CHARSET = Charset.forName("ISO-8859-1");
    /**
     * Matches a decimal number of one to three digits between middle-dot characters, such as
     * "·27·". toPrinterBytes turns each match into one raw byte, which lets callers embed control
     * codes in a plain String.
     */
    private static final Pattern DEC_COMMAND_PATTERN = Pattern.compile("·(\\d{1,3})·");
    /**
     * Maximum number of escaped characters per log line in logTextToSend; longer payloads are
     * split across several log lines.
     */
    private static final int PRINT_LOG_CHUNK_LENGTH = 3000;

    private ImpRouterTcpPrinterClient() {
    }

    /**
     * Wraps sendWithFallback with start, success and failure diagnostics keyed by block
     * fingerprint, table and source. retries is the total attempt count per printer. A failure is
     * logged with its elapsed time and then rethrown unchanged, so callers see the same exception
     * type that sendWithFallback threw.
     */
    static SendResult sendCommandBlock(String blockFingerprint, int table, String context, ImpRouterConfig config,
                                       ImpRouterPrinter primary,
                                       String data, int timeoutMs, int retries) throws Exception {
        final long startedAt = System.nanoTime();
        String safeContext = " block=" + blockFingerprint + " table=" + table + " source=" + context;
        DiagnosticLog.i(TAG, "IMPROUTER_BLOCK_START" + safeContext + " primary=" + printerLabel(primary)
                + " timeout_ms=" + timeoutMs + " max_attempts=" + retries);
        try {
            SendResult sendResult = sendWithFallback(config, primary, data, timeoutMs, retries);
            long elapsedMs = elapsedMs(startedAt);
            DiagnosticLog.i(TAG, "IMPROUTER_BLOCK_SENT" + safeContext + " final_printer="
                    + printerLabel(sendResult.printer) + " backup_used=" + sendResult.backupUsed
                    + " final_printer_attempts=" + sendResult.attempts + " elapsed_ms=" + elapsedMs);
            return sendResult;
        } catch (Exception e) {
            long elapsedMs = elapsedMs(startedAt);
            DiagnosticLog.w(TAG, "IMPROUTER_BLOCK_FAILED" + safeContext + " elapsed_ms=" + elapsedMs
                    + " error=" + errorSummary(e));
            throw e;
        }
    }

    /**
     * Converts a System.nanoTime start mark to whole milliseconds, truncating; for example,
     * 1,999,999 ns gives 1 ms.
     */
    private static long elapsedMs(long startedAtNanos) {
        return (System.nanoTime() - startedAtNanos) / 1000000L;
    }

    /**
     * Tries the primary printer first, including its optional status check, and only on any
     * exception looks up a backup. With no usable backup, the primary's exception is rethrown as
     * is. If the backup also fails, a new Exception carries both summaries in its message and the
     * backup error as its cause; the primary exception survives only as text.
     */
    static SendResult sendWithFallback(ImpRouterConfig config, ImpRouterPrinter primary,
                                       String data, int timeoutMs, int retries) throws Exception {
        try {
            return sendSingleWithStatus(primary, data, timeoutMs, retries, false, "");
        } catch (Exception primaryError) {
            ImpRouterPrinter backup = resolveBackupPrinter(config, primary);
            if (backup == null) {
                throw primaryError;
            }
            String primarySummary = errorSummary(primaryError);
            DiagnosticLog.w(TAG, "IMPROUTER_BACKUP_TRY primary=" + printerLabel(primary)
                    + " backup=" + printerLabel(backup) + " reason=" + primarySummary);
            try {
                // The backup gets the same data, timeout and retry count as the primary.
                // backupAttempt=true makes the returned SendResult report backupUsed and keep the
                // primary's error summary.
                SendResult backupResult = sendSingleWithStatus(backup, data, timeoutMs, retries,
                        true, primarySummary);
                AppLog.d(TAG, "IMPROUTER_BACKUP_OK primary=" + printerLabel(primary)
                        + " backup=" + printerLabel(backup) + " attempts=" + backupResult.attempts
                        + " primary_error=" + primarySummary);
                return backupResult;
            } catch (Exception backupError) {
                String summary = "Principal " + printerLabel(primary) + ": " + primarySummary
                        + " | Repuesto " + printerLabel(backup) + ": " + errorSummary(backupError);
                AppLog.e(TAG, "IMPROUTER_BACKUP_FAILED primary=" + printerLabel(primary)
                        + " backup=" + printerLabel(backup) + " error=" + summary);
                throw new Exception(summary, backupError);
            }
        }
    }

    /**
     * Sends to one printer with the status check but never falls back to a backup, even when one
     * is configured.
     */
    static SendResult sendPrimaryOnlyWithStatus(ImpRouterPrinter printer, String data,
                                                int timeoutMs, int retries) throws Exception {
        return sendSingleWithStatus(printer, data, timeoutMs, retries, false, "");
    }

    /**
     * Opens a fresh socket for each attempt and returns the 1-based number of the attempt that
     * succeeded. Timeouts under 1000 ms are replaced by 5000 ms, not raised to 1000, and retries
     * below 1 become a single attempt. Success here means the bytes were written and flushed;
     * nothing is read back from the printer.
     */
    static int send(ImpRouterPrinter printer, String data, int timeoutMs, int retries) throws Exception {
        if (printer == null) {
            throw new IllegalArgumentException("printer is null");
        }
        if (printer.ip == null || printer.ip.trim().equals("")) {
            throw new IllegalArgumentException("printer ip is empty");
        }
        if (timeoutMs < 1000) {
            timeoutMs = 5000;
        }
        if (retries < 1) {
            retries = 1;
        }
        Exception lastError = null;
        // retries is the total number of attempts, not extra ones. With retries=3, the attempts
        // are 1, 2 and 3, with sleeps of 250 ms and 500 ms between them.
        for (int attempt = 1; attempt <= retries; attempt++) {
            Socket socket = null;
            long startedAt = System.nanoTime();
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(printer.ip.trim(), printer.port), timeoutMs);
                socket.setSoTimeout(timeoutMs);
                OutputStream output = socket.getOutputStream();
                // Logging happens inside the try, so the payload is logged again on every attempt.
                logTextToSend(printer, data);
                // ESC @: initialize printer before sending the payload
                output.write(new byte[]{0x1B, (byte)'@'});
                // The ESC @ reset must go out first, before the converted payload. Otherwise
                // settings left on the printer by a previous job could affect this one.
                output.write(toPrinterBytes(data));
                output.flush();
                AppLog.d(TAG, "IMPROUTER sent printer=" + printer.id
                        + " name=" + printer.name
                        + " ip=" + printer.ip
                        + " port=" + printer.port
                        + " attempt=" + attempt);
                return attempt;
            } catch (Exception e) {
                lastError = e;
                long elapsedMs = elapsedMs(startedAt);
                DiagnosticLog.w(TAG, "IMPROUTER send failed printer=" + printer.id
                        + " ip=" + printer.ip
                        + " port=" + printer.port
                        + " attempt=" + attempt
                        + " elapsed_ms=" + elapsedMs
                        + " error=" + errorSummary(e));
                // No sleep follows the last failed attempt, so the final error is thrown without
                // delay.
                if (attempt < retries) {
                    sleepBeforeRetry(attempt);
                }
            } finally {
                // Runs for both success and failure, so each attempt's socket is closed before the
                // next attempt or the return.
                close(socket);
            }
        }
        // lastError is null only if the loop never ran, which the retries normalisation above
        // prevents.
        throw lastError == null ? new Exception("Unknown printer error") : lastError;
    }

    /**
     * The status check runs once, before all send attempts. A blocked or unreachable printer
     * therefore throws before any payload is written, and sendWithFallback treats that like a send
     * failure. The check gets the caller's raw timeoutMs, because send normalises it only later.
     */
    private static SendResult sendSingleWithStatus(ImpRouterPrinter printer, String data,
                                                   int timeoutMs, int retries, boolean backupAttempt,
                                                   String primaryError) throws Exception {
        ensurePrinterReadyForPrint(printer, timeoutMs, backupAttempt);
        int attempts = send(printer, data, timeoutMs, retries);
        return new SendResult(printer, attempts, backupAttempt, primaryError);
    }

    /**
     * A printer with status checking disabled passes straight through. A printer that connects but
     * does not answer real-time status queries is also allowed to print. Only an unreachable
     * printer, or a supported status that blocksPrintForStatus rejects, throws
     * PrinterStatusException.
     */
    private static void ensurePrinterReadyForPrint(ImpRouterPrinter printer, int timeoutMs,
                                                   boolean backupAttempt) throws Exception {
        if (printer == null) {
            throw new IllegalArgumentException("printer is null");
        }
        if (!printer.isCheckStatusBeforePrint) {
            AppLog.d(TAG, "IMPROUTER_STATUS_CHECK_SKIP reason=disabled backup_attempt="
                    + backupAttempt + " printer=" + printerLabel(printer));
            return;
        }

        AppLog.d(TAG, "IMPROUTER_STATUS_CHECK backup_attempt=" + backupAttempt
                + " printer=" + printerLabel(printer));
        long startedAt = System.nanoTime();
        PrinterStatus status = queryStatus(printer, timeoutMs);
        long elapsedMs = elapsedMs(startedAt);
        DiagnosticLog.i(TAG, "IMPROUTER_STATUS_RESULT printer=" + printerLabel(printer)
                + " connected=" + status.connected
                + " supported=" + status.statusSupported
                + " partial=" + status.partialResponse
                + " raw=" + status.rawStatusText()
                + " elapsed_ms=" + elapsedMs
                + " message=" + safe(status.message));
        // A failed connection during the status query is fatal here, even though the later send
        // would have tried its own connection attempts.
        if (!status.connected) {
            throw new PrinterStatusException("No se puede conectar a " + printerLabel(printer)
                    + ": " + safe(status.message));
        }
        if (!status.statusSupported) {
            AppLog.d(TAG, "IMPROUTER_STATUS_CHECK_CONTINUE reason=unsupported printer="
                    + printerLabel(printer) + " message=" + safe(status.message));
            return;
        }
        if (blocksPrintForStatus(status)) {
            AppLog.w(TAG, "IMPROUTER_STATUS_BLOCK printer=" + printerLabel(printer)
                    + " raw=" + status.rawStatusText()
                    + " message=" + safe(status.message));
            throw new PrinterStatusException("Impresora " + printerLabel(printer)
                    + " no preparada: " + safe(status.message));
        }
        AppLog.d(TAG, "IMPROUTER_STATUS_OK printer=" + printerLabel(printer)
                + " raw=" + status.rawStatusText()
                + " message=" + safe(status.message));
    }

    /**
     * Unsupported or missing status never blocks printing. Otherwise printing is blocked by any
     * decoded error, offline, waiting-for-recovery, or not ready. Warnings such as paperNearEnd or
     * partialResponse do not block.
     */
    private static boolean blocksPrintForStatus(PrinterStatus status) {
        if (status == null) {
            return false;
        }
        if (!status.statusSupported) {
            return false;
        }
        return status.hasError
                || status.offline
                || status.waitingForRecovery
                || !status.ready;
    }

    /**
     * Returns null when there is no config or primary, or when backupPrinterId is zero or
     * negative. It also returns null when the backup points back at the primary itself, which
     * would only repeat the failed printer, and when the id is not found in the config.
     */
    private static ImpRouterPrinter resolveBackupPrinter(ImpRouterConfig config,
                                                         ImpRouterPrinter primary) {
        if (config == null || primary == null || primary.backupPrinterId <= 0) {
            return null;
        }
        if (primary.backupPrinterId == primary.id) {
            AppLog.w(TAG, "IMPROUTER_BACKUP_SKIP reason=same_printer printer="
                    + printerLabel(primary));
            return null;
        }
        ImpRouterPrinter backup = config.findPrinter(primary.backupPrinterId);
        if (backup == null) {
            AppLog.w(TAG, "IMPROUTER_BACKUP_SKIP reason=backup_not_found primary="
                    + printerLabel(primary) + " backup_id=" + primary.backupPrinterId);
            return null;
        }
        return backup;
    }

    /**
     * Never throws: every failure is reported through the returned PrinterStatus, with connected,
     * statusSupported and message set to match. The connect and read timeout is clamped to 500 to
     * 5000 ms; for example, 200 becomes 500 and 8000 becomes 5000.
     */
    static PrinterStatus queryStatus(ImpRouterPrinter printer, int timeoutMs) {
        PrinterStatus status = new PrinterStatus();
        if (printer == null) {
            status.message = "Impresora no encontrada";
            return status;
        }
        if (printer.ip == null || printer.ip.trim().equals("")) {
            status.message = "La impresora no tiene IP";
            return status;
        }
        int safeTimeout = Math.max(500, Math.min(timeoutMs, 5000));
        Socket socket = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(printer.ip.trim(), printer.port), safeTimeout);
            socket.setSoTimeout(safeTimeout);
            status.connected = true;
            OutputStream output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            // Resets all four slots to -1 so that any query left unanswered stays marked as
            // missing in decodeStatus and rawStatusText.
            Arrays.fill(status.rawStatus, -1);
            // Sends the real-time status requests n=1..4 in order on one connection and reads one
            // byte per request. The loop stops at the first missing, invalid or timed-out reply.
            for (int n = 1; n <= 4; n++) {
                try {
                    // DLE EOT n: real-time status request
                    output.write(new byte[]{0x10, 0x04, (byte)n});
                    output.flush();
                    int value = input.read();
                    if (value < 0 || !isEscPosRealTimeStatus(value)) {
                        // partialResponse becomes true only if at least one earlier reply was
                        // valid. A failure on the very first query leaves the printer marked as
                        // unsupported rather than partial.
                        status.partialResponse = status.statusSupported;
                        break;
                    }
                    status.rawStatus[n - 1] = value;
                    status.statusSupported = true;
                } catch (SocketTimeoutException e) {
                    status.partialResponse = status.statusSupported;
                    break;
                }
            }
            if (!status.statusSupported) {
                status.message = "Conectada, pero no responde al estado ESC/POS";
                return status;
            }
            decodeStatus(status);
            AppLog.d(TAG, "IMPROUTER status printer=" + printer.id + " name=" + printer.name
                    + " ip=" + printer.ip + " port=" + printer.port
                    + " raw=" + status.rawStatusText()
                    + " result=" + status.message);
            return status;
        } catch (Exception e) {
            status.message = errorSummary(e);
            AppLog.w(TAG, "IMPROUTER status failed printer=" + printer.id + " ip=" + printer.ip
                    + " port=" + printer.port + " error=" + status.message);
            return status;
        } finally {
            close(socket);
        }
    }

    /**
     * Maps the bits of each received status byte onto the named flags, skipping any slot still at
     * -1. paperOut can be set from the n=2 byte or the n=4 byte. For example, replies 0x12 0x32
     * then a timeout set paperOut from bit 0x20 of the second byte, so hasError=true, ready=false
     * and the message is "SIN PAPEL".
     */
    private static void decodeStatus(PrinterStatus status) {
        int n1 = status.rawStatus[0];
        int n2 = status.rawStatus[1];
        int n3 = status.rawStatus[2];
        int n4 = status.rawStatus[3];
        if (n1 >= 0) {
            status.offline = (n1 & 0x08) != 0;
            status.waitingForRecovery = (n1 & 0x20) != 0;
        }
        if (n2 >= 0) {
            status.coverOpen = (n2 & 0x04) != 0;
            status.paperOut = (n2 & 0x20) != 0;
            status.offlineError = (n2 & 0x40) != 0;
        }
        if (n3 >= 0) {
            status.recoverableError = (n3 & 0x04) != 0;
            status.cutterError = (n3 & 0x08) != 0;
            status.unrecoverableError = (n3 & 0x20) != 0;
            status.automaticRecoveryError = (n3 & 0x40) != 0;
        }
        if (n4 >= 0) {
            status.paperNearEnd = (n4 & 0x0C) != 0;
            status.paperOut = status.paperOut || (n4 & 0x60) != 0;
        }
        status.hasError = status.paperOut || status.coverOpen || status.recoverableError
                || status.cutterError || status.unrecoverableError || status.automaticRecoveryError
                || status.offlineError;
        // Warnings count only when there is no error, and a partial reply on its own counts as a
        // warning.
        status.hasWarning = !status.hasError && (
                status.paperNearEnd || status.offline || status.waitingForRecovery || status.partialResponse
        );
        status.ready = !status.hasError && !status.offline && !status.waitingForRecovery;
        status.message = statusSummary(status);
    }

    /**
     * Chooses one message by fixed priority: paper out first, then cover open, unrecoverable
     * error, cutter error, other errors, not ready, low paper, partial reply, and finally "LISTA".
     * When several flags are set, only the highest one is reported.
     */
    private static String statusSummary(PrinterStatus status) {
        if (status.paperOut) {
            return "SIN PAPEL";
        }
        if (status.coverOpen) {
            return "TAPA ABIERTA";
        }
        if (status.unrecoverableError) {
            return "ERROR NO RECUPERABLE";
        }
        if (status.cutterError) {
            return "ERROR DE CORTADOR";
        }
        if (status.recoverableError || status.automaticRecoveryError || status.offlineError) {
            return "ERROR DE IMPRESORA";
        }
        if (status.offline || status.waitingForRecovery) {
            return "NO PREPARADA";
        }
        if (status.paperNearEnd) {
            return "POCO PAPEL";
        }
        if (status.partialResponse) {
            return "RESPUESTA PARCIAL";
        }
        return "LISTA";
    }

    /**
     * A valid reply must have bits 0x02 and 0x10 set and bits 0x01, 0x80 and 0x04 clear... more
     * precisely, under mask 0x93 only bits 0x02 and 0x10 may be set. For example, 0x12 and 0x16
     * pass, while 0x00 and 0x13 fail.
     */
    private static boolean isEscPosRealTimeStatus(int value) {
        return (value & 0x93) == 0x12;
    }

    /**
     * Copies the text between matches as charset bytes and replaces each "·N·" with the single
     * byte N. For example, "A·27·@" gives 'A', 0x1B, '@'. A match outside 0..255, such as "·300·",
     * is written back as literal text, with the middle dots encoded as charset bytes. Null text
     * gives an empty array.
     */
    static byte[] toPrinterBytes(String text) {
        String source = safe(text);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Matcher matcher = DEC_COMMAND_PATTERN.matcher(source);
        int lastEnd = 0;
        while (matcher.find()) {
            writeText(output, source.substring(lastEnd, matcher.start()));
            int value = parseDecimalByte(matcher.group(1));
            if (value >= 0) {
                output.write(value);
            } else {
                writeText(output, matcher.group());
            }
            lastEnd = matcher.end();
        }
        writeText(output, source.substring(lastEnd));
        return output.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream output, String text) {
        byte[] bytes = safe(text).getBytes(PRINTER_CHARSET);
        output.write(bytes, 0, bytes.length);
    }

    /**
     * Returns -1 for anything that is not an integer in 0..255. toPrinterBytes uses -1 to mean the
     * match should be kept as text.
     */
    private static int parseDecimalByte(String text) {
        try {
            int value = Integer.valueOf(safe(text).trim());
            if (value < 0 || value > 255) {
                return -1;
            }
            return value;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The linear backoff grows with the attempt number. If the sleep is interrupted, the interrupt
     * flag is restored, the sleep ends early and the retry loop continues.
     */
    private static void sleepBeforeRetry(int attempt) {
        try {
            Thread.sleep(250L * attempt);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Errors from close are ignored so that they cannot replace the send or status error being
     * reported.
     */
    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Logs the escaped payload in pieces of up to PRINT_LOG_CHUNK_LENGTH chars, using ceiling
     * division. For example, 6500 chars become chunks 1/3, 2/3 and 3/3 of 3000, 3000 and 500
     * chars. Empty text still logs one line with no chunk suffix.
     */
    private static void logTextToSend(ImpRouterPrinter printer, String text) {
        String escapedText = escapeForLog(text);
        String printerId = printer == null ? "" : String.valueOf(printer.id);
        int chunks = Math.max(1, (escapedText.length() + PRINT_LOG_CHUNK_LENGTH - 1) / PRINT_LOG_CHUNK_LENGTH);
        for (int i = 0; i < chunks; i++) {
            int start = i * PRINT_LOG_CHUNK_LENGTH;
            int end = Math.min(escapedText.length(), start + PRINT_LOG_CHUNK_LENGTH);
            String chunk = start < end ? escapedText.substring(start, end) : "";
            String sufijo = chunks > 1 ? " chunk=" + (i + 1) + "/" + chunks : "";
            AppLog.d(TAG, "improut Imprimiendo impresopara " + printerId + "->" + chunk + sufijo);
        }
    }

    private static String escapeForLog(String text) {
        String source = safe(text);
        StringBuilder output = new StringBuilder(source.length());
        for (int i = 0; i < source.length(); i++) {
            char value = source.charAt(i);
            if (value == '\n') {
                output.append("\\n");
            } else if (value == '\r') {
                output.append("\\r");
            } else if (value == '\t') {
                output.append("\\t");
            } else if (value < 32 || value == 127) {
                output.append("\\u");
                String hex = Integer.toHexString(value).toUpperCase();
                for (int padding = hex.length(); padding < 4; padding++) {
                    output.append('0');
                }
                output.append(hex);
            } else {
                output.append(value);
            }
        }
        return output.toString();
    }

    /**
     * Produces "SimpleClassName: message", with an empty message when getMessage is null. It is
     * used in logs and in the combined backup failure text.
     */
    private static String errorSummary(Exception e) {
        if (e == null) {
            return "";
        }
        return e.getClass().getSimpleName() + ": " + safe(e.getMessage());
    }

    /**
     * Builds the id(name ip:port) label used in logs and user-facing errors. A null printer is
     * shown as "0".
     */
    private static String printerLabel(ImpRouterPrinter printer) {
        if (printer == null) {
            return "0";
        }
        return printer.id + "(" + safe(printer.name) + " " + safe(printer.ip) + ":" + printer.port + ")";
    }

    /**
     * The outcome of a successful send: which printer printed, how many attempts it took, and
     * whether it was the backup. primaryError is empty unless the backup was used.
     */
    static final class SendResult {
        final ImpRouterPrinter printer;
        final int attempts;
        final boolean backupUsed;
        final String primaryError;

        SendResult(ImpRouterPrinter printer, int attempts, boolean backupUsed, String primaryError) {
            this.printer = printer;
            this.attempts = attempts;
            this.backupUsed = backupUsed;
            this.primaryError = safe(primaryError);
        }
    }

    /**
     * Filled by queryStatus and decodeStatus. The flags other than connected, statusSupported and
     * partialResponse are set only when at least one status byte was decoded; otherwise they stay
     * false.
     */
    static final class PrinterStatus {
        boolean connected;
        boolean statusSupported;
        boolean partialResponse;
        boolean ready;
        boolean hasError;
        boolean hasWarning;
        boolean offline;
        boolean waitingForRecovery;
        boolean coverOpen;
        boolean paperOut;
        boolean paperNearEnd;
        boolean recoverableError;
        boolean cutterError;
        boolean unrecoverableError;
        boolean automaticRecoveryError;
        boolean offlineError;
        String message = "";
        /**
         * One slot per status request n=1..4, with -1 meaning no valid reply was received.
         */
        final int[] rawStatus = new int[]{-1, -1, -1, -1};

        /**
         * Renders the slots as two-digit hex, using "--" for slots never received; for example,
         * {0x12, 0x12, -1, -1} becomes "12 12 -- --".
         */
        String rawStatusText() {
            StringBuilder output = new StringBuilder();
            for (int i = 0; i < rawStatus.length; i++) {
                if (i > 0) {
                    output.append(' ');
                }
                int value = rawStatus[i];
                if (value < 0) {
                    output.append("--");
                } else {
                    String hex = Integer.toHexString(value).toUpperCase();
                    if (hex.length() < 2) {
                        output.append('0');
                    }
                    output.append(hex);
                }
            }
            return output.toString();
        }
    }

    /**
     * Thrown when the status check finds the printer unreachable or not ready. It is caught like
     * any other Exception, so it still triggers the backup attempt.
     */
    private static final class PrinterStatusException extends Exception {
        PrinterStatusException(String message) {
            super(message);
        }
    }
}
