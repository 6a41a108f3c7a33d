/*
 * Gives the app under Robolectric a set of host-side devices and keeps what the app sends to them
 * as files under the run's folder. A HostDevices instance stores itself in the static current
 * field, and the nested Robolectric shadows reach its folder, paired printers, job counters and
 * card memory only through that field, so it must be built before the app touches any of these
 * devices. The command method parses host lines and calls pairBluetoothPrinter, attachUsbPrinter
 * or presentCard. The shadows then collect bytes per connection and hand them to saveJob on close,
 * or read and write card memory on each NFC command.
 */
package pos.bralato.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.webkit.WebView;

import com.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The devices the host gives the app, beside what Robolectric has: a Bluetooth adapter with paired
 * ESC/POS printers, USB printers attached to the USB manager, a print service for PrintManager, the
 * app's sounds for MediaPlayer and an NFC reader where MIFARE Classic 1K cards are presented.
 * What the printers receive is saved like
 * the network printer stand-in's jobs (job-NNNN.bin, one file per connection) under the run's
 * folder: bluetooth/, usb/, androidprint/ (a PNG of the printed page); a card's memory is kept in
 * nfc/UID.bin (1 KiB, a blank card until the app writes it; a dump put there first is its data).
 * Host commands: bluetooth ADDRESS NAME, usb VID:PID NAME, nfc UID.
 * The shadows below are registered with @Config(shadows = ...) on AppHost and on the tests.
 */
public class HostDevices {
    /**
     * The instance the static shadow classes reach; each constructor call replaces it, so the last
     * HostDevices built is the one whose folder and printers they use.
     */
    private static HostDevices current;

    private final Application app;
    private final File dir;
    /**
     * Paired Bluetooth printers, address to name; locked on itself because sockets look addresses
     * up from the app's threads while commands add to it.
     */
    private final Map<String, String> bluetoothPrinters = new LinkedHashMap<>();
    /**
     * One counter per output folder, so Bluetooth, USB and print-service jobs are each numbered
     * from 1 on their own.
     */
    private final Map<String, AtomicInteger> jobCounters = new LinkedHashMap<>();
    /**
     * How many USB printers have been attached; it numbers their device paths and serials.
     */
    private int usbDevices;

