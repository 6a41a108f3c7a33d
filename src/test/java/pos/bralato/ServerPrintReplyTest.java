/*
 * Checks that server replies with "funcion":"imprimir" reach a network printer only when they
 * carry print_direct. A local ServerSocket acts as the printer, and setup points the printer
 * preferences at its port before opening the sale screen. printed() listens on a background task
 * while TPVProcess.processJsonResult handles the reply on the test thread, idling the main looper
 * until the listener finishes. It returns the bytes received, or "" when no connection arrives
 * within the accept timeout.
 */
package pos.bralato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;

import DorroRex.AppDatabaseForTests;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import controles.Tpv;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/**
 * A server reply {"funcion":"imprimir"} (X and Z reports, the drawer) reaches the configured network
 * printer through TPVProcess.processJsonResult only when it carries print_direct.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerPrintReplyTest {

    private ServerSocket printer;
    private ActivityController<MainSellScreen> saleScreen;

    @Before
    public void openSaleScreenWithNetworkPrinter() throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only with a backlog of 5.
        printer = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        // An accept waits 3 s at most, which bounds how long "nothing printed" takes to decide.
        printer.setSoTimeout(3000);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2)
                .putString("preferencesHowToPrint", "6").putString("preferencesWhereToPrint", "5")
                .putString("preferencesNetworkPrinterIp", "127.0.0.1")
                .putString("preferencesNetworkPrinterPort", String.valueOf(printer.getLocalPort())).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() throws Exception {
        saleScreen.pause().stop().destroy();
        printer.close();
    }

    /**
     * The text is Base64 without line breaks, placed in the "imprimir" field, with print_direct
     * added only when asked.
     */
    private String reply(String text, boolean printDirect) {
        String encoded = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return "{\"funcion\":\"imprimir\",\"imprimir\":\"" + encoded + "\"" + (printDirect ? ",\"print_direct\":true" : "") + "}";
    }

    /**
     * What the printer receives within a few seconds, or "" when nothing is printed. Like a printer,
     * it answers a status query (DLE EOT) with "online, no error".
     */
    private String printed(String response) throws Exception {
        CompletableFuture<String> job = CompletableFuture.supplyAsync(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Connections that only carried status queries leave the buffer empty, so accepting
            // goes on until real print data arrives.
            while (bytes.size() == 0) {
                try (Socket client = printer.accept(); InputStream in = client.getInputStream()) {
                    // Once 1.5 s pass without data, the job counts as finished.
                    client.setSoTimeout(1500);
                    byte[] buffer = new byte[1024];
                    try {
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            // A read beginning with DLE EOT gets the 0x12 answer and is left out
                            // of the captured output.
                            if (n >= 2 && buffer[0] == 0x10 && buffer[1] == 0x04) {
                                client.getOutputStream().write(0x12);
                            } else {
                                bytes.write(buffer, 0, n);
                            }
                        }
                    } catch (SocketTimeoutException end) {
                        // the connection is done once the app stops sending
                    }
                } catch (SocketTimeoutException nothing) {
                    // No connection within 3 s: stop and return whatever was captured, usually
                    // nothing.
                    break;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // ISO-8859-1 maps each byte to one char, so control bytes such as ESC stay searchable.
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        });
        // Called on the test thread while the listener runs on the common pool.
        TPVProcess.processJsonResult(Tpv.activity, Tpv.delegate, response);
        // Work the app posts to the main looper only runs when idled, so the test idles every 20
        // ms for up to 10 s until the listener is done.
        long until = System.currentTimeMillis() + 10000;
        while (!job.isDone() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return job.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void reportWithPrintDirectIsPrintedAndWithoutItIsNot() throws Exception {
        assertTrue(printed(reply("INFORME X$enter$Ventas: 1$enter$$cortar$", true)).contains("INFORME X"));
        // Without print_direct nothing connects, the accept times out and the result is "".
        assertEquals("", printed(reply("INFORME Z 1$enter$$cortar$", false)));
    }

    @Test
    public void drawerCommandPulsesTheDrawer() throws Exception {
        // "$cajon$" must reach the printer as ESC followed by 'p'.
        assertTrue(printed(reply("$cajon$", true)).contains("\u001bp"));
    }
}
