/*
 * Keeps a process-wide map from normalized string keys to Android views, so views can be looked
 * up, checked for on-screen state and described as JSON by key. TARGETS holds weak references per
 * key, CURRENT_KEYS holds the keys each view currently answers to, and LABELS holds one display
 * label per view; all three are read and written under LOCK. register replaces a view's key set,
 * while registerAlias adds to it. Lookups accept a view only if its current key set still contains
 * the requested key, so stale TARGETS entries are skipped rather than removed.
 */
package pos.bralato.testcontrol;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registro de vistas objetivo identificadas por key normalizada.
 *
 * Las vistas se guardan con referencias débiles; una key solo resuelve
 * a una view si esa view sigue teniendo la key entre sus keys actuales.
 */
public final class DemoTargetRegistry {

    private static final Object LOCK = new Object();
    /**
     * References per key, in insertion order; a view can sit under several keys, and lookups scan
     * from the end, so the most recently added matching view wins.
     */
    private static final Map<String, ArrayList<WeakReference<View>>>
            TARGETS = new HashMap<>();
    /**
     * The view's current key set, which findTarget checks; weak keys let an entry disappear once
     * the view is no longer referenced elsewhere.
     */
    private static final WeakHashMap<View, ArrayList<String>>
            CURRENT_KEYS = new WeakHashMap<>();
    private static final WeakHashMap<View, String> LABELS = new WeakHashMap<>();

    private DemoTargetRegistry() {}

    /**
     * Sets the view's key set to just this key, or to none when the key is blank, which drops any
     * aliases. References left in TARGETS under old keys stay but no longer resolve. The label is
     * stored even when the key is blank.
     */
    public static void register(String key, View view, String label) {
        if (view == null) return;
        String normalized = normalizeKey(key);
        synchronized (LOCK) {
            ArrayList<String> keys = new ArrayList<>();
            if (!normalized.equals("")) keys.add(normalized);
            CURRENT_KEYS.put(view, keys);
            LABELS.put(view, safe(label).trim());
            if (normalized.equals("")) return;
            addTargetReference(normalized, view);
        }
    }

    /**
     * Registra una key adicional sobre la misma view, conservando las
     * keys ya registradas.
     */
    public static void registerAlias(String key, View view, String label) {
        if (view == null) return;
        String normalized = normalizeKey(key);
        // A blank alias is ignored entirely, including its label.
        if (normalized.equals("")) return;
        synchronized (LOCK) {
            // If the view was never registered, the alias becomes its first key.
            ArrayList<String> keys = CURRENT_KEYS.get(view);
            if (keys == null) {
                keys = new ArrayList<>();
                CURRENT_KEYS.put(view, keys);
            }
            if (!keys.contains(normalized)) keys.add(normalized);
            // A blank label keeps the previous one instead of overwriting it.
            if (!safe(label).trim().equals("")) {
                LABELS.put(view, safe(label).trim());
            }
            addTargetReference(normalized, view);
        }
    }

    /**
     * Callers hold LOCK.
     */
    private static void addTargetReference(String normalized, View view) {
        ArrayList<WeakReference<View>> refs = TARGETS.get(normalized);
        if (refs == null) {
            refs = new ArrayList<>();
            TARGETS.put(normalized, refs);
        }
        boolean exists = false;
        // Walks backwards so removing a cleared reference does not shift entries still to be
        // visited; the same pass prunes dead views and checks identity, so a view is listed at
        // most once per key.
        for (int i = refs.size() - 1; i >= 0; i--) {
            View current = refs.get(i).get();
            if (current == null) {
                refs.remove(i);
                continue;
            }
            if (current == view) exists = true;
        }
        if (!exists) refs.add(new WeakReference<>(view));
    }

    public static View findVisible(String key) {
        return findTarget(key, true);
    }

    public static View findShown(String key) {
        return findTarget(key, false);
    }

    /**
     * Returns the newest live view under the key that still holds that key, passes isShown and,
     * when requireEnabled is true, is enabled; null if the key is unknown or nothing qualifies.
     */
    private static View findTarget(String key, boolean requireEnabled) {
        String normalized = normalizeKey(key);
        synchronized (LOCK) {
            ArrayList<WeakReference<View>> refs = TARGETS.get(normalized);
            if (refs == null) return null;
            for (int i = refs.size() - 1; i >= 0; i--) {
                View view = refs.get(i).get();
                if (view == null) {
                    refs.remove(i);
                    continue;
                }
                ArrayList<String> keys = CURRENT_KEYS.get(view);
                boolean currentMatch = keys != null && keys.contains(normalized);
                if (currentMatch && isShown(view)
                        && (!requireEnabled || view.isEnabled())) return view;
            }
            return null;
        }
    }

    public static JSONObject describe(String key) {
        return describeTarget(key, true);
    }

    /** Describe la visibilidad de runtime sin exigir ``View.enabled``. */
    public static JSONObject describeShown(String key) {
        return describeTarget(key, false);
    }

    /**
     * The result always has key and visible; the label, enabled and geometry fields are added only
     * when a view is found.
     */
    private static JSONObject describeTarget(String key, boolean requireEnabled) {
        String normalized = normalizeKey(key);
        JSONObject data = new JSONObject();
        try {
            View view = requireEnabled
                    ? findVisible(normalized) : findShown(normalized);
            data.put("key", normalized);
            data.put("visible", view != null);
            if (view != null) {
                int[] loc = new int[2];
                view.getLocationOnScreen(loc);
                data.put("label", labelFor(view));
                data.put("enabled", view.isEnabled());
                data.put("x", loc[0]);
                data.put("y", loc[1]);
                data.put("width", view.getWidth());
                data.put("height", view.getHeight());
                // Integer division: x 100 and width 51 give center_x 125.
                data.put("center_x", loc[0] + view.getWidth() / 2);
                data.put("center_y", loc[1] + view.getHeight() / 2);
                data.put("view_class", view.getClass().getSimpleName());
            }
        } catch (Exception e) { /* serializar targets no debe romper */ }
        return data;
    }

    /**
     * Lists under targets, with ok and count, each key whose lookup finds an enabled, shown view.
     * The key set is copied before iterating, and findVisible and describe take LOCK again, which
     * Java monitors allow for the thread already holding it.
     */
    public static JSONObject visibleTargets() {
        JSONObject result = new JSONObject();
        JSONArray targets = new JSONArray();
        synchronized (LOCK) {
            try {
                ArrayList<String> keys = new ArrayList<>(TARGETS.keySet());
                for (String key : keys) {
                    if (findVisible(key) != null) targets.put(describe(key));
                }
                result.put("ok", true);
                result.put("targets", targets);
                result.put("count", targets.length());
            } catch (Exception e) { /* inventario best-effort */ }
            return result;
        }
    }

    /**
     * Null becomes empty, and "  Pay_Button " becomes "pay_button"; Locale.US keeps lowercasing
     * independent of the device locale.
     */
    public static String normalizeKey(String key) {
        return safe(key).trim().toLowerCase(Locale.US);
    }

    /**
     * Besides View.isShown, requires a window token and a nonzero width and height, so a view not
     * yet laid out counts as not shown.
     */
    private static boolean isShown(View view) {
        return view.isShown()
                && view.getWindowToken() != null
                && view.getWidth() > 0
                && view.getHeight() > 0;
    }

    private static String labelFor(View view) {
        synchronized (LOCK) {
            String label = LABELS.get(view);
            return label == null ? "" : label;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
