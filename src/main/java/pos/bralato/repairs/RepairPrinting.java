/*
 * Sends the print jobs from a server response one at a time. Each job's text goes through
 * RepairOrderFormat and AutoInvoiceQr before printing, and the next job starts from that callback,
 * so jobs print strictly in order. Failures are collected and reported once, after the last job.
 */
package pos.bralato.repairs;

import android.app.Activity;

import functions.DialogFunctions;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.AutoInvoiceQr;
import pos.bralato.GlobalProcess;
import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;

final class RepairPrinting {
    static void dispatch(Activity host, JSONObject response, boolean reprint) {
        String customMessage = response.optString("print_error", "");
        if (!customMessage.isEmpty()) {
            DialogFunctions.showToastLong(host, customMessage);
        }
        JSONArray jobs = response.optJSONArray("print_jobs");
        if (jobs == null) {
            return;
        }
        dispatchNext(host, response, jobs, reprint, 0, false);
    }

    /**
     * Recursion carries the failure flag forward: a failed send or any exception marks it and
     * moves on, so one bad job never stops the rest.
     */
    private static void dispatchNext(Activity host, JSONObject response, JSONArray jobs, boolean reprintRequested,
                                     int index, boolean printerFailureDetected) {
        if (index >= jobs.length()) {
            if (printerFailureDetected) {
                DialogFunctions.showToastLong(host,
                        "La compostura está guardada, pero no se pudo enviar alguna impresión. Revisa la" + " configuración y reimprime; no repitas el cobro.");
            }
            return;
        }
        try {
            JSONObject job = jobs.getJSONObject(index);
            String kind = job.getString("kind");
            // An unknown kind throws on purpose, so it is counted as a failure instead of being
            // skipped silently.
            if (!kind.equals("ticket") && !kind.equals("receipt") && !kind.equals("garment")) {
                throw new IllegalArgumentException();
            }
            // Receipt and ticket jobs are skipped when document printing is off, unless this is a
            // reprint; garment jobs always print.
            if (!kind.equals("garment") && !reprintRequested && !GlobalProcess.documentsPrintingEnabled(host)) {
                dispatchNext(host, response, jobs, reprintRequested, index + 1, printerFailureDetected);
                return;
            }
            JSONObject document = response.optJSONObject("document");
            // Ticket jobs carry their own guid; other kinds use the guid of the response's
            // document, or an empty string.
            String documentGuid = kind.equals("ticket")
                    ? job.optString("ticketguid", "")
                    : document == null ? "" : document.optString("ticketguid");
            int copies = job.getInt("copies");
            // On a first print, the ticket copy count comes from the preference, limited to 1 to
            // 5: "9" gives 5, and a value that is not a number keeps 1. Reprints use the job's own
            // count.
            if (kind.equals("ticket") && !reprintRequested) {
                String configured = Prefs.get(host).getString("preferencesTicketCopies", "1");
                int proposed = 1;
                try {
                    proposed = Math.min(5, Math.max(1, Integer.parseInt(configured)));
                } catch (NumberFormatException ignored) {
                }
                copies = proposed;
            }
            String finalText = RepairOrderFormat.resolve(host, job);
            String invoiceUrl = kind.equals("ticket") ? job.optString("auto_invoice_url", "") : "";
            boolean invoiceReprint = job.optBoolean("auto_invoice_reprint", reprintRequested);
            // Copies into final locals so the lambda below can capture them.
            String finalGuid = documentGuid;
            int finalCopies = copies;
            AutoInvoiceQr.prepare(host, finalText, invoiceUrl, invoiceReprint, preparedText -> {
                boolean sent = ImpRouterLocalDocumentManager.printServerJob(host, job.optString("printer_key"),
                        preparedText, finalCopies, "repair_" + kind, finalGuid);
                dispatchNext(host, response, jobs, reprintRequested, index + 1, printerFailureDetected || !sent);
            });
        } catch (Exception ignored) {
            dispatchNext(host, response, jobs, reprintRequested, index + 1, true);
        }
    }
}
