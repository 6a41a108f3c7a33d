/*
 * Stores downloaded salon images as files in the app cache directory, named by the SHA-256 hex of
 * their URL. initialize() must run first; until then read() returns null and write() does nothing.
 * All public methods synchronize on the class, so the generation check in write() cannot
 * interleave with the increment in clear(). A caller takes generation() before downloading and
 * passes it to write(), which drops the bytes if clear() ran in between.
 */
package pos.bralato.tablelayout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import pos.bralato.AppLog;

/*
 * App-private image store. A generation counter prevents a download started before clear()
 * from writing a file afterwards.
 */
public final class SalonImageCache {
    private static File directory;
    private static long generation;

    private SalonImageCache() {}

    public static synchronized void initialize(Context context) {
        // The directory is not created here; write() creates it on demand.
        directory = new File(context.getCacheDir(), "salon_images");
    }

    /* Token captured before a download; write() rejects tokens taken before the last clear(). */
    public static synchronized long generation() { return generation; }

    public static synchronized void clear() {
        // Incremented even without a directory, so earlier tokens are invalidated either way.
        generation++;
        if (directory == null) {
            return;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                // Delete failures are only logged; clear() never throws for them.
                if (!child.delete()) {
                    AppLog.w("SalonImageCache", "No se pudo borrar una imagen en caché");
                }
            }
        }
    }

    private static File file(String imageUrl) throws Exception {
        // Same URL, same file: the 32-byte digest becomes a 64-character hex name.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(imageUrl.getBytes("UTF-8"));
        StringBuilder name = new StringBuilder();
        for (byte value : digest) {
            // Masking with 0xff keeps negative bytes from sign-extending, e.g. byte -1 becomes
            // "ff".
            name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return new File(directory, name.toString());
    }

    public static synchronized Bitmap read(String imageUrl) {
        if (directory == null) {
            return null;
        }
        try {
            File stored = file(imageUrl);
            if (!stored.isFile()) {
                return null;
            }
            Bitmap image = BitmapFactory.decodeFile(stored.getAbsolutePath());
            // An undecodable file is deleted, so later reads find no file and return null.
            if (image == null) {
                stored.delete();
            }
            return image;
        } catch (Exception e) {
            AppLog.w("SalonImageCache", "No se pudo leer la imagen local", e);
            return null;
        }
    }

    /* Writes through a temporary file so a partially written image is never published. */
    public static synchronized void write(String imageUrl, byte[] bytes, long writeGeneration) {
        // A token taken before the last clear() is dropped without writing.
        if (directory == null || writeGeneration != generation) {
            return;
        }
        File temporary = null;
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return;
            }
            File target = file(imageUrl);
            // The temporary file sits beside the target, so the rename stays within one directory.
            temporary = new File(directory, target.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(bytes);
            }
            // A failed rename is logged like any other error, and finally removes the leftover
            // temporary file.
            if (!temporary.renameTo(target)) {
                throw new IOException("cache rename failed");
            }
        } catch (Exception e) {
            AppLog.w("SalonImageCache", "No se pudo guardar la imagen local", e);
        } finally {
            if (temporary != null && temporary.exists()) {
                temporary.delete();
            }
        }
    }
}
