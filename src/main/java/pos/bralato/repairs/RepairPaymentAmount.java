/*
 * Parses a typed amount, accepting a comma or a point and at most two decimals, and rejects zero,
 * a missing pending balance or an amount above it; for example "12,5" gives 12.50.
 */
package pos.bralato.repairs;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class RepairPaymentAmount {
    static BigDecimal parse(String raw, BigDecimal pending) {
        String clean = raw.trim().replace(',', '.');
        if (!clean.matches("[0-9]+(?:\\.[0-9]{1,2})?")) {
            throw new IllegalArgumentException("Introduce un importe válido con un máximo de dos decimales.");
        }
        // UNNECESSARY cannot throw here because the pattern allows at most two decimals.
        BigDecimal amount = new BigDecimal(clean).setScale(2, RoundingMode.UNNECESSARY);
        if (amount.signum() <= 0) {
            throw new IllegalArgumentException("El importe debe ser mayor que cero.");
        }
        if (pending == null || amount.compareTo(pending) > 0) {
            throw new IllegalArgumentException("El importe no puede superar el saldo pendiente.");
        }
        return amount;
    }
}
