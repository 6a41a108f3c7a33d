/*
 * Prints a table-change notice, e.g. "mesa 3-->7" under a fixed header, on each configured printer
 * that has an IP. printTableChangeToAllPrinters drops non-positive table numbers on the caller's
 * thread and passes the work to AppExecutors.runOnIo. printTableChange then applies the licensing
 * gate, loads the config and sends to printers one at a time. Failures are only logged and never
 * reported back to the caller.
 */
package pos.bralato.improuter;

import android.app.Activity;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.licensing.AutonoposLicensePolicy;

public final class ImpRouterFunctionPrinter {
    private static final String TAG = "ImpRouterFunction";
    private static final String TABLE_CHANGE_HEADER = "XXX CAMBIO MESAS XXXX";

    private ImpRouterFunctionPrinter() {
    }

    public static void printTableChangeToAllPrinters(final Activity activity, final int fromTable, final int toTable) {
        if (fromTable <= 0 || toTable <= 0) {
            AppLog.d(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_SKIP reason=invalid_table from="
                    + fromTable + " to=" + toTable);
            return;
        }
        AppExecutors.runOnIo(new Runnable() {
            @Override
            public void run() {
                printTableChange(activity, fromTable, toTable);
            }
        }, "improuter-table-change");
    }

    private static void printTableChange(Activity activity, int fromTable, int toTable) {
        // In Autonopos builds a refused canPrintCommandsNow ends the job with no log entry; other
        // builds skip this check.
        if (AutonoposLicensePolicy.isAutonoposBuild() && !ImpRouterManager.canPrintCommandsNow(activity)) {
            return;
        }
        try {
            ImpRouterConfig config = new ImpRouterConfigRepository().loadConfig();
            // An inactive config or an empty printer list ends the job before any text is built.
            if (!config.active) {
                AppLog.d(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_SKIP reason=improuter_inactive"
                        + " from=" + fromTable + " to=" + toTable);
                return;
            }
            if (config.printers.size() == 0) {
                AppLog.d(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_SKIP reason=no_printers"
                        + " from=" + fromTable + " to=" + toTable);
                return;
            }
            // For tables 3 and 7 this gives the header, "$ENTER$mesa 3-->7", then the shared cut
            // suffix; each printer renders the text separately below.
            String text = TABLE_CHANGE_HEADER
                    + "$ENTER$mesa "
                    + fromTable
                    + "-->"
                    + toTable
                    + ImpRouterConfigSync.webDocumentCutSuffix();
            int sent = 0;
            // Each printer is tried on its own with the config's timeout and retry count; an
            // exception is logged and the loop moves on, so sent counts only sends that returned
            // normally.
            for (int i = 0; i < config.printers.size(); i++) {
                ImpRouterPrinter printer = config.printers.get(i);
                // Null entries and blank IPs are skipped and not counted as sent.
                if (printer == null || safe(printer.ip).trim().equals("")) {
                    AppLog.d(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_SKIP_PRINTER reason=no_ip"
                            + " printer_id=" + (printer == null ? 0 : printer.id)
                            + " from=" + fromTable + " to=" + toTable);
                    continue;
                }
                try {
                    int attempts = ImpRouterTcpPrinterClient.send(printer,
                            ImpRouterRenderer.convertDollarFormat(text, printer),
                            config.printerTimeoutMs,
                            config.printerMaxRetries);
                    sent++;
                    AppLog.d(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_SENT printer_id=" + printer.id
                            + " printer_name=" + safe(printer.name)
                            + " printer_ip=" + safe(printer.ip)
                            + " printer_port=" + printer.port
                            + " attempts=" + attempts
                            + " from=" + fromTable
                            + " to=" + toTable);
                } catch (Exception e) {
                    AppLog.e(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_ERROR printer_id=" + (printer == null ? 0 : printer.id)
                            + " from=" + fromTable
                            + " to=" + toTable
                            + " error=" + errorSummary(e), e);
                }
            }
            AppLog.d(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_DONE from=" + fromTable
                    + " to=" + toTable
                    + " printers=" + config.printers.size()
                    + " sent=" + sent
                    + " activity=" + (activity == null ? "null" : activity.getClass().getSimpleName()));
        } catch (Exception e) {
            // Catches failures outside the per-printer sends, such as loading the config.
            AppLog.e(TAG, "IMPROUTER_FUNCTION_TABLE_CHANGE_FATAL from=" + fromTable
                    + " to=" + toTable
                    + " error=" + errorSummary(e), e);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * Formats as "SimpleName: message" with an empty message part when null, and gives "" for a
     * null error.
     */
    private static String errorSummary(Exception error) {
        if (error == null) {
            return "";
        }
        return error.getClass().getSimpleName() + ": " + safe(error.getMessage());
    }
}
