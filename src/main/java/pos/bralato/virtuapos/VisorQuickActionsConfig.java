/*
 * Builds the ordered list of visor quick actions from the familias_funciones table and the stored
 * selection. In remote mode loadSelectedItems takes the visible remote rows; otherwise it maps the
 * saved id list, or DEFAULT_IDS, through the non-remote rows and drops ids that no longer exist.
 * saveSelectedItems writes the non-fixed ids back in list order as a JSON array. getAddableItems
 * offers the non-remote rows not already in a list. Every query goes through functionRows, which
 * returns an empty map when no database is available.
 */
package pos.bralato.virtuapos;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.app.R;

import controles.TpvFunctionCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Prefs;

/**
 * The quick actions of the visor. The actions offered are the function buttons of
 * familias_funciones (id_tipo 0, 1 and 2, one per function code) plus the fixed functions-panel
 * entry, which always stays last. The ones chosen are stored by id (the function code) in order in
 * the preferences. When the cloud template brings its own visor rows (id_tipo 3), those rows are
 * the actions and the local choice is not used: the visor is remotely managed.
 */
public final class VisorQuickActionsConfig {

    private static final String TAG = "VisorQuickActionsConfig";
    /**
     * Holds a JSON array string of function codes; when the key is absent, the defaults are used.
     */
    private static final String PREF_SELECTED_IDS = "visorQuickActionsSelectedIds";
    /**
     * Id of the synthetic panel item. It is never saved, because that item is built as fixed.
     */
    private static final String FUNCTIONS_PANEL_ID = "__functions_panel__";
    /**
     * Bound to the single ? placeholder in every functionRows query.
     */
    private static final int REMOTE_TYPE = 3;
    /**
     * Used when nothing is stored or the stored value fails to parse.
     */
    private static final List<String> DEFAULT_IDS = Arrays.asList(
            TpvFunctionCodes.FN_MESA_VISUAL_ACTIVAS, TpvFunctionCodes.FN_MESA_LA_CUENTA);

    private VisorQuickActionsConfig() {
    }

    /**
     * One visor button. For table rows, id and functionCode are both the trimmed function code.
     * The constructor turns a null label or summary into an empty string.
     */
    public static final class QuickActionItem {
        public String id;
        public String functionCode;
        public String label;
        public String summary;
        public boolean fixed;
        public String iconName;
        public int backgroundColor;
        public int textColor;

        QuickActionItem(String id, String functionCode, String label, String summary, boolean fixed,
                        String iconName, int backgroundColor, int textColor) {
            this.id = id;
            this.functionCode = functionCode;
            this.label = label == null ? "" : label;
            this.summary = summary == null ? "" : summary;
            this.fixed = fixed;
            this.iconName = iconName;
            this.backgroundColor = backgroundColor;
            this.textColor = textColor;
        }

        public QuickActionItem copy() {
            return new QuickActionItem(id, functionCode, label, summary, fixed, iconName, backgroundColor, textColor);
        }
    }

    public static boolean isRemotelyManaged(Context context) {
        // Remote as soon as any remote-type row has a function code, visible or not. If every
        // remote row is hidden, the visor stays remote and shows only the panel.
        return !functionRows("id_tipo = ?").isEmpty();
    }

    public static List<QuickActionItem> loadSelectedItems(Context context) {
        List<QuickActionItem> items = new ArrayList<>();
        if (isRemotelyManaged(context)) {
            items.addAll(functionRows("id_tipo = ? AND visible <> 0").values());
        } else {
            Map<String, QuickActionItem> available = functionRows("id_tipo <> ?");
            // Order follows the saved ids, not the table: saved ["B","A"] yields B then A, and an
            // id whose row is gone is skipped without notice.
            for (String id : selectedIds(context)) {
                QuickActionItem item = available.get(id);
                if (item != null) items.add(item.copy());
            }
        }
        // The panel is appended at the end in both modes unless some item already carries the
        // panel id.
        for (QuickActionItem item : items) {
            if (FUNCTIONS_PANEL_ID.equals(item.id)) return items;
        }
        items.add(functionsPanel(context));
        return items;
    }

