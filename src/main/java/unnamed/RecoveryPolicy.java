/*
 * Decides when queued packets are resent and how often key-update recovery may run. Every wait is
 * kept as the milliseconds still to go together with the monotonic reading and boot count it was
 * last aged at; a reading from another boot is not compared, so the wait then simply goes on.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecoveryPolicy {
    private RecoveryPolicy() {
    }

    /**
     * A packet without localRetry goes out at once. A retrying one goes out when its wait has run
     * out and it has been sent fewer than 8 times; each send counts an attempt and waits 30 s,
     * doubling up to 960 s, before the next.
     */
    public static boolean isDue(JSONObject packet, long mono, int bootCount) throws JSONException {
        JSONObject retry = packet.optJSONObject("localRetry");
        if (retry == null) {
            return true;
        }
        age(retry, mono, bootCount);
        int attempts = retry.optInt("attempts", 0);
        if (retry.getLong("wait") > 0L || attempts >= 8) {
            return false;
        }
        retry.put("attempts", attempts + 1).put("wait", Math.min(960000L, 30000L << Math.min(attempts, 5)));
        return true;
    }

    /** Ages the contact's recoverySchedule {attempts, wait, ...}, creating it, and returns it. */
    public static JSONObject backoff(JSONObject contact, long mono, int bootCount) throws JSONException {
        JSONObject schedule = contact.optJSONObject("recoverySchedule");
        if (schedule == null) {
            schedule = new JSONObject().put("attempts", 0).put("wait", 0L);
            contact.put("recoverySchedule", schedule);
        }
        age(schedule, mono, bootCount);
        return schedule;
    }

    /**
     * Refreshes the hourly recovery window kept on a contact or the identity: after an hour it
     * starts over with no recoveries counted; on another boot it restarts its hour but keeps the
     * count.
     */
    public static void touch(JSONObject object, long mono, int bootCount) throws JSONException {
        JSONObject window = object.optJSONObject("recoveryWindow");
        if (window == null) {
            object.put("recoveryWindow", new JSONObject().put("start", mono).put("boot", bootCount).put("count", 0));
        } else if (window.getInt("boot") != bootCount) {
            window.put("start", mono).put("boot", bootCount);
        } else if (mono < window.getLong("start") || mono - window.getLong("start") >= 3600000L) {
            window.put("start", mono).put("count", 0);
        }
    }

    /** Counts one recovery when the hour allows it: at most 8 per contact and 24 per identity. */
    public static boolean allowRetry(int bootCount, long mono, JSONObject identity, JSONObject contact) throws JSONException {
        touch(identity, mono, bootCount);
        touch(contact, mono, bootCount);
        JSONObject identityWindow = identity.getJSONObject("recoveryWindow");
        JSONObject contactWindow = contact.getJSONObject("recoveryWindow");
        if (identityWindow.getInt("count") >= 24 || contactWindow.getInt("count") >= 8) {
            return false;
        }
        identityWindow.put("count", identityWindow.getInt("count") + 1);
        contactWindow.put("count", contactWindow.getInt("count") + 1);
        return true;
    }

    public static JSONObject retryEntry(String kind) throws JSONException {
        return new JSONObject().put("kind", kind).put("attempts", 0).put("wait", 0L);
    }

    /**
     * The contact's recovery state for the status reply, or null when none is kept. Automatic
     * recovery is exhausted after 6 recovery attempts or 7 commits; only a manual one goes on.
     */
    public static JSONObject describe(int bootCount, long mono, JSONObject contact, JSONObject identity) throws JSONException {
        JSONObject schedule = contact.optJSONObject("recoverySchedule");
        if (schedule == null) {
            return null;
        }
        JSONObject aged = new JSONObject(schedule.toString());
        age(aged, mono, bootCount);
        int attempts = aged.optInt("attempts", 0);
        int commitAttempts = aged.optInt("commitAttempts", 0);
        return new JSONObject().put("attempts", attempts).put("commitAttempts", commitAttempts)
                .put("waitMs", aged.getLong("wait")).put("automaticExhausted", attempts >= 6 || commitAttempts >= 7);
    }

    private static void age(JSONObject object, long mono, int bootCount) throws JSONException {
        if (object.has("mono") && object.optInt("boot") == bootCount && mono >= object.getLong("mono")) {
            object.put("wait", Math.max(0L, object.optLong("wait", 0L) - (mono - object.getLong("mono"))));
        }
        object.put("mono", mono).put("boot", bootCount);
    }
}
