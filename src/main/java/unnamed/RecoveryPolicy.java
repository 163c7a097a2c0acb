/*
 * Decides when queued packets are resent and how often key-update recovery may run.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryPolicy {
    private RecoveryPolicy() {
    }

    public static boolean isDue(JSONObject packet, long mono, int limit) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }

    public static JSONObject backoff(JSONObject contact, long mono, int limit) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }

    public static void touch(JSONObject object, long mono, int limit) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }

    public static boolean allowRetry(int limit, long mono, JSONObject identity, JSONObject contact) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }

    public static JSONObject retryEntry(String kind) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }

    public static JSONObject describe(int limit, long mono, JSONObject contact, JSONObject identity) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }
}
