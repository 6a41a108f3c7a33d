/*
 * Keeps an app-wide diagnostic log: each entry goes to logcat and, once initialize has stored a
 * context, is also appended as a timestamped line to a file in the app's private files directory.
 * When the file would pass one mebibyte, it is rotated into a single previous file. initialize
 * must run first, since until then entries reach only logcat; it also installs a crash handler
 * that logs uncaught exceptions before passing them on. share builds a zip on a background thread
 * holding a summary of app, device and database state plus both log files, then hands it to a
 * share chooser on the UI thread. FILE_LOCK serializes appending, rotation and archiving, so the
 * archive never reads a log file in the middle of a rotation.
 */
package pos.bralato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.app.R;

import functions.DialogFunctions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pos.bralato.virtuapos.DatabaseMaintenance;

public final class DiagnosticLog {

    private static final String TAG = "VirtuaposDiagnostic";

    private static final String DIRECTORY_NAME = "diagnostics";

    private static final String LOG_FILE_NAME = "virtuapos.log";

    private static final String PREVIOUS_LOG_FILE_NAME = "virtuapos.previous.log";

    /**
     * Rotation threshold of 1024 * 1024 = 1,048,576 bytes; the current file plus the next entry
     * may reach it exactly, but anything above triggers rotation first.
     */
    private static final long MAX_LOG_BYTES = 1024L * 1024L;

    /**
     * Guards every append, rename and copy of the log files; write and createArchive share it so
     * zipping and rotation never interleave.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * Set by initialize; while it is null, write sends entries only to logcat. Volatile so threads
     * that log see it once it is set.
     */
    private static volatile Context appContext;
    /**
     * Read outside the lock in installUncaughtExceptionHandler as a fast path, then rechecked
     * inside it.
     */
    private static volatile boolean uncaughtHandlerInstalled;

