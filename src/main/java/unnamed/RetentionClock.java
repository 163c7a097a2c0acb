/*
 * Keeps the identity's retention clock, which never runs backwards.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class RetentionClock {
    private RetentionClock() {
    }

    public static void update(JSONObject identity, long wall, long mono, int limit) throws JSONException {
        throw new UnsupportedOperationException("issue 9");
    }
}
