/*
 * Keeps the identity's retention clock, which never runs backwards: retentionClock holds the
 * retention time (value) with the monotonic reading (mono) and boot count (boot) it was taken at.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class RetentionClock {
    private RetentionClock() {
    }

    /**
     * Moves the clock to the later of the given wall time and the recorded value plus the
     * monotonic time since it was recorded (counted only within the same boot).
     */
    public static void update(JSONObject identity, long wall, long mono, int bootCount) throws JSONException {
        JSONObject clock = identity.optJSONObject("retentionClock");
        if (clock == null) {
            identity.put("retentionClock", new JSONObject().put("value", wall).put("mono", mono).put("boot", bootCount));
            return;
        }
        long elapsed = clock.optInt("boot") == bootCount && mono >= clock.getLong("mono") ? mono - clock.getLong("mono") : 0L;
        clock.put("value", Math.max(wall, clock.getLong("value") + elapsed)).put("mono", mono).put("boot", bootCount);
    }
}
