/*
 * Runs a one-off remote print test. enqueue checks a JSON request's dollar_text on the calling
 * thread, then passes print to AppExecutors.runOnIo and hands the Result to the listener. print
 * picks a printer in one of two ways: by printer_id from the freshly loaded config, or by a target
 * IP and port that must resolve to private or link-local IPv4. It then applies any column
 * overrides, renders the text and sends it while holding ImpRouterManager.printLock(). Every field
 * lookup reads the target object first and the top-level payload second; enqueueNetworkPrinterTest
 * builds such a request for a plain IP and port.
 */
package pos.blatta.improuter;

import belriNix.DateFormats;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pos.blatta.AppExecutors;
import pos.blatta.AppLog;
import pos.blatta.testcontrol.TestProbe;

public final class ImpRouterRemotePrintTest {
    /**
     * Outcome given to the listener; success stays false unless the send returned without
     * throwing, and printerId is 0 for an ad-hoc network printer.
     */
    public static final class Result {
        public boolean success;
        public String message = "";
        public int printerId;
        public String printerName = "";
        public String printerIp = "";
        public int printerPort;
        public String destination = "";
        public int attempts;
    }

    /**
     * Gets the Result on the calling thread when a request is rejected up front, otherwise from
     * the runOnIo task.
     */
    public interface CompletionListener {
        void onCompleted(Result result);
    }

    private static final String TAG = "ImpRouterRemoteTest";
    private static final int DEFAULT_PORT = 9100;
    /**
     * Limit counted in Java chars (UTF-16 units) by validateText.
     */
    private static final int MAX_TEXT_LENGTH = 32768;

    /**
     * Matches text that holds one to three digits between two U+00B7 middle dots anywhere, e.g.
     * "a·27·b"; DOTALL lets the surrounding .* span line breaks.
     */
    private static final Pattern RAW_DECIMAL_COMMAND = Pattern.compile(".*\\u00B7\\d{1,3}\\u00B7.*", Pattern.DOTALL);
    /**
     * Matches any of the six words between dollar signs in any letter case, such as $Drawer1$ or
     * $CAJON$.
     */
    private static final Pattern CASH_DRAWER_TOKEN = Pattern.compile(
            ".*\\$(?:drawer|drawer1|drawer2|cajon|cajon1|cajon2)\\$.*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private ImpRouterRemotePrintTest() {
    }

    /**
     * Sets no printer_id, so print always takes the IP branch. A port of 0 or less is later
     * replaced by 9100. A null ip becomes "" and is only rejected inside print, after queuing. A
     * JSON error reaches the listener as an error Result and returns false.
     */
    public static boolean enqueueNetworkPrinterTest(String ip, int port, CompletionListener listener) {
        try {
            String printerIp = safe(ip).trim();
            String destination = printerIp + ":" + port;
            // Embeds the destination and current time in the ticket; the dollar tokens are turned
            // into printer output later by ImpRouterRenderer.convertDollarFormat.
            String dollarText = "$letragh$$centrar$VIRTUAPOS$enter$$letrag$PRUEBA DE IMPRESION$enter$$enter$$izquierda$Destino: "
                    + destination
                    + "$enter$Fecha: "
                    + DateFormats.now("dd/MM/yyyy HH:mm:ss")
                    + "$enter$$enter$$enter$$cut$";
            JSONObject target = new JSONObject();
            target.put("type", "network");
            target.put("name", "Prueba desde configuraci\u00f3n");
            target.put("ip", printerIp);
            target.put("port", port);
            JSONObject payload = new JSONObject();
            payload.put("request_id", "android-network-settings-" + System.currentTimeMillis());
            payload.put("target", target);
            payload.put("dollar_text", dollarText);
            return enqueue(payload, listener);
        } catch (Exception error) {
            complete(listener, error(errorSummary(error)));
            return false;
        }
    }

