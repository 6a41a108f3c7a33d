/*
 * Keeps a catalogue from id to ArticleImageReference, read from the database, and a job that
 * downloads missing images into app storage. Each file is named by its reference key. ImageViews
 * are bound to bitmaps decoded from those files through a 4 MiB LRU cache. catalogChanged and
 * synchronize both replace the catalogue and call notifyViews, which rebinds registered views on
 * the UI thread. download and background decodes call notifyBitmap to fill views waiting for that
 * revision. GENERATION is read before work and compared afterwards, so a pass that overlaps a
 * newer change drops its catalogue, skips pruning, and asks to retry.
 */
package pos.bralato.images;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.LruCache;
import android.widget.ImageView;

import com.app.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Request;
import okhttp3.Response;

import pos.bralato.AppExecutors;
import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Globals;
import pos.bralato.HttpClients;
import pos.bralato.virtuapos.DatabaseMaintenance;

/**
 * Downloads remote article images in a background job and exposes only
 * verified local files to the interface.
 *
 * <p>An article id stores the article image. A negated familia id stores the
 * family fallback image.
 */
public final class ArticleImages {
    private static final String TAG = "ArticleImages";
    private static final String PREFS = "article_images";
    /**
     * Downloads above 8 MiB are refused, both from Content-Length and from the bytes actually
     * streamed.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Images above this pixel count are rejected from their bounds, before any full decode.
     */
    private static final long MAX_PIXELS = 40_000_000L;
    private static final int THUMBNAIL_SIZE = 256;
    /**
     * Used both to build the job and to detect an already pending one in schedule.
     */
    static final int JOB_ID = 4_280_916;
    /** Invalidates an older synchronization when the database changes. */
    static final AtomicLong GENERATION = new AtomicLong();
    /**
     * elapsedRealtime of the last schedule attempt, used to throttle non-immediate requests to one
     * per 10 s.
     */
    private static final AtomicLong lastSchedule = new AtomicLong();
    /**
     * Always replaced as a whole with a read-only map and never mutated, so readers on any thread
     * see one consistent snapshot.
     */
    private static volatile Map<Long, ArticleImageReference> catalog = Collections.emptyMap();
    /**
     * Weak keys let discarded views drop out. Every iteration copies the map under its lock first.
     */
    private static final Map<ImageView, Long> views =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Revision keys with a decode in flight, guarded by the set's own lock, so one revision is
     * never decoded twice at once.
     */
    private static final Set<String> decoding = new HashSet<>();
    private static final LruCache<String, Bitmap> memory =
            new LruCache<String, Bitmap>(4 * 1024 * 1024) {
                @Override protected int sizeOf(String key, Bitmap bitmap) {
                    // Sized by bitmap bytes, so the 4 MiB budget limits decoded pixel memory
                    // rather than entry count.
                    return bitmap.getByteCount();
                }
            };

    private ArticleImages() {}

    public static void catalogChanged(Context context) {
        Context appContext = context.getApplicationContext();
        SQLiteDatabase open = DatabaseProvider.get();
        // Stores the database path and server URL, so a background job that has no open connection
        // reads the same file and base URL.
        if (open != null && open.isOpen()) {
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("database", open.getPath())
                    .putString("base_url", Globals.serverUrl).apply();
        }
        long generation = GENERATION.incrementAndGet();
        AppExecutors.runOnIo(() -> {
            try {
                Map<Long, ArticleImageReference> replacement = readCatalog(appContext);
                // A newer catalogChanged call during the read makes this result stale, so it is
                // discarded.
                if (GENERATION.get() == generation) {
                    catalog = replacement;
                    notifyViews();
                    schedule(appContext, true);
                }
            } catch (Exception e) {
                AppLog.w(TAG, "La lectura del catálogo de imágenes queda pendiente", e);
                schedule(appContext, true);
            }
        }, "ArticleImageCatalog");
    }

