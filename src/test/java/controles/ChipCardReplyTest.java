package controles;

import static org.junit.Assert.assertEquals;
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

/** The server's reply to a chip card payment ('Tarjeta monedero') is applied to the sale, and only that reply. */
@RunWith(RobolectricTestRunner.class)
public class ChipCardReplyTest {

    private static final String REFUSAL = "Saldo insuficiente en la tarjeta 1234: 1,00";

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;
    private HttpServer server;

    @Before
    public void payTheSaleWithTheCard() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (1, 102, 1, 'Caña', '102')");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (102, 1, 2.0)");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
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
        Globals.versionCloudConnected = true;
        Globals.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        Globals.serverApiSearchCustomers = "/customers";
        Tpv.Nuevo_Articulo_Pulsado(102, "102", 0, 0, false);
        Tpv.funcion_subtotal();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(sale).getNextStartedActivity() != null) { }
        Tpv.Funcion_Pulsada("200127");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(sale).getNextStartedActivity();
        ScreenGetNumber screen = Robolectric.buildActivity(ScreenGetNumber.class, intent).setup().get();
        for (int key : new int[]{R.id.btn_numero1, R.id.btn_numero2, R.id.btn_numero3, R.id.btn_numero4}) {
            screen.findViewById(key).performClick();
        }
        screen.findViewById(R.id.buttonOk).performClick();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void close() {
        Tpv.currentSell.initializeSell();
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Globals.Operacion_Pos_Data = null;
        Globals.versionCloudConnected = false;
        saleScreen.pause().stop().destroy();
        server.stop(0);
    }

    @Test
    public void aRefusedPaymentIsShownAndLeavesTheSaleOpen() {
        assertEquals(REFUSAL, ShadowToast.getTextOfLatestToast());
        assertEquals(2.0, Tpv.currentSell.getTotal_Pendiente(), 0.001);
    }

    @Test
    public void aLaterReplyIsNotTakenForTheCard() {
        TPVProcess.processJsonResult(sale, sale, "{\"funcion\":\"ventadatos\",\"error\":\"ok\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Tpv.currentSell.sellPayments.isEmpty());
        assertEquals(2.0, Tpv.currentSell.getTotal_Pendiente(), 0.001);
    }
}
