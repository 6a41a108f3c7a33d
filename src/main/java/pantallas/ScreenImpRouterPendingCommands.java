/*
 * Lists failed print blocks and offers actions on them. Every queue call runs on an AppExecutors
 * I/O thread, and its outcome returns through runOnUiThread. show refills blocks and the adapter
 * together, so a list position is also the index of its PendingBlock. Actions that change the
 * queue go through runAndReport, which shows the returned message and reloads the list; read-only
 * checks go through runAndShow, which shows the text in a dialog.
 */
package pantallas;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.R;

import functions.DialogFunctions;

import java.util.ArrayList;
import java.util.List;

import pos.bralato.AppExecutors;
import pos.bralato.improuter.ImpRouterPendingCommands;
import pos.bralato.improuter.ImpRouterPendingCommands.PendingBlock;
import pos.bralato.improuter.ImpRouterPendingCommands.PrinterOption;

/**
 * Kitchen commands and documents that could not be printed (function 800100 and the pending
 * button of the sale screen): retry them, send one to another printer, check a printer or cancel
 * them all. The queue itself is ImpRouterPendingCommands.
 */
public class ScreenImpRouterPendingCommands extends Activity {

    /**
     * Same order and size as the adapter rows after each show; read only on the UI thread.
     */
    private final List<PendingBlock> blocks = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView empty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_improuter_pending_commands);
        empty = findViewById(R.id.textPendingCommandsEmpty);
        ListView list = findViewById(R.id.listPendingCommands);
        // Starts empty; load fills it once the I/O thread returns.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        // position indexes blocks directly, which holds because show refills both lists in the
        // same loop.
        list.setOnItemClickListener((parent, view, position, id) -> showBlockActions(blocks.get(position)));
        findViewById(R.id.btn_volver).setOnClickListener(v -> finish());
        findViewById(R.id.buttonRefresh).setOnClickListener(v -> load());
        findViewById(R.id.buttonRetry).setOnClickListener(v -> retryAll());
        findViewById(R.id.buttonCancelAll).setOnClickListener(v -> confirmCancelAll());
        findViewById(R.id.buttonCheckPrinters).setOnClickListener(v -> checkPrinters());
        load();
    }

    private void load() {
        // The queue is read off the UI thread, and show applies the result on the UI thread.
        AppExecutors.runOnIo(() -> {
            List<PendingBlock> found = ImpRouterPendingCommands.listErrorBlocks();
            runOnUiThread(() -> show(found));
        }, "improuter-pending-list");
    }

    private void show(List<PendingBlock> found) {
        // A result that arrives after the screen began closing is dropped.
        if (isFinishing()) return;
        blocks.clear();
        blocks.addAll(found);
        adapter.clear();
        for (PendingBlock block : found) {
            // Each row fills the improuter_pending_row format with six values: printer name,
            // ip:port, table number, status, attempts and last error.
            adapter.add(getString(R.string.improuter_pending_row, block.printerName,
                    block.printerIp + ":" + block.printerPort, block.tableNumber, block.status,
                    block.attempts, block.lastError));
        }
        // The empty notice is shown only when the queue returned no blocks.
        empty.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void showBlockActions(final PendingBlock block) {
        new AlertDialog.Builder(this)
                .setTitle(block.printerName)
                .setItems(R.array.improuter_pending_block_actions, (dialog, which) -> {
                    // which follows the order of improuter_pending_block_actions: 0 retries, 1
                    // sends to another printer, 2 checks this printer, and any other index shows
                    // the block's rendered text escaped for display.
                    if (which == 0) runAndReport(() -> ImpRouterPendingCommands.retryBlock(block.blockGuid).message);
                    else if (which == 1) choosePrinter(block);
                    else if (which == 2) runAndShow(block.printerName,
                            () -> ImpRouterPendingCommands.checkPrinterStatus(block.printerId, 3000).details);
                    else showText(block.printerName, ImpRouterPendingCommands.escapeCommandText(block.renderedText));
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void choosePrinter(final PendingBlock block) {
        // The printer list is read off the UI thread before the chooser is built.
        AppExecutors.runOnIo(() -> {
            final List<PrinterOption> printers = ImpRouterPendingCommands.listPrinters();
            runOnUiThread(() -> {
                if (isFinishing()) return;
                String[] labels = new String[printers.size()];
                for (int i = 0; i < labels.length; i++) {
                    // labels[i] and printers.get(i) share an index, so the tapped row selects that
                    // printer's id.
                    labels[i] = printers.get(i).name + " (" + printers.get(i).ip + ":" + printers.get(i).port + ")";
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.improuter_pending_choose_printer)
                        .setItems(labels, (dialog, which) -> runAndReport(() -> ImpRouterPendingCommands
                                .sendBlockToPrinter(block.blockGuid, printers.get(which).id).message))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            });
        }, "improuter-pending-printers");
    }

    private void retryAll() {
        // A copy is used because load may replace blocks on the UI thread while this loop runs on
        // the I/O thread.
        final List<PendingBlock> current = new ArrayList<>(blocks);
        runAndReport(() -> {
            int printed = 0;
            for (PendingBlock block : current) {
                // Failures are only counted; for example, three blocks with two successful retries
                // report 2 of 3.
                if (ImpRouterPendingCommands.retryBlock(block.blockGuid).success) printed++;
            }
            return getString(R.string.improuter_pending_retry_result, printed, current.size());
        });
    }

    private void confirmCancelAll() {
        AppExecutors.runOnIo(() -> {
            // The count is fetched fresh from the queue, so it may differ from the rows on screen.
            final int count = ImpRouterPendingCommands.countCancellableBlocks();
            runOnUiThread(() -> {
                if (isFinishing()) return;
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.improuter_pending_cancel_question, count))
                        .setPositiveButton(R.string.improuter_pending_cancel_all,
                                (dialog, which) -> runAndReport(() -> ImpRouterPendingCommands.cancelAllErrorBlocks().message))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            });
        }, "improuter-pending-count");
    }

    private void checkPrinters() {
        runAndShow(getString(R.string.improuter_pending_check_printers), () -> {
            StringBuilder out = new StringBuilder();
            // Printers are checked one after another on the I/O thread, each with its own limit,
            // so the wait grows with the number of printers; each printer adds one line.
            for (PrinterOption printer : ImpRouterPendingCommands.listPrinters()) {
                ImpRouterPendingCommands.PrinterConnectionResult result =
                        ImpRouterPendingCommands.checkPrinterConnection(printer.id, 2000);
                out.append(printer.name).append(" (").append(result.ip).append(':').append(result.port)
                        .append("): ").append(result.message).append('\n');
            }
            return out.toString();
        });
    }

    /**
     * A queue call that runs on the I/O thread and returns the text to show.
     */
    private interface Work {
        String run();
    }

    /** Runs a queue action off the UI thread, then shows its message and reloads the list. */
    private void runAndReport(final Work work) {
        AppExecutors.runOnIo(() -> {
            final String message = work.run();
            runOnUiThread(() -> {
                // The application context lets the toast appear even if the screen has closed in
                // the meantime; load then refreshes the list, and show drops the result if the
                // screen is finishing.
                DialogFunctions.showToastLong(getApplicationContext(), message);
                load();
            });
        }, "improuter-pending-action");
    }

    private void runAndShow(final String title, final Work work) {
        AppExecutors.runOnIo(() -> {
            final String message = work.run();
            // showText checks isFinishing, so a late result is dropped.
            runOnUiThread(() -> showText(title, message));
        }, "improuter-pending-check");
    }

    private void showText(String title, String text) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
