package pos.bralato;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pools compartidos de la app.
 *
 * <p>Para trabajo fuera del hilo principal, usa {@link #runOnIo(Runnable)},
 * {@link #runOnOrderedTableIo(Runnable)} o {@link #runOnImageIo(Runnable)}. Si solo debe volver al
 * hilo principal, usa {@link #runOnUi(Runnable)}.
 */
public final class AppExecutors {

    /**
     * Unbounded pool for general I/O. Threads are daemons, so they never keep the process alive,
     * and the counter names them tpv-io-1, tpv-io-2 and so on.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "tpv-io-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Trabajo de imágenes, en un pool propio de dos hilos separado del I/O general.
     */
    private static final ExecutorService IMAGE_IO = Executors.newFixedThreadPool(2, r -> {
        // Both image threads get the same name, so thread dumps cannot tell them apart.
        Thread thread = new Thread(r, "tpv-image-io");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Un solo hilo para que las tareas de mesas se ejecuten en orden.
     */
    private static final ExecutorService TABLE_IO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "tpv-table-io");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler UI = new Handler(Looper.getMainLooper());

    private AppExecutors() {
    }

    public static void runOnIo(Runnable runnable) {
        IO.execute(runnable);
    }

    /** Ejecuta la tarea en el pool de imágenes. */
    public static void runOnImageIo(Runnable runnable) {
        IMAGE_IO.execute(runnable);
    }

    /** Devuelve el pool general de I/O. */
    public static ExecutorService io() {
        return IO;
    }

    /**
     * Ejecuta trabajo de mesas en un único hilo ordenado.
     */
    public static void runOnOrderedTableIo(Runnable runnable) {
        TABLE_IO.execute(runnable);
    }

    /** Igual que {@link #runOnIo(Runnable)} pero con nombre de hilo para diagnóstico. */
    public static void runOnIo(Runnable runnable, String taskName) {
        // The thread is renamed only while the task runs, for example "sync (tpv-io-3)". The
        // finally block restores the name even if the task throws, so a reused pool thread never
        // keeps a stale task name.
        IO.execute(new Runnable() {
            @Override
            public void run() {
                Thread current = Thread.currentThread();
                String previousName = current.getName();
                current.setName(taskName + " (" + previousName + ")");
                try {
                    runnable.run();
                } finally {
                    current.setName(previousName);
                }
            }
        });
    }

    public static void runOnUi(Runnable runnable) {
        // Always queued on the main looper, even when called from the main thread, so the task
        // runs later, never inline.
        UI.post(runnable);
    }
}
