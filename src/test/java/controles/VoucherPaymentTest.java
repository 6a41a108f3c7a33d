/*
 * Checks paying a sale with a voucher. Setup sells one 4.50 article and presses the voucher
 * function, which starts ManualBarcodeCaptureActivity and leaves a voucher code pending. Each test
 * then feeds Tpv.processVoucherMarkResponse a service reply: an accepted mark adds one voucher
 * payment and leaves the rest owed, and a refusal adds nothing and shows the service's message in
 * a dialog. The sale is a Tpv static, so teardown empties it before closing the screen.
 */
package controles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.R;

import DorroRex.AppDatabaseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pos.bralato.Globals;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;
import pos.bralato.virtuapos.ManualBarcodeCaptureActivity;

/**
 * "Pagar con vale": the code is asked for, and the loyalty service's reply to the mark of that code
 * pays the sale that asked with the voucher's amount, or shows the service's refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class VoucherPaymentTest {

    private ActivityController<MainSellScreen> saleScreen;
    private MainSellScreen sale;

    /**
     * The same order in every test: preferences, schema, then the sale screen, then the article
     * and the voucher function.
     */
    @Before
    public void sellOneArticle() throws Exception {
        // The service's token and the reader as the cloud link and the settings leave them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2)
                .putString("token_fidelier", "token").putString("preferencesQrReader", "0").commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        // Article 202 under family 2, priced 4.5 for turno 1 by the next row.
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (2, 202, 2, 'Bocadillo', '202')");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (202, 1, 4.5)");
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        sale = saleScreen.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops activities started while the screen opened, so the first test's
        // getNextStartedActivity returns the reader started by the voucher function.
        while (shadowOf(sale).getNextStartedActivity() != null) { }
        // Adds one unit of article 202, making 4.5 owed.
        Tpv.Nuevo_Articulo_Pulsado(202, "", 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling afterwards lets the voucher function start the code reader before the tests look.
        Tpv.Funcion_Pulsada("300011");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the sale (Tpv keeps it in a static) and closes the sale screen as the app does. */
    @After
    public void closeSaleScreen() {
        Tpv.currentSell.initializeSell();
        saleScreen.pause().stop().destroy();
    }

    @Test
    public void markedVoucherPaysItsAmountAndLeavesTheRestPending() {
        Intent reader = shadowOf(sale).getNextStartedActivity();
        assertEquals(ManualBarcodeCaptureActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(Tpv.isVoucherCodeEntryPending());

        // money_quantity 200 becomes a 2.0 payment, so the amount is read in hundredths: 4.5 owed
        // minus 2.0 leaves 2.5 pending, as the asserts below expect.
        Tpv.processVoucherMarkResponse("{\"status\":\"ok\",\"data\":{\"barcode\":\"123456789012\","
                + "\"uniquename\":\"VALE-00001\",\"money_quantity\":200}}");

        assertEquals(1, Tpv.currentSell.sellPayments.size());
        assertEquals("VALE_DEVOLUCION", Tpv.currentSell.sellPayments.get(0).getFdp_nombre());
        assertEquals(2.0, Tpv.currentSell.sellPayments.get(0).getImporte(), 0.001);
        assertEquals(2.5, Tpv.currentSell.getTotal_Pendiente(), 0.001);
        // After a partial payment the sale waits for the amount of the next payment instead of
        // closing.
        assertEquals(Globals.Posicion_Actual.enm_pa_peticion_importe_pago, Globals.Ultimo_Estado);
    }

    @Test
    public void refusedVoucherShowsTheServiceMessageAndPaysNothing() {
        // The refusal's error_message is shown word for word in the question dialog's message
        // view.
        Tpv.processVoucherMarkResponse("{\"status\":\"error\",\"error_message\":\"Vale 123456789012 ya utilizado\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, Tpv.currentSell.sellPayments.size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Vale 123456789012 ya utilizado",
                ((TextView) dialog.findViewById(R.id.dialogQuestionMessage)).getText().toString());
    }
}
