/*
 * Moves committed repair lines into the running sale and turns later edits back into a change set.
 * load() rebuilds one SellItem per committed line, makes the repair's customer the global selected
 * customer, and passes originals, garment links and a line() snapshot of each item to
 * RepairDraft.beginEdit. Only then does it append the items to Tpv.currentSell. Afterwards,
 * patch() compares a fresh line() of an item with its stored snapshot to emit only the changed
 * fields. cancellations() lists original lines that no longer have a live sale item, reading
 * "original_lines" and "line_snapshots" from the header it is given.
 */
package pos.bralato.repairs;

import Pridario.Customer;
import Pridario.SellItem;

import android.content.Context;

import controles.Tpv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pos.bralato.DatabaseProvider;

/**
 * Converts committed repair sale lines into editable sale items and builds the cloud diff.
 */
final class RepairSaleEditor {
    /**
     * Only these keys are compared in patch(); a difference in any other key, such as
     * unit_price_base_wo, yields no patch entry by itself.
     */
    private static final String[] FIELDS = {
            "item_id",
            "name",
            "quantity",
            "unit_price",
            "discount",
            "tax1",
            "tax2",
            "tax3",
            "tax_included",
            "item_size_id",
            "item_color_id"
    };

    /* Detects the three repair states that can no longer be modified. */
    static boolean locked(JSONObject line) {
        // A line counts as locked when it is delivered or its status is "done" or "canceled".
        return RepairDocument.delivered(line)
                || Arrays.asList("done", "canceled").contains(RepairDocument.status(line));
    }

    /*
     * Produces an already sale-format copy only after obtaining the exact line from the added
     * product, ensuring accounting totals are created by the normal SellItem/Cloud logic.
     */
    static JSONObject line(SellItem item) throws JSONException {
        // The equivalence-surcharge flag is read from the global customer, so line() output
        // depends on who is selected; load() sets Tpv.selectedCustomer before taking snapshots so
        // snapshot and later line() agree.
        boolean recargoRecequivalencia = Tpv.selectedCustomer != null
                && Tpv.selectedCustomer.getCustomerRecEq();
        JSONObject line = item.getJsonCloudDocumentLine(recargoRecequivalencia);
        if (line == null) {
            throw new IllegalArgumentException("No se puede guardar este artículo como arreglo.");
        }
        // The stored name is the normal name plus each non-blank additive "nombre" on its own
        // line, e.g. "Bajo" with additives "Corto" and "" gives "Bajo\nCorto"; each additive
        // string must parse as JSON or a JSONException escapes.
        StringBuilder name = new StringBuilder(item.getNombreNormal());
        for (String value : item.getArrayAditivos()) {
            String description = new JSONObject(value).optString("nombre", "").trim();
            if (!description.isEmpty()) {
                name.append("\n").append(description);
            }
        }
        line.put("name", name.toString());
        // Additives are already folded into the name, so the list and the document item id are
        // dropped from the stored line.
        line.remove("aditivos");
        line.remove("document_item_id");
        // When the price excludes tax, unit_price is overwritten with the unit_price_base_wo
        // value.
        if (!item.isIvaventaincluido()) {
            line.put("unit_price", line.get("unit_price_base_wo"));
        }
        String[] numeric = {
                "quantity",
                "unit_price",
                "unit_price_base_wo",
                "discount",
                "tax1",
                "tax2",
                "tax3"
        };
        // Numbers are stored as their toString() text so snapshot and later line() output carry
        // the same textual form that patch() compares.
        for (String key : numeric) {
            if (line.has(key)) {
                line.put(key, line.get(key).toString());
            }
        }
        line.put("tax_included", item.isIvaventaincluido());
        // The UUID links this line to its committed original; patch() and the snapshots are keyed
        // by it.
        line.put("line_uuid", item.getItemUuid());
        return line;
    }

