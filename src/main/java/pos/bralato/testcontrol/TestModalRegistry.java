package pos.bralato.testcontrol;

import android.view.View;

import java.util.LinkedHashMap;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;

/**
 * Registro estático de los botones de modales de test, por nombre,
 * para poder presionarlos programáticamente desde el mismo proceso.
 *
 * Los botones se guardan como strong refs a views (no WeakReference).
 */
public final class TestModalRegistry {

    private static final String TAG = "TestModalRegistry";

    /**
     * Insertion order is recency order: the last key belongs to the most recently shown modal.
     */
    private static final LinkedHashMap<String, View[]> ACTIVE =
            new LinkedHashMap<String, View[]>();

    private TestModalRegistry() {}

    public static void register(String name, View enter, View closeRemote,
            View cancel) {
        // A null name is stored under "", the same key click uses for a null name.
        String key = name == null ? "" : name;
        synchronized (ACTIVE) {
            ACTIVE.remove(key);  // re-insertar al fondo como "mas reciente"
            // The slots are fixed and read by index in click: 0 enter, 1 close_remote, 2 cancel.
            // Any slot may be null.
            ACTIVE.put(key, new View[] { enter, closeRemote, cancel });
        }
        AppLog.d(TAG, "TEST_MODAL_SHOWN name=" + key);
    }

    public static void clear(String name) {
        synchronized (ACTIVE) {
            // A null name clears every modal, not a single one.
            if (name == null) ACTIVE.clear();
            else ACTIVE.remove(name);
        }
        AppLog.d(TAG, "TEST_MODAL_CLEARED name=" + name);
    }

    /** Nombre del modal mas reciente; "" si ninguno. */
    public static String active() {
        synchronized (ACTIVE) {
            String last = "";
            for (String k : ACTIVE.keySet()) last = k;
            return last;
        }
    }

    /**
     * Lista separada por comas de nombres de modales abiertos, en orden
     * de insercion (mas viejo primero).
     */
    public static String activeList() {
        synchronized (ACTIVE) {
            StringBuilder sb = new StringBuilder();
            for (String k : ACTIVE.keySet()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(k);
            }
            return sb.toString();
        }
    }

    /**
     * Ejecuta un click sobre un boton del modal activo.
     * action: "enter" | "close_remote" | "cancel".
     */
    public static boolean click(String action) {
        // With no modal open, active() returns "", which matches only a modal registered with a
        // null or empty name.
        return click(active(), action);
    }

    /**
     * Variante con nombre explícito de modal; name null equivale a "".
     */
    public static boolean click(String name, String action) {
        View[] targets;
        synchronized (ACTIVE) {
            targets = ACTIVE.get(name == null ? "" : name);
        }
        if (targets == null) return false;
        View target = null;
        if ("enter".equals(action)) target = targets[0];
        else if ("close_remote".equals(action)) target = targets[1];
        else if ("cancel".equals(action)) target = targets[2];
        if (target == null) return false;
        final View t = target;
        // The click is posted to the UI thread, so true means it was queued, not that it ran. An
        // unknown action or a null button returns false.
        AppExecutors.runOnUi(new Runnable() {
            @Override public void run() { t.performClick(); }
        });
        return true;
    }
}
