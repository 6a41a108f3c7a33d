/*
 * Works out which language the app should use and applies it to Android resources. It reads the
 * stored preference and normalizes it, saving the corrected value when it changes. The result then
 * goes one of two ways. apply rewrites the Resources configuration of the context and its
 * application context in place. localizedInflater leaves the context alone and builds an inflater
 * over an override configuration. setContentView inflates through that inflater.
 */
package pos.bralato;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.app.R;

import java.util.Locale;

public final class AppLocaleManager {
    public static final String LANGUAGE_SYSTEM = "system";
    public static final String LANGUAGE_SPANISH = "es";
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String LANGUAGE_ROMANIAN = "ro";

    private AppLocaleManager() {
    }

    public static boolean supportsRomanian(Context context) {
        return context.getResources().getBoolean(R.bool.supportsRomanianLanguage);
    }

    /**
     * Falls back to system when nothing is stored. If normalizing changes the value, the new value
     * is written back, so a stored "ro" on a build without Romanian support becomes "system"
     * permanently.
     */
    public static String selectedLanguage(Context context) {
        SharedPreferences prefs = Prefs.get(context);
        String value = prefs.getString("preferencesAppLanguage", LANGUAGE_SYSTEM);
        String normalized = normalizeLanguage(context, value);
        if (!normalized.equals(value)) {
            prefs.edit().putString("preferencesAppLanguage", normalized).apply();
        }
        return normalized;
    }

    /**
     * Only "es" and "en" always pass, and "ro" passes only when supportsRomanian is true. Anything
     * else, including null or "fr", returns "system".
     */
    public static String normalizeLanguage(Context context, String value) {
        if (LANGUAGE_SPANISH.equals(value) || LANGUAGE_ENGLISH.equals(value)) {
            return value;
        }
        if (LANGUAGE_ROMANIAN.equals(value) && supportsRomanian(context)) {
            return value;
        }
        return LANGUAGE_SYSTEM;
    }

    public static void apply(Context context) {
        String language = selectedLanguage(context);
        // "system" maps to the device locale from Resources.getSystem(); any other value becomes a
        // Locale built from the language code.
        Locale locale = LANGUAGE_SYSTEM.equals(language) ? systemLocale() : new Locale(language);
        updateResources(context.getResources(), locale);
        Context applicationContext = context.getApplicationContext();
        // The application context's resources are updated too, so both share the locale. The check
        // skips a second update when the passed context is itself the application context.
        if (applicationContext != null && applicationContext != context) {
            updateResources(applicationContext.getResources(), locale);
        }
    }

    /**
     * Inflador que resuelve siempre los recursos con el idioma guardado, sin depender de la
     * configuración actual del contexto.
     */
    public static LayoutInflater localizedInflater(Context context) {
        String language = selectedLanguage(context);
        Locale locale = LANGUAGE_SYSTEM.equals(language) ? systemLocale() : new Locale(language);
        // Works on a copy so the source context's live configuration is never changed.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The wrapper starts with theme resource 0, so the next line copies the source theme into
        // it to keep inflated views styled as before.
        ContextThemeWrapper localizedContext = new ContextThemeWrapper(context, 0);
        localizedContext.applyOverrideConfiguration(configuration);
        localizedContext.getTheme().setTo(context.getTheme());
        return LayoutInflater.from(context).cloneInContext(localizedContext);
    }

    public static void setContentView(Activity activity, int layoutResId) {
        // The layout is inflated with a null root, so its top-level layout parameters do not come
        // from a parent.
        activity.setContentView(localizedInflater(activity).inflate(layoutResId, null));
    }

    private static Locale systemLocale() {
        Configuration system = Resources.getSystem().getConfiguration();
        // On API 24 and above, the first entry of the locale list is used; older versions read the
        // single locale field.
        return Build.VERSION.SDK_INT >= 24
                ? system.getLocales().get(0)
                : system.locale;
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        Locale current = Build.VERSION.SDK_INT >= 24
                ? configuration.getLocales().get(0)
                : configuration.locale;
        // Returns early when the locale already matches, so updateConfiguration runs only on a
        // real change.
        if (locale.equals(current)) return;

        Configuration updated = new Configuration(configuration);
        updated.setLocale(locale);
        updated.setLayoutDirection(locale);
        // Actualiza los recursos para que usen el idioma guardado.
        resources.updateConfiguration(updated, resources.getDisplayMetrics());
    }
}
