/*
 * Serializes maintenance through one fair lock that begin takes and end releases, with a counter
 * of open operations. Each begin needs a matching end on the same thread, and isActive lets other
 * code see that maintenance is in progress.
 */
package pos.bralato.virtuapos;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import pos.bralato.DiagnosticLog;

/**
 * Operaciones de mantenimiento de la base de datos que deben ejecutarse de forma exclusiva.
 */
public final class DatabaseMaintenance {

    private static final String TAG = "DatabaseMaintenance";
    /**
     * Fair, so waiting callers get the lock in arrival order; reentrant, so one thread can nest
     * begin calls.
     */
    private static final ReentrantLock LOCK = new ReentrantLock(true);
    private static final AtomicInteger ACTIVE_OPERATIONS = new AtomicInteger(0);

    private DatabaseMaintenance() {}

    public static void begin(String operation) {
        LOCK.lock();
        ACTIVE_OPERATIONS.incrementAndGet();
        DiagnosticLog.i(TAG, "DB_MAINTENANCE_BEGIN operation=" + operation);
    }

    public static void end(String operation) {
        try {
            int remaining = ACTIVE_OPERATIONS.decrementAndGet();
            // Clamps at zero if end runs more often than begin.
            if (remaining < 0) {
                remaining = 0;
                ACTIVE_OPERATIONS.set(0);
            }
            DiagnosticLog.i(TAG, "DB_MAINTENANCE_END operation=" + operation
                    + " remaining=" + remaining);
        } finally {
            LOCK.unlock();
        }
    }

    public static boolean isActive() {
        // Also true while the lock is held and the counter is zero, as between lock() and the
        // increment in begin.
        return ACTIVE_OPERATIONS.get() > 0 || LOCK.isLocked();
    }
}
