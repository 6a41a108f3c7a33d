/*
 * Covers three parts of the payment-app link. First, a registration answer is saved as a
 * preference even when Tpv.activity is null. Second, MessengerService is guarded by a
 * normal-protection permission. Third, a payment sent through the service carries registration
 * parameters while StateClass asks for registration. The messenger test first sends a hello and
 * waits for the reply before it sends the payment. State shared through Globals and the default
 * preferences is cleared after each test.
 */
package pos.bralato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import controles.Tpv;
import pos.bralato.comercia.PaymentDataRequest;
import pos.bralato.comercia.StateClass;
import pos.bralato.virtuapos.ConfigPaymentsActivity;
import pos.bralato.virtuapos.MessengerService;

/**
 * 'Formas de pago' › CGP softPOS registers with the other app, whose answer reaches the app through
 * MessengerService on its own thread while no sale screen is open: the registration is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class CgpRegistrationTest {

    @After
    public void clear() {
        // Removes the saved registration flag so it cannot make a later test pass.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Globals.cgp_registered = false;
        Globals.cgp_operation = "";
    }

    @Test
    public void theRegistrationAnswerIsSavedWithNoSaleScreenOpen() {
        // Runs the config screen through create, start and resume.
        Robolectric.setupActivity(ConfigPaymentsActivity.class);
        // A null Tpv.activity is how "no sale screen open" is set up here.
        Tpv.activity = null;
        Globals.cgp_operation = "registering";

        // The test expects this answer, processed while the operation is "registering", to leave
        // preference_cgp_registered set to true.
        TPVProcess.processCGPJsonResult("{\"response\":{\"a2aCode\":\"1009\"}}");

        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("preference_cgp_registered", false));
    }

    @Test
    public void theMessengerServiceBindsOnlyForAppsThatAskForItsPermission() throws Exception {
        // Reads the permission declared for the service from the package manager.
        String permission = RuntimeEnvironment.getApplication().getPackageManager()
                .getServiceInfo(new ComponentName(RuntimeEnvironment.getApplication(), MessengerService.class), 0).permission;

        assertEquals("com.permission.messengerservice", permission);
        // A normal-protection permission is granted at install to any app that requests it, with
        // no prompt.
        assertEquals(PermissionInfo.PROTECTION_NORMAL, RuntimeEnvironment.getApplication().getPackageManager()
                .getPermissionInfo(permission, 0).getProtection());
    }

    @Test
    public void aPaymentThatMustRegisterCarriesTheRegistration() throws Exception {
        MessengerService service = Robolectric.buildService(MessengerService.class).create().get();
        // Slot 0 holds a reply without paymentData, slot 1 holds a reply with it.
        final String[] received = new String[2];
        Messenger otherApp = new Messenger(new Handler(Looper.getMainLooper(), message -> {
            // The "hello" default keeps slot 0 non-null even though that reply has no paymentData
            // key.
            received[message.getData().containsKey("paymentData") ? 1 : 0] = message.getData().getString("paymentData", "hello");
            return true;
        }));
        // The replyTo messenger gives the service a way to reach the other app. The payment is
        // sent only after this exchange has been answered.
        Message hello = Message.obtain(null, 0);
        hello.replyTo = otherApp;
        new Messenger(service.onBind(new Intent())).send(hello);
        // Waits up to 500 × 10 ms = 5 s, running the main looper each turn because the reply
        // handler lives there.
        for (int i = 0; i < 500 && received[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        PaymentDataRequest request = new PaymentDataRequest();
        request.setAmount("1250");
        request.setOrderId("1");
        request.setTransactionId("1");
        request.setTransactionType("200");
        request.setTerminalId("T1");
        // With this static flag true, the payment message is expected to include
        // "registerParameters".
        StateClass.setRegisterPayment(true);

        MessengerService.sendPayment(request);
        shadowOf(Looper.getMainLooper()).idle();

        // On failure, the message shows what arrived, or "null".
        assertTrue(String.valueOf(received[1]), received[1] != null && received[1].contains("\"registerParameters\""));
    }
}
