/*
 * Prints raw byte jobs on a USB printer the user has chosen. select lists attached devices that
 * have a printer-class or vendor-specific interface with a bulk OUT endpoint, and stores the
 * chosen device's vendor:product identity and, once permission exists, its serial. enqueue turns
 * that stored choice back into exactly one attached device and checks permission. It then prepends
 * two bytes and hands the job to a single worker thread, where send opens the device, claims the
 * interface, writes through UsbBulkWriter and releases it. Every step logs to logcat, and also to
 * a rotating file once initialize has set the log context.
 */
package pos.bralato.improuter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import pos.bralato.DiagnosticLog;
import pos.bralato.Prefs;

public final class UsbEscPosPrinter {
    private static final String TAG = "USB_PRINT";
    public static final String KEY_DEVICE = "usbPrinterDevice";
    private static final String KEY_SERIAL = "usbPrinterSerial";
    /**
     * One worker thread runs jobs in submission order. While one runs, at most 8 more wait; a
     * further job makes execute throw RejectedExecutionException, which enqueue reports as a full
     * queue.
     */
    private static final ThreadPoolExecutor QUEUE = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(8));
    private static boolean initialized;
    /**
     * Null until initialize runs, and until then log writes only to logcat. It is read inside log,
     * which locks the same class monitor as initialize.
     */
    private static Context logContext;

    private UsbEscPosPrinter() {}

    /**
     * Idempotent under the class lock. The application context keeps the receiver and the log file
     * independent of the calling activity's lifetime.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) return;
        final Context app = context.getApplicationContext();
        logContext = app;
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                log("EVENT action=" + i.getAction() + " device=" + identity(d));
            }
        };
        try {
            // RECEIVER_EXPORTED exists only from API 33, so older releases use the two-argument
            // overload.
            if (Build.VERSION.SDK_INT >= 33) {
                app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                app.registerReceiver(receiver, filter);
            }
        } catch (RuntimeException e) { error("MONITOR_FAILED", e); }
        // Set even when registration failed, so a failed monitor is not retried on later calls.
        initialized = true;
        log("START selected=" + Prefs.get(app).getString(KEY_DEVICE, "none"));
        // Called only for its DETECT log lines, which record what is attached at startup.
        devices(app);
    }

    private static UsbManager manager(Context c) {
        return (UsbManager) c.getSystemService(Context.USB_SERVICE);
    }

    private static String identity(UsbDevice d) {
        return d == null ? "none" : d.getVendorId() + ":" + d.getProductId();
    }

    private static UsbEndpoint output(UsbInterface iface) {
        for (int e = 0; e < iface.getEndpointCount(); e++) {
            UsbEndpoint ep = iface.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) return ep;
        }
        return null;
    }

    /**
     * Classes are tried in order, so a printer-class interface wins over a vendor-specific one at
     * any index. For example, vendor interface 0 plus printer interface 1 returns interface 1.
     * Vendor-specific interfaces with subclass 0x42 are skipped, and so is any interface without a
     * bulk OUT endpoint.
     */
    private static UsbInterface printerInterface(UsbDevice d) {
        int[] classes = {UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_CLASS_VENDOR_SPEC};
        for (int target : classes) for (int i = 0; i < d.getInterfaceCount(); i++) {
            UsbInterface iface = d.getInterface(i);
            if (iface.getInterfaceClass() == target && output(iface) != null
                    && (target != UsbConstants.USB_CLASS_VENDOR_SPEC || iface.getInterfaceSubclass() != 0x42)) return iface;
        }
        return null;
    }

    /**
     * Returns only devices with a usable interface, sorted by device name so the dialog order is
     * stable. The list is empty when there is no USB service or when enumeration throws.
     */
    private static List<UsbDevice> devices(Context c) {
        List<UsbDevice> out = new ArrayList<>();
        UsbManager usb = manager(c);
        if (usb == null) return out;
        try {
            for (UsbDevice d : usb.getDeviceList().values()) {
                UsbInterface iface = printerInterface(d);
                log("DETECT device=" + identity(d) + " permission=" + usb.hasPermission(d)
                        + " interface=" + (iface == null ? "unsupported" : iface.getId())
                        + " class=" + (iface == null ? -1 : iface.getInterfaceClass()));
                if (iface != null) out.add(d);
            }
        } catch (RuntimeException e) { error("DETECT_FAILED", e); }
        Collections.sort(out, (a, b) -> a.getDeviceName().compareTo(b.getDeviceName()));
        return out;
    }

    public static String selectedLabel(Context c) {
        return Prefs.get(c).getString(KEY_DEVICE, c.getString(R.string.usb_printer_select_summary));
    }

    public static void select(Activity a, Runnable refresh) {
        List<UsbDevice> found = devices(a);
        if (found.isEmpty()) { toast(a, a.getString(R.string.usb_printer_none)); return; }
        String[] labels = new String[found.size()];
        for (int i = 0; i < found.size(); i++) { UsbDevice d = found.get(i); labels[i] = d.getProductName() + " [" + identity(d) + "] " + d.getDeviceName(); }
        new AlertDialog.Builder(a).setTitle(R.string.usb_printer_select).setItems(labels, (d, which) -> {
            UsbDevice selected = found.get(which);
            // The old serial is removed before rememberSerial, because rememberSerial does nothing
            // while a serial is already stored.
            Prefs.get(a).edit().putString(KEY_DEVICE, identity(selected)).remove(KEY_SERIAL).apply();
            rememberSerial(a, selected);
            log("SELECT device=" + identity(selected));
            refresh.run();
            // If permission is missing, the request goes out here, and
            // UsbPrinterPermissionReceiver stores the serial once the user grants it.
            ensurePermission(a, selected);
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Writes only when d has the selected identity, no serial is stored yet and permission is
     * held, since reading the serial needs permission. A null serial is stored as empty, which
     * leaves selected matching on identity alone.
     */
    static void rememberSerial(Context c, UsbDevice d) {
        if (d == null || !identity(d).equals(Prefs.get(c).getString(KEY_DEVICE, ""))
                || !Prefs.get(c).getString(KEY_SERIAL, "").isEmpty()) return;
        try {
            if (manager(c).hasPermission(d)) {
                String serial = d.getSerialNumber();
                Prefs.get(c).edit().putString(KEY_SERIAL, serial == null ? "" : serial).apply();
            }
        } catch (RuntimeException e) { log("SERIAL_UNAVAILABLE device=" + identity(d)); }
    }

    /**
     * Matches supported attached devices by vendor:product identity, and also by serial when one
     * is stored and permission is held. Example: two 1234:5678 printers with stored serial "A" and
     * permission on both leave only the one whose serial is "A". Without permission the serial
     * check is skipped, both match, and the ambiguous error is thrown.
     */
    private static UsbDevice selected(Context c) throws IOException {
        String selected = Prefs.get(c).getString(KEY_DEVICE, "");
        if (selected.isEmpty()) throw new IOException(c.getString(R.string.usb_printer_select_summary));
        String storedSerial = Prefs.get(c).getString(KEY_SERIAL, "");
        List<UsbDevice> match = new ArrayList<>();
        for (UsbDevice d : devices(c)) {
            if (!selected.equals(identity(d))) continue;
            if (!storedSerial.isEmpty() && manager(c).hasPermission(d)) {
                final String current;
                try { current = d.getSerialNumber(); }
                catch (RuntimeException e) { throw new IOException("No se puede identificar la impresora USB", e); }
                if (!storedSerial.equals(current)) continue;
            }
            match.add(d);
        }
        if (match.isEmpty()) throw new IOException(c.getString(R.string.usb_printer_none));
        if (match.size() != 1) throw new IOException(c.getString(R.string.usb_printer_ambiguous));
        return match.get(0);
    }

    /**
     * Returns true only if permission already exists. Otherwise it starts the asynchronous request
     * and returns false, so the print call must be repeated after the user answers.
     */
    private static boolean ensurePermission(Context c, UsbDevice d) {
        UsbManager usb = manager(c);
        if (usb.hasPermission(d)) return true;
        try {
            Intent i = new Intent(c, UsbPrinterPermissionReceiver.class)
                    .setAction(c.getPackageName() + ".USB_PRINTER_PERMISSION");
            // The system adds the device and result extras to this intent when it fires, so from
            // API 31 the PendingIntent must be mutable.
            int flags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // Using the device id as request code keeps a separate PendingIntent for each device.
            PendingIntent pi = PendingIntent.getBroadcast(c, d.getDeviceId(), i, flags);
            log("PERMISSION_REQUEST device=" + identity(d)); usb.requestPermission(d, pi);
            toast(c, c.getString(R.string.usb_printer_permission_needed));
        } catch (RuntimeException e) { error("PERMISSION_REQUEST_FAILED", e); toast(c, c.getString(R.string.usb_printer_failed, e.getMessage())); }
        return false;
    }

    /**
     * Returns true once the job is queued, not once it is printed. Every failure is logged, shown
     * as a toast and returned as false.
     */
    public static boolean enqueue(Context c, byte[] content) {
        Context app = c.getApplicationContext();
        try {
            UsbDevice device = selected(app);
            if (!ensurePermission(app, device)) return false;
            // The job is a new array, so the queued bytes do not change if the caller later
            // changes content. A 10-byte content gives a 12-byte job.
            byte[] job = new byte[content.length + 2];
            job[0] = 0x1B; job[1] = 0x40;
            System.arraycopy(content, 0, job, 2, content.length);
            // Only tags the log lines of this job so they can be matched up.
            String jobId = Long.toHexString(System.nanoTime());
            QUEUE.execute(() -> send(app, device, job, jobId));
            log("QUEUED job=" + jobId + " device=" + identity(device) + " bytes=" + job.length);
            return true;
        } catch (IOException | RuntimeException e) {
            error("NOT_QUEUED", e);
            toast(app, app.getString(R.string.usb_printer_failed,
                    e instanceof RejectedExecutionException ? "Cola USB llena" : e.getMessage()));
            return false;
        }
    }

    /**
     * Runs on the worker thread and reports the outcome only through the log and a toast; failed
     * jobs are never retried.
     */
    private static void send(Context c, UsbDevice selected, byte[] data, String jobId) {
        UsbDeviceConnection connection = null;
        UsbInterface iface = null;
        boolean claimed = false;
        // Arrays so the transfer callback can update them.
        boolean[] attempted = {false};
        int[] sent = {0}; long started = SystemClock.elapsedRealtime();
        try {
            // The device may have been unplugged or replaced between enqueue and now, so it is
            // looked up again by device name and identity.
            UsbDevice current = manager(c).getDeviceList().get(selected.getDeviceName());
            if (current == null || !identity(current).equals(identity(selected))) throw new IOException("Impresora desconectada");
            if (!manager(c).hasPermission(selected)) throw new IOException("Permiso USB no disponible");
            iface = printerInterface(selected);
            if (iface == null) throw new IOException("Interfaz USB no compatible");
            connection = manager(c).openDevice(selected);
            if (connection == null) throw new IOException("No se puede abrir la impresora USB");
            // Passing true lets Android detach a kernel driver that holds the interface.
            claimed = connection.claimInterface(iface, true);
            if (!claimed) throw new IOException("Interfaz USB ocupada");
            // Never null here, because printerInterface only returns interfaces that have a bulk
            // OUT endpoint.
            UsbEndpoint endpoint = output(iface);
            log("SEND_START job=" + jobId + " device=" + identity(selected) + " interface=" + iface.getId()
                    + " endpoint=" + endpoint.getAddress() + " bytes=" + data.length);
            // The lambda needs an effectively final variable, and connection is reassigned above.
            UsbDeviceConnection activeConnection = connection;
            UsbBulkWriter.write(data, (buffer, offset, length) -> {
                attempted[0] = true;
                // Each chunk may wait up to 5 seconds, within UsbBulkWriter's 60-second limit for
                // the whole job.
                int count = activeConnection.bulkTransfer(endpoint, buffer, offset, length, 5000);
                log("TRANSFER job=" + jobId + " offset=" + offset + " requested=" + length + " sent=" + count);
                if (count > 0 && count <= length) sent[0] += count;
                return count;
            }, SystemClock::elapsedRealtime);
            long elapsed = SystemClock.elapsedRealtime() - started;
            // Success means only that the endpoint accepted the bytes; that the printer actually
            // printed is not checked.
            log("SEND_OK job=" + jobId + " bytes=" + sent[0] + " elapsed_ms=" + elapsed + " physical_print=unverified");
            toast(c, c.getString(R.string.usb_printer_sent));
        } catch (Exception e) {
            error("SEND_FAILED job=" + jobId + " bytes_sent=" + sent[0] + " attempted=" + attempted[0]
                    + " retry=false elapsed_ms=" + (SystemClock.elapsedRealtime() - started), e);
            toast(c, c.getString(R.string.usb_printer_failed, e.getMessage())
                    + (attempted[0] ? " " + c.getString(R.string.usb_printer_check_paper) : ""));
        } finally {
            // Close still runs if releasing the interface throws, and release is tried only on an
            // interface this job claimed.
            if (connection != null) {
                try {
                    if (claimed) try { connection.releaseInterface(iface); } catch (RuntimeException ignored) { log("RELEASE_FAILED job=" + jobId); }
                } finally { connection.close(); }
            }
        }
    }

    /**
     * Sends the two prefix bytes plus whatever the TCP client's conversion produces for an empty
     * string.
     */
    public static void test(Context c) { enqueue(c, ImpRouterTcpPrinterClient.toPrinterBytes("")); }

    private static void error(String step, Throwable error) {
        log(step + " error=" + error.getClass().getSimpleName() + ":" + error.getMessage());
    }

    /**
     * Synchronized so lines from the main thread and the worker do not interleave and rotation is
     * not run twice at once. Once the file passes 524288 bytes it becomes the previous file,
     * replacing the older one. If that delete or rename fails, the line goes to logcat only.
     */
    static synchronized void log(String value) {
        DiagnosticLog.i(TAG, value);
        Context file = logContext;
        if (file == null) return;
        try {
            File log = file.getExternalFilesDir(null);
            if (log == null) return;
            log = new File(log, "usb-diagnostics.log");
            if (log.length() > 512 * 1024) {
                File previous = new File(log.getParentFile(), "usb-diagnostics.previous.log");
                if (previous.exists() && !previous.delete()) return;
                if (!log.renameTo(previous)) return;
            }
            String line = new SimpleDateFormat("", Locale.US).format(new Date())
                    + " " + value + "\n";
            // Opened in append mode, so each call adds one line.
            try (FileOutputStream output = new FileOutputStream(log, true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Failures writing the diagnostic file are only reported to logcat.
            Log.w(TAG, "External diagnostic copy unavailable", e);
        }
    }

    /**
     * Posts to the main looper so the worker thread can show toasts.
     */
    static void toast(Context c, String text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c, text, Toast.LENGTH_LONG).show());
    }
}
