package pos.bralato;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeneradorHuellaTest {

    /** The first record of a chain (no previous hash), as in the tax agency's worked example. */
    @Test
    public void firstRegistrationRecordHashesTheAgencyExample() {
        assertEquals("3C464DAF61ACB827C65FDA19F352A4E3BDC2C640E9E9FC4CC058073F38F12F60",
                GeneradorHuella.calcularHuellaAlta("89890001K", "12345678/G33", "01-01-2024", "F1",
                        "12.35", "123.45", "", "2024-01-01T19:20:30+01:00"));
    }

    /** The previous hash chains into the next record; a changed field changes the hash. */
    @Test
    public void previousHashChainsIntoTheNextRecord() {
        String first = GeneradorHuella.calcularHuellaAlta("89890001K", "A1", "01-01-2024", "F2",
                "2.10", "12.10", null, "2024-01-01T19:20:30+01:00");
        String second = GeneradorHuella.getReferenciaRegistroAlta("89890001K", "A2", "01-01-2024",
                "F2", "2.10", "12.10", first, "2024-01-01T19:21:30+01:00");
        assertEquals("IDEmisorFactura=89890001K&NumSerieFactura=A2&FechaExpedicionFactura=01-01-2024"
                + "&TipoFactura=F2&CuotaTotal=2.10&ImporteTotal=12.10&Huella=" + first
                + "&FechaHoraHusoGenRegistro=2024-01-01T19:21:30+01:00", second);
        assertEquals("IDEmisorFacturaAnulada=89890001K&NumSerieFacturaAnulada=A1"
                + "&FechaExpedicionFacturaAnulada=01-01-2024&Huella=" + first
                + "&FechaHoraHusoGenRegistro=2024-01-01T19:22:30+01:00",
                GeneradorHuella.getReferenciaRegistroAnulacion("89890001K", "A1", "01-01-2024",
                        first, "2024-01-01T19:22:30+01:00"));
    }
}
