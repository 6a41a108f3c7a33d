/*
 * Connects the sale screen to a repair-reception module that it reaches only by reflection,
 * through the RepairDraft class and an activity named by class. Static volatile fields hold the
 * pending reception reference and the unique id of the sale acting as the reception. active()
 * holds only while the current sale has that id. The item and grid hooks do nothing unless active,
 * while restore, lineActions, intercept and open check only enabled(). Reflection failures become
 * IllegalStateException, except in intercept, which shows a dialog instead.
 */
package controles;

import Pridario.SellItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import functions.DialogFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public final class RepairModuleEntry {
    /**
     * An empty string means nothing is pending; the setters map null to "".
     */
    private static volatile String pendingReference = "";
    private static volatile String receptionSaleId = "";

    private RepairModuleEntry() {
    }

    /**
     * Exactly three codes match, compared literally; null gives false.
     */
    public static boolean isFunction(String code) {
        return "210300".equals(code)
                || "210310".equals(code)
                || "210350".equals(code);
    }

    public static boolean hidden(String code) { return !enabled() && isFunction(code); }

    public static void filterCatalogRow(JSONObject row) throws JSONException {
        // The repair_module key is removed in every case, so it never reaches later readers of the
        // row.
        boolean flagged = row.optBoolean("repair_module", false);
        row.remove("repair_module");
        String code = row.optString("funcion", "");
        if (!isFunction(code)) {
            try {
                // A code that does not match is retried as Base64-encoded UTF-8 text; invalid
                // Base64 leaves it unchanged.
                code = new String(Base64.decode(code, Base64.DEFAULT), java.nio.charset.StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (!enabled() && (flagged || isFunction(code))) row.put("visible", "0");
    }

    public static void receptionReference(String reference) {
        pendingReference = reference == null ? "" : reference;
    }

    public static String receptionLabel() {
        String reference = pendingReference;
        // Only the text after the last '-' is used, so "A-12" gives "Compostura 12"; an empty
        // reference or a trailing dash gives the bare label.
        int separator = reference.lastIndexOf('-');
        if (separator >= 0) reference = reference.substring(separator + 1);
        return reference.isEmpty() ? "Compostura" : "Compostura " + reference;
    }

    public static void receptionSale(String uniqueId) { receptionSaleId = uniqueId == null ? "" : uniqueId; }

    public static void restore(Activity activity) {
        if (!enabled()) return;
        try {
            Class.forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("restore", Context.class).invoke(null, activity);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("No se pudo restaurar la recepción", error);
        }
    }

    /**
     * Requires a current sale and a non-empty reception id equal to that sale's id;
     * receptionSale(null) or receptionSale("") ends it.
     */
    public static boolean active() {
        return enabled() && Tpv.currentSell != null && !receptionSaleId.isEmpty()
                && receptionSaleId.equals(Tpv.currentSell.getuniqueID());
    }

    public static boolean acceptsItem(SellItem item) {
        // Outside a reception every item is accepted. Inside, only a Boolean TRUE accepts, so null
        // or other results reject the item.
        if (!active()) return true;
        try {
            return Boolean.TRUE.equals(Class.forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("acceptsItem", SellItem.class).invoke(null, item));
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void groupSaleGrid() {
        if (!active()) return;
        try {
            Class.forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("groupSaleGrid").invoke(null);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static java.util.ArrayList<String> serviceRows(SellItem current) {
        // Returns a new empty list when inactive, so callers can iterate without a null check.
        if (!active()) return new java.util.ArrayList<>();
        try {
            @SuppressWarnings("unchecked")
            java.util.ArrayList<String> rows = (java.util.ArrayList<String>) Class
                    .forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("serviceRows", SellItem.class).invoke(null, current);
            return rows;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }

    public static void itemAdded(SellItem added) {
        if (!active()) return;
        try {
            Class.forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("itemAdded", SellItem.class).invoke(null, added);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("No se pudo asociar el servicio a su prenda", error);
        }
    }

    public static void lineActions(View row, SellItem item, boolean allowPhotoRemoval) {
        if (!enabled()) return;
        try {
            Class.forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("lineActions", View.class, SellItem.class, boolean.class)
                    .invoke(null, row, item, allowPhotoRemoval);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("No se pudieron mostrar las acciones de la prenda", error);
        }
    }

    public static boolean intercept(Activity activity, String code) {
        if (!enabled() || activity == null) return false;
        try {
            Object result = Class.forName("pos.bralato.repairs.RepairDraft")
                    .getMethod("intercept", Activity.class, String.class)
                    .invoke(null, activity, code);
            return Boolean.TRUE.equals(result);
        } catch (ReflectiveOperationException error) {
            // On failure the action is reported as handled, which stops the caller from going on
            // with the code.
            DialogFunctions.InfoDialog(activity, "Composturas",
                    "No se pudo comprobar el estado de recepción. Reinicia la aplicación.");
            return true;
        }
    }

    public static void open(Activity activity, String code) {
        if (!enabled() || activity == null || !isFunction(code)) return;
        Intent intent = new Intent();
        intent.setClassName(activity, "pos.bralato.repairs.RepairsActivity");
        // new_repair is true only for code 210300. The flags reuse an instance already at the top
        // and clear any activities above an existing one.
        intent.putExtra("new_repair", "210300".equals(code));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public static boolean enabled() { return true; }
}
