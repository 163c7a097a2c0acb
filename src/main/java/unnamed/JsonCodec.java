/*
 * Reads UTF-8 JSON bytes into a JSONObject.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonCodec {
    public static final JsonCodec INSTANCE = new JsonCodec();

    public static JSONObject decode(byte[] bytes, int kind) throws JSONException {
        // All the bytes are read as UTF-8 and must form one JSON object; anything else throws
        // JSONException.
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
}