    public static void saveSelectedItems(Context context, List<QuickActionItem> items) {
        List<String> ids = new ArrayList<>();
        for (QuickActionItem item : items) {
            // Fixed items such as the panel are left out, since loadSelectedItems appends the
            // panel by itself.
            if (!item.fixed) ids.add(item.id);
        }
        importSelectedIds(context, ids);
    }

    public static void importSelectedIds(Context context, List<String> ids) {
        // Replaces any earlier selection, keeping the given order.
        Prefs.get(context).edit().putString(PREF_SELECTED_IDS, new JSONArray(ids).toString()).apply();
    }

    public static void resetToDefaults(Context context) {
        // Removing the key, instead of storing an empty array, makes selectedIds fall back to
        // DEFAULT_IDS. An empty array would leave only the panel.
        Prefs.get(context).edit().remove(PREF_SELECTED_IDS).apply();
    }

    /** The actions that can still be added: every function not in current. */
    public static List<QuickActionItem> getAddableItems(Context context, List<QuickActionItem> current) {
        Set<String> used = new HashSet<>();
        for (QuickActionItem item : current) used.add(item.id);
        List<QuickActionItem> addable = new ArrayList<>();
        // Remote-type rows are never offered, even in remote mode.
        for (QuickActionItem item : functionRows("id_tipo <> ?").values()) {
            if (!used.contains(item.id)) addable.add(item);
        }
        return addable;
    }

    private static List<String> selectedIds(Context context) {
        String stored = Prefs.get(context).getString(PREF_SELECTED_IDS, null);
        if (stored == null) return DEFAULT_IDS;
        List<String> ids = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) ids.add(array.getString(i));
        } catch (JSONException e) {
            AppLog.w(TAG, "Accesos del visor guardados no válidos; se usan los de defecto");
            return DEFAULT_IDS;
        }
        return ids;
    }

    private static QuickActionItem functionsPanel(Context context) {
        // Built with fixed set to true, so saveSelectedItems drops it, and with an empty function
        // code.
        return new QuickActionItem(FUNCTIONS_PANEL_ID, "", context.getString(R.string.tpv_funcion_funciones),
                "", true, "funciones", -1, -1);
    }

    /**
     * Function rows with a code, keyed by code in button order; the first row of a code wins.
     * where compares id_tipo with one parameter, the remote type.
     */
    private static Map<String, QuickActionItem> functionRows(String where) {
        Map<String, QuickActionItem> rows = new LinkedHashMap<>();
        SQLiteDatabase db = DatabaseProvider.get();
        // With no database the map is empty: the visor is not remote, no actions can be added, and
        // loadSelectedItems returns only the panel.
        if (db == null) return rows;
        // COALESCE filters out null and empty codes, so getString(0) below is never null. Ordering
        // by id_tipo, then orden, then rowid fixes the button order, with rowid breaking ties.
        try (Cursor c = db.rawQuery("SELECT funcion, nombre, icono, color, color_letra FROM familias_funciones"
                + " WHERE " + where + " AND COALESCE(funcion,'') <> '' ORDER BY id_tipo, orden, rowid",
                new String[]{String.valueOf(REMOTE_TYPE)})) {
            while (c.moveToNext()) {
                // Trimming makes codes that differ only by surrounding spaces share one key, and
                // skips codes made only of spaces.
                String code = c.getString(0).trim();
                if (!code.isEmpty() && !rows.containsKey(code)) {
                    rows.put(code, new QuickActionItem(code, code, c.getString(1), "", false,
                            c.getString(2), c.getInt(3), c.getInt(4)));
                }
            }
        } catch (RuntimeException e) {
            // Any query failure returns the rows read so far instead of throwing; an empty result
            // reads as local mode and as no available actions.
            AppLog.e(TAG, "No se pudieron leer las funciones del visor", e);
        }
        return rows;
    }
}
