/*
 * Checks ScreenGetNumber in two modes chosen by the static Globals.Ultimo_Estado. As the
 * supervisor password before a card payment, it stays open on a wrong entry, and it closes and
 * leaves that state as soon as the entry equals the password extra. As a menu quantity, it refuses
 * a value with decimals and clears the field. Setup sells one 2.0 article and runs the subtotal,
 * so a sale is waiting for payment. Teardown resets the sale and the Globals flags, since they are
 * static and outlive the test.
 */
package pantallas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.R;

import controles.Tpv;

import DorroRex.AppDatabaseForTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pos.bralato.Globals;
import pos.bralato.virtuapos.DatabaseSchemaManager;
import pos.bralato.virtuapos.MainSellScreen;

/** The number screen of the sale: the supervisor password before a card payment, and a menu's quantity. */
@RunWith(RobolectricTestRunner.class)
public class ScreenGetNumberTest {

    private ActivityController<MainSellScreen> saleScreen;

    @Before
    public void sellOneArticle() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("expireDate", "2999-12-31").putInt("cur_key_mode", 2).commit();
        SQLiteDatabase db = AppDatabaseForTests.create(Robolectric.buildActivity(Activity.class).setup().get());
        DatabaseSchemaManager.prepareAtStartup(db);
        // Article 102 priced 2.0 for turno 1, plus payment method 7 marked as a card through
        // tarjeta = 1.
        db.execSQL("INSERT INTO familias (id_familia, id_articulo, id_padre, nombre, plu) VALUES (1, 102, 1, 'Caña', '102')");
        db.execSQL("INSERT INTO precios (id_articulo, turno, precio) VALUES (102, 1, 2.0)");
        db.execSQL("INSERT INTO formas_de_pago (id_forma_de_pago, nombre, tarjeta) VALUES (7, 'Visa', 1)");
        saleScreen = Robolectric.buildActivity(MainSellScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // One unit of article 102, then subtotal, so 2.0 is owed and no payment exists yet.
        Tpv.Nuevo_Articulo_Pulsado(102, "102", 0, 0, false);
        Tpv.funcion_subtotal();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        Tpv.currentSell.initializeSell();
        // Ultimo_Estado and ScreenGetNumberShowing are statics, so a leftover value would change
        // how the next test's screen behaves.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.Inactivo;
        Globals.ScreenGetNumberShowing = false;
        saleScreen.pause().stop().destroy();
    }

    /** Opens the number screen as the payment dialog does when a card method needs the supervisor. */
    private ScreenGetNumber askSupervisorPassword() {
        // The state tells the screen it is asking for the card password.
        // payment_after_ask_password_name names method 7, the one to pay once the password is
        // right.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_ask_supervisor_password_for_card;
        Globals.payment_after_ask_password_name = "FDP7";
        // The expected password travels as the "password" extra, here "0000".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenGetNumber.class)
                .putExtra("title", "Clave del supervisor").putExtra("defaultValue", "")
                .putExtra("password", "0000");
        return Robolectric.buildActivity(ScreenGetNumber.class, intent).setup().get();
    }

    @Test
    public void aWrongSupervisorPasswordDoesNotPayTheSale() {
        ScreenGetNumber screen = askSupervisorPassword();
        screen.findViewById(R.id.btn_numero1).performClick();
        // An entry of "1" with OK is wrong: the screen stays open, the state is unchanged and no
        // payment is made.
        screen.findViewById(R.id.buttonOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(screen.isFinishing());
        assertEquals(Globals.Posicion_Actual.enm_ask_supervisor_password_for_card, Globals.Ultimo_Estado);
        assertTrue(Tpv.currentSell.sellPayments.isEmpty());

        // The digits add to the "1" already typed, giving "10000", which still does not match.
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.btn_numero0).performClick();
        assertFalse(screen.isFinishing());
        // Clearing and typing "0000" closes the screen on the fourth digit without OK, so a match
        // is accepted as soon as the entry equals the password.
        screen.findViewById(R.id.btn_borrar).performClick();
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.btn_numero0).performClick();
        assertTrue(screen.isFinishing());
        assertNotEquals(Globals.Posicion_Actual.enm_ask_supervisor_password_for_card, Globals.Ultimo_Estado);
    }

    @Test
    public void aMenuQuantityWithDecimalsIsClearedInsteadOfTaken() {
        // With the menu-quantity state the screen needs no extras.
        Globals.Ultimo_Estado = Globals.Posicion_Actual.enm_pa_peticion_cantidad_menu;
        ScreenGetNumber screen = Robolectric.buildActivity(ScreenGetNumber.class,
                new Intent(RuntimeEnvironment.getApplication(), ScreenGetNumber.class)).setup().get();
        // The three keys enter a quantity with decimals.
        screen.findViewById(R.id.btn_numero1).performClick();
        screen.findViewById(R.id.btn_numero).performClick();
        screen.findViewById(R.id.btn_numero5).performClick();
        screen.findViewById(R.id.buttonOk).performClick();

        // The value is not taken: the screen stays open and the field is emptied for a new entry.
        assertFalse(screen.isFinishing());
        assertEquals("", ((TextView) screen.findViewById(R.id.txt_numero)).getText().toString());
    }
}
