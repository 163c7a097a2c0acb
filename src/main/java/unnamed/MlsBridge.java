/*
 * The device key in the Android Keystore: its fingerprint, and signatures that bind MLS keys to it.
 * The key is an EC P-256 pair made on first use under an alias that includes the label. Its
 * fingerprint is the uppercase hex SHA-256 of the public key's X.509 encoding, the form that
 * PairingStore.verifyDeviceBinding computes from a peer's credential.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class MlsBridge {
    public final Context context;
    public final String label;

    public MlsBridge(Context context, String label) {
        this.context = context;
        this.label = label;
    }

    /** Alias of this label's device key. */
    public String alias() {
        return "mls-device-key:" + label;
    }

    /** The key store, with the device key made first when it is missing. */
    public KeyStore keyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(alias())) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(alias(), KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256).build());
                generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new KeyStoreException("Device key unavailable", e);
            }
        }
        return keyStore;
    }

    /** {"fingerprint": uppercase hex SHA-256 of the public key's encoding}. */
    public JSONObject identity() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException, JSONException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyStore().getCertificate(alias()).getPublicKey().getEncoded());
        return new JSONObject().put("fingerprint", hex(hash).toUpperCase(Locale.ROOT));
    }

    /**
     * Signs the binding text that verifyDeviceBinding checks, the fixed prefix followed by the
     * 64-hex MLS key: {"device": hex of the public key's encoding, "proof": hex SHA256withECDSA}.
     */
    public JSONObject bind(String mlsKey) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException, CertificateException, JSONException {
        KeyStore keyStore = keyStore();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) keyStore.getKey(alias(), null));
        signer.update("MindYa device-to-MLS binding v1\n".concat(mlsKey).getBytes(Charsets.UTF_8));
        return new JSONObject().put("device", hex(keyStore.getCertificate(alias()).getPublicKey().getEncoded()))
                .put("proof", hex(signer.sign()));
    }

    static String hex(byte[] bytes) {
        return ByteUtil.joinToString(bytes, new ByteFormatter(4));
    }
}
