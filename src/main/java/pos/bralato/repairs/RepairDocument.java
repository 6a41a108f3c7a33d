/*
 * Wraps a repair document received from the server, checking its id and type on construction and
 * giving read-only views of its header, totals, capabilities and lines. Optional sections are
 * replaced by empty JSON so the accessors never see null, and several fields fall back to
 * alternate keys. Permission checks combine revision, open state and capability flags, and
 * canFinishAfterPayment adds money balance and line status on top.
 */
package pos.bralato.repairs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RepairDocument {
    final JSONObject json, header, totals, capabilities;
    final JSONArray lines;
    final int id, revision;

    RepairDocument(JSONObject source) throws JSONException {
        // Accepts either a reply that wraps the document under document or the document object
        // itself.
        json = source.has("document") ? source.getJSONObject("document") : source;
        id = json.optInt("document_id", json.optInt("id", 0));
        if (id <= 0) throw new JSONException("Falta el identificador del encargo");
        if (json.optInt("type_id", -1) != 31) throw new JSONException("No es una compostura");
        // Revision is -1 when neither key is present, which makes allowed refuse every capability.
        revision = json.optInt("revision", json.optInt("repair_revision", -1));
        header = object(json, "header"); totals = object(json, "totals");
        capabilities = object(json, "capabilities");
        lines = json.optJSONArray("lines") == null ? new JSONArray() : json.optJSONArray("lines");
    }
    static JSONObject object(JSONObject container, String key) {
        JSONObject value = container.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
    boolean open() { return json.optBoolean("status_open", header.optBoolean("status_open", false)); }
    String reference() { return json.optString("reference", json.optString("document_number_txt", "Compostura " + id)); }
    String customer() { return object(header, "customer").optString("name", header.optString("customer_name", "")); }
    boolean allowed(String key) { return revision >= 0 && open() && capabilities.optBoolean(key, false); }
    BigDecimal amount(String key) {
        // A missing or non-numeric total yields null rather than zero.
        try { return new BigDecimal(totals.getString(key)); } catch (Exception ignored) { return null; }
    }
    boolean balanced() {
        BigDecimal collect = amount("pending_collection"), refund = amount("refund_due");
        // Both totals must be present and numerically zero; 0.00 counts as zero because signum
        // ignores scale.
        return collect != null && refund != null && collect.signum() == 0 && refund.signum() == 0;
    }
    boolean canFinishAfterPayment() {
        if (!balanced() || !open() || lines.length() == 0 || !(allowed("can_close") || allowed("can_deliver_and_close"))) return false;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // Every line must be done or canceled; one pending line, or an entry that is not an
            // object, blocks finishing.
            if (line == null || !Arrays.asList("done", "canceled").contains(status(line))) return false;
        }
        return true;
    }
    Map<String, List<JSONObject>> garments() {
        Map<String, List<JSONObject>> grouped = new LinkedHashMap<>();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            String id = line.optString("garment_uuid", line.optString("repair_garment_uuid", ""));
            // Lines without a garment uuid are left out, and LinkedHashMap keeps garments in order
            // of first appearance.
            if (!id.isEmpty()) { if (!grouped.containsKey(id)) grouped.put(id, new ArrayList<>()); grouped.get(id).add(line); }
        }
        return grouped;
    }
    static String status(JSONObject line) {
        String raw = line.optString("status", line.optString("repair_status", "pending"));
        // Numeric codes 0 to 3 map to names; any other value is returned unchanged.
        switch (raw) {
            case "0": return "pending"; case "1": return "in_progress";
            case "2": return "done"; case "3": return "canceled"; default: return raw;
        }
    }
    static boolean delivered(JSONObject line) {
        return !line.isNull("repair_delivered_at") && !line.optString("repair_delivered_at").isEmpty();
    }
    static String lineUuid(JSONObject line) { return line.optString("line_uuid", line.optString("ticketguid", "")); }
}
