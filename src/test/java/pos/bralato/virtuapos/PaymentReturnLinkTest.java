/*
 * Opens the sale screen with one 2.0 article added and the subtotal taken, with the payment app's
 * package installed and the NFC flag on. The test triggers function 700500 to hand the amount
 * over, then delivers the app's return link twice as a VIEW intent. Only one payment is expected
 * to count. Teardown resets the static sale, the last state and the NFC flag, because they outlive
 * the screen.
 */
package pos.bralato.virtuapos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import DorroRex.AppDatabaseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import controles.Tpv;
import pos.bralato.Globals;

/**
 * The sale screen hands the amount to the external payment app (function 700500) and takes its
 * return link (examplepospayscheme://result) as the card payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentReturnLinkTest {

    private ActivityController<MainSellScreen> saleScreen;

    @Before
    public void openSaleScreen() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        // One article, code 102, priced 2.0 under turno 1, so the sale totals 2.0.
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (1, 102, 1, 'Caña', '102')");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (102, 1, 2.0)");
        PackageInfo payApp = new PackageInfo();
        payApp.packageName = "com.vivawallet.spoc.payapp";
        // Installs the payment app's package in the package manager so a lookup for it finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(payApp);
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Set before the article is added and the subtotal taken.
        Globals.nfc_actived = true;
        Tpv.Nuevo_Articulo_Pulsado(102, "102", 0, 0, false);
        // Takes the subtotal, so the sale is waiting for payment before any test runs.
        Tpv.funcion_subtotal();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        Tpv.currentSell.initializeSell();
        // The last-state value is static, so it is put back to Inactivo here.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Globals.nfc_actived = false;
        saleScreen.pause().stop().destroy();
    }

    /**
     * Delivers the link to the running screen through onNewIntent, as an app returning by a VIEW
     * link would.
     */
    private void returnLink(String uri) {
        saleScreen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theReturnLinkPaysThePaymentHandedOverOnce() {
        // Hands the 2.0 total to the payment app.
        Tpv.Funcion_Pulsada("700500");
        shadowOf(Looper.getMainLooper()).idle();

        returnLink("examplepospayscheme://result?status=success&amount=50");
        // An identical second link must not add another payment.
        returnLink("examplepospayscheme://result?status=success&amount=50");

        // amount=50 counts as 0.50, leaving 2.0 − 0.5 = 1.5 still to pay.
        assertEquals(0.5, Tpv.currentSell.getTotal_Pagado(), 0.001);
        assertEquals(1.5, Tpv.currentSell.getTotal_Pendiente(), 0.001);
    }
}
