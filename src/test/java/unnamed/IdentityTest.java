/*
 * The identity: the first start creates and seals it, a restart reopens it with the same device,
 * and a state file that was changed or lost is refused rather than replaced.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.BadPaddingException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    @Before
    public void installKeyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void firstStartSealsIdentityAndRestartReopensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String device = new PairingStore(app).runPairingAction("status", new JSONObject()).getString("device");
        assertTrue(device.matches("[0-9A-F]{64}"));
        File file = new File(app.getNoBackupFilesDir(), "mls-contacts-v1.enc");
        byte[] sealed = Files.readAllBytes(file.toPath());
        assertFalse(new String(sealed, StandardCharsets.ISO_8859_1).contains(device));

        // A restart reads the sealed file back: same device, and its MLS identity is bound to the
        // device key in the form verifyDeviceBinding checks.
        PairingStore restarted = new PairingStore(app);
        assertEquals(device, restarted.runPairingAction("status", new JSONObject()).getString("device"));
        JSONObject identity = restarted.loadIdentity(true);
        JSONObject packet = PairingStore.mlsCommandNoInput(identity.getJSONObject("identity").toString(), "invite")
                .getJSONObject("public").getJSONObject("packet");
        assertEquals(device, PairingStore.verifyDeviceBinding(packet).getString("fingerprint"));

        sealed[sealed.length - 1] ^= 1;
        Files.write(file.toPath(), sealed);
        assertThrows(BadPaddingException.class, () -> new PairingStore(app).runPairingAction("status", new JSONObject()));
        // With the key still there, a lost file is not silently replaced by a new identity.
        assertTrue(file.delete());
        IllegalStateException lost = assertThrows(IllegalStateException.class,
                () -> new PairingStore(app).runPairingAction("status", new JSONObject()));
        assertEquals("MLS state missing; identity not replaced", lost.getMessage());
    }
}
