package pos.bralato;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import controles.Tpv;
import pos.bralato.virtuapos.ConfigPaymentsActivity;

/**
 * 'Formas de pago' › CGP softPOS registers with the other app, whose answer reaches the app through
 * MessengerService on its own thread while no sale screen is open: the registration is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class CgpRegistrationTest {

    @After
    public void clear() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Globals.cgp_registered = false;
        Globals.cgp_operation = "";
    }

    @Test
    public void theRegistrationAnswerIsSavedWithNoSaleScreenOpen() {
        Robolectric.setupActivity(ConfigPaymentsActivity.class);
        Tpv.activity = null;
        Globals.cgp_operation = "registering";

        TPVProcess.processCGPJsonResult("{\"response\":{\"a2aCode\":\"1009\"}}");

        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("preference_cgp_registered", false));
    }
}
