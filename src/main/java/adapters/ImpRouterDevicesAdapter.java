/*
 * Lists the ImpRouter printer destinations and lets the user send a test print to each one.
 * refresh loads the saved printers on an IO thread and shows them on the UI thread. It then runs
 * network discovery and adds any found address that does not match a saved entry, comparing
 * entries by trimmed ip and port. Per-destination state in sending and results is keyed by that
 * same endpoint string, so it survives list replacement and is read by getView to show status and
 * enable the test button. Callbacks return to the UI thread and stop early once the activity is
 * finishing or destroyed.
 */
package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pos.bralato.AppExecutors;
import pos.bralato.AppLocaleManager;
import pos.bralato.improuter.ImpRouterPendingCommands;
import pos.bralato.improuter.ImpRouterPendingCommands.PrinterOption;
import pos.bralato.improuter.ImpRouterRemotePrintTest;
import pos.bralato.improuter.NetworkPrinterDiscovery;

/**
 * Adapter used by ImpRouter's detail screen to list the configured and discovered
 * printers and manually launch a test print for an individual destination.
 */
public final class ImpRouterDevicesAdapter extends ArrayAdapter<ImpRouterPendingCommands.PrinterOption> {

    /**
     * Port given to the discovery scan; discovered entries take the port reported in the result
     * rather than this constant.
     */
    private static final int DISCOVERY_PORT = 9100;

    private final Activity activity;
    private final TextView searchStatus;
    private final TextView empty;
    /**
     * Endpoints with a test print in flight; used to ignore repeat taps and to disable the row's
     * button.
     */
    private final Set<String> sending = new HashSet<>();
    /**
     * Latest status text per endpoint, kept across refreshes because rows are matched by endpoint,
     * not position.
     */
    private final Map<String, String> results = new HashMap<>();

    /**
     * True from the start of refresh until the discovery callback runs; a refresh call while it is
     * true does nothing.
     */
    private boolean searching;

    public ImpRouterDevicesAdapter(Activity activity, TextView searchStatus, TextView empty) {
        super(activity, R.layout.detail_improuter_device, new ArrayList<>());
        this.activity = activity;
        this.searchStatus = searchStatus;
        this.empty = empty;
        setNotifyOnChange(false);
    }

    public void refresh() {
        if (searching) return;
        searching = true;
        searchStatus.setText(R.string.network_printer_searching);
        searchStatus.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
        AppExecutors.runOnIo(() -> {
            List<PrinterOption> saved = ImpRouterPendingCommands.listPrinters();
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Saved printers are shown before discovery finishes, so the list is not empty
                // while the scan runs.
                replaceDevices(saved);
                NetworkPrinterDiscovery.start(
                        activity.getApplicationContext(),
                        DISCOVERY_PORT,
                        "",
                        null,
                        result -> activity.runOnUiThread(() -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            searching = false;
                            // Merges into the saved list captured above, not the adapter's current
                            // contents, so repeated results cannot pile up.
                            replaceDevices(withDiscovered(saved, result.addresses, result.port));
                            if (result.isOk()) {
                                searchStatus.setVisibility(View.GONE);
                            } else {
                                searchStatus.setText(activity.getString(
                                        R.string.network_printer_search_error, result.error));
                            }
                            // The empty message appears only after a successful search with no
                            // rows; after a failed search, the error text stands in for it.
                            empty.setVisibility(getCount() == 0 && result.isOk()
                                    ? View.VISIBLE : View.GONE);
                        }));
            });
        }, "improuter-device-list");
    }

    private void replaceDevices(List<PrinterOption> devices) {
        // ArrayAdapter.notifyDataSetChanged turns automatic notification back on, so it is
        // switched off again here; otherwise clear and addAll would each redraw the list.
        setNotifyOnChange(false);
        clear();
        addAll(devices);
        notifyDataSetChanged();
    }

    static List<PrinterOption> withDiscovered(List<PrinterOption> saved,
                                              List<String> addresses,
                                              int port) {
        List<PrinterOption> merged = new ArrayList<>(saved);
        Set<String> endpoints = new HashSet<>();
        for (PrinterOption option : saved) {
            endpoints.add(endpoint(option));
        }
        for (String address : addresses) {
            PrinterOption discovered = new PrinterOption();
            discovered.ip = address;
            discovered.port = port;
            if (endpoints.add(endpoint(discovered))) merged.add(discovered);
        }
        return merged;
    }

    private static String endpoint(PrinterOption option) {
        // The ip is trimmed so stray spaces still match; the same ip on a different port counts as
        // a different endpoint.
        return option.ip.trim() + ':' + option.port;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = AppLocaleManager.localizedInflater(activity)
                    .inflate(R.layout.detail_improuter_device, parent, false);
        }
        PrinterOption option = getItem(position);
        String endpoint = endpoint(option);
        String name = option.name;
        // A blank name falls back to a numbered label when id is positive, otherwise to the
        // generic discovered label.
        if (name.isEmpty()) {
            name = option.id > 0
                    ? activity.getString(R.string.imp_router_device_number, option.id)
                    : activity.getString(R.string.imp_router_device_discovered);
        }
        ((TextView) row.findViewById(R.id.impRouterDeviceName)).setText(name);
        ((TextView) row.findViewById(R.id.impRouterDeviceAddress)).setText(
                option.ip.trim().isEmpty()
                        ? activity.getString(R.string.imp_router_device_no_ip)
                        : endpoint);

        TextView result = row.findViewById(R.id.impRouterDeviceResult);
        String text = results.get(endpoint);
        result.setVisibility(text == null ? View.GONE : View.VISIBLE);
        result.setText(text);

        Button test = row.findViewById(R.id.impRouterDeviceTest);
        // Tests need an ip, and only one test may run per endpoint at a time.
        test.setEnabled(!option.ip.trim().isEmpty() && !sending.contains(endpoint));
        test.setContentDescription(activity.getString(
                R.string.imp_router_test_at, name, endpoint));
        // The listener is set on every bind because recycled rows would otherwise keep the
        // previous row's option.
        test.setOnClickListener(v -> sendTest(option));
        return row;
    }

    private void sendTest(PrinterOption option) {
        String endpoint = endpoint(option);
        // A false result from add means a test is already running for this endpoint.
        if (!sending.add(endpoint)) return;
        results.put(endpoint,
                activity.getString(R.string.network_printer_test_sending, option.ip, option.port));
        // Redraws so the row shows the sending text and its button turns disabled.
        notifyDataSetChanged();
        ImpRouterRemotePrintTest.enqueueCommandTest(activity, option, outcome -> {
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                sending.remove(endpoint);
                results.put(endpoint, outcome.success
                        ? activity.getString(R.string.imp_router_test_sent)
                        : activity.getString(R.string.network_printer_test_error,
                        option.ip, option.port, outcome.message));
                notifyDataSetChanged();
            });
        });
    }
}
