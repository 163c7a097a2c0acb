/*
 * The device key in the Android Keystore: its fingerprint, and signatures that bind MLS keys to it.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.json.JSONException;
import org.json.JSONObject;

public final class MlsBridge {
    public final Context context;
    public final String label;

    public MlsBridge(Context context, String label) {
        this.context = context;
        this.label = label;
    }

    public JSONObject identity() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, JSONException {
        throw new UnsupportedOperationException("issue 6");
    }

    public JSONObject bind(String mlsKey) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        throw new UnsupportedOperationException("issue 6");
    }
}
