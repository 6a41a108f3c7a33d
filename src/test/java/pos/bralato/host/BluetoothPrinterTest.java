/*
 * Drives the printing settings screen with the Bluetooth destination, and prints a server job,
 * checking both results through the job files that HostDevices writes for a paired printer. Each
 * test first pairs a printer, grants BLUETOOTH_CONNECT and commits the destination preference,
 * because the screen and the print call read them when they run. The print does not finish inside
 * the click or call, so each test polls for bluetooth/job-0001.bin while idling the main looper,
 * then checks the bytes it holds.
 */
package pos.bralato.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pos.bralato.Prefs;
import pos.bralato.improuter.ImpRouterLocalDocumentManager;
import pos.bralato.virtuapos.SettingPrintingActivity;

/**
 * Configuración › Impresión with the Bluetooth destination: the user picks the paired printer that
 * the host offers and taps the test; the app's job goes through its RFCOMM socket to the printer,
 * which keeps the bytes as a job file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp", shadows = {HostDevices.HostBluetoothDevice.class, HostDevices.HostBluetoothSocket.class})
public class BluetoothPrinterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Finds the preference row by its key rather than its title, and clicks it through the list
    // the way a touch on the row does.
    private static void click(SettingPrintingActivity screen, String key) {
        ListView list = screen.getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            Object item = list.getAdapter().getItem(position);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, position, list.getAdapter().getItemId(position));
                return;
            }
        }
        // A key with no row on the screen fails the test here, rather than letting a later step
        // fail in a less clear way.
        throw new AssertionError("no row " + key);
    }

    @Test
    public void chosenPrinterReceivesTheTestJob() throws Exception {
        File dir = tmp.getRoot();
        HostDevices devices = new HostDevices(RuntimeEnvironment.getApplication(), dir);
        devices.pairBluetoothPrinter("00:11:22:AA:BB:CC", "Impresora BT 58");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The destination is committed before the activity is created, so the screen is built with
        // it already in place.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("preferencesWhereToPrint", "7").commit();
        SettingPrintingActivity screen = Robolectric.setupActivity(SettingPrintingActivity.class);

        click(screen, "bluetoothPrinterSelect");
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The choice dialog shows each paired printer as its name followed by its address in
        // brackets; item 0 is the only printer paired here.
        assertEquals("Impresora BT 58 [00:11:22:AA:BB:CC]", choice.getListView().getAdapter().getItem(0).toString());
        shadowOf(choice).clickOnItem(0);
        // Picking the item must store the printer's address under bluetoothPrinterAddress.
        assertEquals("00:11:22:AA:BB:CC", Prefs.get(screen).getString("bluetoothPrinterAddress", ""));

        click(screen, "bluetoothPrinterTest");
        File job = new File(dir, "bluetooth/job-0001.bin");
        // Polls for up to 100 rounds of 50 ms, about five seconds. The sleep gives other threads
        // time to run, and idleFor runs the main-looper messages they post. If the file never
        // appears, readAllBytes throws and the test fails.
        for (int i = 0; i < 100 && !job.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        String bytes = new String(Files.readAllBytes(job.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char, so the ESC @ initialise command of ESC/POS at the
        // start of the job shows up as exactly the two chars checked here.
        assertTrue(bytes, bytes.startsWith("\u001b@") && bytes.contains("VirtuaPOS"));
    }

    /** A server job (a repair ticket) for the configured destination prints on the chosen Bluetooth printer. */
    @Test
    public void serverJobForTheConfiguredDestinationPrintsOnTheBluetoothPrinter() throws Exception {
        File dir = tmp.getRoot();
        HostDevices devices = new HostDevices(RuntimeEnvironment.getApplication(), dir);
        devices.pairBluetoothPrinter("00:11:22:AA:BB:CC", "Impresora BT 58");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Here the address is stored directly, so no settings screen is needed; a bare Activity
        // serves as the context for the call.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("preferencesWhereToPrint", "7")
                .putString("bluetoothPrinterAddress", "00:11:22:AA:BB:CC").commit();
        Activity host = Robolectric.setupActivity(Activity.class);

        // The job is given for the configured Android destination, and the call must accept it;
        // the test then looks only for the plain words of the text, not for the $enter$ marker.
        assertTrue(ImpRouterLocalDocumentManager.printServerJob(host, "android_configured",
                "REPARACION 12$enter$", 1, "repair_ticket", "rep-12"));
        File job = new File(dir, "bluetooth/job-0001.bin");
        for (int i = 0; i < 100 && !job.exists(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        String bytes = new String(Files.readAllBytes(job.toPath()), StandardCharsets.ISO_8859_1);
        // Only the job's text is checked, not its control bytes.
        assertTrue(bytes, bytes.contains("REPARACION 12"));
    }
}
