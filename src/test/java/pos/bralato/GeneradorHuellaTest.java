/*
 * Checks GeneradorHuella.calcularHuellaAlta against a fixed expected hash for the first record of
 * a chain.
 */
package pos.bralato;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Application class keeps the app's own startup out of this pure computation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeneradorHuellaTest {

    /** The first record of a chain (no previous hash), as in the tax agency's worked example. */
    @Test
    public void firstRegistrationRecordHashesTheAgencyExample() {
        // The empty seventh argument is how the test passes a first record, one with no previous
        // hash.
        assertEquals("3C464DAF61ACB827C65FDA19F352A4E3BDC2C640E9E9FC4CC058073F38F12F60",
                GeneradorHuella.calcularHuellaAlta("89890001K", "12345678/G33", "01-01-2024", "F1",
                        "12.35", "123.45", "", "2024-01-01T19:20:30+01:00"));
    }
}