    private static Map<Long, ArticleImageReference> readCatalog(Context context) {
        // Throws instead of returning empty, so callers keep the current catalogue and retry
        // later.
        if (DatabaseMaintenance.isActive()) {
            throw new IllegalStateException("Catalogue synchronization in progress");
        }
        String file = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("database", context.getDatabasePath("tpv.sqlite").getPath());
        if (!new java.io.File(file).isFile()) return Collections.emptyMap();
        Map<Long, ArticleImageReference> result = new HashMap<>();
        // A separate read-only connection, closed with the cursor, so the app's open database is
        // left alone.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file, null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT id_articulo,image_path,image,"
                     + "image_tms,id_familia FROM familias", null)) {
            while (cursor.moveToNext()) {
                String path = cursor.getString(1);
                // Falls back to the image column when image_path is blank; no base64 decoding is
                // applied here.
                if (path == null || path.trim().isEmpty()) path = cursor.getString(2);
                ArticleImageReference reference = new ArticleImageReference(path,
                        cursor.getLong(3), context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString("base_url", Globals.serverUrl));
                long idArticle = cursor.getLong(0);
                long idFamily = cursor.getLong(4);
                long target;
                // Article rows are keyed by their id, and other rows by the negated family id. For
                // example, id_articulo 0 with id_familia 7 gives -7. A family id of 0 or less
                // gives 0, which is skipped below.
                if (idArticle > 0) {
                    target = idArticle;
                } else {
                    target = -Math.max(0L, idFamily);
                }
                ArticleImageReference current = result.get(target);
                if (target != 0 && !reference.key.isEmpty()
                        && (current == null || current.timestamp <= reference.timestamp)) {
                    result.put(target, reference);
                }
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static void bind(ImageView imageView, long idArticle) {
        // Clears any earlier callback, so a recycled view does not run another binding's callback.
        imageView.setTag(R.id.article_image_presentation, null);
        bindKey(imageView, Math.max(0L, idArticle));
    }

    /** Runs the presentation callback now and again whenever the image appears or disappears. */
    public static void bindOptional(ImageView imageView, long idArticle, Runnable fallback) {
        // The callback is set before binding so that changes during bindKey trigger it, and it
        // then runs once more unconditionally.
        imageView.setTag(R.id.article_image_presentation, fallback);
        bindKey(imageView, Math.max(0L, idArticle));
        fallback.run();
    }

    public static void bindFamily(ImageView imageView, long idFamily, Runnable fallback) {
        imageView.setTag(R.id.article_image_presentation, fallback);
        // Unlike bindOptional, the callback runs only when the image appears or disappears, not on
        // bind.
        bindKey(imageView, -Math.max(0L, idFamily));
    }

    private static void bitmap(ImageView imageView, Bitmap bitmap) {
        // True only when the view switches between having no drawable and having one; swapping one
        // bitmap for another does not run the callback.
        boolean changed = (imageView.getDrawable() != null) != (bitmap != null);
        if (bitmap == null) imageView.setImageDrawable(null);
        else imageView.setImageBitmap(bitmap);
        if (changed) {
            Object fallback = imageView.getTag(R.id.article_image_presentation);
            if (fallback instanceof Runnable) ((Runnable) fallback).run();
        }
    }

    private static void bindKey(ImageView imageView, long key) {
        // Key 0 unregisters the view and blanks it, for example after an id of 0 or less.
        if (key == 0) {
            views.remove(imageView);
            imageView.setTag(R.id.article_image_revision, null);
            bitmap(imageView, null);
            return;
        }
        views.put(imageView, key);
        ArticleImageReference reference = catalog.get(key);
        String revision = reference == null ? "" : reference.key;
        // Nothing to do when the revision is unchanged and the view is either correctly blank or
        // already showing the image. Revision "" stands for no catalogue entry.
        if (revision.equals(imageView.getTag(R.id.article_image_revision))
                && (reference == null || imageView.getDrawable() != null)) return;

        imageView.setTag(R.id.article_image_revision, revision);
        // Blanks the view before loading, so a recycled view does not show its previous image.
        bitmap(imageView, null);
        if (reference == null) return;
        Bitmap cached = memory.get(revision);
        if (cached != null) {
            bitmap(imageView, cached);
            return;
        }

        Context context = imageView.getContext().getApplicationContext();
        synchronized (decoding) {
            // A decode for this revision is already running; this view is registered, so
            // notifyBitmap will fill it.
            if (!decoding.add(revision)) return;
        }
        AppExecutors.runOnImageIo(() -> {
            Bitmap loaded = null;
            try {
                java.io.File file = file(context, revision);
                if (file.isFile()) loaded = decode(file);
                if (loaded != null) memory.put(revision, loaded);
                else {
                    // An unreadable file is deleted and GENERATION bumped, so a running
                    // synchronize skips pruning and returns retry. A missing file only schedules,
                    // and that call is throttled to one per 10 s.
                    if (file.isFile()) {
                        file.delete();
                        GENERATION.incrementAndGet();
                    }
                    schedule(context, false);
                }
            } catch (Exception e) {
                AppLog.w(TAG, "No se pudo leer una imagen local", e);
            } finally {
                synchronized (decoding) {
                    decoding.remove(revision);
                }
            }
            // Views are notified after the revision leaves the decoding set.
            if (loaded != null) notifyBitmap(revision, loaded);
        });
    }

    private static void notifyViews() {
        AppExecutors.runOnUi(() -> {
            final Map<ImageView, Long> current;
            synchronized (views) {
                // Copies under the lock because iterating a synchronized WeakHashMap otherwise
                // races with put and remove.
                current = new HashMap<>(views);
            }
            for (Map.Entry<ImageView, Long> entry : current.entrySet()) {
                ImageView imageView = entry.getKey();
                ArticleImageReference reference = catalog.get(entry.getValue());
                String revision = reference == null ? "" : reference.key;
                // The catalogue moved this view to another revision, or to none, so it is rebound
                // from scratch.
                if (!revision.equals(imageView.getTag(R.id.article_image_revision))) {
                    bindKey(imageView, entry.getValue());
                } else if (reference != null) {
                    Bitmap cached = memory.get(revision);
                    // With no cached bitmap and an empty view, bindKey passes its early return and
                    // starts a decode.
                    if (cached != null) bitmap(imageView, cached);
                    else if (imageView.getDrawable() == null) bindKey(imageView, entry.getValue());
                }
            }
        });
    }

    private static void notifyBitmap(String revision, Bitmap bitmap) {
        AppExecutors.runOnUi(() -> {
            final Map<ImageView, Long> current;
            synchronized (views) {
                current = new HashMap<>(views);
            }
            for (Map.Entry<ImageView, Long> entry : current.entrySet()) {
                ImageView imageView = entry.getKey();
                ArticleImageReference reference = catalog.get(entry.getValue());
                // Applies only to views whose catalogue entry and tag both still match, so views
                // rebound in the meantime are left alone.
                if (reference != null && revision.equals(reference.key)
                        && revision.equals(imageView.getTag(R.id.article_image_revision))) {
                    bitmap(imageView, bitmap);
                }
            }
        });
    }

    private static java.io.File directory(Context context) {
        java.io.File directory = new java.io.File(context.getFilesDir(), "article-images");
        // The second isDirectory check covers another thread creating the folder between the first
        // check and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IllegalStateException("Cannot create image directory");
        }
        return directory;
    }

    static java.io.File file(Context context, String revision) {
        // Files are named "<key>.image", and the pruning in synchronize relies on this suffix.
        return new java.io.File(directory(context), revision + ".image");
    }

    private static Bitmap decode(java.io.File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds this pass only fills outWidth and outHeight; no pixels are
        // allocated.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * bounds.outHeight > MAX_PIXELS) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles until the longest side divided by it is at most 512. For
        // 3000x2000, that gives 3000, 1500, 750 and then 375, so the sample size is 8 and the
        // bitmap is 375x250.
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Class-level synchronized, so only one download runs at a time. An existing file returns true
     * with no request.
     */
    static synchronized boolean download(Context context, ArticleImageReference reference) {
        java.io.File target = file(context, reference.key);
        if (target.isFile()) return true;
        java.io.File partial = new java.io.File(directory(context), reference.key + ".part");
        try (Response response = HttpClients.withTimeouts(10, 10, 20)
                .newCall(new Request.Builder().url(reference.url).get().build()).execute()) {
            // An unknown length (-1) passes this check; the streamed total below enforces the
            // limit instead.
            if (!response.isSuccessful() || response.body() == null
                    || response.body().contentLength() > MAX_BYTES) return false;
            try (InputStream input = response.body().byteStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > MAX_BYTES) throw new IOException("Image exceeds size limit");
                    output.write(buffer, 0, read);
                }
                // Syncs to disk before the rename, so the committed .image file is never
                // half-written after a crash.
                output.getFD().sync();
            }
            // The image is committed only after it decodes successfully within the size limits.
            Bitmap bitmap = decode(partial);
            if (bitmap == null) throw new IOException("Invalid image");
            if (!partial.renameTo(target)) throw new IOException("Cannot commit image");
            memory.put(reference.key, bitmap);
            notifyBitmap(reference.key, bitmap);
            return true;
        } catch (Exception e) {
            // Only the exception class is logged, not the message or the URL.
            AppLog.w(TAG, "Descarga de imagen pendiente: "
                    + e.getClass().getSimpleName());
            return false;
        } finally {
            // After a successful rename the partial file no longer exists; after any failure it is
            // removed here.
            partial.delete();
        }
    }

    /**
     * Returns whether the job should be rescheduled. Maintenance, a stop, errors, or a newer
     * generation all return true.
     */
    static boolean synchronize(Context context, AtomicBoolean stopped) {
        if (DatabaseMaintenance.isActive()) return true;
        long started = GENERATION.get();
        try {
            Map<Long, ArticleImageReference> map = readCatalog(context);
            if (GENERATION.get() != started) return true;
            catalog = map;
            notifyViews();
            Set<String> revisions = new HashSet<>();
            Set<String> valid = new HashSet<>();
            List<ArticleImageReference> references = new ArrayList<>();
            // valid lists the file names for pruning. references drops duplicate keys, such as an
            // article and a family sharing one URL and timestamp.
            for (ArticleImageReference reference : map.values()) {
                valid.add(reference.key + ".image");
                if (revisions.add(reference.key)) references.add(reference);
            }
            boolean retry = false;
            int downloads = 0;
            long deadline = System.currentTimeMillis() + 60_000L;
            // Resumes from the stored offset, so passes that stop early still cover every
            // reference over time. For example, 100 references with an offset of 250 start at 50.
            int start = references.isEmpty() ? 0 : Math.max(0,
                    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getInt("scan_offset", 0)) % references.size();
            int index = 0;
            for (; index < references.size(); index++) {
                // A stopped job returns without saving the offset, so the next run repeats from
                // the same start.
                if (stopped.get()) return true;
                ArticleImageReference reference = references.get((start + index)
                        % references.size());
                // Files already present are skipped without counting toward the 30-download batch.
                if (file(context, reference.key).isFile()) continue;
                // The 31st missing file, or passing the 60 s deadline, ends the pass undownloaded.
                // The offset saved below starts there. For example, start 90, size 100 and a break
                // at index 40 save offset 30.
                if (downloads++ >= 30 || System.currentTimeMillis() > deadline) {
                    retry = true;
                    break;
                }
                if (!download(context, reference)) retry = true;
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("scan_offset", references.isEmpty() ? 0
                            : (start + index) % references.size()).apply();
            // Stale files are pruned only after a complete clean pass, so images are never deleted
            // on the basis of a partial or outdated catalogue.
            if (!retry && !stopped.get() && GENERATION.get() == started
                    && !DatabaseMaintenance.isActive()) {
                java.io.File[] files = directory(context).listFiles();
                if (files != null) for (java.io.File file : files) {
                    if (file.getName().endsWith(".image") && !valid.contains(file.getName())) {
                        file.delete();
                        memory.remove(file.getName().replace(".image", ""));
                    }
                }
            }
            return retry || GENERATION.get() != started;
        } catch (Exception e) {
            AppLog.w(TAG, "La tarea de imágenes se reintentará", e);
            return true;
        }
    }

    private static void schedule(Context context, boolean immediate) {
        long now = SystemClock.elapsedRealtime();
        // Immediate requests bypass the 10 s throttle, but they still record the time.
        if (!immediate && now - lastSchedule.get() < 10_000L) return;
        lastSchedule.set(now);
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            List<android.app.job.JobInfo> pending = scheduler.getAllPendingJobs();
            for (android.app.job.JobInfo job : pending) {
                // An already pending job is left in place rather than replaced.
                if (job.getId() == JOB_ID) return;
            }
            // Any network, a start after at least 1 s, exponential backoff from 30 s, and
            // persistence across reboots.
            JobInfo job = new JobInfo.Builder(JOB_ID,
                    new android.content.ComponentName(context, ArticleImageJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1_000)
                    .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .setPersisted(true)
                    .build();
            scheduler.schedule(job);
        } catch (Exception e) {
            AppLog.w(TAG, "No se pudo programar la descarga de imágenes", e);
        }
    }
}