    /** dir: the run's folder (target/host); the devices' files go into folders under it. */
    public HostDevices(Application app, File dir) {
        this.app = app;
        this.dir = dir;
        current = this;
        // Bluetooth is switched on and NFC reported present and enabled here, so the app finds
        // them ready before any screen checks them.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The app's sounds (res/raw) for MediaPlayer.create(context, resid): Robolectric's player
        // prepares a source only with its media information, keyed by the resource's URI (else
        // create returns null). res/raw/beep.wav lasts 0.2 s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    /** Runs a device command; false when the line is not one. */
    public boolean command(String line) {
        // The limit of 3 keeps the rest of the line, spaces included, as the device name: "usb
        // 1208:514 Impresora USB" gives usb, 1208:514 and Impresora USB. An empty line gives one
        // empty word and falls to default.
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "bluetooth":
                // Usage errors still return true, since the line was a device command; only an
                // unknown first word returns false. The address is uppercased before both the
                // check and the pairing, so the map key matches the address the device returns
                // later.
                if (words.length < 3 || !BluetoothAdapter.checkBluetoothAddress(words[1].toUpperCase(Locale.ROOT))) {
                    System.out.println("host: bluetooth ADDRESS NAME (an address like 00:11:22:AA:BB:CC)");
                    return true;
                }
                pairBluetoothPrinter(words[1].toUpperCase(Locale.ROOT), words[2]);
                return true;
            case "usb":
                // Both ids must be plain decimal digits and a name must follow; otherwise ids is
                // empty and the usage line is printed.
                String[] ids = words.length == 3 ? words[1].split(":") : new String[0];
                if (ids.length != 2 || !ids[0].matches("\\d+") || !ids[1].matches("\\d+")) {
                    System.out.println("host: usb VID:PID NAME (decimal ids, e.g. usb 1208:514 Impresora USB)");
                    return true;
                }
                attachUsbPrinter(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]), words[2]);
                return true;
            case "nfc":
                // matches needs the whole word to be exactly eight hex digits, that is four UID
                // bytes.
                if (words.length < 2 || !words[1].matches("([0-9A-Fa-f]{2}){4}")) {
                    System.out.println("host: nfc UID (4 bytes in hex, e.g. nfc 04A1B2C3)");
                    return true;
                }
                // presentCard's false is passed through, so a card shown while no screen reads
                // cards is reported to the caller as not run.
                return presentCard(words[1].toUpperCase(Locale.ROOT));
            default:
                return false;
        }
    }

    // ---- Bluetooth ---------------------------------------------------------------------------

    /** Pairs an ESC/POS printer that listens on the serial port profile. */
    public void pairBluetoothPrinter(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded set is copied and extended because setBondedDevices replaces the whole set;
        // pairing the same address again keeps one bonded entry and only updates its name in the
        // map.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        synchronized (bluetoothPrinters) {
            bluetoothPrinters.put(address, name);
        }
        System.out.println("host: Bluetooth printer \"" + name + "\" [" + address + "] paired; its jobs go to "
                + new File(dir, "bluetooth"));
    }

    /**
     * Null when the address was never paired; the socket uses that to refuse a connection.
     */
    private String bluetoothPrinter(String address) {
        synchronized (bluetoothPrinters) {
            return bluetoothPrinters.get(address);
        }
    }

    /** A remote device: each RFCOMM socket it makes is a new one, bound to it. */
    @Implements(BluetoothDevice.class)
    public static class HostBluetoothDevice extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        @Override
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Without BLUETOOTH_CONNECT granted the call throws SecurityException, so the app has
            // to have asked for that permission first.
            if (current.app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Need " + Manifest.permission.BLUETOOTH_CONNECT + " permission");
            }
            // A real BluetoothSocket is built by reflection: RFCOMM type, both boolean flags true,
            // this device, port -1 and the requested UUID; Robolectric then backs it with
            // HostBluetoothSocket.
            return ReflectionHelpers.callConstructor(BluetoothSocket.class,
                    ClassParameter.from(int.class, BluetoothSocket.TYPE_RFCOMM), ClassParameter.from(boolean.class, true),
                    ClassParameter.from(boolean.class, true), ClassParameter.from(BluetoothDevice.class, device),
                    ClassParameter.from(int.class, -1), ClassParameter.from(ParcelUuid.class, new ParcelUuid(uuid)));
        }
    }

    /** An RFCOMM socket: it connects to a paired host printer, which keeps what is written as one job. */
    @Implements(BluetoothSocket.class)
    public static class HostBluetoothSocket extends ShadowBluetoothSocket {
        @RealObject private BluetoothSocket real;
        /**
         * Everything written since connect; it is one printer job and is emptied when saved.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private boolean connected;

        @Override
        @Implementation
        protected void connect() throws IOException {
            BluetoothDevice device = real.getRemoteDevice();
            // Only a printer paired through pairBluetoothPrinter accepts a connection; any other
            // device, or no HostDevices at all, fails with an IOException.
            if (current == null || device == null || current.bluetoothPrinter(device.getAddress()) == null) {
                throw new IOException("read failed, socket might closed or timeout, read ret: -1");
            }
            connected = true;
        }

        @Override
        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Override
        @Implementation
        protected OutputStream getOutputStream() {
            // Each call returns a new stream, but all of them write into the same received buffer,
            // so the app may fetch the stream more than once within one job.
            return new OutputStream() {
                @Override public void write(int b) throws IOException {
                    // Single bytes go through the array form so the connected check and the lock
                    // apply to both.
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override public void write(byte[] b, int off, int len) throws IOException {
                    // Writes before connect or after close fail instead of being kept, so no bytes
                    // end up in the next job.
                    if (!connected) throw new IOException("socket closed");
                    synchronized (received) {
                        received.write(b, off, len);
                    }
                }
            };
        }

        @Override
        @Implementation
        protected void close() throws IOException {
            // A second close, or closing a socket that never connected, saves nothing.
            if (!connected) return;
            connected = false;
            BluetoothDevice device = real.getRemoteDevice();
            synchronized (received) {
                // The buffer becomes one job-NNNN.bin under bluetooth/; saveJob skips an empty
                // buffer, so a connection that wrote nothing leaves no file.
                current.saveJob("bluetooth", "Bluetooth printer \"" + current.bluetoothPrinter(device.getAddress())
                        + "\" [" + device.getAddress() + "]", received.toByteArray(), ".bin");
                received.reset();
            }
        }
    }

    // ---- USB ---------------------------------------------------------------------------------

    /** Attaches a USB printer (printer class, one bulk OUT endpoint); the system announces it. */
    public void attachUsbPrinter(int vendorId, int productId, String name) {
        // Counted before use: the first printer gets /dev/bus/usb/001/002 and serial HOST0001, the
        // second /dev/bus/usb/001/003 and HOST0002.
        usbDevices++;
        String deviceName = String.format(Locale.ROOT, "/dev/bus/usb/001/%03d", usbDevices + 1);
        String serial = String.format(Locale.ROOT, "HOST%04d", usbDevices);
        // Bit 7 of an endpoint address is its direction, so 0x01 is OUT and 0x82 is IN, both bulk
        // with 512-byte packets; the connection shadow keeps only what goes to the OUT one.
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint in = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printer = new UsbInterface(0, 0, name, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0xC0, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        // The serial reader hands out the same serial whichever package asks.
        UsbDevice device = new UsbDevice.Builder(deviceName, vendorId, productId, 0, 0, 0, "Host", name, "1.00",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) {
                        return serial;
                    }
                });
        UsbManager manager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Added without permission, so the app must go through requestPermission; it is registered
        // before the broadcast so a receiver that looks it up in the manager finds it.
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        System.out.println("host: USB printer \"" + name + "\" [" + vendorId + ":" + productId + "] attached as "
                + deviceName + "; its jobs go to " + new File(dir, "usb"));
    }

    /** The system's USB permission dialog: the user allows the device, and the app hears back. */
    @Implements(UsbManager.class)
    public static class HostUsbManager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            System.out.println("host: the app asks to use the USB device " + device.getProductName() + " ["
                    + device.getVendorId() + ":" + device.getProductId() + "]; the user allows it");
            // The answer is posted to the main looper so it reaches the app after
            // requestPermission has returned, not inside the call.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Granting before sending means hasPermission is already true when the app's
                // receiver runs.
                grantPermission(device);
                Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
                try {
                    // The answer carries the device and the granted flag, the extras a receiver
                    // reads from a USB permission result.
                    pendingIntent.send(current.app, 0, answer);
                } catch (PendingIntent.CanceledException e) {
                    System.out.println("host: the app's USB permission answer was cancelled");
                }
            });
        }
    }

    /** A connection to the attached printer: the bulk transfers of one connection are one job. */
    @Implements(UsbDeviceConnection.class)
    public static class HostUsbDeviceConnection extends ShadowUsbDeviceConnection {
        /**
         * Bytes of every OUT transfer on this connection since it was opened or last closed.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            // Transfers to an IN endpoint get -1, as the printer has nothing to send back; OUT
            // transfers always report the full length as written.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT) return -1;
            synchronized (received) {
                received.write(buffer, offset, length);
            }
            return length;
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The form without an offset is routed through the one above, so both are recorded the
            // same way.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected void close() {
            synchronized (received) {
                // Only a non-empty buffer becomes usb/job-NNNN.bin; the buffer is reset either
                // way, so the same connection object starts a fresh job.
                if (received.size() > 0) current.saveJob("usb", "USB printer", received.toByteArray(), ".bin");
                received.reset();
            }
        }
    }

    // ---- files -------------------------------------------------------------------------------

    private File saveJob(String folder, String device, byte[] bytes, String suffix) {
        // Returns null and takes no job number for an empty job, so the numbers stay consecutive
        // over the files written.
        if (bytes.length == 0) return null;
        File out = new File(dir, folder);
        out.mkdirs();
        int number;
        synchronized (jobCounters) {
            // The counter is created on first use, so the first job in a folder is 1 and is named
            // job-0001 plus the suffix.
            number = jobCounters.computeIfAbsent(folder, f -> new AtomicInteger()).incrementAndGet();
        }
        File job = new File(out, String.format(Locale.ROOT, "job-%04d%s", number, suffix));
        try {
            // A failed write is only reported; its number is used up and the path is returned
            // anyway.
            Files.write(job.toPath(), bytes);
            System.out.println("host: " + device + " received a job: " + job + " (" + bytes.length + " bytes)");
        } catch (IOException e) {
            System.out.println("host: cannot write " + job + ": " + e);
        }
        return job;
    }

    // ---- Android print -----------------------------------------------------------------------

    /**
     * The print service behind PrintManager.print: it lays out the document and has it written to
     * androidprint/job-NNNN.png in the run's folder, as a user who picks it and taps print.
     */
    @Implements(PrintManager.class)
    public static class HostPrintManager {
        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            System.out.println("host: print job \"" + printJobName + "\" sent to the host's print service");
            // The page keeps the app's media size, or A4 when it gave none, and is set to 203 dpi,
            // monochrome and no margins.
            PrintAttributes page = new PrintAttributes.Builder()
                    .setMediaSize(attributes.getMediaSize() != null ? attributes.getMediaSize() : PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("host", "host", 203, 203))
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            CancellationSignal signal = new CancellationSignal();
            // The adapter is driven in a print service's order: onStart, onLayout, then from the
            // layout callback onWrite, and onFinish after writing or after either step fails.
            adapter.onStart();
            // Null old attributes mark this as the first layout; with HostWebView's adapter both
            // callbacks run within this call, so the job file exists when print returns.
            adapter.onLayout(null, page, signal, new PrintDocumentAdapter.LayoutResultCallback() {
                @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                    write(adapter, signal);
                }

                @Override public void onLayoutFailed(CharSequence error) {
                    System.out.println("host: print layout failed: " + error);
                    adapter.onFinish();
                }
            }, new Bundle());
            return null;
        }

        /** Robolectric's descriptor close fails on this JDK (java.io is not opened to it) after the file is written. */
        private static void closeQuietly(ParcelFileDescriptor file) {
            try {
                file.close();
            } catch (IOException | RuntimeException ignored) {
                // What the document holds is already in the file.
            }
        }

        private static void write(PrintDocumentAdapter adapter, CancellationSignal signal) {
            File out = new File(current.dir, "androidprint");
            out.mkdirs();
            // One fixed temporary name is reused and truncated on open, so jobs are written one at
            // a time.
            File temporary = new File(out, "printing.tmp");
            try {
                ParcelFileDescriptor file = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_WRITE
                        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, file, signal, new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) {
                        try {
                            // The descriptor is closed before reading so everything the adapter
                            // wrote is on disk; the whole file is then read and the temporary file
                            // removed.
                            closeQuietly(file);
                            byte[] bytes = Files.readAllBytes(temporary.toPath());
                            temporary.delete();
                            // The bytes are the adapter's PNG, saved as androidprint/job-NNNN.png.
                            current.saveJob("androidprint", "the print service", bytes, ".png");
                        } catch (IOException e) {
                            System.out.println("host: print service cannot read the document: " + e);
                        }
                        adapter.onFinish();
                    }

                    @Override public void onWriteFailed(CharSequence error) {
                        System.out.println("host: print write failed: " + error);
                        adapter.onFinish();
                    }
                });
            } catch (IOException e) {
                System.out.println("host: print service cannot open " + temporary + ": " + e);
                adapter.onFinish();
            }
        }
    }

    /**
     * A WebView that finishes loading the pages it is given and prints what it shows: the loaded
     * HTML drawn as text (pre blocks keep their lines) on a ticket-wide page, as a PNG.
     */
    @Implements(WebView.class)
    public static class HostWebView extends ShadowWebView {
        /**
         * The last page loaded; empty until a page is loaded, and also after a load with null
         * data.
         */
        private String html = "";

        @Override
        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            // The page is stored before the load callbacks run, so a client that prints from its
            // page-finished callback gets this page.
            html = data == null ? "" : data;
            performSuccessfulPageLoadClientCallbacks();
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // Captured now: a page loaded after the adapter was made does not change what it
            // prints.
            String page = html;
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                        LayoutResultCallback callback, Bundle extras) {
                    // One page, reported as changed, which lets the print service go on to
                    // onWrite.
                    callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                        WriteResultCallback callback) {
                    try {
                        // The descriptor belongs to the print service, which closes it.
                        FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                        // PNG is lossless, so the quality value of 100 has no effect.
                        render(page).compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        // All pages are reported written; any failure while rendering or writing
                        // goes to onWriteFailed instead.
                        callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (IOException | RuntimeException e) {
                        callback.onWriteFailed(String.valueOf(e));
                    }
                }
            };
        }

        static Bitmap render(String html) {
            // Inside each pre block spaces become &nbsp; and newlines <br>, since Html.fromHtml
            // would otherwise collapse both; quoteReplacement keeps any $ or \ in the text
            // literal. Example: "a  b\nc" becomes "a&nbsp;&nbsp;b<br>c".
            Matcher pre = Pattern.compile("(?is)<pre[^>]*>(.*?)</pre>").matcher(html);
            StringBuffer kept = new StringBuffer();
            while (pre.find()) {
                String lines = pre.group(1).replace(" ", "&nbsp;").replace("\n", "<br>");
                pre.appendReplacement(kept, Matcher.quoteReplacement(lines));
            }
            pre.appendTail(kept);
            CharSequence text = Html.fromHtml(kept.toString(), Html.FROM_HTML_MODE_LEGACY);
            TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setTextSize(20);
            paint.setColor(Color.BLACK);
            // 576 px wide with 16 px on each side, so lines wrap at 544 px; the bitmap is the
            // layout's height plus 32 px, 16 above and 16 below.
            int width = 576;
            StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width - 32)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight() + 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // White first, since a new ARGB bitmap starts transparent.
            canvas.drawColor(Color.WHITE);
            canvas.translate(16, 16);
            layout.draw(canvas);
            return bitmap;
        }
    }

    // ---- NFC ---------------------------------------------------------------------------------

    /**
     * Holds a MIFARE Classic 1K card with that UID to the reader of the activity that reads cards;
     * false while no screen reads cards (the host keeps the command until one does).
     */
    public boolean presentCard(String uid) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        // The card is only held while some activity has put the adapter in reader mode; false here
        // means no tag was made.
        if (!shadowOf(adapter).isInReaderMode()) return false;
        byte[] id = hex(uid);
        Bundle nfcA = new Bundle();
        // These NfcA extras and the two technologies let the app open both NfcA and MifareClassic
        // on the tag.
        nfcA.putShort("sak", (short) 0x08);
        nfcA.putByteArray("atqa", new byte[]{0x04, 0x00});
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC},
                new Bundle[]{nfcA, new Bundle()}, 0);
        System.out.println("host: card " + uid + " held to the reader (memory " + cardFile(uid) + ")");
        // The reader reports a card on its own thread, as on a device.
        new Thread(() -> {
            // An exception from the app's card handling is printed instead of ending the reader
            // thread silently.
            try {
                shadowOf(adapter).dispatchTagDiscovered(tag);
            } catch (RuntimeException e) {
                System.out.println("host: the app threw " + e + " reading card " + uid);
                e.printStackTrace(System.out);
            }
        }, "nfc-reader").start();
        return true;
    }

    private File cardFile(String uid) {
        // The UID as given, uppercase hex, names the file, as in nfc/04A1B2C3.bin.
        return new File(new File(dir, "nfc"), uid + ".bin");
    }

    /** The card's 64 blocks: its file, or a blank card (manufacturer block, transport keys). */
    private synchronized byte[] readCard(byte[] id) throws IOException {
        File file = cardFile(hexString(id));
        // Only a file of exactly 1024 bytes is taken as the card; a missing or other-sized file
        // gives a blank card, and nothing is written to disk until the app writes a block.
        if (file.exists() && file.length() == 1024) return Files.readAllBytes(file.toPath());
        byte[] memory = new byte[1024];
        // Block 0 starts with the four UID bytes and their XOR, then two fixed bytes.
        System.arraycopy(id, 0, memory, 0, 4);
        memory[4] = (byte) (id[0] ^ id[1] ^ id[2] ^ id[3]);
        memory[5] = 0x08;
        memory[6] = 0x04;
        for (int sector = 0; sector < 16; sector++) {
            // Each sector's last block is its trailer: key A in bytes 0 to 5, four access bytes,
            // key B in bytes 10 to 15. Sector 0's trailer is block 3 at offset 48, sector 15's is
            // block 63 at 1008.
            int trailer = (sector * 4 + 3) * 16;
            Arrays.fill(memory, trailer, trailer + 6, (byte) 0xFF);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, memory, trailer + 6, 4);
            Arrays.fill(memory, trailer + 10, trailer + 16, (byte) 0xFF);
        }
        return memory;
    }

    /**
     * Synchronized with readCard on the same instance, so a read does not run while another thread
     * is writing the file.
     */
    private synchronized void writeCard(byte[] id, byte[] memory) throws IOException {
        File file = cardFile(hexString(id));
        file.getParentFile().mkdirs();
        // The whole 1 KiB is rewritten on every block write.
        Files.write(file.toPath(), memory);
    }

    /**
     * The card's answers to the MIFARE Classic commands that MifareClassic sends: authenticate with
     * key A or B (0x60/0x61), read (0x30) and write (0xA0) of a block of the authenticated sector. A
     * failed authentication or a command outside it is answered with no data (an IOException), as the
     * card stays silent; key A reads as zeros in a trailer, and block 0 cannot be written.
     */
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class HostTagTechnology extends ShadowBasicTagTechnology {
        @RealObject private Object real;
        /**
         * Sector unlocked by the last successful authentication, -1 for none; it is reset on
         * close, so every new connection must authenticate again.
         */
        private int authenticatedSector = -1;

        @Implementation
        protected void checkConnected() {
            // Replaces the base check so transceive fails with IllegalStateException before
            // connect.
            if (!isConnected()) throw new IllegalStateException("Call connect() first!");
        }

        @Override
        @Implementation
        protected void close() {
            authenticatedSector = -1;
            super.close();
        }

        @Implementation
        protected byte[] transceive(byte[] command, boolean raw) throws IOException {
            checkConnected();
            Tag tag = ((TagTechnology) real).getTag();
            // Memory is read from the file on each command, so a write by one command is seen by
            // the next and by later presentations of the same UID.
            byte[] memory = current.readCard(tag.getId());
            int command0 = command[0] & 0xFF;
            // A one-byte command has no block and fails like an out-of-range block.
            int block = command.length > 1 ? command[1] & 0xFF : -1;
            if (block < 0 || block >= 64) throw new IOException("Transceive failed");
            // Four blocks per sector: block 7 is in sector 1, whose trailer starts at byte
            // (1*4+3)*16 = 112.
            int sector = block / 4;
            int trailer = (sector * 4 + 3) * 16;
            switch (command0) {
                case 0x60:
                case 0x61:
                    // The key is taken as the command's last six bytes and compared with key A at
                    // the trailer or key B ten bytes into it; a wrong key also drops any earlier
                    // authentication.
                    byte[] key = Arrays.copyOfRange(command, command.length - 6, command.length);
                    int keyAt = command0 == 0x60 ? trailer : trailer + 10;
                    if (!Arrays.equals(key, Arrays.copyOfRange(memory, keyAt, keyAt + 6))) {
                        authenticatedSector = -1;
                        throw new IOException("Transceive failed");
                    }
                    authenticatedSector = sector;
                    return new byte[0];
                case 0x30:
                    if (sector != authenticatedSector) throw new IOException("Transceive failed");
                    byte[] data = Arrays.copyOfRange(memory, block * 16, block * 16 + 16);
                    // A trailer reads back with key A zeroed: reading block 7 gives six zero
                    // bytes, then the access bytes and key B.
                    if (block * 16 == trailer) Arrays.fill(data, 0, 6, (byte) 0);
                    return data;
                case 0xA0:
                    // A write carries the block number in byte 1 and its 16 bytes in bytes 2 to
                    // 17, so it needs at least 18 bytes; block 0 is always refused.
                    if (sector != authenticatedSector || block == 0 || command.length < 18) throw new IOException("Transceive failed");
                    System.arraycopy(command, 2, memory, block * 16, 16);
                    current.writeCard(tag.getId(), memory);
                    return new byte[0];
                default:
                    throw new IOException("Transceive failed");
            }
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        // Two hex digits per byte; an odd last digit would be dropped, but the command only passes
        // eight digits.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static String hexString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Uppercase, so the file name built from the tag's id matches the one presentCard printed
        // for the uppercased UID.
        for (byte b : bytes) text.append(String.format("%02X", b));
        return text.toString();
    }
}
