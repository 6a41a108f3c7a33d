package pos.bralato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GlobalsTest {

    /** An annulment record chains on the previous record's hash, like a registration. */
    @Test
    public void annulmentHashChainsOnThePreviousHash() {
        Globals.veriFactuNif = "89890001K";
        Globals.veriFactuLastHash = "";
        String first = Globals.getVeriFactuAnulacionHash("A1", "01-01-2024", "2024-01-01T19:22:30+01:00");
        assertEquals(GeneradorHuella.calcularHuellaAnulacion("89890001K", "A1", "01-01-2024", "",
                "2024-01-01T19:22:30+01:00"), first);
        Globals.veriFactuLastHash = first;
        assertNotEquals(first, Globals.getVeriFactuAnulacionHash("A1", "01-01-2024", "2024-01-01T19:22:30+01:00"));
    }
}
