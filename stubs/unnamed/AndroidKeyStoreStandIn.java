/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with a KeyStore, an "AES" KeyGenerator and an "EC" KeyPairGenerator that take a
 * KeyGenParameterSpec. Keys are plain software keys held in memory for the process, one set per
 * application instance (as the platform keeps one key store per installed app). The code that
 * plays the platform (tests, the device console) calls install(); the app's code never does.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    /** Alias to SecretKey or KeyPair, per application instance (null key when there is none). */
    public static final Map<Object, Map<String, Object>> KEYS = new WeakHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Software stand-in for the Android Keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** Registers the provider once; a provider left by another class loader is replaced. */
    public static synchronized void install() {
        Provider current = Security.getProvider("AndroidKeyStore");
        if (current instanceof AndroidKeyStoreStandIn) {
            return;
        }
        if (current != null) {
            Security.removeProvider("AndroidKeyStore");
        }
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static Map<String, Object> appKeys() {
        Object app;
        try {
            app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            app = null;
        }
        synchronized (KEYS) {
            return KEYS.computeIfAbsent(app, a -> Collections.synchronizedMap(new HashMap<>()));
        }
    }

    static String aliasOf(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!(spec instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
        }
        return ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return appKeys().containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Object entry = appKeys().get(alias);
            return entry instanceof KeyPair ? ((KeyPair) entry).getPrivate() : (Key) entry;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Object entry = appKeys().get(alias);
            if (!(entry instanceof KeyPair)) {
                return null;
            }
            PublicKey key = ((KeyPair) entry).getPublic();
            // Only the public key is real; the platform hands out a self-signed certificate here.
            return new Certificate("X.509") {
                public byte[] getEncoded() {
                    return key.getEncoded();
                }

                public void verify(PublicKey k) {
                    throw new UnsupportedOperationException();
                }

                public void verify(PublicKey k, String provider) {
                    throw new UnsupportedOperationException();
                }

                public String toString() {
                    return "stand-in certificate of " + key;
                }

                public PublicKey getPublicKey() {
                    return key;
                }
            };
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public void engineDeleteEntry(String alias) {
            appKeys().remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(appKeys().keySet());
        }

        @Override
        public int engineSize() {
            return appKeys().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return appKeys().containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing keys is refused here, while the real Android Keystore accepts imported
            // keys through setEntry with a KeyProtection.
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("keys are made by the generators");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the key store is not exported");
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        String alias;
        int size;

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = aliasOf(spec);
            // Only the alias and key size are read from the spec; purposes, block modes, paddings
            // and user-authentication settings, which the real Android Keystore enforces when a
            // key is used, are ignored.
            size = ((KeyGenParameterSpec) spec).getKeySize() > 0 ? ((KeyGenParameterSpec) spec).getKeySize() : 256;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            // A SecretKeySpec gives its raw bytes from getEncoded, unlike keys from the real
            // Android Keystore, which are not exportable and return null there.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            appKeys().put(alias, key);
            return key;
        }
    }

    public static final class EcGenerator extends KeyPairGeneratorSpi {
        String alias;

        @Override
        public void initialize(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
            alias = aliasOf(spec);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new IllegalStateException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // The curve is always secp256r1 here, even when the spec names another curve,
                // which the real provider would honour.
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                appKeys().put(alias, pair);
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
