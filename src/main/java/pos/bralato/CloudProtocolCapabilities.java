/*
 * Adds supports_explicit_tpvgroup=true to the caller's JSON payload in place and returns that same
 * object, so the call can be chained.
 */
package pos.bralato;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marks a cloud request payload as supporting an explicit tpvgroup.
 */
public final class CloudProtocolCapabilities {

    private CloudProtocolCapabilities() {}

    public static JSONObject markOwnRequest(JSONObject data) {
        // Null fails fast; a JSONException from put is rethrown as an unchecked
        // IllegalStateException.
        if (data == null)
            throw new IllegalArgumentException("Missing cloud payload");
        try {
            data.put("supports_explicit_tpvgroup", true);
            return data;
        } catch (JSONException error) {
            throw new IllegalStateException("Cannot declare cloud capabilities", error);
        }
    }
}
