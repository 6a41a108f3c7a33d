/*
 * Runs one image synchronization per job on the I/O executor and reports its retry result back to
 * the platform. The platform's stop callback sets a shared flag, which tells the running pass to
 * end early.
 */
package pos.bralato.images;

import android.app.job.JobParameters;
import android.app.job.JobService;

import java.util.concurrent.atomic.AtomicBoolean;

import pos.bralato.AppExecutors;

/** Stops the synchronization through the platform's cancellation callback. */
public final class ArticleImageJob extends JobService {
    private AtomicBoolean stopped;

    @Override
    public boolean onStartJob(final JobParameters params) {
        stopped = new AtomicBoolean();
        // The lambda keeps its own flag, so a later onStartJob that replaces the field cannot
        // change which flag this run watches.
        AtomicBoolean localStopped = stopped;
        AppExecutors.runOnIo(() -> {
            boolean retry = ArticleImages.synchronize(getApplicationContext(), localStopped);
            // Once stopped, jobFinished is skipped because onStopJob has already returned true and
            // asked for a reschedule.
            if (!localStopped.get()) jobFinished(params, retry);
        }, "ArticleImageDownload");
        // True tells the platform the work continues on another thread until jobFinished is
        // called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (stopped != null) stopped.set(true);
        return true;
    }
}
