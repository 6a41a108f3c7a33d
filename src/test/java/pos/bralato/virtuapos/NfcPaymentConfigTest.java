/*
 * Drives the NFC option of ConfigPaymentsActivity against a local HTTP server on a free port.
 * Preferences point the app at that server in cloud mode. The test types a mail and a phone into
 * the NFC dialog, confirms, and waits on the main looper until Globals.nfc_actived turns true. It
 * then checks the request path is Globals.server_nfc_activate and that the JSON body carries
 * funcion, nfc_email and nfc_phone. Finally it checks the active-state button shows the ok
 * drawable. The After step stops the server and wipes the preferences, so later tests do not
 * inherit them.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.app.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.Globals;

/** 'Formas de pago' › Pago NFC sends the mail and phone typed to the NFC activation and shows its answer. */
@RunWith(RobolectricTestRunner.class)
public class NfcPaymentConfigTest {

    /**
     * Held in a field so the After step can shut it down even when an assertion fails.
     */
    private HttpServer server;

    @After
    public void stop() {
        // Null when the test failed before the server was made; stop(0) returns without waiting
        // for open exchanges.
        if (server != null) server.stop(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Clearing alone would leave Globals holding this test's values, so they are reloaded from
        // the now empty preferences.
        Globals.loadPreferences(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theNfcActivationIsSentAndItsAnswerShown() throws Exception {
        // A one-element array lets the handler lambda, which runs on the server's own thread, hand
        // back what it received.
        final String[] received = new String[1];
        // Port 0 lets the system pick a free port, read back through getAddress when the URL is
        // written.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Stored as path, one space, then body; the assertions split it at the first space.
            received[0] = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A JSON reply with activate set to true, after which the test expects
            // Globals.nfc_actived to become true.
            byte[] reply = "{\"funcion\":\"nfc_config\",\"activate\":true}".getBytes(StandardCharsets.UTF_8);
            // The length sent in the headers must equal the bytes written; closing the body stream
            // completes the exchange.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // The app's own settings point it at the server: cloud mode through the external server URL.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("versionCloudConnected", true).putBoolean("externalServerActive", true)
                .putBoolean("externalServerActiveHttps", false)
                .putString("externalServerUrl", "127.0.0.1:" + server.getAddress().getPort())
                .putBoolean("nfc_actived", false).commit();
        // Built only after the commit, so whatever the screen reads at setup already holds the
        // server settings.
        ConfigPaymentsActivity screen = Robolectric.buildActivity(ConfigPaymentsActivity.class).setup().get();

        screen.findViewById(R.id.buttonConfigNfc).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nfc_input_mail)).setText("bar@example.com");
        ((EditText) dialog.findViewById(R.id.nfc_input_phone)).setText("600111222");
        dialog.findViewById(R.id.btn_nfc_config_ok).performClick();
        // Up to 500 rounds of 10 ms: sleep gives the request time and idle runs callbacks posted
        // to the main looper; the loop ends early once nfc_actived is set.
        for (int i = 0; i < 500 && !Globals.nfc_actived; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The received string is the failure message, so a wrong path or a null shows what
        // actually arrived.
        assertTrue(String.valueOf(received[0]), received[0] != null && received[0].startsWith(Globals.server_nfc_activate + " "));
        // Everything after the first space is the request body, parsed as JSON.
        JSONObject request = new JSONObject(received[0].substring(received[0].indexOf(' ') + 1));
        assertEquals("nfc_config", request.getString("funcion"));
        assertEquals("bar@example.com", request.getString("nfc_email"));
        assertEquals("600111222", request.getString("nfc_phone"));
        assertTrue(Globals.nfc_actived);
        assertEquals(R.drawable.ok, shadowOf(screen.findViewById(R.id.buttonConfigNfcActived).getBackground()).getCreatedFromResId());
    }
}
