/*
 * Tracks each received job by id through queued, dispatching, then accepted or failed, using a
 * pluggable Store. register records or looks up the job and rejects an id reused with different
 * content; dispatch hands the job to the Output only after claiming it from queued, so an entry
 * that has left queued is not dispatched again.
 */
package pos.bralato.improuter;

final class RemotePrintLedger {

    interface Store {
        Entry register(String id, String fingerprint);
        boolean claim(String id, String fingerprint);
        void finish(String id, boolean accepted, String error);
        Entry read(String id);
    }

    interface Output {
        /**
         * Returns null when the job was taken, otherwise an error code that finish stores.
         */
        String enqueue() throws Exception;
    }

    static final String QUEUED = "queued";
    static final String DISPATCHING = "dispatching";
    static final String ACCEPTED = "accepted";
    static final String FAILED = "failed";

    private final Store store;

    RemotePrintLedger(Store store) {
        this.store = store;
    }

    Entry register(RemotePrintJob job) throws Exception {
        Entry entry = store.register(job.id, job.fingerprint());
        if (!entry.fingerprint.equals(job.fingerprint())) throw new IllegalArgumentException("job_conflict");
        return entry;
    }

    void dispatch(RemotePrintJob job, Output output) throws Exception {
        // claim fails for a job already dispatching or finished, or with another fingerprint, and
        // then nothing runs.
        if (!store.claim(job.id, job.fingerprint())) return;
        try {
            String error = output.enqueue();
            store.finish(job.id, error == null, error == null ? "" : error);
        } catch (Exception failure) {
            // An exception from the Output is recorded as failed with dispatch_unconfirmed, then
            // rethrown.
            store.finish(job.id, false, "dispatch_unconfirmed");
            throw failure;
        }
    }

    Entry read(String id) {
        return store.read(id);
    }

    static final class Entry {
        final String fingerprint;
        final String state;
        final String error;

        Entry(String fingerprint, String state, String error) {
            this.fingerprint = fingerprint;
            this.state = state;
            this.error = error;
        }
    }
}