    /**
     * Returning true means the request passed validation and was handed to runOnIo, not that it
     * printed; the print outcome arrives only through the listener. A null payload or invalid
     * dollar_text is reported synchronously and returns false.
     */
    public static boolean enqueue(final JSONObject payload, final CompletionListener listener) {
        if (payload == null) {
            complete(listener, error("Petici\u00f3n de impresi\u00f3n vac\u00eda"));
            return false;
        }
        // A missing request_id becomes "" and serves only as a label in logs and probe records.
        final String requestId = payload.optString("request_id", "").trim();
        final String dollarText = payload.optString("dollar_text", "");
        String validationError = validateText(dollarText);
        if (!validationError.equals("")) {
            AppLog.d(TAG, "REMOTE_PRINT_TEST_REJECTED request=" + requestId + " reason=" + validationError);
            complete(listener, error(validationError));
            return false;
        }
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                Result result = print(payload, dollarText);
                AppLog.d(TAG, "REMOTE_PRINT_TEST_RESULT request=" + requestId
                        + " success=" + result.success
                        + " printerId=" + result.printerId
                        + " printer=" + safe(result.printerName)
                        + " destination=" + safe(result.destination)
                        + " attempts=" + result.attempts
                        + " message=" + safe(result.message));
                complete(listener, result);
            }
        }, "improuter-remote-print-test");
        return true;
    }

    /**
     * Returns a Result instead of throwing. Each failed check yields an error Result, and any
     * exception becomes a failed Result whose message comes from errorSummary. The whole body
     * holds ImpRouterManager.printLock(), so it cannot overlap other code synchronized on that
     * object.
     */
    private static Result print(JSONObject payload, String dollarText) {
        Result result = new Result();
        synchronized (ImpRouterManager.printLock()) {
            try {
                ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
                JSONObject target = payload.optJSONObject("target");
                if (target == null) {
                    target = new JSONObject();
                }
                // Lowercased with Locale.US, so "ImpRouter" also selects the configured-printer
                // branch.
                String targetType = firstText(target, payload, "type", "target_type").toLowerCase(Locale.US);
                int printerId = firstPositiveInt(target, payload, "printer_id");
                String targetIp = firstText(target, payload, "ip", "printer_ip");
                // Tried as target.port, payload.port, target.printer_port, then
                // payload.printer_port; only positive values count, so a missing or zero port
                // becomes 9100.
                int targetPort = firstPositiveInt(target, payload, "port", "printer_port");
                if (targetPort <= 0) {
                    targetPort = DEFAULT_PORT;
                }
                ImpRouterPrinter printer;

                // A positive printer_id wins even when type is "network", while type "improuter"
                // without an id is an error rather than a fallback to the IP path.
                if (printerId > 0 || "improuter".equals(targetType)) {
                    if (printerId <= 0) {
                        return error("Falta target.printer_id");
                    }
                    printer = config.findPrinter(printerId);
                    if (printer == null) {
                        return error("No existe la impresora ImpRouter " + printerId);
                    }
                } else {
                    if (targetIp.equals("")) {
                        return error("Falta target.ip");
                    }
                    // Only 10.x, 172.16-31.x, 192.168.x and 169.254.x are accepted. A hostname
                    // passes if every IPv4 address it resolves to is in those ranges.
                    String resolvedIp = resolvePrivateAddress(targetIp);
                    if (resolvedIp.equals("")) {
                        return error("La IP o el nombre debe resolver a una direcci\u00f3n privada o local");
                    }
                    // After the default, targetPort is at least 1, so this only rejects values
                    // above 65535, e.g. 70000.
                    if (targetPort < 1 || targetPort > 65535) {
                        return error("Puerto de impresora no v\u00e1lido");
                    }
                    // Matches configured printers by the IP text as given, not the resolved
                    // address; with no match, an ad-hoc printer with id 0 is built from the
                    // request.
                    printer = findConfiguredPrinter(config, targetIp, targetPort);
                    if (printer == null) {
                        printer = networkPrinter(target, payload, targetIp, targetPort);
                    }
                    // The checked address is used for the send so the name is not resolved again.
                    printer.ip = resolvedIp;
                }

                // Runs for both branches, so positive payload widths also override a configured
                // printer's widths for this send.
                applyPayloadColumns(printer, target, payload);
                result.printerId = printer.id;
                result.printerName = safe(printer.name);
                result.printerIp = safe(printer.ip);
                result.printerPort = printer.port;
                result.destination = safe(printer.ip) + ":" + printer.port;
                // Only a configured printer can get here with no IP; this return leaves success
                // false and records nothing through TestProbe.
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
                // Renders for this printer object after the column overrides and sends with the
                // config timeout; anything thrown by rendering or sending lands in the catch
                // below.
                ImpRouterTcpPrinterClient.SendResult sendResult =
                        ImpRouterTcpPrinterClient.sendPrimaryOnlyWithStatus(
                                printer,
                                ImpRouterRenderer.convertDollarFormat(dollarText, printer),
                                config.printerTimeoutMs,
                                1);
                // Reached only when the send returned normally.
                result.success = true;
                result.attempts = sendResult.attempts;
                result.message = "Prueba enviada";
                TestProbe.recordPrint("network_printer_test", payload.optString("request_id", ""),
                        result.printerName, printer.ip, printer.port, true, "");
                return result;
            } catch (Exception error) {
                result.message = errorSummary(error);
                TestProbe.recordPrint("network_printer_test", payload.optString("request_id", ""),
                        result.printerName, result.printerIp, result.printerPort, false, result.message);
                return result;
            }
        }
    }

    /**
     * Linear scan returning the first printer whose trimmed IP equals ip exactly and whose port
     * matches; null entries are skipped and a null config yields null.
     */
    private static ImpRouterPrinter findConfiguredPrinter(ImpRouterConfig config, String ip, int port) {
        if (config == null) {
            return null;
        }
        for (int index = 0; index < config.printers.size(); index++) {
            ImpRouterPrinter printer = config.printers.get(index);
            if (printer != null
                    && ip.equals(safe(printer.ip).trim())
                    && port == printer.port) {
                return printer;
            }
        }
        return null;
    }

    /**
     * Widths default to 42 and 32, and each wide width defaults to half the plain one, e.g.
     * letrap_columns 48 gives letrapw 24. The name defaults to "Prueba web", and the status check
     * before printing is turned off.
     */
    private static ImpRouterPrinter networkPrinter(JSONObject target, JSONObject payload, String ip, int port) {
        ImpRouterPrinter printer = new ImpRouterPrinter();
        printer.id = 0;
        printer.name = firstText(target, payload, "name", "printer_name");
        if (printer.name.equals("")) {
            printer.name = "Prueba web";
        }
        printer.ip = ip;
        printer.port = port;
        printer.letrapColumns = boundedColumns(firstPositiveInt(target, payload, "letrap_columns"), 42);
        printer.letragColumns = boundedColumns(firstPositiveInt(target, payload, "letrag_columns"), 32);
        printer.letrapwColumns = boundedColumns(firstPositiveInt(target, payload, "letrapw_columns"), Math.max(1, printer.letrapColumns / 2));
        printer.letragwColumns = boundedColumns(firstPositiveInt(target, payload, "letragw_columns"), Math.max(1, printer.letragColumns / 2));
        printer.isCheckStatusBeforePrint = false;
        return printer;
    }

    /**
     * Overrides only widths sent as positive numbers, each capped to 1..256 by boundedColumns;
     * because value is already positive, the fallback argument is never used.
     */
    private static void applyPayloadColumns(ImpRouterPrinter printer, JSONObject target, JSONObject payload) {
        if (printer == null) {
            return;
        }
        int value = firstPositiveInt(target, payload, "letrap_columns");
        if (value > 0) {
            printer.letrapColumns = boundedColumns(value, printer.letrapColumns);
        }
        value = firstPositiveInt(target, payload, "letrag_columns");
        if (value > 0) {
            printer.letragColumns = boundedColumns(value, printer.letragColumns);
        }
        value = firstPositiveInt(target, payload, "letrapw_columns");
        if (value > 0) {
            printer.letrapwColumns = boundedColumns(value, printer.letrapwColumns);
        }
        value = firstPositiveInt(target, payload, "letragw_columns");
        if (value > 0) {
            printer.letragwColumns = boundedColumns(value, printer.letragwColumns);
        }
    }

    /**
     * Returns "" for acceptable text, else the message of the first failing rule, checked in
     * order: blank, too long, then control characters other than tab, CR and LF (DEL included),
     * then numeric middle-dot commands, then drawer tokens.
     */
    private static String validateText(String text) {
        if (text == null || text.trim().equals("")) {
            return "Falta dollar_text";
        }
        if (text.length() > MAX_TEXT_LENGTH) {
            return "dollar_text supera " + MAX_TEXT_LENGTH + " caracteres";
        }
        for (int index = 0; index < text.length(); index++) {
            char value = text.charAt(index);
            if ((value < 32 && value != '\n' && value != '\r' && value != '\t') || value == 127) {
                return "dollar_text contiene caracteres de control no permitidos";
            }
        }
        if (RAW_DECIMAL_COMMAND.matcher(text).matches()) {
            return "La prueba remota no admite comandos ESC/POS num\u00e9ricos";
        }
        if (CASH_DRAWER_TOKEN.matcher(text).matches()) {
            return "La prueba remota no permite abrir cajones";
        }
        return "";
    }

    /**
     * For each key, target is tried before payload, and the first non-blank trimmed value wins;
     * e.g. keys "ip" and "printer_ip" try target.ip, payload.ip, target.printer_ip,
     * payload.printer_ip.
     */
    private static String firstText(JSONObject target, JSONObject payload, String... keys) {
        for (int index = 0; index < keys.length; index++) {
            String value = target == null ? "" : target.optString(keys[index], "").trim();
            if (!value.equals("")) {
                return value;
            }
            value = payload == null ? "" : payload.optString(keys[index], "").trim();
            if (!value.equals("")) {
                return value;
            }
        }
        return "";
    }

    /**
     * Same lookup order as firstText; with optInt's default of 0 and the positive check, zero,
     * negative, missing and non-numeric values are all skipped.
     */
    private static int firstPositiveInt(JSONObject target, JSONObject payload, String... keys) {
        for (int index = 0; index < keys.length; index++) {
            int value = target == null ? 0 : target.optInt(keys[index], 0);
            if (value > 0) {
                return value;
            }
            value = payload == null ? 0 : payload.optInt(keys[index], 0);
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Examples: 300 gives 256, 50 gives 50, and 0 or less returns fallback unchanged, with no cap
     * on the fallback.
     */
    private static int boundedColumns(int value, int fallback) {
        if (value <= 0) {
            return fallback;
        }
        return Math.max(1, Math.min(value, 256));
    }

    private static boolean isPrivateIpv4(String value) {
        String[] parts = safe(value).trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int index = 0; index < parts.length; index++) {
            try {
                if (parts[index].equals("") || !parts[index].matches("\\d{1,3}")) {
                    return false;
                }
                octets[index] = Integer.parseInt(parts[index]);
                if (octets[index] < 0 || octets[index] > 255) {
                    return false;
                }
            } catch (Exception error) {
                return false;
            }
        }
        return octets[0] == 10
                || (octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31)
                || (octets[0] == 192 && octets[1] == 168)
                || (octets[0] == 169 && octets[1] == 254);
    }

    /**
     * The literal check runs first to avoid a lookup. A failed lookup counts as not private, and
     * IPv6 results are ignored. Returns the first resolved address, or "" when any is public.
     */
    private static String resolvePrivateAddress(String value) {
        if (isPrivateIpv4(value)) {
            return safe(value).trim();
        }
        // A name that resolves only to IPv6 addresses leaves this empty, so the caller rejects it.
        String found = "";
        try {
            InetAddress[] addresses = InetAddress.getAllByName(safe(value).trim());
            for (int index = 0; index < addresses.length; index++) {
                InetAddress address = addresses[index];
                if (!(address instanceof Inet4Address)) {
                    continue;
                }
                if (!isPrivateIpv4(address.getHostAddress())) {
                    // One public IPv4 address rejects the whole name, even after private ones were
                    // seen.
                    return "";
                }
                if (found.equals("")) {
                    found = address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return found;
    }

    /**
     * Builds a failed Result that carries only a message.
     */
    private static Result error(String message) {
        Result result = new Result();
        result.message = safe(message);
        return result;
    }

    private static void complete(CompletionListener listener, Result result) {
        if (listener != null) {
            listener.onCompleted(result);
        }
    }

    /**
     * Uses the exception message, or the simple class name when the message is null or blank.
     */
    private static String errorSummary(Exception error) {
        if (error == null) {
            return "Error desconocido";
        }
        String detail = safe(error.getMessage()).trim();
        return detail.equals("") ? error.getClass().getSimpleName() : detail;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
