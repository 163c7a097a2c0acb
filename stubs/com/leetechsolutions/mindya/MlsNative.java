/*
 * Stand-in for the app's native MLS library, built on the JDK's own crypto; it is not MLS.
 * command(state, command, input) takes the state and input as JSON text and answers
 * {"state": next state, "public": outputs} or {"error": reason}. A device's own state holds its
 * X25519 key ("mlsKey" is the raw public key as 64 lowercase hex) and, after bind, its device
 * credential. invite, respond and join/confirm agree a group secret between two such states
 * (X25519, then HMAC-SHA256 as the key derivation); the resulting group state keeps the epoch
 * secrets, and every message is AES-GCM under the key of the epoch named in its clear header.
 * A rotation's ciphertext carries the next epoch's secret under the current epoch's key.
 */
package com.leetechsolutions.mindya;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MlsNative {
    /** Pairing packets carry this origin, the one PairingStore.parsePairingCode requires. */
    public static final String ORIGIN = "mindya.local-pair";
    /** X.509 prefix of an X25519 public key; the raw 32 bytes follow it. */
    public static final byte[] X25519_PREFIX = HexFormat.of().parseHex("302a300506032b656e032100");
    public static final HexFormat HEX = HexFormat.of();
    public static final SecureRandom RANDOM = new SecureRandom();

    private MlsNative() {
    }

    public static String command(String state, String command, String inputJson) {
        try {
            JSONObject s = state.isEmpty() ? new JSONObject() : new JSONObject(state);
            JSONObject in = new JSONObject(inputJson);
            JSONObject out = new JSONObject();
            switch (command) {
                case "init":
                case "init_private": {
                    KeyPair pair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
                    byte[] encoded = pair.getPublic().getEncoded();
                    String mlsKey = HEX.formatHex(encoded, encoded.length - 32, encoded.length);
                    s = new JSONObject().put("mlsKey", mlsKey).put("key", HEX.formatHex(pair.getPrivate().getEncoded()))
                            .put("session", in.optString("session"));
                    out.put("mlsKey", mlsKey);
                    break;
                }
                case "bind":
                    s.put("credential", new JSONObject().put("device", in.getString("device")).put("proof", in.getString("proof")));
                    break;
                case "inspect": {
                    JSONObject keyPackage = in.getJSONObject("package");
                    out.put("credential", keyPackage.getJSONObject("credential")).put("mlsKey", keyPackage.getString("mlsKey"))
                            .put("expires", keyPackage.getLong("expires"));
                    break;
                }
                case "invite":
                    s.put("invite", HEX.formatHex(random(16)));
                    out.put("packet", packet().put("package", keyPackage(s).put("invite", s.getString("invite"))));
                    break;
                case "respond": {
                    String invite = in.getJSONObject("package").getString("invite");
                    String salt = HEX.formatHex(random(16));
                    JSONObject group = group(s, in.getJSONObject("package").getString("mlsKey"), false, invite, salt);
                    out.put("packet", packet().put("package", keyPackage(s)).put("invite", invite)
                            .put("welcome", new JSONObject().put("salt", salt).put("mac", mac(group, "welcome"))));
                    s = group;
                    break;
                }
                case "join": {
                    JSONObject welcome = in.getJSONObject("welcome");
                    check(in.getString("invite").equals(s.getString("invite")));
                    s = group(s, in.getJSONObject("package").getString("mlsKey"), true, s.getString("invite"), welcome.getString("salt"));
                    check(same(mac(s, "welcome"), welcome.getString("mac")));
                    out.put("packet", packet().put("ack", mac(s, "ack")));
                    break;
                }
                case "confirm":
                    check(same(mac(s, "ack"), in.getString("ack")));
                    break;
                case "encrypt_message":
                case "private_encrypt":
                    out.put("ciphertext", seal(s, s.getLong("epoch"), new JSONObject().put("message", in), command));
                    break;
                case "decrypt_message":
                case "private_decrypt": {
                    String ciphertext = in.getString("ciphertext");
                    check(ciphertext.matches("[0-9a-f]{64,24576}") && ciphertext.length() % 2 == 0);
                    byte[] data = HEX.parseHex(ciphertext);
                    long epoch = ByteBuffer.wrap(data, 1, 8).getLong();
                    // A later epoch than this state knows waits for the commit that leads there.
                    if (epoch > s.getLong("epoch")) {
                        out.put("deferred", true);
                        break;
                    }
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, key(s, epoch, command), new GCMParameterSpec(128, data, 9, 12));
                    cipher.updateAAD(data, 0, 9);
                    JSONObject inner = new JSONObject(new String(cipher.doFinal(data, 21, data.length - 21), StandardCharsets.UTF_8));
                    JSONObject message = inner.getJSONObject("message");
                    for (String field : command.equals("private_decrypt") ? new String[]{"id", "from", "to", "nonce"}
                            : new String[]{"id", "from", "to"}) {
                        check(in.getString(field).equals(message.getString(field)));
                    }
                    if (inner.has("commit")) {
                        advance(s, inner.getJSONObject("commit"));
                    }
                    out.put("message", message);
                    break;
                }
                case "epoch_status":
                    out.put("coordinator", s.getBoolean("coordinator")).put("epoch", s.getLong("epoch"));
                    break;
                case "rotate_epoch": {
                    long epoch = s.getLong("epoch");
                    JSONObject commit = new JSONObject().put("from", epoch).put("epoch", epoch + 1)
                            .put("secret", HEX.formatHex(random(32)));
                    out.put("ciphertext", seal(s, epoch, new JSONObject().put("message", in).put("commit", commit), command));
                    advance(s, commit);
                    s.put("commit", commit);
                    out.put("epoch", epoch + 1);
                    break;
                }
                case "recover_epoch": {
                    // The last commit goes out again under the epoch it started from.
                    JSONObject commit = s.optJSONObject("commit");
                    JSONObject inner = new JSONObject().put("message", in);
                    if (commit != null) {
                        inner.put("commit", commit);
                    }
                    out.put("ciphertext", seal(s, commit != null ? commit.getLong("from") : s.getLong("epoch"), inner, command))
                            .put("hasCommit", commit != null);
                    break;
                }
                default:
                    return new JSONObject().put("error", "unknown command " + command).toString();
            }
            return new JSONObject().put("state", s).put("public", out).toString();
        } catch (GeneralSecurityException | JSONException | RuntimeException e) {
            try {
                return new JSONObject().put("error", String.valueOf(e)).toString();
            } catch (JSONException never) {
                throw new IllegalStateException(never);
            }
        }
    }

    static JSONObject packet() throws JSONException {
        return new JSONObject().put("v", 1).put("origin", ORIGIN);
    }

    /** This side's key package: its MLS key, its device credential and a lifetime of ten minutes. */
    static JSONObject keyPackage(JSONObject own) throws JSONException {
        return new JSONObject().put("mlsKey", own.getString("mlsKey")).put("credential", own.getJSONObject("credential"))
                .put("expires", System.currentTimeMillis() / 1000 + 600);
    }

    /** The group state both sides derive: X25519 of own key and the peer's, then HMAC over the rest. */
    static JSONObject group(JSONObject own, String peerKey, boolean issuer, String invite, String salt)
            throws GeneralSecurityException, JSONException {
        KeyFactory factory = KeyFactory.getInstance("X25519");
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(HEX.parseHex(own.getString("key")))));
        byte[] peer = HEX.parseHex(peerKey);
        check(peer.length == 32);
        byte[] encoded = ByteBuffer.allocate(44).put(X25519_PREFIX).put(peer).array();
        agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(encoded)), true);
        JSONArray members = new JSONArray().put(issuer ? own.getString("mlsKey") : peerKey).put(issuer ? peerKey : own.getString("mlsKey"));
        String session = own.optString("session");
        byte[] prk = hmac(HEX.parseHex(invite + salt), agreement.generateSecret());
        byte[] secret = hmac(prk, ("group " + session + " " + members).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("group", members).put("coordinator", issuer).put("session", session).put("epoch", 1)
                .put("secrets", new JSONObject().put("1", HEX.formatHex(secret)));
    }

    /** Moves to the commit's epoch when it is newer, keeping the secrets of the last four epochs. */
    static void advance(JSONObject s, JSONObject commit) throws JSONException {
        long epoch = commit.getLong("epoch");
        if (epoch <= s.getLong("epoch")) {
            return;
        }
        JSONObject secrets = s.getJSONObject("secrets").put(String.valueOf(epoch), commit.getString("secret"));
        s.put("epoch", epoch);
        List<String> old = new ArrayList<>();
        for (Iterator<String> keys = secrets.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (Long.parseLong(key) <= epoch - 4) {
                old.add(key);
            }
        }
        for (String key : old) {
            secrets.remove(key);
        }
    }

    /** Header (version 1, epoch), 12-byte IV, then AES-GCM of the inner JSON with the header as AAD. */
    static String seal(JSONObject s, long epoch, JSONObject inner, String command) throws GeneralSecurityException, JSONException {
        byte[] header = ByteBuffer.allocate(9).put((byte) 1).putLong(epoch).array();
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(s, epoch, command), new GCMParameterSpec(128, iv));
        cipher.updateAAD(header);
        byte[] body = cipher.doFinal(inner.toString().getBytes(StandardCharsets.UTF_8));
        return HEX.formatHex(ByteBuffer.allocate(21 + body.length).put(header).put(iv).put(body).array());
    }

    /** The epoch's message key; private sessions use their own label. */
    static SecretKeySpec key(JSONObject s, long epoch, String command) throws GeneralSecurityException, JSONException {
        byte[] secret = HEX.parseHex(s.getJSONObject("secrets").getString(String.valueOf(epoch)));
        String label = command.startsWith("private_") ? "private" : "message";
        return new SecretKeySpec(hmac(secret, label.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    static String mac(JSONObject group, String label) throws GeneralSecurityException, JSONException {
        byte[] secret = HEX.parseHex(group.getJSONObject("secrets").getString("1"));
        return HEX.formatHex(hmac(secret, label.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    static void check(boolean condition) throws GeneralSecurityException {
        if (!condition) {
            throw new GeneralSecurityException("MLS check failed");
        }
    }

    static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
