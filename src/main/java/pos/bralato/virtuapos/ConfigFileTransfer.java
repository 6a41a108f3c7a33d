/*
 * Writes the visual configuration JSON from VisualConfigTransfer.exportFileJson to a file in the
 * app cache and offers it to other apps through the system share chooser. It also reads a chosen
 * configuration file back into a string. Both directions use the same MAX_BYTES limit. Export runs
 * on a background thread and returns to the UI thread only to start the chooser or to show the
 * error toast.
 */
package pos.bralato.virtuapos;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.app.R;

import functions.DialogFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pos.bralato.AppExecutors;

/** Shares and reads complete visual configurations as JSON files. */
final class ConfigFileTransfer {
    /**
     * 16 MiB, or 16,777,216 bytes; on export it applies to the encoded UTF-8 bytes and on read to
     * the raw bytes of the stream.
     */
    static final int MAX_BYTES = 16 * 1024 * 1024;

    private ConfigFileTransfer() {
    }

    static void share(Activity activity) {
        // The file is written off the UI thread. Any failure while building the JSON, writing the
        // file or getting the URI lands in the outer catch, which shows the error toast on the UI
        // thread.
        AppExecutors.runOnIo(() -> {
            try {
                byte[] bytes = VisualConfigTransfer.exportFileJson(activity)
                        .getBytes(StandardCharsets.UTF_8);
                if (bytes.length > MAX_BYTES) {
                    throw new IOException("Configuration file exceeds size limit");
                }
                File directory = new File(activity.getCacheDir(), "diagnostics");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create export directory");
                }
                String stamp = new SimpleDateFormat(
                        "yyyyMMdd-HHmmss", Locale.US).format(new Date());
                // The name carries a timestamp to the second, so a second export within the same
                // second replaces the earlier file.
                File file = new File(directory, "base-configuracion-" + stamp + ".json");
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                }
                // The authority must match a FileProvider declared for the package; if it does
                // not, getUriForFile throws and the outer catch reports the error.
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".diagnostics", file);
                activity.runOnUiThread(() -> {
                    // The export can finish after the activity has closed, so the chooser is
                    // started only on a live activity.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Intent share = new Intent(Intent.ACTION_SEND)
                            .setType("application/json")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Putting the URI in ClipData as well as in EXTRA_STREAM lets the read grant
                    // reach the app picked in the chooser.
                    share.setClipData(ClipData.newRawUri("configuration", uri));
                    try {
                        activity.startActivity(Intent.createChooser(
                                share, activity.getString(R.string.config_file_share)));
                    } catch (RuntimeException ignored) {
                        showError(activity);
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> showError(activity));
            }
        }, "configuration-file-export");
    }

    static String read(Activity activity, Uri uri) throws IOException {
        try (InputStream input = activity.getContentResolver().openInputStream(uri);
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new IOException("Configuration file unavailable");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // The check runs before each chunk is written, so a stream that would pass
                // MAX_BYTES by even one byte fails without buffering past the limit.
                if (output.size() + read > MAX_BYTES) {
                    throw new IOException("Configuration file exceeds size limit");
                }
                output.write(buffer, 0, read);
            }
            // The collected bytes are decoded as UTF-8 only after the whole stream has been read.
            return output.toString("UTF-8");
        }
    }

    static void showError(Activity activity) {
        DialogFunctions.showToastLong(activity,
                activity.getString(R.string.config_file_error));
    }
}
