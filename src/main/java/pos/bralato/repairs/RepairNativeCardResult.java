/*
 * Parses a card terminal's JSON result and accepts it only as an authorised sale for exactly the
 * expected amount, throwing IllegalArgumentException otherwise. It handles a txResult-style result
 * and a ticket-style result, whose ticket may sit under ticket, inside customMessage.f60, or be
 * the result itself.
 */
package pos.bralato.repairs;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/** Validates a card-terminal result against the expected amount. */
final class RepairNativeCardResult {
    static JSONObject validated(String raw, BigDecimal expectedAmount) throws JSONException {
        JSONObject result = new JSONObject(raw);
        // Amounts are compared in cents: 12.50 becomes 1250, while 12.345 throws
        // ArithmeticException because it is not exact.
        long expected = expectedAmount.movePointRight(2).longValueExact();
        if (expected <= 0) {
            throw new IllegalArgumentException("Importe de datáfono no válido");
        }
        if (result.has("txResult")) {
            require("AUTHORISED".equalsIgnoreCase(result.optString("txResult")));
            require(!result.optString("txId").isEmpty());
            require(!result.optString("authCode").isEmpty());
            // A missing baseAmount reads as -1 and so never matches; any non-zero gratuity is
            // rejected.
            require(result.optLong("baseAmount", -1) == expected);
            require(result.optLong("gratuity", 0) == 0);
            return result;
        }
        // ticket takes precedence over customMessage, and the result itself is used only when
        // neither yields a ticket.
        JSONObject ticket = object(result.opt("ticket"));
        if (ticket == null) {
            JSONObject legacy = object(result.opt("customMessage"));
            if (legacy != null) ticket = object(legacy.opt("f60"));
        }
        if (ticket == null && result.has("Type")) ticket = result;
        require(ticket != null);
        require("Sale".equalsIgnoreCase(ticket.optString("Type")));
        require("0".equals(ticket.optString("Status")));
        require(ticket.optLong("Amount", -1) == expected);
        require(!ticket.optString("Id").isEmpty());
        require(!ticket.optString("Authorization").isEmpty());
        // These fields are checked only when present.
        if (result.has("transactionStatus")) require("success".equalsIgnoreCase(result.optString("transactionStatus")));
        if (result.has("resultCode")) require("0".equals(result.optString("resultCode")));
        if (result.has("transactionType")) require(!"300".equals(result.optString("transactionType")));
        // The ticket is stored back under ticket, so callers find it in one place whatever the
        // format.
        if (ticket != result) result.put("ticket", ticket);
        return result;
    }

    private static JSONObject object(Object value) throws JSONException {
        if (value instanceof JSONObject) return (JSONObject) value;
        // A non-empty string is parsed as JSON and throws JSONException if malformed; anything
        // else yields null.
        if (value instanceof String && !((String) value).isEmpty()) return new JSONObject((String) value);
        return null;
    }

    private static void require(boolean condition) {
        if (!condition) throw new IllegalArgumentException("Revisa el resultado del datáfono; no se ha registrado como cobro confirmado.");
    }
}
