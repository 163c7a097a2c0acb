/*
 * A private session between two devices (two device consoles in child JVMs) through the
 * relay stand-in, which runs here on real time. The heartbeat's windows are 3 seconds of real time,
 * so states are awaited with a timeout by polling snapshots.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class PrivateSessionTest {
    @Test
    public void sessionGoesActiveCarriesMessagesSurvivesADropAndEnds() throws Exception {
        boolean[] upperIds = {false};
        RelayServer relay = new RelayServer() {
            @Override public void send(String device, JSONObject frame) {
                String id = frame.optString("id");
                super.send(device, upperIds[0] ? json("type", frame.optString("type"), "id", id.toUpperCase(),
                        "from", frame.opt("from"), "payload", frame.opt("payload")) : frame);
            }
        };
        relay.start(0);
        try (ConsoleProcess a = new ConsoleProcess(); ConsoleProcess b = new ConsoleProcess()) {
            String url = new JSONObject().put("url", relay.url()).toString();
            a.ok("relay configure " + url);
            b.ok("relay configure " + url);
            String fa = a.ok("pairing status {}").getString("device");
            String fb = b.ok("pairing status {}").getString("device");
            ConsoleProcess.pair(a, b, fa, fb);

            // B has no socket yet: A's invite ends at once.
            a.ok("private connect {}");
            await(a, "connected", true);
            String invite = "private invite " + new JSONObject().put("peer", fb);
            assertEquals("inviting", a.ok(invite).getString("phase"));
            await(a, "phase", "ended");

            // An ended session keeps its id until connect resets it and connects again.
            a.ok("private connect {}");
            b.ok("private connect {}");
            await(a, "connected", true);
            await(b, "connected", true);
            String id = a.ok(invite).getString("session");
            JSONObject invited = await(b, "phase", "invited");
            assertEquals(id, invited.getString("session"));
            assertEquals(fa, invited.getString("peer"));
            b.ok("private accept {}");
            await(a, "phase", "active");
            await(b, "phase", "active");

            // A body that is empty once trimmed is refused; the next one goes through.
            JSONArray empty = new JSONArray(a.call("private send " + new JSONObject().put("session", id).put("body", "  ")));
            assertEquals(empty.toString(), 3, empty.length());
            a.ok("private send " + new JSONObject().put("session", id).put("body", " hi "));
            JSONArray got = awaitMessage(b);
            assertEquals(1, got.length());
            assertEquals("hi", got.getJSONObject(0).getString("body"));
            assertEquals(false, got.getJSONObject(0).getBoolean("fromMe"));

            // A to the background: its socket closes and B is suspended; back, both resume.
            a.call("stop");
            await(b, "phase", "suspended");
            a.call("start");
            await(a, "phase", "active");
            await(b, "phase", "active");

            b.ok("private end " + new JSONObject().put("session", id));
            await(a, "phase", "ended");
            assertEquals("ended", b.ok("private snapshot {}").getString("phase"));

            // Both idle again: an invite whose id is not lowercase hex fails B's socket and leaves
            // B without a session.
            a.ok("private connect {}");
            b.ok("private connect {}");
            await(a, "connected", true);
            await(b, "connected", true);
            Object socket = relay.sockets.get(fb);
            upperIds[0] = true;
            a.ok(invite);
            for (long until = System.currentTimeMillis() + 20000; relay.sockets.get(fb) == socket; Thread.sleep(100)) {
                assertTrue("waiting for B's socket to fail", System.currentTimeMillis() < until);
            }
            assertEquals("", b.ok("private snapshot {}").getString("session"));
        } finally {
            relay.shutdown();
        }
    }



    /** Polls the private snapshot until key holds value, for at most 20 seconds. */
    static JSONObject await(ConsoleProcess console, String key, Object value) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        JSONObject snapshot;
        while (!value.equals((snapshot = console.ok("private snapshot {}")).opt(key))) {
            assertTrue("waiting for " + key + "=" + value + ", have " + snapshot, System.currentTimeMillis() < until);
            Thread.sleep(100);
        }
        return snapshot;
    }

    static JSONArray awaitMessage(ConsoleProcess console) throws Exception {
        long until = System.currentTimeMillis() + 20000;
        JSONArray messages;
        while ((messages = console.ok("private snapshot {}").getJSONArray("messages")).length() == 0) {
            assertTrue("waiting for a message", System.currentTimeMillis() < until);
            Thread.sleep(100);
        }
        return messages;
    }
}
