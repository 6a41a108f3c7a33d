/*
 * Runs a whole demo sale end to end against two Python stub processes, a cloud server and an
 * ESC/POS printer, each on a free loopback port. A strict Host launches the app with preferences
 * that send tickets to the printer stub, then taps through the wizard, the guide, an unknown PLU,
 * two articles and a cash payment. The checks read the sale back from the cloud stub's /stub/sales
 * endpoint and the ticket from the printer stub's output folder. The @After method ends both
 * processes whatever the outcome.
 */
package pos.bralato.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.app.R;

import controles.Tpv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import pos.bralato.virtuapos.MainSellScreen;
import pos.bralato.virtuapos.WizarActivity;

/**
 * From the launcher to a closed demo sale: the wizard's external server row points the app at the
 * stand-in cloud server, the demo guide links and syncs the seed catalogue, an unknown PLU is refused,
 * two articles are sold and paid in cash; the stand-in holds the sale and the ticket reaches the printer stand-in.
 * Native graphics draws the screens the host saves, and gives the test a sandbox of its own, so the
 * app starts without the static state that other tests leave (as on a new device).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoSaleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every process started by startStub, so that stopStubs can end them even when the test fails
     * halfway through.
     */
    private final List<Process> stubs = new ArrayList<>();

    @After
    public void stopStubs() {
        for (Process stub : stubs) stub.destroy();
    }

    /** Starts a stand-in of stubs/ on a free loopback port and returns the port. */
    private int startStub(String... command) throws IOException {
        // The stub's stderr goes to a fresh temporary file, not to the test's output.
        Process stub = new ProcessBuilder(command).redirectError(tmp.newFile()).start();
        stubs.add(stub);
        // Blocks until the stub prints its first line. The second space-separated word of that
        // line is taken as the port, so a line with fewer words throws here.
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return Integer.parseInt(line.split(" ")[1]);
    }

    private static JSONArray sales(int port) {
        try (InputStream in = new URL("http://127.0.0.1:" + port + "/stub/sales").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("sales");
        } catch (Exception e) {
            // Wrapped as an AssertionError so that sales() can be called inside waitFor's lambda,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void demoSaleIsStoredByTheServerAndItsTicketPrinted() throws Exception {
        File jobs = tmp.newFolder("printer");
        // --port 0 lets the stub choose a free port, which it reports on its first line.
        int cloud = startStub("python3", "stubs/cloud_server.py", "--port", "0");
        int printer = startStub("python3", "stubs/escpos_printer.py", "--port", "0", "--out", jobs.getPath());
        // strict: any exception thrown by the app ends this test with that exception.
        Host host = new Host(tmp.newFolder("screens"), true);
        host.setPreferences("preferencesHowToPrint=6;preferencesWhereToPrint=5;preferencesNetworkPrinterIp=127.0.0.1"
                + ";preferencesNetworkPrinterPort=" + printer);
        host.launch();
        assertTrue(host.waitForActivity(WizarActivity.class, 60));

        // The external server row shows after more than five taps on the logo.
        for (int i = 0; i < 6; i++) assertTrue(host.tap("btn_logo_virtuapos"));
        // A tap toggles the box, so each box is tapped only when its state differs from what is
        // needed: external server on, HTTPS off (the URL is plain host:port).
        if (!((CheckBox) host.find("checkbox_external_server")).isChecked()) host.tap("checkbox_external_server");
        if (((CheckBox) host.find("checkbox_external_server_https")).isChecked()) host.tap("checkbox_external_server_https");
        assertTrue(host.type("input_external_server_url", "127.0.0.1:" + cloud));
        assertTrue(host.tap("btn_save_external_server"));
        // btn_demo starts the guide. The waitFor that follows taps the guide's primary button on
        // each step, and its && false keeps a tap from counting as success, so it ends only when
        // MainSellScreen is on top, or fails after 120 s.
        assertTrue(host.tap("btn_demo"));

        // The guide asks for the screen, the demo world and the start; each answer is its primary button.
        assertTrue(host.waitFor(() -> host.top() instanceof MainSellScreen || host.tap("configGuidePrimaryButton") && false, 120));

        // A PLU that the catalogue lacks is refused on the visor (with the error sound) and the sale goes on.
        for (String target : new String[] {"Teclado", "btn_numero9", "btn_numero9", "btn_numero9", "buttonOk", "lly_visor1", "visor_function:PLU"}) {
            // Each target is retried for up to 10 s until it is shown and tapped: the keyboard,
            // the digits 9 9 9, OK, the visor and its PLU function.
            assertTrue(target, host.waitFor(() -> host.tap(target), 10));
        }
        // The visor's second line must equal the app's string
        // tpv_visor_error_no_existe_codigo_barras_2 in the current locale.
        assertEquals(host.top().getString(R.string.tpv_visor_error_no_existe_codigo_barras_2), Tpv.mi_visor.getCurrentVisorStringText2());

        for (String[] article : new String[][] {{"1", "102"}, {"2", "201"}}) {
            // Tries the article first. If it is not shown, the lambda taps its group, or Inicio to
            // return to the start, and still yields false so the next step tries the article
            // again. For example, article 102 is reached through group 1.
            assertTrue(host.waitFor(() -> host.tap("article:" + article[1])
                    || (host.tap("article_group:" + article[0]) || host.tap("Inicio")) && false, 30));
        }
        // Total asks for the payment; Total again closes the sale in cash.
        assertTrue(host.waitFor(() -> host.tap("control:total"), 10));
        // Each tap is retried for up to 10 s, because the payment step shows only after the looper
        // has run the first tap.
        assertTrue(host.waitFor(() -> host.tap("control:total"), 10));

        // The sale reaches the cloud stub later than the tap, so its list is polled until it holds
        // exactly one sale.
        assertTrue(host.waitFor(() -> sales(cloud).length() == 1, 60));
        JSONObject sale = sales(cloud).getJSONObject(0);
        assertEquals(2, sale.getJSONArray("lines").length());
        // 4.5 is the sum of the two lines, compared within 0.001 because it is read as a double.
        assertEquals(4.5, sale.getDouble("total"), 0.001);

        // The printer stub writes each job as a file in the folder; the first file listed is read
        // as the ticket.
        assertTrue(host.waitFor(() -> jobs.list().length > 0, 30));
        String ticket = new String(Files.readAllBytes(jobs.listFiles()[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(ticket, ticket.contains("Tostada"));
    }
}
