/*
 * Static helpers that decide whether a table can be initialized and that read the diner count and
 * customer data from a JSON object. Invalid input gives -1 or null instead of an exception.
 */
package pos.bralato.tablelayout;

import org.json.JSONObject;

public final class TableReservationEntry {
    private TableReservationEntry() {
    }

    /**
     * True only for a "closed" table with zero tickets, zero complete tickets and no pending
     * transfer.
     */
    public static boolean canInitialize(String occupationStatus,
                                        int tickets,
                                        int completeTickets,
                                        boolean pendingTransfer) {
        return "closed".equals(occupationStatus) && tickets == 0
                && completeTickets == 0 && !pendingTransfer;
    }

    /**
     * Accepts a number or a numeric string for "people" and returns -1 for anything missing, null,
     * negative, fractional or out of int range. Examples: "4" gives 4, 4.0 gives 4, 4.5 gives -1.
     */
    public static int diners(JSONObject android) {
        if (android == null || android.isNull("people")) return -1;
        try {
            double value = Double.parseDouble(String.valueOf(android.get("people")));
            return value >= 0 && value <= Integer.MAX_VALUE && value == Math.floor(value)
                    ? (int) value : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * A customer counts as linked when it has a positive id or a non-blank uuid.
     */
    public static boolean hasLinkedCustomer(JSONObject android) {
        JSONObject customer = android == null ? null : android.optJSONObject("customer");
        return customer != null
                && (customer.optLong("id") > 0 || !text(customer, "uuid").isEmpty());
    }

    /**
     * Returns the nested "android" object only if several checks pass: its customerUuid matches
     * the customer's trimmed uuid, every required key is present and non-null, customerId parses
     * to a positive int, and both flags read as booleans. Any other case gives null.
     */
    public static JSONObject customer(JSONObject android) {
        JSONObject customer = android == null ? null : android.optJSONObject("customer");
        if (customer == null || text(customer, "uuid").isEmpty()) return null;
        JSONObject seed = customer.optJSONObject("android");
        if (seed == null || !text(customer, "uuid").equals(text(seed, "customerUuid"))) return null;
        String[] required = {"customerId", "customerUuid", "customerName", "customerNifCif",
                "customerCountryCode", "customerIDTypeCode", "veriFactuValid", "customerAddress",
                "customerLocality", "customerPostalCode", "customerProvince", "customerPhone",
                "customerEmail", "customerRecEq"};
        for (String key : required) if (!seed.has(key) || seed.isNull(key)) return null;
        try {
            // A customerId of "0", a negative value or non-numeric text rejects the whole seed.
            if (Integer.parseInt(seed.getString("customerId")) <= 0) return null;
            // These calls only validate: getBoolean throws on a non-boolean value, and the catch
            // turns that into null.
            seed.getBoolean("customerRecEq");
            seed.getBoolean("veriFactuValid");
            return seed;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A missing or null key gives "", so callers can test emptiness without null checks.
     */
    private static String text(JSONObject object, String key) {
        if (object == null || object.isNull(key)) return "";
        return object.optString(key, "").trim();
    }
}
