/*
 * Pairing, contacts, relay settings, messages, auto-delete and key updates between two devices:
 * two device consoles (child JVMs, started once for the class) and a fresh relay stand-in per test,
 * run here on real time. Each test pairs the devices afresh (re-enrolling whatever an earlier test
 * left), and every wait is made on both devices so their clocks stay in step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs a2 through a7 in sequence, so each test finds the consoles as the one before it
 * left them; pair() relies on that to re-enroll leftovers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RelayJobsTest {
    /**
     * Shared by every test in the class: the consoles are started once, and the contact and
     * revocation state on them carries over from one test to the next.
     */
    static ConsoleProcess a, b;
    /**
     * The device fingerprints, read once; they stay the same across tests because the same
     * consoles are reused.
     */
    static String fa, fb;
    /**
     * Replaced before each test and shut down after it, so no queued inbox or clock offset carries
     * over between tests.
     */
    RelayServer relay;

    @BeforeClass
    public static void startDevices() throws Exception {
        // B's console is built on a second thread while A's is built on this one, so the two child
        // JVMs start in parallel; other.get() waits for B and rethrows any failure from building
        // it, wrapped in an ExecutionException.
        FutureTask<ConsoleProcess> other = new FutureTask<>((Callable<ConsoleProcess>) ConsoleProcess::new);
        new Thread(other).start();
        a = new ConsoleProcess();
        b = other.get();
        fa = a.ok("pairing status {}").getString("device");
        fb = b.ok("pairing status {}").getString("device");
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        // try-with-resources closes second and then first, and still closes a if closing b throws.
        try (ConsoleProcess first = a; ConsoleProcess second = b) {
            // both closed
        }
    }

    @Before
    public void startRelay() throws Exception {
        relay = new RelayServer();
        relay.start(0);
        // Both devices must point at the new relay, since the previous test's relay has already
        // been shut down.
        for (ConsoleProcess device : new ConsoleProcess[]{a, b}) {
            device.ok("relay configure " + new JSONObject().put("url", relay.url()));
        }
    }

    @After
    public void stopRelay() {
        relay.shutdown();
    }

    @Test
    public void a2PairingLinksBothDevicesAndRefusesMistakes() throws Exception {
        // Clears any exchange an earlier test left open, so create starts from idle.
        a.ok("pairing cancel {}");
        b.ok("pairing cancel {}");
        String code = a.ok("pairing create {\"alias\":\"Bob\"}").getString("code");
        a.ok("pairing cancel {}");
        // The code is A's own, so A refuses it as pairing with itself even though the exchange was
        // cancelled.
        assertEquals("Pairing failed: Cannot pair with this device",
                refused(a, "pairing process " + new JSONObject().put("code", code).put("alias", "Me")));
        // A link that is not a pairing packet fails the parser's requirement check.
        assertEquals("Pairing failed: Failed requirement.",
                refused(b, "pairing process {\"code\":\"https://example.com/pair#abc\",\"alias\":\"Alice\"}"));
        code = a.ok("pairing create {\"alias\":\"Bob\"}").getString("code");
        b.ok("pairing process " + new JSONObject().put("code", code).put("alias", "Alice"));
        // B verifies with its own fingerprint instead of A's. The mismatch is refused, but the
        // exchange stays in verifyResponder, so pair() can still finish it.
        assertEquals("Pairing failed: Fingerprint does not match",
                refused(b, "pairing verify " + new JSONObject().put("fingerprint", fb)));
        assertEquals("verifyResponder", b.ok("pairing status {}").getString("phase"));

        pair();
        JSONObject issuer = a.ok("pairing status {}");
        assertEquals("complete", issuer.getString("phase"));
        // The issuer stores the alias from its create call, and B stores the one from its process
        // call.
        assertEquals("Bob", issuer.getJSONArray("contacts").getJSONObject(0).getString("alias"));
        assertEquals("Alice", b.ok("pairing status {}").getJSONArray("contacts").getJSONObject(0).getString("alias"));
        // cancel ends the exchange and keeps the contact.
        JSONObject cancelled = a.ok("pairing cancel {}");
        assertEquals("idle", cancelled.getString("phase"));
        assertEquals(fb, cancelled.getJSONArray("contacts").getJSONObject(0).getString("fingerprint"));
    }

    @Test
    public void a3RemovedContactIsRevokedNotifiedAndRepairedOnlyInsideItsWindow() throws Exception {
        pair();
        // Removal moves B from contacts to revoked and queues a notice for B.
        JSONObject removed = a.ok("pairing remove " + new JSONObject().put("fingerprint", fb));
        assertEquals(0, removed.getJSONArray("contacts").length());
        assertEquals(fb, removed.getJSONArray("revoked").getString(0));
        // The queued notice reaches B, which drops A in turn.
        assertTrue(relayOk(a, "exchange {}").getString("status").contains("1 accepted"));
        relayOk(b, "exchange {}");
        JSONObject notified = b.ok("pairing status {}");
        assertEquals(0, notified.getJSONArray("contacts").length());
        assertEquals(fa, notified.getJSONArray("revoked").getString(0));

        String offer = "pairing process " + new JSONObject().put("code",
                b.ok("pairing create {\"alias\":\"Alice\"}").getString("code")).put("alias", "Bob");
        // While B is revoked, A refuses any pairing with it until a re-enrollment window is open.
        assertEquals("Pairing failed: Device was revoked; prepare fresh re-enrollment first", refused(a, offer));
        // 64 hex digits shaped like a fingerprint, but not a contact of A, so there is nothing
        // verified to re-enroll.
        assertEquals("Pairing failed: Contact is not verified", refused(a, "pairing reenroll "
                + new JSONObject().put("fingerprint", "AB".repeat(32)).put("intent", "fresh-verified-pairing")));
        JSONObject window = a.ok("pairing reenroll " + new JSONObject().put("fingerprint", fb).put("intent", "fresh-verified-pairing"));
        assertEquals(fb, window.getString("reenrollment"));
        // 600000 ms is ten minutes on both device clocks, enough for the window opened above to
        // close.
        waitBoth(600000);
        assertFalse(a.ok("pairing status {}").has("reenrollment"));
        assertEquals("Pairing failed: Device was revoked; prepare fresh re-enrollment first", refused(a, offer));

        // pair() sees fb in A's revoked list and opens a fresh window before pairing, which clears
        // the revocation on both sides.
        pair();
        assertEquals(0, a.ok("pairing status {}").getJSONArray("revoked").length());
        assertEquals(0, b.ok("pairing status {}").getJSONArray("revoked").length());
    }

    @Test
    public void a4RelaySettingsAreSavedShownCheckedAndForgotten() throws Exception {
        pair();
        // Queued while the relay is still reachable, so the failed exchange below can show it
        // still waiting.
        relayOk(a, "send " + new JSONObject().put("peer", fb).put("mode", "keepForever").put("body", "kept"));
        // A relay that answers with an error leaves the message queued.
        String wrongPath = relay.url() + "/nowhere";
        assertEquals(wrongPath, relayOk(a, "configure " + new JSONObject().put("url", wrongPath)).getString("relayUrl"));
        JSONObject failed = relayOk(a, "exchange {}");
        assertTrue(failed.getString("status").startsWith("Relay unavailable or request rejected"));
        assertEquals("queued", firstMessage(failed).getString("status"));
        // Each malformed URL is refused, and the saved URL stays the broken path, as the snapshot
        // below shows.
        for (String bad : new String[]{"ftp://127.0.0.1/", "http:///v1", "not a url"}) {
            assertEquals("relay_failed", new JSONArray(a.call("relay configure " + new JSONObject().put("url", bad))).getString(0));
        }
        assertEquals(wrongPath, relayOk(a, "snapshot {}").getString("relayUrl"));

        relayOk(a, "configure " + new JSONObject().put("url", relay.url()));
        // Back on the working relay, the message queued since the start of this test is accepted.
        assertEquals("relayAccepted", firstMessage(relayOk(a, "exchange {}")).getString("status"));
        // Disconnect forgets the URL but keeps the stored messages.
        JSONObject disconnected = relayOk(a, "disconnect {}");
        assertFalse(disconnected.getBoolean("configured"));
        assertFalse(disconnected.has("relayUrl"));
        assertEquals("kept", firstMessage(disconnected).getString("body"));
        assertEquals("Configure the test relay to connect", relayOk(a, "exchange {}").getString("status"));
    }

    @Test
    public void a5MessageIsReceivedAndTurnsDeliveredAfterTheReceipt() throws Exception {
        pair();
        // The body is stored trimmed: "  hi  " becomes "hi".
        JSONObject queued = relayOk(a, "send " + new JSONObject().put("peer", fb).put("mode", "keepForever").put("body", "  hi  "));
        assertEquals("hi", firstMessage(queued).getString("body"));
        assertEquals("queued", firstMessage(queued).getString("status"));
        // A body that is blank once trimmed is refused instead of queued.
        assertEquals("relay_failed", new JSONArray(a.call("relay send "
                + new JSONObject().put("peer", fb).put("mode", "keepForever").put("body", "   "))).getString(0));
        // relayAccepted only means the relay took the message; delivered needs B's receipt.
        assertEquals("relayAccepted", firstMessage(relayOk(a, "exchange {}")).getString("status"));
        JSONObject got = firstMessage(relayOk(b, "exchange {}"));
        assertEquals("hi", got.getString("body"));
        assertFalse(got.getBoolean("fromMe"));
        // B's receipt goes out on its next check, and A's copy turns delivered.
        assertTrue(relayOk(b, "exchange {}").getString("status").contains("1 accepted"));
        assertEquals("delivered", firstMessage(relayOk(a, "exchange {}")).getString("status"));
    }

    @Test
    public void a6AgreedTimedMessageIsRemovedByTheRetentionJobOnceExpired() throws Exception {
        pair();
        // 86400 seconds, one day of retention, proposed to B and carried by the next exchange.
        relayOk(a, "proposeAutoDelete " + new JSONObject().put("peer", fb).put("seconds", 86400));
        relayOk(a, "exchange {}");
        JSONObject offered = relayOk(b, "exchange {}").getJSONArray("contacts").getJSONObject(0).getJSONObject("autoPolicy");
        assertEquals("offered", offered.getString("phase"));
        // B must name the offered policy id when it accepts.
        relayOk(b, "acceptAutoDelete " + new JSONObject().put("peer", fa).put("policyId", offered.getString("id")));
        relayOk(b, "exchange {}");
        assertEquals("active", relayOk(a, "exchange {}").getJSONArray("contacts").getJSONObject(0)
                .getJSONObject("autoPolicy").getString("phase"));
        relayOk(a, "send " + new JSONObject().put("peer", fb).put("mode", "autoDelete").put("body", "soon gone"));
        relayOk(a, "exchange {}");
        assertEquals("soon gone", firstMessage(relayOk(b, "exchange {}")).getString("body"));
        // These two exchanges carry B's receipt to A, so nothing is left in flight before the
        // clocks are moved.
        relayOk(b, "exchange {}");
        relayOk(a, "exchange {}");
        // Nothing is due yet, so the retention job runs no task.
        assertEquals(0, a.ok("job").getInt("ran"));

        // A relay clock a day ahead moves B's retention clock, which then never runs back to
        // B's own wall time: the job, due a second later, drops the received message.
        long deviceNow = b.ok("wait 0").getLong("now");
        // deviceNow minus real time is how far B's clock has already been moved. Adding a day and
        // 5 s sets the relay's clock one day and 5 s ahead of B's. For example, B at real time
        // plus 0 gives an offset of 86405000.
        relay.clockOffsetMs = deviceNow - System.currentTimeMillis() + 86400000L + 5000L;
        assertTrue(relayOk(b, "exchange {}").getLong("now") >= deviceNow + 86400000L);
        b.ok("wait 1000");
        // One task runs: the message B received expires against the moved clock.
        assertEquals(1, b.ok("job").getInt("ran"));
        assertEquals(0, relayOk(b, "snapshot {}").getJSONArray("contacts").getJSONObject(0).getJSONArray("messages").length());

        // On A's own clock: the policy ids expire after ten minutes, the message a day later, and
        // each run schedules the next.
        a.ok("wait 600000");
        assertEquals(1, a.ok("job").getInt("ran"));
        assertEquals("soon gone", firstMessage(relayOk(a, "snapshot {}")).getString("body"));
        a.ok("wait 86400000");
        // The further day makes A's copy of the message expire as well.
        assertEquals(1, a.ok("job").getInt("ran"));
        assertEquals(0, relayOk(a, "snapshot {}").getJSONArray("contacts").getJSONObject(0).getJSONArray("messages").length());
        // 1000 + 86999000 = 87000000 ms, the same as A's 600000 + 86400000, so both clocks end
        // level.
        b.ok("wait 86999000");
    }

    @Test
    public void a7KeyUpdateReachesTheNextEpochAndRecoversALostCommit() throws Exception {
        pair();
        // With no rotation done yet there is no commit to recover, so recover is refused.
        assertEquals("relay_failed", new JSONArray(a.call("relay recover " + new JSONObject().put("peer", fb))).getString(0));
        relayOk(a, "rotate " + new JSONObject().put("peer", fb));
        // Epoch 1 from pairing moves to 2 after the first rotation.
        settle(2);

        // A commits at once; the relay then loses the commit, so A waits for an ack that cannot
        // come, and recovers once its backoff allows.
        assertEquals("awaitingAcknowledgment", contact(relayOk(a, "rotate " + new JSONObject().put("peer", fb))).getString("rotation"));
        assertTrue(relayOk(a, "exchange {}").getString("status").contains("1 accepted"));
        // Drops the commit from B's inbox, under the relay's lock, so B never sees epoch 3 from
        // the first attempt.
        synchronized (relay) {
            relay.inboxes.get(fb).clear();
        }
        // Too soon after the commit, so recovery reports the wait instead of sending.
        assertTrue(relayOk(a, "recover " + new JSONObject().put("peer", fb)).getString("status").startsWith("Recovery waiting"));
        // One minute on both clocks clears A's backoff.
        waitBoth(60000);
        assertTrue(relayOk(a, "recover " + new JSONObject().put("peer", fb)).getString("status").startsWith("Recovery queued"));
        // B takes the resent commit and reaches epoch 3.
        settle(3);

        relayOk(a, "send " + new JSONObject().put("peer", fb).put("mode", "keepForever").put("body", "after"));
        relayOk(a, "exchange {}");
        // Received only if both sides now encrypt and decrypt under the same epoch.
        assertEquals("after", firstMessage(relayOk(b, "exchange {}")).getString("body"));
    }

    /** Exchanges on both devices until both show the same epoch, above 1, with nothing pending. */
    void settle(long epoch) throws Exception {
        JSONObject ca = null, cb = null;
        // Each round exchanges A and then B, so a commit, its acknowledgment and any follow-up can
        // cross within a few rounds; after 12 rounds it fails.
        for (int i = 0; i < 12; i++) {
            ca = contact(relayOk(a, "exchange {}"));
            cb = contact(relayOk(b, "exchange {}"));
            if (ca.getLong("epoch") == epoch && cb.getLong("epoch") == epoch && ca.getString("rotation").equals("ready")
                    && cb.getString("rotation").equals("ready")) {
                return;
            }
        }
        // The last pair of contact snapshots shows which side is behind.
        throw new AssertionError("no epoch " + epoch + ": " + ca + " / " + cb);
    }

    /** Pairs A (issuer) and B afresh, re-enrolling on either side whatever an earlier test left. */
    static void pair() throws Exception {
        for (ConsoleProcess device : new ConsoleProcess[]{a, b}) {
            // The fingerprint this device would hold for the other side.
            String other = device == a ? fb : fa;
            JSONObject status = device.ok("pairing cancel {}");
            // Matches the fingerprint anywhere in the status, whether it is in contacts or in
            // revoked, and re-enrolls so that the pairing that follows is accepted.
            if (status.toString().contains(other)) {
                device.ok("pairing reenroll " + new JSONObject().put("fingerprint", other).put("intent", "fresh-verified-pairing"));
            }
        }
        ConsoleProcess.pair(a, b, fa, fb);
    }

    /**
     * The same span on both devices keeps their clocks in step, as the relay tests assume.
     */
    static void waitBoth(long ms) throws Exception {
        a.ok("wait " + ms);
        b.ok("wait " + ms);
    }

    static JSONObject contact(JSONObject reply) throws Exception {
        // Each test pairs just A with B, so the first contact is the peer.
        return reply.getJSONArray("contacts").getJSONObject(0);
    }

    static JSONObject firstMessage(JSONObject reply) throws Exception {
        return contact(reply).getJSONArray("messages").getJSONObject(0);
    }

    static JSONObject relayOk(ConsoleProcess device, String line) throws Exception {
        return device.ok("relay " + line);
    }


    /** Sends a line that must be refused and returns the message shown. */
    static String refused(ConsoleProcess device, String line) throws Exception {
        // A refusal is a three-element array, for example ["pairing_failed", message, null];
        // element 1 is the text shown to the user.
        JSONArray answer = new JSONArray(device.call(line));
        assertEquals(line + " -> " + answer, 3, answer.length());
        return answer.getString(1);
    }
}
