/*
 * Builds the printable text for a repair print job. Garment jobs whose format id matches the
 * configured garment format are rendered from a stored template with title, body and footer; every
 * other case, and any failure, returns the job's own dollar_text. Rendering fills $NAME$ tokens
 * from the job's header values and repeats the body once per work.
 */
package pos.bralato.repairs;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import pos.bralato.AppLog;
import pos.bralato.DatabaseProvider;
import pos.bralato.Prefs;

final class RepairOrderFormat {
    /**
     * Matches $NAME$ tokens of letters and underscores in any case; names are upper-cased before
     * lookup.
     */
    private static final Pattern TOKEN = Pattern.compile("\\$([A-Z_]+)\\$", Pattern.CASE_INSENSITIVE);
    /**
     * Every one of these keys must be a string in the job header, or render gives up; REIMPRESO is
     * then overwritten from the reprint flag.
     */
    private static final String[] HEADER = {"REFERENCIA_COMPOSTURA", "PRENDA_NUMERO", "PRENDAS_TOTAL", "CLIENTE",
            "FECHA_PREVISTA", "HORA_ORIENTATIVA", "UBICACION", "NOTA_ENCARGO", "REIMPRESO"};

    /**
     * A format id of 0 or one that differs from the configured garment format skips the database
     * and returns the legacy text. A missing row, a null render or any exception while reading
     * also falls back.
     */
    static String resolve(Context context, JSONObject job) {
        String legacy = job.optString("dollar_text", "");
        if (!"garment".equals(job.optString("kind"))) return legacy;
        int id = job.optInt("order_format_id");
        try {
            JSONObject config = new JSONObject(Prefs.get(context).getString("improuter_repairs_config_json", "{}"));
            if (id > 0 && id == config.optInt("garment_order_format_id") && DatabaseProvider.get() != null) {
                try (Cursor cursor = DatabaseProvider.get().rawQuery("SELECT id,title,body,footer FROM improuter_order_formats WHERE id=?", new String[]{String.valueOf(id)})) {
                    if (cursor.moveToFirst()) {
                        String downloaded = render(job, config, new JSONObject().put("id", cursor.getInt(0))
                                .put("title", cursor.isNull(1) ? "" : cursor.getString(1))
                                .put("body", cursor.isNull(2) ? "" : cursor.getString(2))
                                .put("footer", cursor.isNull(3) ? "" : cursor.getString(3)));
                        if (downloaded != null) {
                            AppLog.d("RepairOrderFormat", "downloaded format=" + id + " used");
                            return downloaded;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            AppLog.w("RepairOrderFormat", "Downloaded order format unavailable");
        }
        AppLog.d("RepairOrderFormat", "legacy fallback format=" + id);
        return legacy;
    }

    /**
     * Returns null on any mismatch or missing field so resolve can fall back. The title and footer
     * use header values only; each body copy also gets ARTICULO and CANTIDAD from its work. For
     * example, body "$ARTICULO$ x$cantidad$" with work Bajo and 2 yields "Bajo x2".
     */
    static String render(JSONObject job, JSONObject config, JSONObject format) {
        int id = job.optInt("order_format_id");
        if (!"garment".equals(job.optString("kind")) || id <= 0
                || config.optInt("garment_order_format_id") != id
                || format == null || format.optInt("id") != id) return null;
        JSONObject context = job.optJSONObject("context"), header = context == null ? null : context.optJSONObject("header");
        JSONArray works = context == null ? null : context.optJSONArray("works");
        if (header == null || works == null || works.length() == 0) return null;
        Map<String, String> values = new HashMap<>();
        for (String key : HEADER) {
            if (!(header.opt(key) instanceof String)) return null;
            values.put(key, clean(header.optString(key)));
        }
        boolean reprint = job.optBoolean("reprint");
        values.put("REIMPRESO", reprint ? "REIMPRESO" : "");
        String title = format.optString("title", ""), body = format.optString("body", ""), footer = format.optString("footer", "");
        if (body.trim().isEmpty()) return null;
        StringBuilder out = new StringBuilder();
        // When a reprint is requested and no template part places the REIMPRESO token, a fixed
        // banner line is prepended so the copy is still marked.
        if (reprint && !(title + body + footer).toUpperCase(Locale.ROOT).contains("$REIMPRESO$")) out.append("$letrap$REIMPRESO$enter$");
        out.append(substitute(title, values));
        for (int index = 0; index < works.length(); index++) {
            JSONObject work = works.optJSONObject(index);
            if (work == null || !(work.opt("ARTICULO") instanceof String) || !(work.opt("CANTIDAD") instanceof String)) return null;
            Map<String, String> row = new HashMap<>(values);
            row.put("ARTICULO", clean(work.optString("ARTICULO")));
            row.put("CANTIDAD", clean(work.optString("CANTIDAD")));
            out.append(substitute(body, row));
        }
        return out.append(substitute(footer, values)).toString();
    }

    /**
     * Tokens without a value are left exactly as written. quoteReplacement makes any $ or
     * backslash in a value literal instead of a group reference.
     */
    private static String substitute(String text, Map<String, String> values) {
        Matcher matcher = TOKEN.matcher(text);
        StringBuffer output = new StringBuffer();
        while (matcher.find()) {
            String replacement = values.get(matcher.group(1).toUpperCase(Locale.ROOT));
            matcher.appendReplacement(output, Matcher.quoteReplacement(replacement == null ? matcher.group() : replacement));
        }
        matcher.appendTail(output);
        return output.toString();
    }

    private static String clean(String value) {
        // Control characters, $ and · become spaces, so a value cannot form a new token or add
        // control characters to the output.
        return value.replaceAll("[\\p{Cntrl}$·]", " ");
    }
}
