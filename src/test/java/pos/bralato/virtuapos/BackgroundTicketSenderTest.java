package pos.bralato.virtuapos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pos.bralato.Globals;

/** The start screen's background ticket sender ends with the screen that started it. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTicketSenderTest {

    @Test
    public void aDestroyedStartScreenStopsItsTicketSender() throws Exception {
        Globals.virtuaPosConfigured = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Field field = MainActivity.class.getDeclaredField("repeatTaskThread");
        field.setAccessible(true);
        Thread sender = (Thread) field.get(controller.get());
        assertTrue(sender.isAlive());

        controller.pause().stop().destroy();
        // Wakes the sender from its sleep between passes, so the test need not wait it out.
        sender.interrupt();
        sender.join(3000);
        assertFalse(sender.isAlive());
    }
}
