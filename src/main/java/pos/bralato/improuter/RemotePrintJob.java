/*
 * Holds one print request sent between terminals and converts it to and from its JSON wire form,
 * with the text carried as UTF-8 Base64. create assigns a random UUID, parse rebuilds a job from a
 * received body, and both run validate before returning. fingerprint hashes every field except the
 * id, so a receiver can tell a resent job from different content reusing the same id.
 */
package pos.bralato.improuter;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class RemotePrintJob {

    static final String SCHEMA = "virtuapos.local_print.v1";
    static final String DOCUMENT = "document";
    static final String DRAWER_1 = "drawer1";
    static final String DRAWER_2 = "drawer2";
    static final int MAX_TEXT_BYTES = 1024 * 1024;

    final String id;
    final String scope;
    final String source;
    final String target;
    final String kind;
    final String text;

    RemotePrintJob(String id, String scope, String source, String target, String kind, String text) {
        this.id = id;
        this.scope = scope;
        this.source = source;
        this.target = target;
        this.kind = kind;
        this.text = text;
    }

    static RemotePrintJob create(String scope, String source, String target, String kind, String text) {
        RemotePrintJob job = new RemotePrintJob(UUID.randomUUID().toString(), scope, source, target, kind, text);
        job.validate();
        return job;
    }

    JSONObject json() throws Exception {
        return new JSONObject()
            .put("schema", SCHEMA)
            .put("job_uuid", id)
            .put("scope", scope)
            .put("source_device_id", source)
            .put("target_device_id", target)
            .put("kind", kind)
            .put("text_base64", Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    static RemotePrintJob parse(String body) throws Exception {
        if (body == null || body.length() > 2 * 1024 * 1024) throw new IllegalArgumentException("invalid_job");
        JSONObject json = new JSONObject(body);
        if (!SCHEMA.equals(json.getString("schema"))) throw new IllegalArgumentException("invalid_job");
        String encoded = json.getString("text_base64");
        // Rejects Base64 longer than the padded encoding of MAX_TEXT_BYTES before decoding:
        // ((1048576 + 2) / 3) * 4 = 1398104 characters.
        if (encoded.length() > ((MAX_TEXT_BYTES + 2) / 3) * 4) throw new IllegalArgumentException("invalid_job");
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        // Still needed after decoding, since 1398104 characters can hold 349526 * 3 = 1048578
        // bytes, two over the limit.
        if (bytes.length > MAX_TEXT_BYTES) throw new IllegalArgumentException("invalid_job");
        RemotePrintJob job = new RemotePrintJob(
            json.getString("job_uuid"),
            json.getString("scope"),
            json.getString("source_device_id"),
            json.getString("target_device_id"),
            json.getString("kind"),
            new String(bytes, StandardCharsets.UTF_8)
        );
        job.validate();
        return job;
    }

    private void validate() {
        // The id must survive UUID.fromString and toString unchanged, so "1-2-3-4-5", which prints
        // as 00000001-0002-0003-0004-000000000005, and upper-case hex are rejected.
        if (id == null || !id.equals(UUID.fromString(id).toString())
            || !identifier(scope)
            || !identifier(source)
            || !identifier(target)
            || source.equals(target)
            || text == null
            || text.getBytes(StandardCharsets.UTF_8).length > MAX_TEXT_BYTES) {
            throw new IllegalArgumentException("invalid_job");
        }
        // Documents need non-blank text; drawer1 and drawer2 need empty text; any other kind,
        // including null, is rejected.
        if (DOCUMENT.equals(kind)) {
            if (text.trim().isEmpty()) throw new IllegalArgumentException("invalid_job");
        } else if (!DRAWER_1.equals(kind) && !DRAWER_2.equals(kind) || !text.isEmpty()) {
            throw new IllegalArgumentException("invalid_job");
        }
    }

    private static boolean identifier(String value) {
        return value != null && value.matches("[A-Za-z0-9._:-]{1,180}");
    }

    String fingerprint() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((scope + '\n' + source + '\n' + target + '\n'
            + kind + '\n' + text).getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        // Masking with 0xff turns each signed byte into two lower-case hex digits, 64 characters
        // in all.
        for (byte item : digest) value.append(String.format(Locale.US, "%02x", item & 0xff));
        return value.toString();
    }
}
