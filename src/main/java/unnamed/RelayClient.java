/*
 * Talks to the relay's message store over HTTP.
 */
package unnamed;

import org.json.JSONObject;

public final class RelayClient {
    public JSONObject request(String method, String path, JSONObject body) {
        throw new UnsupportedOperationException("issue 9");
    }

    public static JSONObject fetchMessages(RelayClient client) {
        throw new UnsupportedOperationException("issue 9");
    }
}
