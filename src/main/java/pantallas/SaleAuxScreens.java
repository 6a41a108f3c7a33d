/*
 * Keeps a process-wide registry of open auxiliary sale screens so one call can finish them all;
 * screens register on create and unregister on destroy, and every method synchronizes on the
 * class.
 */
package pantallas;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import pos.bralato.AppLog;

/** Process-local coordination for sale-session auxiliary screens. */
public final class SaleAuxScreens {
    private static final String TAG = "SaleAuxScreens";
    /**
     * Weak keys let a screen that was never unregistered be collected instead of being kept alive
     * by the registry.
     */
    private static final Set<Activity> OPEN = Collections.newSetFromMap(new WeakHashMap<>());

    private SaleAuxScreens() {
    }

    public static synchronized void register(Activity activity) {
        if (activity != null) OPEN.add(activity);
    }

    public static synchronized void unregister(Activity activity) {
        if (activity != null) OPEN.remove(activity);
    }

    /** Finishes registered auxiliary screens and empties the registry. */
    public static synchronized void closeAll(String reason) {
        // Iterating a copy after clearing means register or unregister calls reached from finish()
        // cannot disturb the loop; screens already finishing are skipped.
        List<Activity> activities = new ArrayList<>(OPEN);
        OPEN.clear();
        for (Activity activity : activities) {
            if (activity == null || activity.isFinishing()) continue;
            AppLog.d(TAG, "closeAll reason=" + reason
                    + " screen=" + activity.getClass().getSimpleName());
            activity.finish();
        }
    }

    /** Sorted names of the registered screens that are not finishing, for tests. */
    public static synchronized List<String> activeNamesForTest() {
        List<String> names = new ArrayList<>();
        for (Activity activity : OPEN) {
            if (activity != null && !activity.isFinishing())
                names.add(activity.getClass().getSimpleName());
        }
        Collections.sort(names);
        return names;
    }
}
