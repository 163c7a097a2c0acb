/*
 * Drops expired data when JobScheduler runs it: revocation notices and outbox packets past their
 * notAfter, messages and timed ids past their expiresAt and agreements never activated before
 * their expiresAt, all measured on the retention clock. Saving schedules the next run.
 */
package com.leetechsolutions.mindya;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.PairingStore;

public class RetentionJob extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PairingStore store = new PairingStore(this);
        try {
            JSONObject identity = store.loadIdentity(false);
            long now = store.retentionNow(identity);
            dropExpired(identity.optJSONArray("revocationOutbox"), "notAfter", now);
            JSONArray contacts = identity.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                JSONObject contact = contacts.getJSONObject(i);
                dropExpired(contact.optJSONArray("outbox"), "notAfter", now);
                dropExpired(contact.optJSONArray("messages"), "expiresAt", now);
                dropExpired(contact.optJSONArray("timedIds"), "expiresAt", now);
                JSONObject autoPolicy = contact.optJSONObject("autoPolicy");
                if (autoPolicy != null && !"active".equals(autoPolicy.getString("phase"))
                        && autoPolicy.getLong("expiresAt") <= now) {
                    contact.remove("autoPolicy");
                }
            }
            store.saveIdentity(identity);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    // Entries without the key (or with zero) never expire.
    private static void dropExpired(JSONArray entries, String key, long now) throws JSONException {
        if (entries == null) {
            return;
        }
        for (int i = entries.length() - 1; i >= 0; i--) {
            long expiry = entries.getJSONObject(i).optLong(key, 0L);
            if (expiry > 0L && expiry <= now) {
                entries.remove(i);
            }
        }
    }
}
