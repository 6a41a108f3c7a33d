/*
 * Decides whether a waiter may delete items by comparing a level read from SharedPreferences with
 * the waiter's group number. configuredLevel and waiterLevel produce the two integers, and
 * isAllowed combines them. migrateLegacyPreferences has to run before the proforma level is first
 * read, or the old boolean setting is ignored and the level defaults to -1.
 */
package pos.bralato;

import Pridario.Waiter;

import android.content.SharedPreferences;

import functions.Functions;

/** Levels are stored as strings: -1 all, 0 never, 1..5 waiter group N or greater.
 *  The legacy boolean "disable after proforma" migrates to "never" when set,
 *  otherwise to "all". */
public final class DeletePermissionManager {

    public static final String PREF_ALLOW_COMMANDED_ITEMS_LEVEL = "prefAllowCancelCommandedItemsLevel";
    public static final String PREF_ALLOW_AFTER_PROFORMA_LEVEL = "prefAllowDeleteAfterProformaLevel";
    public static final String LEGACY_PREF_DISABLE_AFTER_PROFORMA = "prefDesactivaBotonBorrarDespuesProforma";
    public static final int ALWAYS_ALLOW = -1;
    public static final int NEVER_ALLOW = 0;
    public static final int MAX_LEVEL = 5;

    private DeletePermissionManager() {}

    public static void migrateLegacyPreferences(SharedPreferences sharedPreferences) {
        if (sharedPreferences == null)
            return;
        // Runs at most once: after the new key exists, later changes to the legacy value are no
        // longer carried over.
        if (sharedPreferences.contains(PREF_ALLOW_AFTER_PROFORMA_LEVEL))
            return;
        boolean legacyDisable = false;
        try {
            legacyDisable = sharedPreferences.getBoolean(LEGACY_PREF_DISABLE_AFTER_PROFORMA, false);
        } catch (ClassCastException ignored) {
            // Non-boolean legacy value: treated as not disabled.
        }
        // Written as a string to match what configuredLevel parses: legacy true writes "0", and
        // false or missing writes "-1".
        sharedPreferences.edit()
                .putString(PREF_ALLOW_AFTER_PROFORMA_LEVEL, String.valueOf(legacyDisable ? NEVER_ALLOW : ALWAYS_ALLOW))
                .apply();
    }

    public static int configuredLevel(SharedPreferences sharedPreferences, String key) {
        if (sharedPreferences == null || key == null)
            return ALWAYS_ALLOW;
        int stored = ALWAYS_ALLOW;
        try {
            stored = Functions.mathIntegerFromString(
                    sharedPreferences.getString(key, String.valueOf(ALWAYS_ALLOW)),
                    ALWAYS_ALLOW);
        } catch (ClassCastException ignored) {
            // Falls back to the unrestricted default.
        }
        // Out-of-range values fall back to -1, so a stored "7" or "-3" lets everyone delete.
        return stored >= ALWAYS_ALLOW && stored <= MAX_LEVEL ? stored : ALWAYS_ALLOW;
    }

    public static int waiterLevel(Waiter waiter) {
        if (waiter == null)
            return NEVER_ALLOW;
        Integer value = Functions.mathIntegerFromString(waiter.getId_grupo(), NEVER_ALLOW);
        // Negative group ids become 0, and 0 never meets a restricted level of 1 to 5.
        return Math.max(NEVER_ALLOW, value);
    }

    public static boolean isAllowed(int configuredLevel, int waiterLevel) {
        if (configuredLevel == ALWAYS_ALLOW)
            return true;
        if (configuredLevel == NEVER_ALLOW)
            return false;
        // Example: configured level 3 allows waiters in groups 3, 4 and 5 and rejects group 2.
        return waiterLevel >= configuredLevel;
    }
}