    /*
     * Adds the committed lines to the current sale only after all of them and the customer
     * snapshot parse successfully.
     */
    static void load(Context context, RepairDocument document) throws Exception {
        // All lines are parsed into this local list first; any bad line throws before the customer
        // or the current sale is touched.
        ArrayList<SellItem> items = new ArrayList<>();
        JSONObject originalLines = new JSONObject();
        JSONObject originalGarments = new JSONObject();
        for (int i = 0; i < document.lines.length(); i++) {
            JSONObject line = document.lines.getJSONObject(i);
            String lineUuid = RepairDocument.lineUuid(line);
            int itemId = line.optInt("item_id");
            // One line lacking a UUID or a positive item id aborts the whole load.
            if (lineUuid.isEmpty() || itemId <= 0) {
                throw new IllegalArgumentException("Hay un arreglo sin artículo o identificador. Revísalo en VirtuaPOS.");
            }
            SellItem item = new SellItem(DatabaseProvider.get());
            // Catalog data is loaded first and then overwritten field by field with the committed
            // values.
            item.Carga_datos_Articulo(itemId, false);
            item.setid_articulo(itemId);
            item.setIdd(0);
            item.setIdd_enlace(0);
            item.setTipo_menu(false);
            item.setItemUuid(lineUuid);
            item.setPlu(line.optString("plu", line.optString("code", "")));
            item.setNombre(line.optString("name"));
            item.setTax1(line.optDouble("tax1", 0));
            item.setSellTax2(line.optDouble("tax2", 0));
            // Absent, JSON null, "true" in any case or "1" mean tax included; anything else, such
            // as false or "0", means excluded.
            Object returnedTax = line.opt("tax_included");
            item.setIvaventaincluido(returnedTax == null || returnedTax == JSONObject.NULL
                    || "true".equalsIgnoreCase(returnedTax.toString()) || "1".equals(returnedTax.toString()));
            item.setQuantity(line.optDouble("quantity", 1));
            item.setLineDiscount(line.optDouble("discount", 0));
            item.setUnitPriceWithOrWithoutTax(line.optDouble("unit_price", 0), true);
            item.setId_talla(line.optInt("item_size_id"));
            item.setId_color(line.optInt("item_color_id"));
            item.setId_camarero(line.optString("id_camarero", ""));
            // Canceled lines stay visible as informative items, renamed with a "CANCELADO · "
            // prefix and zero price.
            item.setInformativo("canceled".equals(RepairDocument.status(line)));
            if (item.isInformativo()) {
                item.setNombre("CANCELADO · " + line.optString("name"));
                item.setUnitPriceWithOrWithoutTax(0, true);
            }
            // Cleared after all setters so freshly loaded items start as unmodified.
            item.setModificado(false);
            items.add(item);
            originalLines.put(lineUuid, line);
            // The garment link falls back from garment_uuid to repair_garment_uuid, then to an
            // empty string.
            originalGarments.put(lineUuid, line.optString("garment_uuid", line.optString("repair_garment_uuid", "")));
        }
        JSONObject customerPayload = RepairDocument.object(document.header, "customer");
        Customer customer = new Customer();
        customer.setCustomerId(customerPayload.optInt("id"));
        customer.setCustomerName(document.customer());
        customer.setCustomerRecEq(customerPayload.optBoolean("receq", false));
        Tpv.selectedCustomer = customer;
        JSONObject snapshots = new JSONObject();
        for (SellItem item : items) {
            // Totals are computed with the repair customer's surcharge flag before snapshotting,
            // so the snapshot matches what line() later returns for an unedited item.
            item.CalculateItemTotal(0, customer.getCustomerRecEq());
            snapshots.put(item.getItemUuid(), line(item));
        }
        // The draft starts before the items enter the sale; if beginEdit throws, the sale is left
        // unchanged.
        RepairDraft.beginEdit(context, document, originalLines, originalGarments, snapshots);
        Tpv.currentSell.mis_Articulos.addAll(items);
        Tpv.currentSell.calculateSellTotal();
        Tpv.selectedSellItem = null;
        if (Tpv.sellGrid != null) {
            Tpv.sellGrid.Mostrar_adaptador_items_Venta();
        }
    }

    /*
     * Builds a sparse edit or garment reassignment for an original line; lines that were not
     * originally present are returned unchanged. Done, delivered or canceled lines cannot change.
     */
    static JSONObject patch(JSONObject header, SellItem item, JSONObject current) throws JSONException {
        // Items whose UUID is not among the originals are new lines and pass through as the full
        // current line.
        JSONObject originals = RepairDocument.object(header, "original_lines");
        JSONObject original = originals.optJSONObject(item.getItemUuid());
        if (original == null) {
            return current;
        }
        // getJSONObject throws when an original line has no snapshot.
        JSONObject snapshot = RepairDocument.object(header, "line_snapshots").getJSONObject(item.getItemUuid());
        JSONObject patch = new JSONObject().put("line_uuid", item.getItemUuid());
        for (String field : FIELDS) {
            // Compared as strings, e.g. snapshot quantity "2" and current "3" puts quantity into
            // the patch.
            if (!current.optString(field).equals(snapshot.optString(field))) {
                patch.put(field, current.get(field));
            }
        }
        String originalGarment = original.optString(
                "garment_uuid", original.optString("repair_garment_uuid", ""));
        // The garment is compared against the original line, not the snapshot; a current line
        // without garment_uuid counts as unchanged.
        if (!current.optString("garment_uuid", originalGarment).equals(originalGarment)) {
            patch.put("garment_uuid", current.getString("garment_uuid"));
        }
        // Only line_uuid present means nothing changed, and null tells the caller to send nothing.
        if (patch.length() == 1) {
            return null;
        }
        // The lock check runs only after a real change is found, so unchanged locked lines pass
        // without error.
        if (locked(original)) {
            throw new IllegalArgumentException("El arreglo «" + original.optString("name")
                    + "» está terminado, entregado o cancelado. No puede modificarse en venta; revisa su estado en la compostura.");
        }
        return patch;
    }

    /* Collects the committed line UUIDs that no longer have an active sale item. */
    static JSONArray cancellations(JSONObject header) throws JSONException {
        // Active means a non-deleted sale item; deleted items count as removed.
        Set<String> active = new HashSet<>();
        for (SellItem item : Tpv.currentSell.mis_Articulos) {
            if (!item.isBorrado()) {
                active.add(item.getItemUuid());
            }
        }
        JSONObject originals = RepairDocument.object(header, "original_lines");
        JSONArray canceled = new JSONArray();
        for (Iterator<String> it = originals.keys(); it.hasNext(); ) {
            String lineUuid = it.next();
            JSONObject original = originals.getJSONObject(lineUuid);
            if (active.contains(lineUuid)) {
                continue;
            }
            // Removing a canceled or delivered original throws; a "done" line that is not
            // delivered can still be listed for cancellation.
            if ("canceled".equals(RepairDocument.status(original)) || RepairDocument.delivered(original)) {
                throw new IllegalArgumentException("No se puede borrar una línea ya cancelada o entregada. Descarta la edición para recuperarla.");
            }
            canceled.put(lineUuid);
        }
        return canceled;
    }
}
