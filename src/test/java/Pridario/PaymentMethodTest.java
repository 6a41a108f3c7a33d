/*
 * Inserts a card row and a cash row into formas_de_pago, sets Tpv's activity and two Globals
 * flags, then calls Tpv.loadPaymentMethods. It expects the static listPaymentMethods to hold only
 * the card row, named after the row and with function name "FDP" plus its id.
 */
package Pridario;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;

import controles.Tpv;

import DorroRex.AppDatabaseForTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pos.bralato.Globals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PaymentMethodTest {

    /** Payment choice: a card row of formas_de_pago becomes a method named by the row, run as "FDP"+id. */
    @Test
    public void cardRowOfFormasDePagoBecomesAPaymentMethod() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = AppDatabaseForTests.create(activity);
        db.execSQL("INSERT INTO formas_de_pago (id_forma_de_pago, nombre, tarjeta) VALUES (7, 'Visa', 1)");
        // Cash row marked only by efectivo = 1; the size check expects it not to become a listed
        // method.
        db.execSQL("INSERT INTO formas_de_pago (id_forma_de_pago, nombre, efectivo) VALUES (1, 'Efectivo', 1)");
        Tpv.activity = activity;
        Globals.cgp_registered = false;
        Globals.dojoPaymentActive = false;

        Tpv.loadPaymentMethods();

        // One method out of two rows: only the row with tarjeta = 1 is listed.
        assertEquals(1, Tpv.listPaymentMethods.size());
        PaymentMethod method = Tpv.listPaymentMethods.get(0);
        assertEquals("Visa", method.getName());
        // Tpv.pulsado_forma_de_pago reads the id after the first three characters.
        assertEquals("FDP7", method.getFunctionName());
    }
}
