/*
 * Holds in-process copies of grid row datasets and their screen state, one snapshot per activity
 * key, in a static map guarded by the class lock. save stores copies only when at least one row
 * has visible content, so an empty refresh never replaces a good snapshot. load and
 * Snapshot.getRows hand out fresh copies, so callers can edit results without touching the cache.
 * has reports whether a stored snapshot is worth restoring.
 */
package pos.bralato.virtuapos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps ButtonGrid datasets in memory, keyed by activity, together with their screen state.
 *
 * The cache is not persistent: snapshots only live as long as the process.
 */
public final class ButtonGridSnapshotCache {

    public static final String FUNCTIONS = "functions";
    public static final String ITEMS = "items";

    /**
     * Plain HashMap; all access goes through synchronized static methods, which serialize callers
     * on the class monitor.
     */
    private static final Map<String, Snapshot> SNAPSHOTS = new HashMap<>();

    private ButtonGridSnapshotCache() {
    }

    public static synchronized void save(String activityKey,
                                         List<HashMap<String, String>> rows,
                                         Map<String, String> state) {
        // Returning early leaves any earlier snapshot for the key in place rather than overwriting
        // it with empty data.
        if (activityKey == null || !hasVisibleContent(rows)) {
            return;
        }
        SNAPSHOTS.put(activityKey, new Snapshot(copyRows(rows), copyState(state)));
    }

    public static synchronized Snapshot load(String activityKey) {
        Snapshot snapshot = SNAPSHOTS.get(activityKey);
        if (snapshot == null) {
            return null;
        }
        // Copies again so the caller gets its own lists and maps; editing a loaded snapshot cannot
        // change what the next load returns.
        return new Snapshot(copyRows(snapshot.rows), copyState(snapshot.state));
    }

    public static synchronized boolean has(String activityKey) {
        Snapshot snapshot = SNAPSHOTS.get(activityKey);
        return snapshot != null && hasVisibleContent(snapshot.rows);
    }

    public static boolean hasVisibleContent(List<HashMap<String, String>> rows) {
        if (rows == null) {
            return false;
        }
        for (HashMap<String, String> row : rows) {
            if (row == null) {
                continue;
            }
            // A row counts when it has a family, an item, a function or a name
            // (blank and "0" values do not count).
            if (hasText(row.get("id_familia")) || hasText(row.get("id_articulo"))
                    || hasText(row.get("funcion"))
                    || hasText(row.get("nombre"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasText(String value) {
        // Trimming first means " 0 " and "   " both count as empty, while "00" still counts as
        // text.
        return value != null && !value.trim().equals("") && !value.trim().equals("0");
    }

    private static ArrayList<HashMap<String, String>> copyRows(List<HashMap<String, String>> rows) {
        ArrayList<HashMap<String, String>> copy = new ArrayList<>();
        if (rows == null) {
            return copy;
        }
        for (HashMap<String, String> row : rows) {
            // Null rows become empty maps so the copy keeps the original row count and positions.
            copy.add(row == null ? new HashMap<String, String>() : new HashMap<>(row));
        }
        return copy;
    }

    private static HashMap<String, String> copyState(Map<String, String> state) {
        if (state == null) {
            return new HashMap<>();
        }
        return new HashMap<>(state);
    }

    public static final class Snapshot {
        private final ArrayList<HashMap<String, String>> rows;
        private final HashMap<String, String> state;

        /**
         * Private, so snapshots are only built by save and load, which pass in collections they
         * have already copied.
         */
        private Snapshot(ArrayList<HashMap<String, String>> rows, HashMap<String, String> state) {
            this.rows = rows;
            this.state = state;
        }

        public ArrayList<HashMap<String, String>> getRows() {
            return copyRows(rows);
        }

        public String getState(String key, String fallback) {
            String value = state.get(key);
            return value == null ? fallback : value;
        }

        /**
         * The fallback goes in as a string so a missing key parses back to itself; a stored "12"
         * gives 12, while "abc" or "" gives the fallback.
         */
        public int getIntState(String key, int fallback) {
            try {
                return Integer.parseInt(getState(key, String.valueOf(fallback)));
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }
}
