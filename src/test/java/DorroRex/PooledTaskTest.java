/*
 * Checks PooledTask's lifecycle with Probe, a subclass that records each callback in steps and
 * holds doInBackground on a latch so the test decides when work ends. started signals that the
 * background step began, release lets it continue, and done marks that it is about to return.
 * finish() releases the probe, waits for done, then idles the main looper until three steps are
 * recorded. The tests check which thread each callback runs on, the thread used for ordered table
 * work, and what a cancel delivers instead of the result.
 */
package DorroRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PooledTaskTest {

    /** Records where each step ran; doInBackground waits until the test lets it go. */
    private static class Probe extends PooledTask<String, String, String> {
        final List<String> steps = new ArrayList<>();
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Returned by useOrderedTableIo. With true, the background step is expected on the thread
         * named "tpv-table-io".
         */
        final boolean ordered;
        /**
         * Volatile because it is written on the background thread and read by the test thread.
         */
        volatile Thread backgroundThread;
        /**
         * Written in onPostExecute, which is expected on the main looper's thread, the same thread
         * that idles the looper and reads it.
         */
        Thread postThread;

        Probe(boolean ordered) {
            this.ordered = ordered;
        }

        @Override protected boolean useOrderedTableIo() { return ordered; }
        @Override protected void onPreExecute() { steps.add("pre"); }
        @Override protected String doInBackground(String... params) {
            backgroundThread = Thread.currentThread();
            started.countDown();
            try {
                // Waits at most five seconds and goes on even on timeout. An interrupt is
                // re-flagged instead of swallowed.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Published before done is counted down, so the progress is queued ahead of the result
            // and the steps read pre, progress, post.
            publishProgress("half");
            done.countDown();
            // Result is the parameter with "!" added, for example "ok" gives "ok!".
            return params[0] + "!";
        }
        @Override protected void onProgressUpdate(String... values) { steps.add("progress:" + values[0]); }
        @Override protected void onPostExecute(String result) { postThread = Thread.currentThread(); steps.add("post:" + result); }
        @Override protected void onCancelled() { steps.add("cancelled"); }
    }

    private static void finish(Probe probe) throws InterruptedException {
        probe.release.countDown();
        assertTrue(probe.done.await(5, TimeUnit.SECONDS));
        // The result is posted to the main looper just after doInBackground returns.
        for (int i = 0; i < 200 && probe.steps.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsInBackgroundAndDeliversOnTheMainThread() throws Exception {
        Probe probe = new Probe(false);
        probe.execute("ok");
        // onPreExecute runs inside execute() on the calling thread, so "pre" is recorded before
        // the background step is released.
        assertEquals("[pre]", probe.steps.toString());
        finish(probe);
        assertNotSame(Looper.getMainLooper().getThread(), probe.backgroundThread);
        assertSame(Looper.getMainLooper().getThread(), probe.postThread);
        assertEquals("[pre, progress:half, post:ok!]", probe.steps.toString());
    }

    @Test
    public void tableTasksRunOnTheOrderedTableThread() throws Exception {
        Probe probe = new Probe(true);
        probe.execute("mesa");
        finish(probe);
        assertEquals("tpv-table-io", probe.backgroundThread.getName());
    }

    @Test
    public void cancelledTaskGetsOnCancelledInsteadOfTheResult() throws Exception {
        Probe probe = new Probe(false);
        probe.execute("late");
        assertTrue(probe.started.await(5, TimeUnit.SECONDS));
        // The first cancel succeeds; the second returns false because the task is already
        // cancelled.
        assertTrue(probe.cancel(false));
        assertFalse(probe.cancel(false));
        // Added after the cancel but before release. The final list shows onCancelled arriving
        // after doInBackground returns, and shows that neither the progress nor the result is
        // delivered.
        probe.steps.add("x");
        finish(probe);
        assertTrue(probe.isCancelled());
        assertEquals("[pre, x, cancelled]", probe.steps.toString());
    }
}
