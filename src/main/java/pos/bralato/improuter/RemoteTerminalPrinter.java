/*
 * Sends documents and cash-drawer openings to another terminal's printer and handles such requests
 * arriving here. On the sending side, select stores a peer found by local sync discovery, and
 * enqueue builds a RemotePrintJob that one background thread posts to that peer, reporting the
 * outcome with toasts. On the receiving side, receive checks the job, records it in a
 * SQLite-backed RemotePrintLedger, runs dispatchLocal on the UI thread and answers with JSON
 * holding ok, state and error.
 */
package pos.bralato.improuter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.app.R;

import controles.Tpv;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.AppExecutors;
import pos.bralato.DiagnosticLog;
import pos.bralato.GlobalProcess;
import pos.bralato.Globals;
import pos.bralato.Prefs;
import pos.bralato.VirtuaposApplication;
import pos.bralato.localsync.TableLocalSyncManager;

public final class RemoteTerminalPrinter {

    /**
     * Value of the preferencesWhereToPrint preference that routes printing to a remote terminal.
     */
    public static final String DESTINATION = "8";
    public static final String PATH = "/print/local-document";
    public static final String KEY_TARGET = "remotePrinterDeviceId";
    public static final String KEY_TARGET_LABEL = "remotePrinterDeviceLabel";

