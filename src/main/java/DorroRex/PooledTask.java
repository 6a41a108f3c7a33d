/*
 * Shares state between the calling thread, a pool thread and the UI thread through three fields.
 * started makes a second execute fail. cancelled is checked before the work starts and again when
 * the result is posted. worker is set only while the job body runs, so cancel knows which thread
 * to interrupt.
 */
package DorroRex;

import java.util.concurrent.atomic.AtomicBoolean;

import pos.bralato.AppExecutors;

/**
 * Base de las tareas asíncronas de la app, con el ciclo de AsyncTask sobre los pools de
 * {@link AppExecutors}: {@link #execute} llama a {@link #onPreExecute()} en el hilo que la invoca,
 * {@link #doInBackground} corre en el pool de I/O (o en el hilo ordenado de mesas si
 * {@link #useOrderedTableIo()} devuelve true), y el resultado vuelve al hilo principal por
 * {@link #onPostExecute}, o por {@link #onCancelled()} si la tarea se canceló. El progreso que se
 * publica con {@link #publishProgress} llega a {@link #onProgressUpdate} en el hilo principal.
 * Cada tarea se ejecuta una sola vez.
 */
public abstract class PooledTask<P, Pr, R> {

    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Null before the job starts and after it ends, so a cancel at those times interrupts nothing.
     */
    private volatile Thread worker;

    protected void onPreExecute() {
    }

    @SuppressWarnings("unchecked")
    protected abstract R doInBackground(P... params);

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Pr... values) {
    }

    protected void onPostExecute(R result) {
    }

    protected void onCancelled() {
    }

    /** Las tareas de mesas lo sobrescriben para ejecutarse en orden en un único hilo. */
    protected boolean useOrderedTableIo() {
        return false;
    }

    @SafeVarargs
    protected final void publishProgress(Pr... values) {
        // Checked only when publishing; an update already posted before a cancel still runs on the
        // UI thread.
        if (!isCancelled()) {
            AppExecutors.runOnUi(() -> onProgressUpdate(values));
        }
    }

    @SafeVarargs
    public final PooledTask<P, Pr, R> execute(P... params) {
        // compareAndSet lets exactly one call win, even when two threads call at once; a rerun
        // needs a new instance.
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("La tarea ya se ha ejecutado");
        }
        onPreExecute();
        Runnable job = () -> {
            worker = Thread.currentThread();
            R result = null;
            try {
                // A task cancelled before the pool picks it up skips doInBackground and ends in
                // onCancelled with no result.
                if (!isCancelled()) {
                    // If doInBackground throws, the finally block still clears worker, but neither
                    // callback is posted and the exception reaches the executor.
                    result = doInBackground(params);
                }
            } finally {
                worker = null;
                // A cancel that interrupted the worker must not leak the flag into the pool thread.
                Thread.interrupted();
            }
            final R finalResult = result;
            AppExecutors.runOnUi(() -> {
                // Cancellation is read again here, so a cancel during doInBackground discards its
                // result and onCancelled runs instead.
                if (isCancelled()) {
                    onCancelled();
                } else {
                    onPostExecute(finalResult);
                }
            });
        };
        if (useOrderedTableIo()) {
            AppExecutors.runOnOrderedTableIo(job);
        } else {
            AppExecutors.runOnIo(job);
        }
        return this;
    }

    /** Marca la tarea como cancelada; con mayInterruptIfRunning interrumpe el hilo que la ejecuta. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean changed = cancelled.compareAndSet(false, true);
        Thread running = worker;
        // worker is read once into running, so it cannot turn null between the check and the
        // interrupt; only the first cancel can interrupt.
        if (changed && mayInterruptIfRunning && running != null) {
            running.interrupt();
        }
        // True only for the call that changed the flag; later calls return false.
        return changed;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
