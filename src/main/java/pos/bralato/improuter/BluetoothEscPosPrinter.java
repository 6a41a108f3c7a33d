/*
 * Keeps the chosen paired Bluetooth printer's address and name in Prefs and sends ESC/POS byte
 * jobs to it. select stores the device, and enqueue reads it back on the caller's thread. enqueue
 * also checks the permission, prefixes the job and hands it to a single-thread executor. There
 * send opens a fresh RFCOMM socket for each job, writes the bytes and closes the socket. Callers
 * only learn whether a job was queued; the final outcome reaches the user as a toast and a
 * DiagnosticLog line.
 */
package pos.bralato.improuter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.app.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pos.bralato.DiagnosticLog;
import pos.bralato.Prefs;

/**
 * ESC/POS printer paired over Bluetooth, reached through an RFCOMM (serial port profile) socket.
 * Jobs are sent one at a time, as UsbEscPosPrinter does.
 */
public final class BluetoothEscPosPrinter {
    private static final String TAG = "BT_PRINT";
    private static final String KEY_ADDRESS = "bluetoothPrinterAddress";
    private static final String KEY_NAME = "bluetoothPrinterName";
    /** Request code of the permission request; SettingPrintingActivity waits for it. */
    private static final int PERMISSION_REQUEST = 4817;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * One worker thread and a bounded queue of 8 waiting jobs, so jobs print strictly in
     * submission order. A ninth job waiting while one prints makes execute throw
     * RejectedExecutionException, which enqueue reports as a full queue.
     */
    private static final ThreadPoolExecutor QUEUE = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8));

    private BluetoothEscPosPrinter() {}

    public static boolean hasPermission(Context c) {
        // Below API 31, BLUETOOTH_CONNECT is not a runtime permission, so it counts as granted
        // there.
        return Build.VERSION.SDK_INT < 31
                || c.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity a) {
        // Below API 31 nothing is requested, so no result for PERMISSION_REQUEST arrives.
        if (Build.VERSION.SDK_INT >= 31) {
            a.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, PERMISSION_REQUEST);
        }
    }

    public static String selectedLabel(Context c) {
        String address = Prefs.get(c).getString(KEY_ADDRESS, "");
        // An empty address means no printer has been chosen yet, so the select prompt is shown
        // instead of a name.
        if (address.isEmpty()) return c.getString(R.string.bluetooth_printer_select_summary);
        return Prefs.get(c).getString(KEY_NAME, "") + " [" + address + "]";
    }

    public static void openSettings(Activity a) {
        a.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /** Offers the paired devices; the chosen one is stored by address. */
    public static void select(Activity a, Runnable refresh) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<BluetoothDevice> found = new ArrayList<>();
        try {
            // A disabled or absent adapter leaves the list empty. A SecurityException from a
            // missing connect permission is logged and also leaves it empty, so the user sees the
            // no-devices toast.
            if (adapter != null && adapter.isEnabled()) found.addAll(adapter.getBondedDevices());
        } catch (SecurityException e) {
            log("BONDED_FAILED error=" + e.getMessage());
        }
        if (found.isEmpty()) {
            UsbEscPosPrinter.toast(a, a.getString(R.string.bluetooth_printer_none));
            return;
        }
        String[] labels = new String[found.size()];
        // labels keeps the order of found, so which in the click handler picks the same device.
        for (int i = 0; i < found.size(); i++) labels[i] = found.get(i).getName() + " [" + found.get(i).getAddress() + "]";
        new AlertDialog.Builder(a).setTitle(R.string.bluetooth_printer_title).setItems(labels, (d, which) -> {
            BluetoothDevice selected = found.get(which);
            Prefs.get(a).edit().putString(KEY_ADDRESS, selected.getAddress())
                    .putString(KEY_NAME, String.valueOf(selected.getName())).apply();
            log("SELECT device=" + selected.getAddress());
            // Runs after the prefs edit, so the caller can redisplay selectedLabel.
            refresh.run();
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    public static void test(Context c) {
        enqueue(c, ImpRouterTcpPrinterClient.toPrinterBytes(c.getString(R.string.app_name) + "\n\n\n"));
    }

    /** True means queued; the result arrives later as a toast. */
    public static boolean enqueue(Context c, byte[] content) {
        // The job runs later on the worker thread, so the prefs, the toasts and the worker all use
        // the application context rather than the caller's.
        Context app = c.getApplicationContext();
        String address = Prefs.get(app).getString(KEY_ADDRESS, "");
        try {
            // A missing selection or permission is thrown as an IOException carrying the user
            // message, so it shares the failure toast and the false result with queue errors.
            if (address.isEmpty()) throw new IOException(app.getString(R.string.bluetooth_printer_select_summary));
            if (!hasPermission(app)) throw new IOException(app.getString(R.string.bluetooth_printer_permission_denied));
            // The job gets two extra bytes in front, ESC @ (the ESC/POS initialize command); for
            // example, 10 content bytes become a 12-byte job.
            byte[] job = new byte[content.length + 2];
            job[0] = 0x1B; job[1] = 0x40;
            System.arraycopy(content, 0, job, 2, content.length);
            // The address and bytes are captured now, so choosing another printer later does not
            // redirect this job.
            QUEUE.execute(() -> send(app, address, job));
            log("QUEUED device=" + address + " bytes=" + job.length);
            return true;
        } catch (IOException | RuntimeException e) {
            log("NOT_QUEUED error=" + e.getMessage());
            UsbEscPosPrinter.toast(app, app.getString(R.string.bluetooth_printer_failed,
                    e instanceof RejectedExecutionException ? "Cola Bluetooth llena" : e.getMessage()));
            return false;
        }
    }

    private static void send(Context c, String address, byte[] data) {
        // Stays null until the socket is created, so finally only closes a socket that exists.
        BluetoothSocket socket = null;
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) throw new IOException("Bluetooth desactivado");
            BluetoothDevice device = adapter.getRemoteDevice(address);
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
            // An ongoing discovery slows an RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();
            // Blocks the worker thread until connected; any failure goes to the catch and its
            // toast, and the next queued job then runs.
            socket.connect();
            OutputStream output = socket.getOutputStream();
            output.write(data);
            output.flush();
            log("SEND_OK device=" + address + " bytes=" + data.length);
            UsbEscPosPrinter.toast(c, c.getString(R.string.bluetooth_printer_sent));
        } catch (Exception e) {
            log("SEND_FAILED device=" + address + " error=" + e.getMessage());
            UsbEscPosPrinter.toast(c, c.getString(R.string.bluetooth_printer_failed, e.getMessage()));
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException ignored) { log("CLOSE_FAILED device=" + address); }
            }
        }
    }

    private static void log(String value) {
        DiagnosticLog.i(TAG, value);
    }
}
