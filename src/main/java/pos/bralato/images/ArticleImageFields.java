/*
 * Returns an image value from a JSON row, trying the named column and then its partner column.
 * Each value is trimmed. Text "null" counts as empty, URLs and paths starting with "/" pass
 * through unchanged, and anything else has its whitespace removed and goes through
 * EncodeFunctions.decodificar_base64_si_texto.
 */
package pos.bralato.images;

import belriNix.EncodeFunctions;

import org.json.JSONObject;

/** Reads an image field, falling back to the other image column when it is empty. */
public final class ArticleImageFields {
    private ArticleImageFields() {}

    public static String read(JSONObject row, String primaryName) {
        String value = decode(row.optString(primaryName, ""));
        if (!value.isEmpty()) return value;
        // Only "image_path" maps to "image"; any other name, including "image", falls back to
        // "image_path".
        String alternative = primaryName.equals("image_path") ? "image" : "image_path";
        return decode(row.optString(alternative, ""));
    }

    private static String decode(String raw) {
        if (raw == null || raw.trim().equalsIgnoreCase("null")) return "";
        String value = raw.trim();
        if (value.startsWith("https://") || value.startsWith("http://")
                || value.startsWith("/")) return value;
        value = EncodeFunctions.decodificar_base64_si_texto(
                value.replaceAll("\\s", "")).trim();
        return value.equalsIgnoreCase("null") ? "" : value;
    }
}
