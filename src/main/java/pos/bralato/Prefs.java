package pos.bralato;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Punto comun de acceso a las SharedPreferences de la app.
 */
public final class Prefs {

    private Prefs() {}

    /** SharedPreferences por defecto de la app. */
    public static SharedPreferences get(Context context) {
        // Every caller gets the same default file for the context's package.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
