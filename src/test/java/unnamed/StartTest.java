/*
 * The start and the release policy: a device console answers the UI's calls, and a build that is not
 * debuggable refuses every call except relay disconnect.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;

import com.leetechsolutions.mindya.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric is needed so the second test can build a MainActivity and change its
 * ApplicationInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void keyStore() {
        // Installed before each test so key-store calls in the console and the activity have a
        // provider.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void consoleAnswersPairingStatusWithThisDevice() throws Exception {
        try (ConsoleProcess device = new ConsoleProcess()) {
            JSONObject status = new JSONArray(device.call("pairing status {}")).getJSONObject(0);
            // The device fingerprint is 64 uppercase hex digits, and a fresh console has no
            // contacts.
            assertTrue(status.toString(), status.getString("device").matches("[0-9A-F]{64}"));
            assertEquals(0, status.getJSONArray("contacts").length());
            assertEquals("idle", status.getString("phase"));
        }
    }

    @Test
    public void releaseBuildRefusesEveryCallButRelayDisconnect() throws Exception {
        // Runs in this JVM instead of a child process, so the test can reach the activity it calls
        // through.
        DeviceConsole device = new DeviceConsole();
        device.controller = Robolectric.buildActivity(MainActivity.class).setup();
        // While the build is still debuggable, the call succeeds and element 0 is the snapshot
        // object.
        assertTrue(new JSONArray(device.call("app/relay", "snapshot", "{}")).get(0) instanceof JSONObject);
        // As a release build has it.
        device.controller.get().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("[\"relay_failed\",\"Relay command failed\",null]", device.call("app/relay", "snapshot", "{}"));
        // Disconnect is the single call still allowed; each other channel answers with its own
        // refusal triple.
        assertTrue(new JSONArray(device.call("app/relay", "disconnect", "{}")).get(0) instanceof JSONObject);
        assertEquals("[\"pairing_failed\",\"Pairing failed: Not available in this build\",null]",
                device.call("app/pairing", "status", "{}"));
        assertEquals("[\"private_failed\",\"Private session action failed\",null]",
                device.call("app/private", "snapshot", "{}"));
    }
}
