/*
 * Drives a chip card payment from the sale screen against a loopback HTTP server that records each
 * request and always answers with a refusal. Setup stores preferences, creates the test database
 * with one article priced 2.0, and starts the server. It then opens MainSellScreen, points Globals
 * at the server, adds the article and goes to the subtotal. payWithCard presses the function,
 * builds the number screen from the started intent, types the keys and presses OK. The tests cover
 * the request sent, a refused empty number, a refusal that keeps the sale open, and a later reply
 * that must not count as the card payment.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.app.R;
import com.sun.net.httpserver.HttpServer;

import DorroRex.AppDatabaseForTests;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pantallas.ScreenGetNumber;
import pos.bralato.Globals;
import pos.bralato.TPVProcess;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/**
 * The chip card ('Tarjeta monedero') pays the sale with the card number typed on the number screen;
 * the server's answer (here a refusal) is taken for that payment only.
 */
@RunWith(RobolectricTestRunner.class)
public class ChipCardPaymentTest {

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;
    private HttpServer server;
    /**
     * Written by the server thread and polled by the test; null means no request has arrived.
     */
    private final String[] received = new String[1];
    /**
     * Used both as the server's error text and as the toast the test expects.
     */
    private static final String REFUSAL = "Saldo insuficiente en la tarjeta 1234: 1,00";

    @Before
    public void openSaleScreen() throws Exception {
        // commit() writes the preferences before the sale screen reads them during setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        // Article 102 priced 2.0 in turno 1; this becomes the pending amount the payment is
        // checked against.
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (1, 102, 1, 'Caña', '102')");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (102, 1, 2.0)");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Path and body are joined with a space, and the test later cuts at "/customers " to
            // reach the body.
            received[0] = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Every request gets HTTP 200 with funcion "pagotchip" and the refusal as its error.
            byte[] reply = ("{\"funcion\":\"pagotchip\",\"error\":\"" + REFUSAL + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Set after the screen is built and before the article is added; the test then expects the
        // payment request to arrive at the loopback server's "/customers" path.
        Globals.versionCloudConnected = true;
        Globals.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Globals.serverApiSearchCustomers = "/customers";
        Tpv.Nuevo_Articulo_Pulsado(102, "102", 0, 0, false);
        Tpv.funcion_subtotal();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every intent started so far, so payWithCard's getNextStartedActivity sees only
        // the number screen.
        while (shadowOf(sale).getNextStartedActivity() != null) { }
    }

    @After
    public void close() {
        // Sale and state globals are static, so they are reset for the next test before the screen
        // and server are shut down.
        Tpv.currentSell.initializeSell();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Globals.Operacion_Pos_Data = null;
        Globals.versionCloudConnected = false;
        saleScreen.pause().stop().destroy();
        server.stop(0);
    }

    /** Opens the card number screen from the function button and types the keys, then OK. */
    private void payWithCard(int... keys) {
        // The function code is expected to start ScreenGetNumber, as the next assertion checks.
        Tpv.Funcion_Pulsada("200127");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(sale).getNextStartedActivity();
        assertEquals(ScreenGetNumber.class.getName(), intent.getComponent().getClassName());
        ScreenGetNumber screen = Robolectric.buildActivity(ScreenGetNumber.class, intent).setup().get();
        // Keys are pressed by view id; pressing 1, 2, 3, 4 is expected to give the card number
        // "1234".
        for (int key : keys) screen.findViewById(key).performClick();
        screen.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCardNumberTypedIsSentWithThePendingAmount() throws Exception {
        payWithCard(R.id.btn_numero1, R.id.btn_numero2, R.id.btn_numero3, R.id.btn_numero4);
        for (int i = 0; i < 500 && received[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // String.valueOf keeps the failure message readable when no request arrived.
        assertTrue(String.valueOf(received[0]), received[0] != null && received[0].startsWith("/customers "));
        JSONObject payment = new JSONObject(received[0].substring("/customers ".length()));
        assertEquals("pagotchip", payment.getString("funcion"));
        assertEquals("1234", payment.getString("tarjeta"));
        // 2.0 is the whole pending amount of the single article.
        assertEquals(2.0, payment.getDouble("importe"), 0.001);
    }

    @Test
    public void anEmptyCardNumberIsRefused() throws Exception {
        payWithCard();
        // A fixed wait instead of polling, because success here means no request arrives at all.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received[0]);
        // With an empty number the payment is refused locally and the state is back to Inactivo.
        assertEquals(Globals.Posicion_Actual.Inactivo, Globals.Ultimo_Estado);
    }

    private static void waitForToast() throws InterruptedException {
        // Polls until any toast is shown, at most about five seconds.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aRefusedPaymentIsShownAndLeavesTheSaleOpen() throws Exception {
        payWithCard(R.id.btn_numero1, R.id.btn_numero2, R.id.btn_numero3, R.id.btn_numero4);
        waitForToast();
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        // After the refusal the full 2.0 is still pending.
        assertEquals(2.0, Tpv.currentSell.getTotal_Pendiente(), 0.001);
    }

    @Test
    public void aLaterReplyIsNotTakenForTheCard() throws Exception {
        payWithCard(R.id.btn_numero1, R.id.btn_numero2, R.id.btn_numero3, R.id.btn_numero4);
        waitForToast();
        // An unrelated reply with error "ok", arriving after the refusal, must not be recorded as
        // the card payment, so no payment is added and 2.0 stays pending.
        TPVProcess.processJsonResult(sale, sale, "{\"funcion\":\"ventadatos\",\"error\":\"ok\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Tpv.currentSell.sellPayments.isEmpty());
        assertEquals(2.0, Tpv.currentSell.getTotal_Pendiente(), 0.001);
    }
}