    private DiagnosticLog() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            return;
        }
        // The application context is stored rather than the caller's, so a passed Activity is not
        // held by this static field.
        appContext = context.getApplicationContext();
        // Calling initialize again replaces appContext but installs no second handler.
        installUncaughtExceptionHandler();
        i(TAG, "APP_START " + appIdentity(appContext)
                + " android=" + Build.VERSION.RELEASE
                + " sdk=" + Build.VERSION.SDK_INT
                + " device=" + safe(Build.MANUFACTURER) + "/" + safe(Build.MODEL));
    }

    public static void d(String tag, String message) {
        write("D", tag, message, null);
    }

    public static void i(String tag, String message) {
        write("I", tag, message, null);
    }

    public static void w(String tag, String message) {
        write("W", tag, message, null);
    }

    public static void w(String tag, String message, Throwable throwable) {
        write("W", tag, message, throwable);
    }

    public static void e(String tag, String message, Throwable throwable) {
        write("E", tag, message, throwable);
    }

    /**
     * Returns a one-line description for log messages: "null" for a missing database, or, if any
     * getter throws, the exception's simple class name and message, so callers can log it without
     * their own try block.
     */
    public static String databaseState(SQLiteDatabase database) {
        if (database == null) {
            return "null";
        }
        try {
            return "open=" + database.isOpen()
                    + " readOnly=" + database.isReadOnly()
                    + " inTransaction=" + database.inTransaction()
                    + " version=" + database.getVersion()
                    + " path=" + database.getPath();
        } catch (Exception error) {
            return "unavailable=" + error.getClass().getSimpleName() + ":" + safe(error.getMessage());
        }
    }

    /**
     * Shows a preparing toast, then builds the archive on a separate named thread, keeping zipping
     * and database inspection off the UI thread; both the share intent and the failure toast go
     * back through runOnUiThread. The thread holds the Activity until it finishes.
     */
    public static void share(final Activity activity) {
        if (activity == null) {
            return;
        }
        DialogFunctions.showToast(activity, R.string.diagnostics_preparing);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File archive = createArchive(activity.getApplicationContext());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs later on the UI thread, so failures inside shareArchive
                            // are handled there, not by the catch below.
                            shareArchive(activity, archive);
                        }
                    });
                } catch (Exception error) {
                    // Logged through write, so the failure also lands in the persistent file.
                    e(TAG, "No se pudo preparar el diagnóstico", error);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogFunctions.showToastLong(activity, R.string.diagnostics_export_error);
                        }
                    });
                }
            }
        }, "virtuapos-diagnostic-export").start();
    }

    /**
     * Double-checked install: the unlocked check skips the lock after the first call, and the
     * recheck under the class lock stops two concurrent initialize calls from chaining the handler
     * twice.
     */
    private static void installUncaughtExceptionHandler() {
        if (uncaughtHandlerInstalled) {
            return;
        }
        synchronized (DiagnosticLog.class) {
            if (uncaughtHandlerInstalled) {
                return;
            }
            // The current default handler is captured and called after logging; without
            // forwarding, whatever handled uncaught exceptions before would never see them.
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    // Logged at E level, so the stack trace is written to the file before the
                    // previous handler runs.
                    e(TAG, "UNCAUGHT thread="
                            + (thread == null ? "unknown" : thread.getName()), throwable);
                    if (previous != null) {
                        previous.uncaughtException(thread, throwable);
                    }
                }
            });
            uncaughtHandlerInstalled = true;
        }
    }

    /**
     * Every public logging method lands here. A null tag becomes TAG and a null message becomes
     * empty. The entry always goes to logcat, and goes to the file only when appContext is set, as
     * timestamp with milliseconds, level/tag, thread name in brackets and message, followed by the
     * stack trace when a throwable is given.
     */
    private static void write(String level, String tag, String message, Throwable throwable) {
        if (tag == null) {
            tag = TAG;
        }
        if (message == null) {
            message = "";
        }
        if ("E".equals(level)) {
            Log.e(tag, message, throwable);
        } else if ("W".equals(level)) {
            Log.w(tag, message, throwable);
        } else if ("I".equals(level)) {
            Log.i(tag, message);
        } else {
            Log.d(tag, message);
        }

        Context context = appContext;
        if (context == null) {
            return;
        }

        StringBuilder entry = new StringBuilder();
        // A new formatter is built for each entry because SimpleDateFormat is not thread-safe and
        // write runs on any thread.
        entry.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                .format(new Date()));
        entry.append(' ').append(level).append('/').append(tag).append(" [")
            .append(Thread.currentThread().getName()).append("] ").append(message).append('\n');
        if (throwable != null) {
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            entry.append(stack).append('\n');
        }

        // Encoded before taking the lock, so formatting is not serialized and rotation can use the
        // exact UTF-8 byte count.
        byte[] bytes = entry.toString().getBytes(StandardCharsets.UTF_8);
        synchronized (FILE_LOCK) {
            try {
                File directory = getLogDirectory(context);
                File current = new File(directory, LOG_FILE_NAME);
                // Checked against the size the file would reach with this entry, so a full file is
                // moved aside before the append, not after it.
                rotateIfNeeded(directory, current, bytes.length);
                // Append mode; the file is created if rotation just renamed it or it never
                // existed.
                FileOutputStream stream = new FileOutputStream(current, true);
                try {
                    stream.write(bytes);
                    stream.flush();
                } finally {
                    stream.close();
                }
            } catch (Exception error) {
                // Reported straight to Log.e rather than through write, which would try the same
                // file again.
                Log.e(TAG, "No se pudo escribir el registro persistente", error);
            }
        }
    }

    /**
     * The name has one-second resolution, so two exports in the same second target the same file
     * and the later one overwrites it.
     */
    private static File createArchive(Context context) throws Exception {
        // Written before the log files are copied, so this request line is part of the exported
        // logs.
        i(TAG, "DIAGNOSTIC_EXPORT requested db=" + databaseState(DatabaseProvider.get()));

        File cacheDirectory = new File(context.getCacheDir(), DIRECTORY_NAME);
        // Unlike getLogDirectory, a failed mkdirs aborts here, because the archive cannot be
        // created without its directory.
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            throw new IllegalStateException("No se pudo crear el directorio temporal de diagnóstico");
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File archive = new File(cacheDirectory, "virtuapos-diagnostico-" + stamp + ".zip");

        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archive)));
        try {
            addTextEntry(zip, "resumen.txt", buildSummary(context));
            // The summary is built outside the lock because it opens the database; only the log
            // copy holds FILE_LOCK, so writes from other threads wait until both files are zipped.
            synchronized (FILE_LOCK) {
                File directory = getLogDirectory(context);
                // The previous file goes in first, so the zip lists the logs from oldest to
                // newest.
                addFileEntryIfPresent(zip, new File(directory, PREVIOUS_LOG_FILE_NAME));
                addFileEntryIfPresent(zip, new File(directory, LOG_FILE_NAME));
            }
        } finally {
            // Closing writes the zip's central directory; the finally releases the file even if an
            // entry fails, while the exception still reaches share.
            zip.close();
        }
        return archive;
    }

    /**
     * Builds a plain-text report. The database section opens its own read-only connection to the
     * tpv.sqlite file instead of using the shared one, and any failure there becomes an error line
     * rather than aborting the export.
     */
    private static String buildSummary(Context context) {
        StringBuilder summary = new StringBuilder();
        summary.append("VirtuaPos - diagnóstico técnico\n");
        summary.append("Generado: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                .format(new Date())).append('\n');
        summary.append("Aplicación: ").append(appIdentity(context)).append('\n');
        summary.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        summary.append("Equipo: ").append(safe(Build.MANUFACTURER)).append(' ')
                .append(safe(Build.MODEL)).append('\n');
        summary.append("DB compartida: ").append(databaseState(DatabaseProvider.get())).append('\n');
        summary.append("Mantenimiento DB activo: ").append(DatabaseMaintenance.isActive()).append('\n');

        File databaseFile = context.getDatabasePath("tpv.sqlite");
        // exists() is checked first, so a missing file reports 0 bytes.
        summary.append("Fichero DB: exists=").append(databaseFile.exists())
                .append(" bytes=").append(databaseFile.exists() ? databaseFile.length() : 0L)
                .append(" path=").append(databaseFile.getAbsolutePath()).append('\n');

        SQLiteDatabase database = null;
        try {
            database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            summary.append("DB inspección: ").append(databaseState(database)).append('\n');
            // The argument 1 caps SQLite's reported problems at one, so this line shows the first
            // column of the first result row.
            summary.append("quick_check: ").append(singleValue(database, "PRAGMA quick_check(1)")).append('\n');
            summary.append("familias: ").append(singleValue(database,
                    "SELECT COUNT(*) FROM Familias")).append('\n');
            summary.append("familias_funciones: ").append(singleValue(database,
                    "SELECT COUNT(*) FROM Familias_Funciones")).append('\n');
        } catch (Exception error) {
            summary.append("DB inspección ERROR: ").append(error.getClass().getSimpleName())
                    .append(": ").append(safe(error.getMessage())).append('\n');
        } finally {
            // Closed only if openDatabase succeeded and the handle is still open.
            if (database != null && database.isOpen()) {
                database.close();
            }
        }
        summary.append("\nEl paquete no contiene tickets, clientes, credenciales ni filas de la base de datos.\n");
        return summary.toString();
    }

    /**
     * Returns the first column of the first row as text, a fixed no-result string when there is no
     * row, or the exception's class and message if the query fails; the cursor is closed on every
     * path.
     */
    private static String singleValue(SQLiteDatabase database, String query) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                return safe(cursor.getString(0));
            }
            return "sin resultado";
        } catch (Exception error) {
            return "ERROR " + error.getClass().getSimpleName() + ":" + safe(error.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Exposes the archive through the FileProvider authority formed from the package name plus
     * ".diagnostics" and grants the receiving app read access to that URI; any failure is logged
     * and shown as the export error toast.
     */
    private static void shareArchive(Activity activity, File archive) {
        try {
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".diagnostics", archive);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("application/zip");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT,
                    activity.getString(R.string.diagnostics_share_subject));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(share,
                    activity.getString(R.string.diagnostics_share_chooser)));
        } catch (Exception error) {
            e(TAG, "No se pudo compartir el diagnóstico", error);
            DialogFunctions.showToastLong(activity, R.string.diagnostics_export_error);
        }
    }

    /**
     * The mkdirs result is ignored; if it fails, the FileOutputStream in write throws, and that
     * error goes to logcat.
     */
    private static File getLogDirectory(Context context) {
        File directory = new File(context.getFilesDir(), DIRECTORY_NAME);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Example: a 1,048,500-byte file plus a 100-byte entry makes 1,048,600, above 1,048,576, so
     * any old previous file is deleted and the current one is renamed to it. A file that does not
     * exist yet is never rotated, and if the rename fails, write keeps appending to the oversized
     * current file.
     */
    private static void rotateIfNeeded(File directory, File current, int incomingBytes) {
        if (!current.exists() || current.length() + incomingBytes <= MAX_LOG_BYTES) {
            return;
        }
        File previous = new File(directory, PREVIOUS_LOG_FILE_NAME);
        if (previous.exists() && !previous.delete()) {
            Log.w(TAG, "No se pudo eliminar el registro rotado anterior");
        }
        if (!current.renameTo(previous)) {
            Log.w(TAG, "No se pudo rotar el registro persistente");
        }
    }

    /**
     * Wraps the text's UTF-8 bytes in a stream so text and files share addEntry.
     */
    private static void addTextEntry(ZipOutputStream zip, String name, String text) throws Exception {
        BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(
                text.getBytes(StandardCharsets.UTF_8)));
        try {
            addEntry(zip, name, input);
        } finally {
            input.close();
        }
    }

    /**
     * Missing paths and directories are skipped without error; the entry takes the file's own
     * name.
     */
    private static void addFileEntryIfPresent(ZipOutputStream zip, File file) throws Exception {
        if (!file.exists() || !file.isFile()) {
            return;
        }
        BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            addEntry(zip, file.getName(), input);
        } finally {
            input.close();
        }
    }

    /**
     * Copies the stream into one new entry in 8192-byte chunks; the caller opens and closes the
     * input.
     */
    private static void addEntry(ZipOutputStream zip, String name, BufferedInputStream input)
            throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            zip.write(buffer, 0, read);
        }
        zip.closeEntry();
    }

    /**
     * Package name, versionName and versionCode, falling back to the package name alone if the
     * lookup throws.
     */
    private static String appIdentity(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return context.getPackageName() + " " + info.versionName + " ("
                    + info.versionCode + ")";
        } catch (Exception ignored) {
            return context.getPackageName();
        }
    }

    /**
     * Turns null into an empty string so concatenated lines never show "null".
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
