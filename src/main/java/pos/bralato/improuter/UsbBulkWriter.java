/*
 * Writes a byte array through the given transport in chunks of at most 8192 bytes. Each step
 * advances by the count the transport reports, and the whole write must finish within 60 seconds
 * by the given clock.
 */
package pos.bralato.improuter;

import java.io.IOException;

final class UsbBulkWriter {
    interface Transport { int write(byte[] data, int offset, int length); }
    interface Clock { long now(); }

    static void write(byte[] data, Transport transport, Clock clock) throws IOException {
        final int maxPacket = 8192;
        final long deadline = clock.now() + 60_000L;
        int offset = 0;
        while (offset < data.length) {
            // Comparing the difference instead of now against deadline stays correct even if the
            // clock value wraps.
            if (clock.now() - deadline >= 0) {
                throw new IOException("Tiempo de envio USB agotado");
            }
            int length = Math.min(maxPacket, data.length - offset);
            int sent = transport.write(data, offset, length);
            if (sent <= 0 || sent > length) {
                throw new IOException("Fallo de transferencia USB (" + sent + ")");
            }
            offset += sent;
        }
    }

}
