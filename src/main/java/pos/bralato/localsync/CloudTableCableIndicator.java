/*
 * Keeps process-wide flags for whether the table cable client is running and whether its socket is
 * connected, and passes changes to one registered watcher. The client calls the package-private
 * report methods, while other code reads the flags and registers a watcher. State-change callbacks
 * fire only when a flag actually flips; activity callbacks fire on every report.
 */
package pos.bralato.localsync;

/**
 * Holds the ActionCable state for the table sync.
 */
public final class CloudTableCableIndicator {
    public interface Watcher {
        void onCableActivity();
        void onCableStateChanged();
    }

    private static volatile boolean applicable;
    private static volatile boolean connected;
    private static volatile Watcher watcher;

    private CloudTableCableIndicator() {
    }

    public static boolean isApplicable() {
        return applicable;
    }

    public static boolean isConnected() {
        // A late reportConnected(true) after stop still reads as disconnected here, because
        // applicable is false.
        return applicable && connected;
    }

    public static void setWatcher(Watcher newWatcher) {
        watcher = newWatcher;
    }

    public static void clearWatcher(Watcher oldWatcher) {
        // A stale owner cannot remove a newer watcher.
        if (watcher == oldWatcher) {
            watcher = null;
        }
    }

    static void reportStarted() {
        boolean changed = !applicable;
        applicable = true;
        if (changed) {
            notifyStateChanged();
        }
    }

    static void reportStopped() {
        boolean changed = applicable || connected;
        applicable = false;
        connected = false;
        if (changed) {
            notifyStateChanged();
        }
    }

    static void reportConnected(boolean value) {
        boolean changed = connected != value;
        connected = value;
        if (changed) {
            notifyStateChanged();
        }
    }

    static void reportActivity() {
        // Reads the volatile field once so a concurrent clear cannot null it between the check and
        // the call.
        Watcher currentWatcher = watcher;
        if (currentWatcher != null) {
            currentWatcher.onCableActivity();
        }
    }

    private static void notifyStateChanged() {
        Watcher currentWatcher = watcher;
        if (currentWatcher != null) {
            currentWatcher.onCableStateChanged();
        }
    }
}