    /**
     * One worker with room for eight waiting jobs; when full, execute throws
     * RejectedExecutionException, which enqueue reports as not sent.
     */
    private static final ThreadPoolExecutor QUEUE = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(8));

    private RemoteTerminalPrinter() {
    }

    public static boolean isSelected(Context context) {
        return context != null
            && DESTINATION.equals(Prefs.get(context).getString("preferencesWhereToPrint",
            Globals.preferencesWhereToPrint).trim());
    }

    public static String selectedLabel(Context context) {
        return Prefs.get(context).getString(KEY_TARGET_LABEL, context.getString(R.string.remote_printer_select_summary));
    }

    public static void select(Activity activity, Runnable completed) {
        if (!TableLocalSyncManager.isEnabled(activity)) {
            toast(activity, activity.getString(R.string.remote_printer_sync_required));
            return;
        }
        // Known terminals are listed at once; Refresh repeats discovery and reopens the dialog a
        // second later if the activity is still alive.
        TableLocalSyncManager.requestPrinterPeerDiscovery(activity);
        JSONArray terminals = TableLocalSyncManager.localPrinterTerminals(activity);
        int count = terminals.length();
        String[] labels = new String[count];
        for (int index = 0; index < count; index++) {
            JSONObject terminal = terminals.optJSONObject(index);
            labels[index] = terminal.optString("label") + " [" + terminal.optString("host") + "]";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(R.string.remote_printer_select)
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(R.string.remote_printer_refresh, (dialog, which) -> {
                TableLocalSyncManager.requestPrinterPeerDiscovery(activity);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) select(activity, completed);
                }, 1000);
            });
        if (count == 0) {
            builder.setMessage(R.string.remote_printer_no_peers);
        } else {
            builder.setItems(labels, (dialog, index) -> {
                JSONObject terminal = terminals.optJSONObject(index);
                Prefs.get(activity).edit()
                    .putString(KEY_TARGET, terminal.optString("device_id"))
                    .putString(KEY_TARGET_LABEL, terminal.optString("label"))
                    .apply();
                completed.run();
            });
        }
        builder.show();
    }

    public static boolean enqueueDocument(Context context, String text) {
        return enqueue(context, RemotePrintJob.DOCUMENT, text == null ? "" : text);
    }

    public static boolean enqueueDrawer(Context context, boolean secondary) {
        return enqueue(context, secondary ? RemotePrintJob.DRAWER_2 : RemotePrintJob.DRAWER_1, "");
    }

    /**
     * Returns true only when the job entered the local queue; delivery and printing are reported
     * later by send.
     */
    private static boolean enqueue(Context context, String kind, String text) {
        if (context == null) return false;
        Context app = context.getApplicationContext();
        if (!isSelected(app) || !TableLocalSyncManager.isEnabled(app)) {
            toast(app, app.getString(R.string.remote_printer_sync_required));
            return false;
        }
        String target = Prefs.get(app).getString(KEY_TARGET, "");
        if (target.isEmpty()) {
            toast(app, app.getString(R.string.remote_printer_select_summary));
            return false;
        }
        try {
            // create throws on invalid fields, such as a target equal to this device's id or text
            // over 1048576 bytes, ending in the not-sent toast.
            RemotePrintJob job = RemotePrintJob.create(TableLocalSyncManager.localPrinterScope(),
                TableLocalSyncManager.getLocalDeviceId(app), target, kind, text);
            QUEUE.execute(() -> send(app, job));
            DiagnosticLog.i("REMOTE_PRINT", "QUEUED job=" + job.id + " kind=" + kind + " chars=" + text.length());
            return true;
        } catch (Exception failure) {
            toast(app, app.getString(R.string.remote_printer_not_sent));
            return false;
        }
    }

    private static void send(Context app, RemotePrintJob job) {
        try {
            String body = job.json().toString();
            String response = TableLocalSyncManager.postLocalPrinterJob(app, job.target, job.scope, body);
            // One retry when no response came back; the UUID is unchanged, so a receiver that got
            // the first attempt reports the stored result instead of printing again.
            if (response == null) response = TableLocalSyncManager.postLocalPrinterJob(app, job.target, job.scope, body);
            JSONObject reply = response == null ? null : new JSONObject(response);
            if (reply != null && reply.optBoolean("ok", false)) {
                DiagnosticLog.i("REMOTE_PRINT", "ACCEPTED job=" + job.id + " state=" + reply.optString("state"));
                toast(app, app.getString(R.string.remote_printer_sent, selectedLabelForJob(app, job.target)));
            } else {
                String error = reply == null ? "unconfirmed" : reply.optString("error", "unconfirmed");
                DiagnosticLog.i("REMOTE_PRINT", "NOT_CONFIRMED job=" + job.id + " error=" + error + " fallback=false");
                toast(app, app.getString(
                    "forwarding_loop".equals(error) ? R.string.remote_printer_loop
                    : "print_disabled".equals(error) ? R.string.remote_printer_target_disabled
                    : R.string.remote_printer_not_sent));
            }
        } catch (Exception failure) {
            DiagnosticLog.i("REMOTE_PRINT", "NOT_CONFIRMED job=" + job.id + " fallback=false");
            toast(app, app.getString(R.string.remote_printer_not_sent));
        }
    }

    private static String selectedLabelForJob(Context app, String target) {
        // The selection may have changed since queuing, so the stored label is shown only while
        // the target is still selected.
        return target.equals(Prefs.get(app).getString(KEY_TARGET, ""))
            ? selectedLabel(app) : app.getString(R.string.ui_other_terminal);
    }

    public static String receive(Context context, String body) {
        try {
            if (!TableLocalSyncManager.isEnabled(context)) {
                return response(false, "", "sync_disabled");
            }
            RemotePrintJob job = RemotePrintJob.parse(body);
            if (!job.scope.equals(TableLocalSyncManager.localPrinterScope())) {
                return response(false, "", "scope_changed");
            }
            if (!job.target.equals(TableLocalSyncManager.getLocalDeviceId(context))) {
                return response(false, "", "wrong_terminal");
            }
            RemotePrintLedger ledger = new RemotePrintLedger(new RemotePrintSqlStore());
            RemotePrintLedger.Entry entry = ledger.register(job);
            // Only a queued job is dispatched; a repeat of a dispatching, accepted or failed job
            // goes straight to reporting its stored state.
            if (RemotePrintLedger.QUEUED.equals(entry.state)) {
                CountDownLatch latch = new CountDownLatch(1);
                // This thread waits at most 1800 ms for the UI-thread dispatch; after a timeout
                // the dispatch still records its result for a resend of the same job to read.
                AppExecutors.runOnUi(() -> {
                    try {
                        ledger.dispatch(job, () -> dispatchLocal(context, job));
                    } catch (Exception ignored) {
                        DiagnosticLog.i("REMOTE_PRINT", "DISPATCH_ERROR job=" + job.id);
                    } finally {
                        latch.countDown();
                    }
                });
                latch.await(1800, TimeUnit.MILLISECONDS);
            }
            entry = ledger.read(job.id);
            boolean accepted = RemotePrintLedger.ACCEPTED.equals(entry.state);
            // A job still queued or dispatching after the wait reports dispatch_unconfirmed with
            // ok false; an accepted job carries an empty error.
            String error = RemotePrintLedger.DISPATCHING.equals(entry.state)
                || RemotePrintLedger.QUEUED.equals(entry.state)
                ? "dispatch_unconfirmed" : entry.error;
            DiagnosticLog.i("REMOTE_PRINT", "RESULT job=" + job.id + " state=" + entry.state);
            return response(accepted, entry.state, error);
        } catch (Exception failure) {
            // job_conflict from register is passed through; every other failure, parse errors
            // included, becomes invalid_or_unavailable.
            return response(false, "", "job_conflict".equals(failure.getMessage())
                ? "job_conflict" : "invalid_or_unavailable");
        }
    }

    private static String dispatchLocal(Context context, RemotePrintJob job) {
        // Returns null on success or an error code, as RemotePrintLedger.Output expects; sync and
        // scope are checked again because they may change before this UI-thread run.
        if (!TableLocalSyncManager.isEnabled(context) || !job.scope.equals(TableLocalSyncManager.localPrinterScope())) {
            return "scope_changed";
        }
        Activity activity = VirtuaposApplication.foregroundActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return "terminal_not_ready";
        String localDestination = Prefs.get(activity).getString("preferencesWhereToPrint",
            Globals.preferencesWhereToPrint).trim();
        // A terminal that itself forwards remotely is refused as forwarding_loop; a destination of
        // "0" gives no_local_printer.
        if (DESTINATION.equals(localDestination)) return "forwarding_loop";
        if ("0".equals(localDestination)) return "no_local_printer";
        boolean printed;
        if (RemotePrintJob.DOCUMENT.equals(job.kind)) {
            if (!GlobalProcess.documentsPrintingEnabled(activity)) return "print_disabled";
            printed = Tpv.printReceivedRemoteDocument(activity, job.text);
        } else {
            boolean secondary = RemotePrintJob.DRAWER_2.equals(job.kind);
            // Drawers go to whichever of the POS printer driver or direct printer is selected,
            // drawer2 using openSecondaryCashDrawer on a direct printer; any other setup answers
            // drawer_unsupported.
            if (ImpRouterLocalDocumentManager.isPosPrinterDriverSelected(activity)) {
                printed = ImpRouterLocalDocumentManager.printCashDrawerToPosPrinterDriver(activity, secondary);
            } else if (ImpRouterLocalDocumentManager.isDirectPrinterSelected(activity)) {
                printed = secondary
                    ? ImpRouterLocalDocumentManager.openSecondaryCashDrawer(activity)
                    : ImpRouterLocalDocumentManager.printCashDrawerToNetworkPrinter(activity, "", 0);
            } else {
                return "drawer_unsupported";
            }
        }
        return printed ? null : "local_printer_rejected";
    }

    private static String response(boolean accepted, String state, String error) {
        try {
            return new JSONObject().put("ok", accepted).put("state", state).put("error", error).toString();
        } catch (Exception failure) {
            // send reads this fallback as a reply that is not ok and has error unconfirmed.
            return "{\"ok\":false}";
        }
    }

    public static void test(Context context) {
        // The test document goes through the normal document path, so it needs a selected target
        // like any job.
        enqueueDocument(context, "$centrar$" + context.getString(R.string.app_name)
            + "$enter$" + context.getString(R.string.remote_printer_test_document) + "$enter$$enter$$cut$");
    }

    private static void toast(Context context, String message) {
        // Posted to the main looper because send runs on the worker thread.
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }
}
