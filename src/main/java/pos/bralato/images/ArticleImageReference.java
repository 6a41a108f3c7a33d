/*
 * Turns a raw image path and timestamp into an absolute http or https URL and a revision key. Any
 * input that cannot be turned into such a URL leaves both url and key empty. The key is the
 * SHA-256 hex of the URL, a newline and the timestamp, so a new timestamp on the same URL gives a
 * new key.
 */
package pos.bralato.images;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Normalized remote image whose key captures both URL and source revision. */
public final class ArticleImageReference {
    public final String key;
    public final String url;
    public final long timestamp;

    public ArticleImageReference(String rawUrl, long rawTimestamp, String baseUrl) {
        String normalized = "";
        try {
            String value = rawUrl == null ? "" : rawUrl.trim();
            if (!value.isEmpty() && !value.equalsIgnoreCase("null")) {
                URI uri = new URI(value.replace(" ", "%20"));
                // Only root-relative paths such as "/img/a.png" are resolved against baseUrl. A
                // protocol-relative "//host/x" stays without a scheme and is then rejected below.
                if (!uri.isAbsolute() && !value.startsWith("//") && value.startsWith("/")) {
                    uri = new URI(baseUrl).resolve(uri);
                }
                // URLs with another scheme, no host, or embedded user info are dropped, which
                // leaves url empty.
                if (("https".equalsIgnoreCase(uri.getScheme())
                        || "http".equalsIgnoreCase(uri.getScheme()))
                        && uri.getHost() != null && uri.getUserInfo() == null) {
                    normalized = uri.toASCIIString();
                }
            }
        } catch (Exception ignored) {
        }
        url = normalized;
        // Negative timestamps are clamped to 0, so -5 and 0 give the same key.
        timestamp = Math.max(0L, rawTimestamp);
        key = url.isEmpty() ? "" : hash(url + "\n" + timestamp);
    }

    public static String hash(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters, which are safe to use in file names.
            for (byte current : bytes) builder.append(String.format(Locale.ROOT, "%02x", current & 255));
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
