/*
 * Sends test prints to a printer on a background thread and reports a Result to a listener.
 * enqueueNetworkPrinterTest builds fixed dollar-format text for a raw address. enqueueCommandTest
 * sends no text and lets print build a command through commandText at send time. enqueue rejects
 * bad requests at once, on the caller's thread, and otherwise hands the payload to an IO thread.
 * There print holds the manager's print lock, picks a configured or ad hoc printer, applies column
 * overrides, converts the dollar text and sends it over TCP.
 */
package pos.bralato.improuter;

import android.content.Context;

import com.app.R;

import belriNix.DateFormats;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.DiagnosticLog;
import pos.bralato.Globals;
import pos.bralato.testcontrol.TestProbe;

/**
 * Sends test prints directly to a network printer or to a configured ImpRouter printer.
 */
public final class ImpRouterRemotePrintTest {
    private static final String TAG = "ImpRouterRemoteTest";
    /**
     * Used whenever neither target nor payload gives a positive port.
     */
    private static final int DEFAULT_PORT = 9100;
    /**
     * Upper bound, 32768 characters, on supplied dollar_text.
     */
    private static final int MAX_TEXT_LENGTH = 32 * 1024;
    /**
     * Matches a middle dot, one to three digits and another middle dot anywhere in the text,
     * across line breaks; validateText rejects such text.
     */
    private static final Pattern RAW_DECIMAL_COMMAND = Pattern.compile(".*\\u00B7\\d{1,3}\\u00B7.*", Pattern.DOTALL);
    /**
     * Matches any of these tokens anywhere, in any letter case, across line breaks.
     */
    private static final Pattern CASH_DRAWER_TOKEN = Pattern.compile(".*\\$(?:drawer|drawer1|drawer2|cajon|cajon1|cajon2)\\$.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** Receives the result of a queued or rejected request. */
    public interface CompletionListener {
        void onCompleted(Result result);
    }

    /** Outcome of a test print request. */
    public static final class Result {
        /**
         * success stays false unless the send returns without throwing, and strings start empty,
         * so an error result only needs its message.
         */
        public boolean success;
        public int printerId;
        public String printerName = "";
        public String printerIp = "";
        public int printerPort;
        public String destination = "";
        public int attempts;
        public String message = "";
    }

    private ImpRouterRemotePrintTest() {
    }

    /** Queues a test print to the given network destination. */
    public static boolean enqueueNetworkPrinterTest(String ip, int port, CompletionListener listener) {
        // Returns what enqueue returns, false on rejection. If building the payload throws, the
        // listener gets the error and the method returns false.
        try {
            String normalizedIp = safe(ip).trim();
            String destinationText = normalizedIp + ":" + port;
            String text = "$letragh$$centrar$VIRTUAPOS$enter$$letrag$PRUEBA DE IMPRESION$enter$$enter$$izquierda$Destino: " + destinationText
                    + "$enter$Fecha: " + DateFormats.now("dd/MM/yyyy HH:mm:ss") + "$enter$$enter$$enter$$cut$";
            JSONObject target = new JSONObject();
            target.put("type", "network");
            target.put("name", "Prueba desde configuración");
            target.put("ip", normalizedIp);
            target.put("port", port);
            JSONObject payload = new JSONObject();
            // The id comes from the current millisecond, so two calls in the same millisecond
            // share an id.
            payload.put("request_id", "android-network-settings-" + System.currentTimeMillis());
            payload.put("target", target);
            payload.put("dollar_text", text);
            return enqueue(payload, listener);
        } catch (Exception e) {
            complete(listener, error(errorSummary(e)));
            return false;
        }
    }

    /** Whether command tests can print now and ImpRouter is active. */
    public static boolean commandTestAvailable(Context context) {
        // The configuration state is read from the database on the calling thread.
        return ImpRouterManager.canPrintCommandsNow(context)
                && new ImpRouterConfigRepository().loadState(DatabaseProvider.get()).active;
    }

    /** Queues a test command, rendered with the configured formats, for the given printer option. */
    public static void enqueueCommandTest(Context context, ImpRouterPendingCommands.PrinterOption option,
                                          CompletionListener listener) {
        try {
            // A positive option id takes the configured-printer path in print, otherwise the
            // address path. No dollar_text is added, because the command text is built at print
            // time.
            JSONObject target = new JSONObject()
                    .put("type", option.id > 0 ? "improuter" : "network")
                    .put("printer_id", option.id).put("ip", option.ip).put("port", option.port)
                    .put("name", option.name);
            JSONObject payload = new JSONObject().put("request_id", UUID.randomUUID().toString())
                    .put("target", target);
            // A non-null context marks the request as a local command test: text validation is
            // skipped, and print re-checks availability and the printer's address.
            enqueue(payload, listener, context.getApplicationContext());
        } catch (Exception e) {
            complete(listener, error(errorSummary(e)));
        }
    }

    /**
     * Validates and queues a request without blocking its caller.
     */
    public static boolean enqueue(JSONObject payload, CompletionListener listener) {
        return enqueue(payload, listener, null);
    }

    private static boolean enqueue(final JSONObject payload, final CompletionListener listener,
                                   final Context localCommandTest) {
        // A null payload is rejected synchronously, before anything is queued.
        if (payload == null) {
            complete(listener, error("Petición de impresión vacía"));
            return false;
        }
        final String requestId = payload.optString("request_id", "").trim();
        final String text = payload.optString("dollar_text", "");
        String rejection = localCommandTest == null ? validateText(text) : "";
        // Local command tests render their own text when printing, so only supplied text is validated here.
        if (!rejection.equals("")) {
            AppLog.d(TAG, "REMOTE_PRINT_TEST_REJECTED request=" + requestId + " reason=" + rejection);
            complete(listener, error(rejection));
            return false;
        }
        // From here the listener is called on the IO thread, while rejections above call it on the
        // caller's thread before returning false.
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                Result result = print(payload, text, localCommandTest);
                // Only local command tests reach the diagnostic log; every result is logged to
                // AppLog.
                if (localCommandTest != null) {
                    String message = "IMPROUTER_TEST_COMMAND id=" + requestId
                            + " destination=" + result.destination
                            + " success=" + result.success + " result=" + result.message;
                    if (result.success) DiagnosticLog.i(TAG, message);
                    else DiagnosticLog.w(TAG, message);
                }
                AppLog.d(TAG, "REMOTE_PRINT_TEST_RESULT request=" + requestId
                        + " success=" + result.success + " printerId=" + result.printerId
                        + " printer=" + safe(result.printerName) + " destination="
                        + safe(result.destination) + " attempts=" + result.attempts
                        + " message=" + safe(result.message));
                complete(listener, result);
            }
        }, "improuter-remote-print-test");
        // True means queued, not printed; the print outcome arrives through the listener.
        return true;
    }

    private static Result print(JSONObject payload, String text, Context localCommandTest) {
        Result result = new Result();
        // Synchronizing on the manager's print lock keeps this send from overlapping any other
        // code that holds the same lock.
        synchronized (ImpRouterManager.printLock()) {
            try {
                ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
                // Availability is checked again because the configuration or device may have
                // changed since the request was queued.
                if (localCommandTest != null && (!config.active || !ImpRouterManager.canPrintCommandsNow(localCommandTest))) {
                    return error(localCommandTest.getString(R.string.imp_router_test_unavailable));
                }
                JSONObject target = payload.optJSONObject("target");
                if (target == null) target = new JSONObject();
                // Keys are read from target first, then the top-level payload, and the type is
                // lowercased with Locale.US.
                String type = firstText(target, payload, "type", "target_type").toLowerCase(Locale.US);
                int printerId = firstPositiveInt(target, payload, "printer_id");
                String expectedIp = firstText(target, payload, "ip", "printer_ip");
                int expectedPort = firstPositiveInt(target, payload, "port", "printer_port");
                if (expectedPort <= 0) expectedPort = DEFAULT_PORT;
                ImpRouterPrinter printer;
                // A positive printer_id selects the configured-printer path even if type says
                // network. Type "improuter" without an id fails.
                if (printerId > 0 || "improuter".equals(type)) {
                    if (printerId <= 0) return error("Falta target.printer_id");
                    printer = config.findPrinter(printerId);
                    if (printer == null) return error("No existe la impresora ImpRouter " + printerId);
                    // The option's address must still equal the configured one. A missing option
                    // port has already become 9100, so it only matches a printer on 9100.
                    if (localCommandTest != null && (!expectedIp.equals(safe(printer.ip).trim())
                            || expectedPort != printer.port)) {
                        return error(localCommandTest.getString(R.string.imp_router_device_changed));
                    }
                } else {
                    if (expectedIp.equals("")) return error("Falta target.ip");
                    // Only private or link-local IPv4 targets are allowed; a name counts only if
                    // it resolves to such addresses.
                    String resolvedIp = resolvePrivateAddress(expectedIp);
                    if (resolvedIp.equals("")) {
                        return error("La IP o el nombre debe resolver a una dirección privada o local");
                    }
                    // The port is already positive here, but it can still exceed 65535.
                    if (expectedPort < 1 || expectedPort > 65535) return error("Puerto de impresora no válido");
                    // Matching uses the address as the caller gave it, before resolution, so a
                    // configured printer is reused with its own settings.
                    printer = findConfiguredPrinter(config, expectedIp, expectedPort);
                    if (printer == null) printer = networkPrinter(target, payload, expectedIp, expectedPort);
                    // The checked address is used for the send so the name is not resolved again.
                    printer.ip = resolvedIp;
                }
                // Payload column overrides apply after selection, to configured and ad hoc
                // printers alike.
                applyPayloadColumns(printer, target, payload);
                result.printerId = printer.id;
                result.printerName = safe(printer.name);
                result.printerIp = safe(printer.ip);
                result.printerPort = printer.port;
                result.destination = safe(printer.ip) + ":" + printer.port;
                // A configured printer with a blank IP fails here without any send.
                if (safe(printer.ip).trim().equals("")) {
                    result.message = "La impresora no tiene IP";
                    return result;
                }
                AppLog.d(TAG, "REMOTE_PRINT_TEST_COLUMNS request=" + payload.optString("request_id", "")
                        + " printerId=" + printer.id
                        + " columns={letrap=" + printer.letrapColumns
                        + ",letrag=" + printer.letragColumns
                        + ",letrapw=" + printer.letrapwColumns
                        + ",letragw=" + printer.letragwColumns + "}");
                // The printed text is the validated supplied text or, for command tests, a command
                // built with the request id as block GUID. Either way it is converted from dollar
                // format for this printer and sent with the configured timeout.
                ImpRouterTcpPrinterClient.SendResult send = ImpRouterTcpPrinterClient
                        .sendPrimaryOnlyWithStatus(printer, ImpRouterRenderer.convertDollarFormat(
                                localCommandTest == null ? text
                                : commandText(config, printer, payload.getString("request_id"),
                                localCommandTest.getString(R.string.imp_router_test_command)), printer),
                        config.printerTimeoutMs, 1);
                // Reached only when the send returned without throwing; any exception, including a
                // missing request_id, goes to the catch below.
                result.success = true;
                result.attempts = send.attempts;
                result.message = "Prueba enviada";
                TestProbe.recordPrint("network_printer_test", payload.optString("request_id", ""),
                        result.printerName, printer.ip, printer.port, true, "");
                return result;
            } catch (Exception e) {
                // The probe records whatever printer details were filled in before the failure,
                // which are empty if it failed early.
                result.message = errorSummary(e);
                TestProbe.recordPrint("network_printer_test", payload.optString("request_id", ""),
                        result.printerName, result.printerIp, result.printerPort, false, result.message);
                return result;
            }
        }
    }

    static String commandText(ImpRouterConfig config, ImpRouterPrinter printer,
                              String blockGuid, String item) {
        // A synthetic one-line order: quantity 1, a fresh UUID, the current date and time, and the
        // item text also used as the table label.
        ImpRouterCommandLine line = new ImpRouterCommandLine();
        line.name = item;
        line.quantity = 1;
        line.lineUuid = UUID.randomUUID().toString();
        String tpv = safe(Globals.android_idtpv).trim();
        // The TPV label is kept only if it is all digits; otherwise it is empty.
        line.tpvLabel = tpv.matches("[0-9]+") ? tpv : "";
        line.date = DateFormats.now("dd/MM/yyyy");
        line.time = DateFormats.now("HH:mm");
        line.tableLabel = item;
        String fallback = "";
        // Send actions are tried in configuration order. A printer id of 0 or less matches none,
        // which leads straight to the built-in text.
        for (ImpRouterSendAction action : config.sendActions) {
            if (printer.id <= 0 || action.printerId != printer.id) continue;
            ImpRouterOrderFormat format = config.findOrderFormat(action.orderFormatId);
            if (format == null) continue;
            ImpRouterPrintBlock block = new ImpRouterPrintBlock(null, action, printer, format);
            block.blockGuid = blockGuid;
            block.lines.add(line);
            String command = ImpRouterRenderer.renderBlockDollarFormat(block);
            // A rendering that lost the item text or would fail validateText is skipped.
            if (!command.contains(item) || !validateText(command).isEmpty()) continue;
            String upper = command.toUpperCase(java.util.Locale.ROOT);
            // A rendering without a command start marker is not a command, and only the first one
            // is kept as a fallback.
            if (!upper.contains("[COMANDA]") && !upper.contains("[COMANDINI]")) {
                if (fallback.isEmpty()) fallback = command;
                continue;
            }
            // The first rendering with a start marker, the block GUID and an end marker is
            // returned at once.
            if (command.contains(blockGuid) && (upper.contains("[FIN]") || upper.contains("[COMANDFIN]"))) return command;
            // An incomplete command format falls back to the built-in command text below.
            fallback = "";
            break;
        }
        // The fallback survives only if no action rendered a start marker.
        if (!fallback.isEmpty()) return fallback;
        // For example, block "abc", TPV "3", time "10:15" and item "X" give
        // "[COMANDA][ID#abc]$enter$[TPV#3][HORA#10:15]$enter$[LINEA][CANT#1][ART#X][UID#<uuid>]$enter$[FIN]$enter$$cut$".
        return "[COMANDA][ID#" + blockGuid + "]$enter$"
                + "[TPV#" + line.tpvLabel + "][HORA#" + line.time + "]$enter$"
                + "[LINEA][CANT#1][ART#" + item + "][UID#" + line.lineUuid + "]$enter$"
                + "[FIN]$enter$$cut$";
    }

    /**
     * The first non-null printer whose trimmed IP equals the given text exactly and whose port
     * matches is returned.
     */
    private static ImpRouterPrinter findConfiguredPrinter(ImpRouterConfig config, String ip, int port) {
        if (config == null) return null;
        for (int i = 0; i < config.printers.size(); i++) {
            ImpRouterPrinter candidate = config.printers.get(i);
            if (candidate != null && ip.equals(safe(candidate.ip).trim()) && port == candidate.port) return candidate;
        }
        return null;
    }

    private static ImpRouterPrinter networkPrinter(JSONObject target, JSONObject payload,
                                                   String ip, int port) {
        // The ad hoc printer has id 0, a name from the request or "Prueba web", and status
        // checking turned off.
        ImpRouterPrinter printer = new ImpRouterPrinter();
        printer.id = 0;
        printer.name = firstText(target, payload, "name", "printer_name");
        if (printer.name.equals("")) printer.name = "Prueba web";
        printer.ip = ip;
        printer.port = port;
        // Columns default to 42 and 32, and the wide variants default to half of them: 21 and 16
        // unless given.
        printer.letrapColumns = boundedColumns(firstPositiveInt(target, payload, "letrap_columns"), 42);
        printer.letragColumns = boundedColumns(firstPositiveInt(target, payload, "letrag_columns"), 32);
        printer.letrapwColumns = boundedColumns(firstPositiveInt(target, payload, "letrapw_columns"),
                Math.max(1, printer.letrapColumns / 2));
        printer.letragwColumns = boundedColumns(firstPositiveInt(target, payload, "letragw_columns"),
                Math.max(1, printer.letragColumns / 2));
        printer.isCheckStatusBeforePrint = false;
        return printer;
    }

    /**
     * Only positive values override, each clamped to 1..256, so 300 becomes 256.
     */
    private static void applyPayloadColumns(ImpRouterPrinter printer, JSONObject target, JSONObject payload) {
        if (printer == null) return;
        int value = firstPositiveInt(target, payload, "letrap_columns");
        if (value > 0) printer.letrapColumns = boundedColumns(value, printer.letrapColumns);
        value = firstPositiveInt(target, payload, "letrag_columns");
        if (value > 0) printer.letragColumns = boundedColumns(value, printer.letragColumns);
        value = firstPositiveInt(target, payload, "letrapw_columns");
        if (value > 0) printer.letrapwColumns = boundedColumns(value, printer.letrapwColumns);
        value = firstPositiveInt(target, payload, "letragw_columns");
        if (value > 0) printer.letragwColumns = boundedColumns(value, printer.letragwColumns);
    }

    private static String validateText(String text) {
        // Rules are checked in order, and the first failing one's message is returned. An empty
        // string means the text is accepted.
        if (text == null || text.trim().equals("")) return "Falta dollar_text";
        if (text.length() > MAX_TEXT_LENGTH) return "dollar_text supera " + MAX_TEXT_LENGTH + " caracteres";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Control characters below 32 are rejected except newline, carriage return and tab,
            // and so is 127. Characters from 128 up are allowed.
            if ((c < 32 && c != '\n' && c != '\r' && c != '\t') || c == 127) {
                return "dollar_text contiene caracteres de control no permitidos";
            }
        }
        if (RAW_DECIMAL_COMMAND.matcher(text).matches()) {
            return "La prueba remota no admite comandos ESC/POS numéricos";
        }
        if (CASH_DRAWER_TOKEN.matcher(text).matches()) {
            return "La prueba remota no permite abrir cajones";
        }
        return "";
    }

    /**
     * Key by key, primary is checked before fallback. For keys ("type", "target_type") the order
     * is target.type, payload.type, target.target_type, payload.target_type, and blank values are
     * skipped.
     */
    private static String firstText(JSONObject primary, JSONObject fallback, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            String value = primary == null ? "" : primary.optString(keys[i], "").trim();
            if (!value.equals("")) return value;
            value = fallback == null ? "" : fallback.optString(keys[i], "").trim();
            if (!value.equals("")) return value;
        }
        return "";
    }

    /**
     * Same order as firstText; zero, negative and missing values all count as absent.
     */
    private static int firstPositiveInt(JSONObject primary, JSONObject fallback, String... keys) {
        for (int i = 0; i < keys.length; i++) {
            int value = primary == null ? 0 : primary.optInt(keys[i], 0);
            if (value > 0) return value;
            value = fallback == null ? 0 : fallback.optInt(keys[i], 0);
            if (value > 0) return value;
        }
        return 0;
    }

    /**
     * Zero or less gives the fallback; otherwise 0 < value ≤ 256, so 500 gives 256.
     */
    private static int boundedColumns(int value, int fallback) {
        if (value <= 0) return fallback;
        return Math.max(1, Math.min(value, 256));
    }

    private static boolean isPrivateIpv4(String value) {
        // The -1 limit keeps trailing empty parts, so "10.0.0." gives four parts, one of them
        // empty, and is rejected.
        String[] parts = safe(value).trim().split("\\.", -1);
        if (parts.length != 4) return false;
        int[] values = new int[4];
        for (int i = 0; i < parts.length; i++) {
            try {
                // At most three digits per part, so parsing cannot overflow, and the range check
                // then rejects values such as 300.
                if (parts[i].equals("") || !parts[i].matches("\\d{1,3}")) return false;
                values[i] = Integer.parseInt(parts[i]);
            } catch (Exception e) {
                return false;
            }
            if (values[i] < 0 || values[i] > 255) return false;
        }
        return values[0] == 10
                || (values[0] == 172 && values[1] >= 16 && values[1] <= 31)
                || (values[0] == 192 && values[1] == 168)
                || (values[0] == 169 && values[1] == 254);
    }

    private static String resolvePrivateAddress(String value) {
        // A literal private IPv4 address is returned trimmed, with no lookup.
        if (isPrivateIpv4(value)) return safe(value).trim();
        String found = "";
        try {
            // This may do a blocking name lookup. Every resolved IPv4 address must be private and
            // the first one is returned. IPv6 results are ignored, and a failed lookup gives "".
            InetAddress[] addresses = InetAddress.getAllByName(safe(value).trim());
            for (int i = 0; i < addresses.length; i++) {
                InetAddress address = addresses[i];
                if (!(address instanceof Inet4Address)) continue;
                if (!isPrivateIpv4(address.getHostAddress())) return "";
                if (found.equals("")) found = address.getHostAddress();
            }
        } catch (Exception ignored) {
            return "";
        }
        // If a name resolves only to IPv6 addresses, found stays empty and the target is rejected.
        return found;
    }

    /**
     * success is false and the numbers are zero, so the message alone carries the reason.
     */
    private static Result error(String message) {
        Result result = new Result();
        result.message = safe(message);
        return result;
    }

    /**
     * A null listener means the result is dropped.
     */
    private static void complete(CompletionListener listener, Result result) {
        if (listener != null) listener.onCompleted(result);
    }

    /**
     * The exception message is preferred. Without one, the simple class name is used, for example
     * "NullPointerException".
     */
    private static String errorSummary(Exception e) {
        if (e == null) return "Error desconocido";
        String message = safe(e.getMessage()).trim();
        return message.equals("") ? e.getClass().getSimpleName() : message;
    }

    /**
     * Maps null to "" so the callers can trim, compare and join strings without null checks.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
