/*
 * Collects in-memory records of comanda submissions, print jobs and table transactions as JSON
 * objects, and returns them as JSON snapshots so behaviour can be checked by data. Each recorder
 * appends to its own list and trims it to the newest MAX_EVENTS entries, and each list has its own
 * reset and snapshot method. Every public method is synchronized on the class, so recording and
 * snapshotting from different threads never interleave. Table events also carry a running sequence
 * number that survives resets.
 */
package pos.bralato.testcontrol;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sondas en memoria para validar por datos: comandas, impresiones y
 * eventos de mesa.  Cada lista guarda como mucho MAX_EVENTS entradas
 * (se descartan las más viejas) y todo es best-effort: nunca propaga
 * una excepción al flujo real.
 */
public final class TestProbe {
    private TestProbe() {}

    /**
     * Cap per list: adding a 201st entry drops the oldest, so a list stays at 200.
     */
    private static final int MAX_EVENTS = 200;

    private static final List<JSONObject> comandas =
            new ArrayList<JSONObject>();
    private static final List<JSONObject> prints =
            new ArrayList<JSONObject>();
    private static final List<JSONObject> tableEvents =
            new ArrayList<JSONObject>();
    /**
     * Last sequence number handed to a table event; it is only incremented and is not cleared by
     * resetTableEvents, so numbering continues across resets.
     */
    private static long tableEventSequence = 0L;

    /**
     * Appends one record; trimming removes from the front, where the oldest entries are.
     */
    public static synchronized void recordComanda(int table, String trigger,
            int pedido, int impreso, boolean ok) {
        try {
            JSONObject data = new JSONObject();
            data.put("table", table);
            data.put("trigger", trigger);
            data.put("pedido", pedido);
            data.put("impreso", impreso);
            data.put("ok", ok);
            comandas.add(data);
            while (comandas.size() > MAX_EVENTS) comandas.remove(0);
        } catch (Exception ignored) { /* best-effort */ }
    }


    /**
     * Clears only the comanda list; prints and table events are cleared by resetPrints and
     * resetTableEvents.
     */
    public static synchronized void reset() {
        comandas.clear();
    }

    /**
     * Null strings are stored as empty, so each print record carries all seven fields.
     */
    public static synchronized void recordPrint(String source, String uniqueId,
            String printerName, String printerIp, int printerPort,
            boolean ok, String error) {
        try {
            JSONObject data = new JSONObject();
            data.put("source", source == null ? "" : source);
            data.put("unique_id", uniqueId == null ? "" : uniqueId);
            data.put("printer_name", printerName == null ? "" : printerName);
            data.put("printer_ip", printerIp == null ? "" : printerIp);
            data.put("printer_port", printerPort);
            data.put("ok", ok);
            data.put("error", error == null ? "" : error);
            prints.add(data);
            while (prints.size() > MAX_EVENTS) prints.remove(0);
        } catch (Exception ignored) { /* best-effort */ }
    }

    public static synchronized void resetPrints() {
        prints.clear();
    }

    /**
     * ok_count counts records whose ok flag is true; print_count is the full list size, at most
     * MAX_EVENTS.
     */
    public static synchronized JSONObject printSnapshot() {
        JSONObject result = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            int ok = 0;
            for (JSONObject item : prints) {
                arr.put(item);
                if (item.optBoolean("ok", false)) ok++;
            }
            result.put("ok", true);
            result.put("print_count", prints.size());
            result.put("ok_count", ok);
            result.put("prints", arr);
        } catch (Exception ignored) { /* best-effort */ }
        return result;
    }

    /**
     * Registra una transacción de mesas.  Captura solo metadatos
     * (tipo, mesa, cantidad de líneas, payload_uuid); no mantiene el
     * payload completo en memoria.  Para "open" se usa la respuesta
     * como payload si es JSON válido.
     */
    public static synchronized void recordTableExchange(String exchange,
            JSONObject input, String output) {
        try {
            String kind;
            // Only four exchange names are recorded; any other returns before a sequence number is
            // used.
            if ("mesa".equals(exchange)) kind = "open";
            else if ("ventadatos".equals(exchange)) kind = "save";
            else if ("ventacuenta".equals(exchange)) kind = "proforma";
            else if ("close_table".equals(exchange)) kind = "close";
            else return;
            JSONObject response = null;
            // A blank or non-JSON output leaves response null, so even an open falls back to the
            // input payload.
            try {
                if (output != null && !output.trim().equals("")) {
                    response = new JSONObject(output);
                }
            } catch (Exception ignored) { /* response no JSON */ }
            JSONObject payload = "open".equals(kind) && response != null
                    ? response : input;
            JSONObject table = payload == null ? null
                    : payload.optJSONObject("table");
            JSONArray lines = payload == null ? null
                    : payload.optJSONArray("lines");
            // The line count comes from the first array found among lines, mesas_data and
            // articulos; if none is present it is 0.
            if (lines == null && payload != null) {
                lines = payload.optJSONArray("mesas_data");
            }
            if (lines == null && payload != null) {
                lines = payload.optJSONArray("articulos");
            }
            JSONObject data = new JSONObject();
            // Pre-increment: the first event gets sequence 1.
            data.put("sequence", ++tableEventSequence);
            data.put("kind", kind);
            // Uses table.number when a table object exists, falling back to mesa_numero; without a
            // table object it uses mesa_numero alone, and 0 without a payload. A payload with only
            // mesa_numero 7 gives 7.
            data.put("table", table != null
                    ? table.optInt("number", payload == null ? 0
                        : payload.optInt("mesa_numero", 0))
                    : payload == null ? 0
                        : payload.optInt("mesa_numero", 0));
            data.put("line_count", lines == null ? 0 : lines.length());
            data.put("payload_uuid", payload == null ? ""
                    : payload.optString("payload_uuid", ""));
            // proforma is true only for ventacuenta exchanges.
            data.put("proforma", "proforma".equals(kind));
            data.put("ok", true);
            tableEvents.add(data);
            while (tableEvents.size() > MAX_EVENTS) {
                tableEvents.remove(0);
            }
        } catch (Exception ignored) { /* best-effort */ }
    }

    public static synchronized void resetTableEvents() {
        tableEvents.clear();
    }

    public static synchronized JSONObject tableSnapshot() {
        JSONObject result = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject item : tableEvents) {
                arr.put(item);
            }
            result.put("ok", true);
            result.put("table_event_count", tableEvents.size());
            // last_sequence can exceed the count after trimming or resets; 250 events give
            // table_event_count 200 and last_sequence 250.
            result.put("last_sequence", tableEventSequence);
            result.put("table_events", arr);
        } catch (Exception ignored) { /* best-effort */ }
        return result;
    }

    /**
     * Sums impreso over the stored comandas, treating missing values as 0, so records dropped by
     * trimming no longer count toward impreso_total. Unlike the other snapshots, it has no ok
     * field.
     */
    public static synchronized JSONObject snapshot() {
        JSONObject result = new JSONObject();
        try {
            JSONArray cArr = new JSONArray();
            int totalImpreso = 0;
            for (JSONObject d : comandas) {
                cArr.put(d);
                totalImpreso += d.optInt("impreso", 0);
            }
            result.put("comanda_count", comandas.size());
            result.put("impreso_total", totalImpreso);
            result.put("comandas", cArr);
        } catch (Exception ignored) { /* best-effort */ }
        return result;
    }
}
