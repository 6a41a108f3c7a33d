/*
 * Wraps android.util.Log so that debug output can be switched off globally or per tag at run time,
 * while info, warning and error calls pass straight through. Every d() call checks isDebugLoggable
 * against shared static state: a volatile flag and a concurrent set of silenced tags. A change
 * made from any thread therefore applies to the next call.
 */
package pos.bralato;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gating de logs de depuración. d() solo emite si la depuración está
 * activada y el tag no está silenciado; i/w/e emiten siempre.
 */
public final class AppLog {

    // Vacío por defecto, intencional.
    private static final String[] SILENCED_BY_DEFAULT = {
    };

    /**
     * Starts true, so debug lines print until setDebugEnabled(false) is called; volatile makes the
     * change visible to other threads without locking.
     */
    private static volatile boolean debugEnabled = true;
    private static final Set<String> silencedTags = ConcurrentHashMap.newKeySet();

    static {
        for (String tag : SILENCED_BY_DEFAULT) {
            silencedTags.add(tag);
        }
    }

    private AppLog() {
    }

    /**
     * Both conditions must hold: with debugging on and tag "X" silenced, d("X", ...) prints
     * nothing while d("Y", ...) still prints.
     */
    public static boolean isDebugLoggable(String tag) {
        return debugEnabled && !silencedTags.contains(tag);
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /**
     * Null tags are ignored because a ConcurrentHashMap key set rejects null elements.
     */
    public static void silenceTag(String tag) {
        if (tag != null) {
            silencedTags.add(tag);
        }
    }

    public static void enableTag(String tag) {
        if (tag != null) {
            silencedTags.remove(tag);
        }
    }

    public static void d(String tag, String msg) {
        if (isDebugLoggable(tag)) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (isDebugLoggable(tag)) {
            Log.d(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void w(String tag, Throwable tr) {
        Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
