/*
 * Keeps this device's encrypted contact state for a messaging client and drives pairing, relay
 * exchange, delivery receipts, auto-delete agreements and key-update recovery on top of it, with
 * every cryptographic step done through MlsNative.command. Each public entry point
 * (runRelayCommand, runPairingAction, exportPeers, verifyPeerBinding) is synchronized: it loads
 * one identity JSON through loadIdentity, changes it in place and writes it back with
 * saveIdentity. saveIdentity seals the JSON with AES-GCM under an Android Keystore key into an
 * AtomicFile, then reschedules RetentionJob for the next expiry. Contacts hold their MLS state,
 * history, outbox packets and rotation flags, and each MLS command returns a new state that must
 * be stored back before the next command runs on it. Pairing progress and re-enrollment windows
 * live only in the in-memory fields, limited to ten minutes on both the wall and monotonic clocks.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import com.leetechsolutions.mindya.MlsNative;
import com.leetechsolutions.mindya.RetentionJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single owner of the state file. Callers must go through the synchronized entry points, because
 * the helpers below change the loaded identity JSON and the invitation fields without any locking
 * of their own.
 */
public final class PairingStore {
    /**
     * Pairing exchange in progress, held only in memory and never written by saveIdentity.
     * currentInvitation clears it once either time window lapses; cancel, revocation and a
     * completed responder pairing also drop it.
     */
    public PendingInvitation pendingInvite;
    /**
     * Open re-enrollment window naming the one revoked fingerprint that may be paired again. Read
     * it through currentReenrollFingerprint, which nulls it after ten minutes.
     */
    public ReenrollmentWindow reenrollment;
    public final Context context;
    /**
     * Passed to every MlsBridge created here. saveIdentity schedules the retention job only while
     * this is empty, and the constructor always sets it empty.
     */
    public final String mlsLabel;
    /**
     * Time sources are read through invoke(). wallClock gives epoch milliseconds for timestamps
     * and expiries, while monoClock measures elapsed time so that changing the device clock cannot
     * stretch a window.
     */
    public final Clock wallClock;
    public final Clock monoClock;
    /**
     * Creates the RelayClient for each exchange from an MlsBridge and the saved relay settings.
     */
    public final RelayClientFactory relayClientFactory;
    /**
     * Its invoke() gives the device's boot count, which is passed to RecoveryPolicy and
     * RetentionClock together with the monotonic reading.
     */
    public final Clock bootCount;
    /**
     * Sealed identity file. loadIdentity also treats an existing .bak sibling as present state,
     * because AtomicFile keeps its backup copy there.
     */
    public final AtomicFile stateFile;
    /**
     * Android Keystore alias of the AES key that seals the state file. If this key exists but no
     * state file does, loadIdentity refuses to create a fresh identity.
     */
    public final String keyAlias;
    /**
     * Passed to updateAAD for both encryption and decryption, so a sealed file opens only under
     * these same bytes.
     */
    public final byte[] aadBytes;

    /**
     * Builds the fixed collaborators; no I/O happens until the first loadIdentity. The state file
     * lives in the no-backup directory, so platform backups do not copy it.
     */
    public PairingStore(Context context) {
        this.context = context;
        this.mlsLabel = "";
        this.wallClock = CurrentTimeMillisFunction.CURRENT_TIME_MILLIS;
        this.monoClock = MonotonicClock.INSTANCE;
        this.relayClientFactory = new DefaultRelayClientFactory(2);
        this.bootCount = new BootCountClock(3, context);
        this.stateFile = new AtomicFile(new File(context.getNoBackupFilesDir(), "mls-contacts-v1.enc"));
        this.keyAlias = "mindya.mls-wrap.v1";
        // Associated data binding the encrypted state file to this app and format version
        this.aadBytes = "com.example.mindya/mls-contacts/v1/".getBytes(Charsets.UTF_8);
    }

    // True when nothing is queued, the timer policy (if any) is active and every sent message was delivered
    public static boolean isQuiescent(JSONObject contact) throws JSONException {
        // An empty outbox is the first gate; while it holds anything, a message or control packet
        // is still waiting for the relay. Example: an empty outbox, policy phase active and
        // messages [{fromMe:true,status:delivered},{fromMe:false,status:received}] give true.
        // Changing the first status to relayAccepted gives false.
        if (ensureArray("outbox", contact).length() == 0) {
            JSONObject autoPolicy = contact.optJSONObject("autoPolicy");
            if (autoPolicy == null || Checks.equal(autoPolicy.getString("phase"), "active")) {
                JSONArray messages = ensureArray("messages", contact);
                Iterable<Integer> range = Ranges.of(0, messages.length());
                // The loop returns true once it runs out of messages and false at the first own
                // message whose status is not delivered. Received messages never block.
                if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
                    Iterator iterator = range.iterator();
                    JSONObject message;
                    do {
                        IndexIterator indices = (IndexIterator) iterator;
                        if (!indices.hasNext) {
                            return true;
                        }
                        message = messages.getJSONObject(indices.nextInt());
                    } while (!message.getBoolean("fromMe") || Checks.equal(message.getString("status"), "delivered"));
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored relationship id when present. completePairing always stores a random
     * UUID, so the hash branch only serves contacts that lack one. The fallback hashes the JSON
     * text of mlsState.group with SHA-256, so it changes whenever that group value changes;
     * runRelayCommand treats such a change as a changed relationship.
     */
    public static String trustIdOf(JSONObject contact) throws IOException, NoSuchAlgorithmException, JSONException {
        if (contact.has("trustId")) {
            return contact.getString("trustId");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        String group = contact.getJSONObject("mlsState").getJSONArray("group").toString();
        byte[] bytes = group.getBytes(Charsets.UTF_8);
        byte[] hash = digest.digest(bytes);
        return ByteUtil.joinToString(hash, new ByteFormatter(4));
    }

    /**
     * Trims the name, then requires 1 to 64 UTF-16 characters with no ISO control characters, and
     * returns the trimmed text. For example '  Home  ' becomes 'Home', while a 65-character name
     * or one containing a tab is reported through Logger.failArgument.
     */
    public static String validateContactName(String name) {
        String trimmed = StringUtil.trim(name).toString();
        int length = trimmed.length();
        if (1 <= length && length < 65) {
            for (int i = 0; i < trimmed.length(); i++) {
                if (Character.isISOControl(trimmed.charAt(i))) {
                    Logger.failArgument("Enter a local contact name (1\u201364 characters)");
                    return null;
                }
            }
            return trimmed;
        }
        Logger.failArgument("Enter a local contact name (1\u201364 characters)");
        return null;
    }

    /**
     * Marks the first own history entry that a decrypted delivery receipt proves, and returns
     * false when none matches so the caller counts the receipt as rejected. A match needs the same
     * id and the same mode, where a missing mode defaults to keepForever on both sides. For
     * autoDelete it also needs the same expiresAt and policyId. An entry that is already delivered
     * can match again and stays delivered.
     */
    public static boolean markSentDelivered(JSONArray messages, JSONObject receipt) throws JSONException {
        int length = messages.length();
        for (int i = 0; i < length; i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getBoolean("fromMe") && Checks.equal(message.getString("id"), receipt.getString("messageId"))
                    && Checks.equal(message.optString("mode", "keepForever"), receipt.optString("mode", "keepForever"))
                    && (!Checks.equal(message.optString("mode"), "autoDelete") || message.getLong("expiresAt")
                    == receipt.getLong("expiresAt")
                    && Checks.equal(message.getString("policyId"), receipt.getString("policyId")))) {
                // The hash recorded at send time ties the receipt to the exact ciphertext that was
                // queued. An entry whose hash is not 64 lowercase hex characters can never become
                // delivered.
                String hash = message.optString("ciphertextSha256");
                Pattern pattern = Pattern.compile("[0-9a-f]{64}");
                if (pattern.matcher(hash).matches()
                        && Checks.equal(message.getString("ciphertextSha256"), receipt.getString("ciphertextSha256"))) {
                    message.put("status", "delivered");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the array on first use, so callers can append to the returned array and see the
     * change inside the object. An existing value that is not an array makes getJSONArray throw
     * JSONException.
     */
    public static JSONArray ensureArray(String key, JSONObject object) throws JSONException {
        if (!object.has(key)) {
            object.put(key, new JSONArray());
        }
        return object.getJSONArray(key);
    }

    /**
     * Decodes lowercase hex only, at most 4096 characters (2048 bytes) and of even length. For
     * example '0aff' yields {0x0a, (byte) 0xff}, while uppercase or odd-length input is reported
     * through Logger.failArgument.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() <= 4096 && hex.length() % 2 == 0) {
            Pattern pattern = Pattern.compile("[0-9a-f]+");
            if (pattern.matcher(hex).matches()) {
                int size = hex.length() / 2;
                byte[] bytes = new byte[size];
                for (int index = 0; index < size; index++) {
                    int offset = index * 2;
                    String pair = hex.substring(offset, offset + 2);
                    Ranges.checkRadix(16);
                    // parseInt returns 0..255 and the byte cast wraps values above 127, so 'ff'
                    // becomes -1.
                    bytes[index] = (byte) Integer.parseInt(pair, 16);
                }
                return bytes;
            }
        }
        Logger.failArgument("Failed requirement.");
        return null;
    }

    /**
     * Digests the bytes behind a hex ciphertext rather than its text. That way the value stored
     * with a sent message and the value a peer computes from the received envelope agree. Accepts
     * 64 to 24576 lowercase hex characters of even length, that is 32 to 12288 bytes.
     */
    public static String hashCiphertextHex(String ciphertext) throws IOException, NoSuchAlgorithmException {
        Pattern pattern = Pattern.compile("[0-9a-f]{64,24576}");
        if (pattern.matcher(ciphertext).matches() && ciphertext.length() % 2 == 0) {
            int size = ciphertext.length() / 2;
            byte[] bytes = new byte[size];
            for (int index = 0; index < size; index++) {
                int offset = index * 2;
                String pair = ciphertext.substring(offset, offset + 2);
                Ranges.checkRadix(16);
                bytes[index] = (byte) Integer.parseInt(pair, 16);
            }
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
            return ByteUtil.joinToString(hash, new ByteFormatter(4));
        }
        Logger.failArgument("Failed requirement.");
        return null;
    }

    /**
     * Revocation is checked before the contact list, so a revoked fingerprint reports 'Contact
     * revoked' even if an entry for it were still present, and an unknown one reports 'Contact is
     * not verified'. The exchange loop catches IllegalStateException from here to reject envelopes
     * from such senders.
     */
    public static JSONObject findContact(String fingerprint, JSONObject identity) throws JSONException {
        if (!isRevoked(fingerprint, identity)) {
            JSONArray contacts = identity.getJSONArray("contacts");
            int length = contacts.length();
            for (int i = 0; i < length; i++) {
                JSONObject contact = contacts.getJSONObject(i);
                if (Checks.equal(contact.getString("fingerprint"), fingerprint)) {
                    return contact;
                }
            }
            Logger.failState("Contact is not verified");
            return null;
        }
        Logger.failState("Contact revoked");
        return null;
    }

    /**
     * Parses a pairing link into its packet, reporting every failed check through Logger. The raw
     * length must be 1 to 60000 before trimming. Two link forms are accepted: the app's custom
     * scheme with authority 'pair', or an https link on one fixed host and path. Neither may carry
     * a query. The packet travels in the fragment as URL-safe Base64 and must decode to at most
     * 32768 bytes.
     */
    public static JSONObject parsePairingCode(String code) throws IOException, URISyntaxException, JSONException {
        int length = code.length();
        if (1 <= length && length < 60001) {
            URI uri = new URI(StringUtil.trim(code).toString());
            // For the custom scheme only the raw authority is compared, so any path is accepted,
            // including the one that pairingStatus writes.
            boolean appLink = Checks.equal(uri.getScheme(), "mindya") && Checks.equal(uri.getRawAuthority(), "pair");
            boolean webLink = Checks.equal(uri.getScheme(), "https") && Checks.equal(uri.getHost(), "mindya.example")
                    && Checks.equal(uri.getRawPath(), "/mindya/pair/v1");
            if (!appLink && !webLink || uri.getRawQuery() != null) {
                Logger.failArgument("Failed requirement.");
                return null;
            }
            String rawFragment = uri.getRawFragment();
            if (rawFragment != null) {
                Pattern pattern = Pattern.compile("[A-Za-z0-9_-]+");
                if (pattern.matcher(rawFragment).matches()) {
                    // The same flags that pairingStatus uses when it encodes a code.
                    byte[] decoded = Base64.decode(rawFragment, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    if (decoded.length <= 32768) {
                        JSONObject packet = JsonCodec.decode(decoded, 2);
                        if (packet.getInt("v") == 1 && Checks.equal(packet.getString("origin"), "mindya.local-pair")) {
                            // The key set must equal one of three exact shapes, so an extra or
                            // missing key fails. A packet with welcome must also hold package and
                            // invite, an ack packet holds only v, origin and ack, and any other is
                            // a plain package. runPairingAction dispatches on the same welcome and
                            // ack keys.
                            Set expectedKeys = packet.has("welcome")
                                    ? Checks.setOf(new String[]{"v", "origin", "package", "invite", "welcome"})
                                    : packet.has("ack") ? Checks.setOf(new String[]{"v", "origin", "ack"})
                                    : Checks.setOf(new String[]{"v", "origin", "package"});
                            Iterator<String> keys = packet.keys();
                            if (Sequences.toSet(Sequences.asSequence(keys)).equals(expectedKeys)) {
                                return packet;
                            }
                            Logger.failArgument("Failed requirement.");
                            return null;
                        }
                        Logger.failArgument("Failed requirement.");
                        return null;
                    }
                    Logger.failArgument("Failed requirement.");
                    return null;
                }
                Logger.failArgument("Failed requirement.");
                return null;
            }
            Logger.failState("Missing code");
            return null;
        }
        Logger.failArgument("Failed requirement.");
        return null;
    }

    /**
     * True while any part of a key update is outstanding. That means a committed rotation awaiting
     * its ack, an ack still to send, a request already sent, a rotation wanted, or an outbox
     * packet carrying localRetry. The exchange clears recoverySchedule for contacts where this
     * becomes false.
     */
    public static boolean needsKeyUpdate(JSONObject contact) throws JSONException {
        return contact.has("pendingRotation") || contact.has("ackNeeded") || contact.optBoolean("requestPending")
                || contact.optBoolean("wantRotation") || !retryableOutbox(contact).isEmpty();
    }

    /**
     * Linear scan of the optional revoked array; a missing array means nothing is revoked. There
     * are at most 256 entries, because revokeContact stops at that count.
     */
    public static boolean isRevoked(String fingerprint, JSONObject identity) throws JSONException {
        JSONArray revoked = identity.optJSONArray("revoked");
        if (revoked != null) {
            Iterable<Integer> range = Ranges.of(0, revoked.length());
            if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
                Iterator iterator = range.iterator();
                IndexIterator indices;
                do {
                    indices = (IndexIterator) iterator;
                    if (!indices.hasNext) {
                        return false;
                    }
                } while (!Checks.equal(revoked.getString(indices.nextInt()), fingerprint));
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the outbox packets that carry localRetry, in outbox order. The list holds the same
     * JSONObject instances the outbox stores, so when tryRecoverRotation puts a fresh localRetry
     * on an element, the outbox itself changes.
     */
    public static ArrayList retryableOutbox(JSONObject contact) throws JSONException {
        JSONArray outbox = ensureArray("outbox", contact);
        int length = outbox.length();
        int i = 0;
        Iterable<Integer> range = Ranges.of(0, length);
        ArrayList packets = new ArrayList<>(CollectionUtil.collectionSizeOrDefault(range));
        Iterator iterator = range.iterator();
        while (true) {
            IndexIterator indices = (IndexIterator) iterator;
            if (!indices.hasNext) {
                break;
            }
            packets.add(outbox.getJSONObject(indices.nextInt()));
        }
        ArrayList retryable = new ArrayList<>();
        int size = packets.size();
        while (i < size) {
            Object packet = packets.get(i);
            i++;
            if (((JSONObject) packet).has("localRetry")) {
                retryable.add(packet);
            }
        }
        return retryable;
    }

    /**
     * Runs one MLS operation: it passes the serialized state, the command name and the JSON input
     * to MlsNative.command and parses the JSON reply. A reply with an error key is reported as a
     * failure. Otherwise callers read 'state', the next state to persist, and 'public', which
     * holds outputs such as ciphertext or epoch. Callers store the returned state back into the
     * contact before running the next command on it.
     */
    public static JSONObject mlsCommand(String state, String command, JSONObject input) throws JSONException {
        String json = input.toString();
        String output = MlsNative.command(state, command, json);
        JSONObject result = new JSONObject(output);
        if (!result.has("error")) {
            return result;
        }
        Logger.failState("MLS validation rejected the exchange");
        return null;
    }

    /**
     * Shorthand for commands that take no arguments, such as init, invite and epoch_status.
     */
    public static JSONObject mlsCommandNoInput(String state, String command) throws JSONException {
        return mlsCommand(state, command, new JSONObject());
    }

    /**
     * Checks that a pairing packet's device key vouches for its MLS key, and returns the peer's
     * fingerprint, mlsKey and expires. The device key comes from the inspected credential as
     * hex-encoded X.509 SubjectPublicKeyInfo and must be an EC key on a 256-bit field. The proof
     * is an ECDSA SHA-256 signature over a fixed text prefix followed by the 64-hex mlsKey.
     */
    public static JSONObject verifyDeviceBinding(JSONObject packet) throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, JSONException {
        // inspect runs with an empty state because nothing is being joined yet; only the public
        // part is read.
        JSONObject publicPart = mlsCommand("", "inspect", packet).getJSONObject("public");
        JSONObject credential = publicPart.getJSONObject("credential");
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        String device = credential.getString("device");
        // hexToBytes caps the encoded key at 2048 bytes; the signature below is decoded the same
        // way and has the same cap.
        byte[] encodedKey = hexToBytes(device);
        PublicKey key = keyFactory.generatePublic(new X509EncodedKeySpec(encodedKey));
        ECPublicKey ecKey = (ECPublicKey) key;
        if (ecKey.getParams().getCurve().getField().getFieldSize() == 256) {
            String mlsKey = publicPart.getString("mlsKey");
            Pattern pattern = Pattern.compile("[0-9a-f]{64}");
            if (pattern.matcher(mlsKey).matches()) {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify(key);
                byte[] bytes = "MindYa device-to-MLS binding v1\n".concat(mlsKey).getBytes(Charsets.UTF_8);
                verifier.update(bytes);
                String proof = credential.getString("proof");
                if (verifier.verify(hexToBytes(proof))) {
                    JSONObject result = new JSONObject();
                    // Hashing getEncoded() of the parsed key, rather than the supplied hex,
                    // produces the fingerprint the user later compares in the verify action.
                    // Uppercasing gives the 64-character uppercase hex form that fingerprints must
                    // match everywhere else.
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(ecKey.getEncoded());
                    String hex = ByteUtil.joinToString(hash, new ByteFormatter(4));
                    return result.put("fingerprint", hex.toUpperCase(Locale.ROOT)).put("mlsKey", mlsKey)
                            .put("expires", publicPart.getLong("expires"));
                }
                Logger.failState("Device-to-MLS binding rejected");
                return null;
            }
            Logger.failArgument("Failed requirement.");
            return null;
        }
        Logger.failArgument("Failed requirement.");
        return null;
    }

    /**
     * Runs one relay-side command on freshly loaded state and returns the reply from
     * buildStatusReply. For key-update and auto-delete commands that carry a trustId, the
     * contact's current trustIdOf must still equal it, so an action prepared for a removed and
     * re-paired contact fails. proposeAutoDelete and acceptAutoDelete break out of the switch into
     * the shared code after it; every other case returns or throws inside it. Any Throwable,
     * checked ones included, leaves through rethrow without wrapping.
     */
    public final synchronized JSONObject runRelayCommand(String command, JSONObject request) {
        try {
            JSONObject identity = loadIdentity(false);
            if (ListUtil.listOf(new String[]{"rotate", "recover", "proposeAutoDelete", "acceptAutoDelete"}).contains(command)
                    && request.has("trustId")) {
                String trustId = request.getString("trustId");
                String fingerprint = request.getString("peer");
                if (!Checks.equal(trustId, trustIdOf(findContact(fingerprint, identity)))) {
                    throw new IllegalStateException("Relationship changed");
                }
            }
            switch (command) {
                case "acceptAutoDelete":
                    break;
                // With nothing outstanding, rotate only sets wantRotation. Otherwise it retries
                // the interrupted update as a manual request, which lifts tryRecoverRotation's
                // six-attempt cap. In both cases maybeSendRotationControl then decides what to
                // queue now.
                case "rotate": {
                    String fingerprint = request.getString("peer");
                    JSONObject contact = findContact(fingerprint, identity);
                    if (!needsKeyUpdate(contact)) {
                        contact.put("wantRotation", true);
                    } else {
                        tryRecoverRotation(identity, contact, true);
                    }
                    maybeSendRotationControl(identity, contact);
                    saveIdentity(identity);
                    return buildStatusReply("Key update requested; both devices must check messages and finish pending deliveries", identity);
                }
                case "configure":
                    // Once Checks.validateRelay accepts the request object, that object itself
                    // becomes the relay configuration. The reply's ternary always yields the saved
                    // message here.
                    Checks.validateRelay(request);
                    identity.put("relay", request);
                    saveIdentity(identity);
                    return buildStatusReply(identity.has("relay") ? "Relay configuration saved" : "Disconnected; messages remain on this device", identity);
                // send encrypts one message into the outbox and records it in history as queued.
                // Nothing touches the network until an exchange.
                case "send": {
                    String mode = request.getString("mode");
                    // Only the two retention modes are allowed as message modes.
                    if (!Checks.equal(mode, "keepForever") && !Checks.equal(mode, "autoDelete")) {
                        throw new IllegalArgumentException("Private traffic is forbidden");
                    }
                    String body = request.getString("body");
                    String trimmed = StringUtil.trim(body).toString();
                    // The 4096-byte cap applies to the trimmed UTF-8 body. An empty trimmed body
                    // or a longer one falls through to the IllegalArgumentException below.
                    if (trimmed.length() > 0) {
                        byte[] bytes = trimmed.getBytes(Charsets.UTF_8);
                        if (bytes.length <= 4096) {
                            String fingerprint = request.getString("peer");
                            JSONObject contact = findContact(fingerprint, identity);
                            if (request.has("trustId") && !Checks.equal(request.getString("trustId"), trustIdOf(contact))) {
                                throw new IllegalStateException("Relationship changed; reopen the conversation");
                            }
                            JSONArray messages = ensureArray("messages", contact);
                            JSONArray outbox = ensureArray("outbox", contact);
                            // These caps are tighter than enqueueOutbox's 64, which leaves room
                            // for receipts and control packets. History stops at 200 entries, as
                            // on the receive path.
                            if (messages.length() >= 200 || outbox.length() >= 32) {
                                throw new IllegalStateException("Local message/outbox limit reached");
                            }
                            JSONObject envelope;
                            // Timed messages need the agreement to have reached active on this
                            // device. newAutoDeleteEnvelope stamps policyId, retention and
                            // expiresAt from the retention clock.
                            if (Checks.equal(mode, "autoDelete")) {
                                JSONObject autoPolicy = contact.getJSONObject("autoPolicy");
                                if (!Checks.equal(autoPolicy.getString("phase"), "active")) {
                                    throw new IllegalStateException("Both peers must accept the timer");
                                }
                                envelope = newAutoDeleteEnvelope(identity, contact, "message", autoPolicy);
                            } else {
                                // The id is a random UUID with its dashes removed: 32 lowercase
                                // hex characters, exactly the form the receiving side's id pattern
                                // requires.
                                envelope = new JSONObject().put("v", 1).put("kind", "message").put("mode", mode)
                                        .put("id", StringCompat.replace(UUID.randomUUID().toString(), "-", ""))
                                        .put("from", identity.getString("device")).put("to", fingerprint)
                                        .put("sentAt", ((Number) this.wallClock.invoke()).longValue());
                            }
                            envelope.put("body", trimmed);
                            // enqueueOutbox appends the encrypted packet at the end, which is why
                            // the ciphertext is read from the last outbox element just below.
                            enqueueOutbox(contact, envelope);
                            JSONObject entry = new JSONObject().put("id", envelope.getString("id")).put("body", trimmed)
                                    .put("mode", mode).put("fromMe", true).put("sentAt", envelope.getLong("sentAt"))
                                    .put("status", "queued");
                            String ciphertext = outbox.getJSONObject(outbox.length() - 1).getString("ciphertext");
                            // The ciphertext hash is what markSentDelivered later compares with
                            // the peer's receipt.
                            entry.put("ciphertextSha256", hashCiphertextHex(ciphertext));
                            if (Checks.equal(mode, "autoDelete")) {
                                entry.put("expiresAt", envelope.getLong("expiresAt")).put("policyId", envelope.getString("policyId"));
                            }
                            messages.put(entry);
                            saveIdentity(identity);
                            return buildStatusReply("Encrypted and queued on this device; not delivered", identity);
                        }
                    }
                    throw new IllegalArgumentException("Failed requirement.");
                }
                case "snapshot":
                    // snapshot only reports state, although buildStatusReply may still save if the
                    // retention clock has started.
                    return buildStatusReply(identity.has("relay") ? "Relay configuration saved" : "Configure the test relay to connect", identity);
                case "disconnect":
                    // disconnect forgets the relay settings but keeps contacts, history and queued
                    // packets.
                    identity.remove("relay");
                    saveIdentity(identity);
                    return buildStatusReply(identity.has("relay") ? "Relay configuration saved" : "Disconnected; messages remain on this device", identity);
                // recover is valid only while needsKeyUpdate holds. The reply tells whether
                // tryRecoverRotation queued or re-armed something now, or is still waiting on
                // retries, backoff or delivery.
                case "recover": {
                    String fingerprint = request.getString("peer");
                    JSONObject contact = findContact(fingerprint, identity);
                    if (!needsKeyUpdate(contact)) {
                        throw new IllegalStateException("No interrupted update");
                    }
                    boolean queued = tryRecoverRotation(identity, contact, true);
                    saveIdentity(identity);
                    return buildStatusReply(queued ? "Recovery queued; authenticated peer confirmation is required" : "Recovery waiting for retry limits or pending delivery; keep checking both devices", identity);
                }
                case "proposeAutoDelete":
                    break;
                // One full round with the relay, in this order: flush queued revocation notices,
                // send due outbox packets, fetch and process the inbox, queue rotation controls
                // and at most one recovery, save, and only then acknowledge the processed
                // envelopes. Because acks are posted after the save, a crash can only cause
                // redelivery, which the duplicate checks absorb. Any exception inside is turned
                // into a generic status built from a reloaded identity, so changes made only in
                // memory are dropped.
                case "exchange": {
                    if (!identity.has("relay")) {
                        return buildStatusReply("Configure the test relay to connect", identity);
                    }
                    try {
                        RelayClient client = (RelayClient) this.relayClientFactory.apply(new MlsBridge(this.context, this.mlsLabel), identity.getJSONObject("relay"));
                        JSONArray contacts = identity.getJSONArray("contacts");
                        JSONArray revocationOutbox = ensureArray("revocationOutbox", identity);
                        int revocationIndex = 0;
                        int accepted = 0;
                        // accepted counts relay posts across revocations and messages, capping one
                        // exchange at 16 sends. Expired notices are dropped without counting. A
                        // failed post leaves its notice in place and moves the index past it,
                        // while a success removes the notice and keeps the index. Each removal is
                        // saved at once, so a later failure in this round does not bring it back.
                        while (revocationIndex < revocationOutbox.length() && accepted < 16) {
                            JSONObject revocation = revocationOutbox.getJSONObject(revocationIndex);
                            if (revocation.getLong("notAfter") <= retentionNow(identity)) {
                                revocationOutbox.remove(revocationIndex);
                                saveIdentity(identity);
                                continue;
                            }
                            try {
                                client.request("POST", "/v1/messages", revocation);
                                revocationOutbox.remove(revocationIndex);
                                saveIdentity(identity);
                                accepted++;
                            } catch (Exception e) {
                                revocationIndex++;
                            }
                        }
                        int contactCount = contacts.length();
                        boolean sendFailed = false;
                        for (int contactIndex = 0; contactIndex < contactCount; contactIndex++) {
                            JSONObject contact = contacts.getJSONObject(contactIndex);
                            JSONArray outbox = ensureArray("outbox", contact);
                            // A contact counts as awaiting rotation when it has asked the peer to
                            // rotate, or when it wants a rotation but the peer has not announced
                            // key-update support.
                            boolean awaitingRotation = contact.optBoolean("requestPending")
                                    || contact.optBoolean("wantRotation") && !contact.optBoolean("lifecyclePeer");
                            JSONArray messages = ensureArray("messages", contact);
                            Iterable<Integer> range = Ranges.of(0, messages.length());
                            ArrayList allMessages = new ArrayList<>(CollectionUtil.collectionSizeOrDefault(range));
                            Iterator iterator = range.iterator();
                            while (iterator.hasNext()) {
                                allMessages.add(messages.getJSONObject(((IndexIterator) iterator).nextInt()));
                            }
                            // sentIds are the ids of this device's own messages. They keep
                            // ordinary messages out of the automatic retry marking below.
                            ArrayList sentMessages = new ArrayList<>();
                            int messageCount = allMessages.size();
                            int messageIndex = 0;
                            while (messageIndex < messageCount) {
                                Object message = allMessages.get(messageIndex);
                                messageIndex++;
                                if (((JSONObject) message).getBoolean("fromMe")) {
                                    sentMessages.add(message);
                                }
                            }
                            ArrayList sentIdList = new ArrayList<>(CollectionUtil.collectionSizeOrDefault(sentMessages));
                            int sentCount = sentMessages.size();
                            int sentIndex = 0;
                            while (sentIndex < sentCount) {
                                Object message = sentMessages.get(sentIndex);
                                sentIndex++;
                                sentIdList.add(((JSONObject) message).getString("id"));
                            }
                            Set sentIds = HeaderUtil.toSet(sentIdList);
                            int position = 0;
                            while (position < outbox.length() && accepted < 16 && !sendFailed) {
                                JSONObject packet = outbox.getJSONObject(position);
                                // Packets tied to an interrupted key update get a retry schedule
                                markRetry: {
                                    if (!packet.has("localRetry")) {
                                        if (!Checks.equal(packet.getString("id"), contact.optString("recoveryPacketId"))) {
                                            String packetId = packet.getString("id");
                                            JSONObject pendingRotation = contact.optJSONObject("pendingRotation");
                                            // The mark is skipped unless the packet is the
                                            // recovery packet, the committed update, or, while
                                            // awaiting rotation, a version 1 packet that is not
                                            // one of the user's messages. For example a queued
                                            // keepForever delivery receipt gets marked, but a
                                            // queued text message never does.
                                            if (!Checks.equal(packetId, pendingRotation != null ? pendingRotation.optString("id") : null)
                                                    && (!awaitingRotation || packet.getInt("v") != 1
                                                    || sentIds.contains(packet.getString("id")))) {
                                                break markRetry;
                                            }
                                        }
                                        packet.put("localRetry", new JSONObject().put("kind", "keyUpdateRecovery")
                                                .put("attempts", 0).put("wait", 0L));
                                    }
                                }
                                // RecoveryPolicy.isDue decides, from the packet, the monotonic
                                // time and the boot count, whether to send it now. A packet that is not
                                // due stays in the outbox and the position advances.
                                if (!RecoveryPolicy.isDue(packet, ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue())) {
                                    position++;
                                } else {
                                    // Saving before the post persists any newly added localRetry,
                                    // even if the send then fails.
                                    saveIdentity(identity);
                                    // The deep copy made through the JSON text lets localRetry be
                                    // stripped from what the relay receives. The stored packet
                                    // keeps its localRetry until the packet is removed.
                                    JSONObject copy = new JSONObject(packet.toString());
                                    copy.remove("localRetry");
                                    try {
                                        client.request("POST", "/v1/messages", copy);
                                    } catch (Exception e) {
                                        // One failed post stops sending for every remaining
                                        // contact, because the loop condition checks sendFailed.
                                        // The packet stays queued.
                                        sendFailed = true;
                                        break;
                                    }
                                    // Removing the packet leaves position pointing at the next
                                    // one. History entries with this id move to relayAccepted, but
                                    // a delivered status is never downgraded.
                                    outbox.remove(position);
                                    JSONArray history = ensureArray("messages", contact);
                                    int historyLength = history.length();
                                    for (int entryIndex = 0; entryIndex < historyLength; entryIndex++) {
                                        if (Checks.equal(history.getJSONObject(entryIndex).getString("id"), packet.getString("id"))
                                                && !Checks.equal(history.getJSONObject(entryIndex).optString("status"), "delivered")) {
                                            history.getJSONObject(entryIndex).put("status", "relayAccepted");
                                        }
                                    }
                                    saveIdentity(identity);
                                    accepted++;
                                }
                            }
                        }
                        // The inbox fetch must succeed and declare version 1. A failure here skips
                        // acks entirely and produces the generic unavailable status.
                        JSONObject inbox = RelayClient.fetchMessages(client);
                        if (inbox.getInt("v") != 1) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        clock: {
                            if (inbox.has("serverTime")) {
                                long serverTime = inbox.getLong("serverTime");
                                // serverTime must lie between zero and the fixed upper bound. The
                                // retention clock is then fed the later of device time and
                                // serverTime, so a device clock that runs behind the relay's does
                                // not delay expiry.
                                if (serverTime < 0L || serverTime > 8640000000000000L) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                if (!identity.has("retentionClock")) {
                                    // Start the retention clock only once a timed (v2) envelope arrives
                                    Iterable<Integer> range = Ranges.of(0, inbox.getJSONArray("messages").length());
                                    if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
                                        Iterator iterator = range.iterator();
                                        int next;
                                        do {
                                            if (!iterator.hasNext()) {
                                                break clock;
                                            }
                                            next = ((IndexIterator) iterator).nextInt();
                                        } while (inbox.getJSONArray("messages").getJSONObject(next).getInt("v") != 2);
                                        RetentionClock.update(identity, Math.max(((Number) this.wallClock.invoke()).longValue(), serverTime),
                                                ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue());
                                        saveIdentity(identity);
                                    }
                                } else {
                                    RetentionClock.update(identity, Math.max(((Number) this.wallClock.invoke()).longValue(), serverTime),
                                            ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue());
                                    saveIdentity(identity);
                                }
                            }
                        }
                        JSONArray incoming = inbox.getJSONArray("messages");
                        // More than 32 envelopes in one response aborts the round before any of
                        // them is processed.
                        if (incoming.length() > 32) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        JSONArray acks = new JSONArray();
                        int incomingCount = incoming.length();
                        int incomingIndex = 0;
                        int received = 0;
                        int rejected = 0;
                        while (incomingIndex < incomingCount) {
                            JSONObject envelope = incoming.getJSONObject(incomingIndex);
                            String from = envelope.getString("from");
                            String id = envelope.getString("id");
                            Pattern fingerprintPattern = Pattern.compile("[0-9A-F]{64}");
                            // A sender that is not 64 uppercase hex, or an id that is not 32
                            // lowercase hex, throws out of the loop. That ends the whole round
                            // without acks instead of acking the envelope.
                            if (fingerprintPattern.matcher(from).matches()) {
                                Pattern idPattern = Pattern.compile("[0-9a-f]{32}");
                                if (idPattern.matcher(id).matches()) {
                                    // The ack key is sender plus id, so the same id from two
                                    // senders is acked separately.
                                    String ackId = from + ":" + id;
                                    handled: {
                                        JSONObject contact;
                                        try {
                                            // Unknown or revoked senders are counted as rejected
                                            // but still acked, so the relay stops redelivering
                                            // their envelopes.
                                            contact = findContact(from, identity);
                                        } catch (IllegalStateException e) {
                                            rejected++;
                                            acks.put(ackId);
                                            break handled;
                                        }
                                        // Only versions 1 and 2 addressed to this device are
                                        // processed; anything else is rejected and acked.
                                        if (ListUtil.listOf(new Integer[]{1, 2}).contains(envelope.getInt("v"))
                                                && Checks.equal(envelope.getString("to"), identity.getString("device"))) {
                                            JSONArray history = ensureArray("messages", contact);
                                            int historyLength = history.length();
                                            boolean duplicate = false;
                                            // An id already seen as a received message, a control
                                            // message or a keepForever receipt is acked without
                                            // decrypting again, which makes redelivery after a
                                            // lost ack harmless. Timed ids are checked separately
                                            // below.
                                            for (int entryIndex = 0; entryIndex < historyLength; entryIndex++) {
                                                JSONObject entry = history.getJSONObject(entryIndex);
                                                if (!entry.getBoolean("fromMe") && Checks.equal(entry.getString("id"), id)) {
                                                    duplicate = true;
                                                }
                                            }
                                            JSONArray controlIds = ensureArray("controlIds", contact);
                                            int controlLength = controlIds.length();
                                            for (int entryIndex = 0; entryIndex < controlLength; entryIndex++) {
                                                if (Checks.equal(controlIds.getString(entryIndex), id)) {
                                                    duplicate = true;
                                                }
                                            }
                                            JSONArray receivedReceipts = ensureArray("receivedReceipts", contact);
                                            int receiptLength = receivedReceipts.length();
                                            for (int entryIndex = 0; entryIndex < receiptLength; entryIndex++) {
                                                if (Checks.equal(receivedReceipts.getString(entryIndex), id)) {
                                                    duplicate = true;
                                                }
                                            }
                                            acknowledged: {
                                                if (duplicate) {
                                                    acks.put(ackId);
                                                } else {
                                                    JSONArray timedIds = ensureArray("timedIds", contact);
                                                    int timedLength = timedIds.length();
                                                    for (int entryIndex = 0; entryIndex < timedLength; entryIndex++) {
                                                        if (Checks.equal(timedIds.getJSONObject(entryIndex).getString("id"), id)) {
                                                            duplicate = true;
                                                        }
                                                    }
                                                    if (duplicate) {
                                                        acks.put(ackId);
                                                    } else {
                                                        JSONObject decrypted;
                                                        try {
                                                            // Decryption runs on the contact's stored state. The
                                                            // returned state replaces it only on the branches
                                                            // below that save, so an envelope that is rejected
                                                            // or skipped leaves the stored state unchanged.
                                                            String state = contact.getJSONObject("mlsState").toString();
                                                            decrypted = mlsCommand(state, "decrypt_message", envelope);
                                                        } catch (IllegalStateException e) {
                                                            rejected++;
                                                            acks.put(ackId);
                                                            break handled;
                                                        }
                                                        // A deferred result is neither stored nor acked,
                                                        // which leaves it on the relay for a later check.
                                                        if (!decrypted.getJSONObject("public").optBoolean("deferred")) {
                                                            JSONObject message = decrypted.getJSONObject("public").getJSONObject("message");
                                                            // Control messages are consumed entirely inside
                                                            // applyControlMessage. It returns false only for
                                                            // ordinary kinds, and those continue below.
                                                            if (applyControlMessage(identity, contact, message, decrypted)) {
                                                                saveIdentity(identity);
                                                                acks.put(ackId);
                                                            } else {
                                                                long sentAt = message.getLong("sentAt");
                                                                // A negative sentAt aborts the round, like other
                                                                // malformed envelopes.
                                                                if (sentAt < 0L) {
                                                                    throw new IllegalArgumentException("Failed requirement.");
                                                                }
                                                                boolean autoDelete = Checks.equal(message.getString("mode"), "autoDelete");
                                                                String kind = message.getString("kind");
                                                                stored: {
                                                                    if (autoDelete) {
                                                                        // A timed message can arrive before any retention
                                                                        // clock exists, so the clock is started from device
                                                                        // time before retentionNow is read.
                                                                        if (!identity.has("retentionClock")) {
                                                                            RetentionClock.update(identity, ((Number) this.wallClock.invoke()).longValue(),
                                                                                    ((Number) this.monoClock.invoke()).longValue(),
                                                                                    ((Number) this.bootCount.invoke()).intValue());
                                                                        }
                                                                        long now = retentionNow(identity);
                                                                        // Expired or implausibly future-dated timed messages are consumed without storing
                                                                        if (message.getLong("expiresAt") <= now || sentAt > now + 60000L) {
                                                                            // Storing the returned state before acking keeps
                                                                            // this contact's MLS state in step with what was
                                                                            // consumed, even though the content is dropped.
                                                                            contact.put("mlsState", decrypted.getJSONObject("state"));
                                                                            saveIdentity(identity);
                                                                            acks.put(ackId);
                                                                            break acknowledged;
                                                                        }
                                                                        // timedIds is capped at 400 entries. Reaching the
                                                                        // cap aborts the round, so nothing further is acked.
                                                                        if (timedIds.length() >= 400) {
                                                                            throw new IllegalStateException("Timed deduplication limit");
                                                                        }
                                                                        JSONObject autoPolicy = contact.optJSONObject("autoPolicy");
                                                                        // A proposal is stored as offered only when no
                                                                        // agreement exists yet; a second proposal while one
                                                                        // exists is rejected. An acceptance activates only
                                                                        // this device's own proposed policy, and only with
                                                                        // the same id and seconds. Example: we proposed id P
                                                                        // for 604800 seconds. An acceptance for P with
                                                                        // 604800 makes it active, while one with 86400 is
                                                                        // rejected and acked.
                                                                        if (Checks.equal(kind, "policyProposal") || Checks.equal(kind, "policyAcceptance")) {
                                                                            if (Checks.equal(kind, "policyProposal") && autoPolicy == null) {
                                                                                contact.put("autoPolicy", new JSONObject()
                                                                                        .put("id", message.getString("policyId"))
                                                                                        .put("seconds", message.getLong("retentionSeconds"))
                                                                                        .put("phase", "offered")
                                                                                        .put("expiresAt", message.getLong("expiresAt")));
                                                                            } else {
                                                                                if (!Checks.equal(kind, "policyAcceptance") || autoPolicy == null
                                                                                        || !Checks.equal(autoPolicy.getString("phase"), "proposed")
                                                                                        || !Checks.equal(autoPolicy.getString("id"), message.getString("policyId"))
                                                                                        || autoPolicy.getLong("seconds") != message.getLong("retentionSeconds")) {
                                                                                    rejected++;
                                                                                    acks.put(ackId);
                                                                                    break stored;
                                                                                }
                                                                                autoPolicy.put("phase", "active");
                                                                            }
                                                                            // Policy messages never appear in history. Recording
                                                                            // their id in timedIds makes a redelivery count as a
                                                                            // duplicate.
                                                                            timedIds.put(new JSONObject().put("id", id)
                                                                                    .put("expiresAt", message.getLong("expiresAt")));
                                                                            contact.put("mlsState", decrypted.getJSONObject("state"));
                                                                            saveIdentity(identity);
                                                                            acks.put(ackId);
                                                                            break acknowledged;
                                                                        }
                                                                        // Timed content needs an active agreement with the
                                                                        // same id and seconds. Otherwise it is left unacked
                                                                        // and uncounted, and the stored state is not
                                                                        // advanced.
                                                                        if (autoPolicy == null || !Checks.equal(autoPolicy.getString("phase"), "active")
                                                                                || !Checks.equal(autoPolicy.getString("id"), message.getString("policyId"))
                                                                                || autoPolicy.getLong("seconds") != message.getLong("retentionSeconds")) {
                                                                            break acknowledged;
                                                                        }
                                                                    }
                                                                    // A receipt must match a sent message through
                                                                    // markSentDelivered. Otherwise it is rejected and
                                                                    // acked without advancing the stored state.
                                                                    if (Checks.equal(message.getString("kind"), "deliveryReceipt")) {
                                                                        if (!markSentDelivered(history, message)) {
                                                                            rejected++;
                                                                            acks.put(ackId);
                                                                            break stored;
                                                                        }
                                                                        contact.put("mlsState", decrypted.getJSONObject("state"));
                                                                        // keepForever receipt ids go into receivedReceipts,
                                                                        // capped at 200. Timed receipts are deduplicated
                                                                        // through timedIds instead, added further down.
                                                                        if (!autoDelete && receivedReceipts.length() >= 200) {
                                                                            throw new IllegalStateException("Receipt limit reached");
                                                                        }
                                                                        if (!autoDelete) {
                                                                            receivedReceipts.put(id);
                                                                        }
                                                                    } else {
                                                                        // Both limits throw before anything changes, so the
                                                                        // envelope stays on the relay and is offered again
                                                                        // on a later check.
                                                                        if (history.length() >= 200) {
                                                                            throw new IllegalStateException("Local history limit reached; incoming messages remain unacknowledged");
                                                                        }
                                                                        JSONArray contactOutbox = ensureArray("outbox", contact);
                                                                        if (contactOutbox.length() >= 64) {
                                                                            throw new IllegalStateException("Receipt outbox full; incoming messages remain unacknowledged");
                                                                        }
                                                                        // Each stored message immediately queues a receipt.
                                                                        // The receipt carries the message id and the SHA-256
                                                                        // of the ciphertext as received, which the sender's
                                                                        // markSentDelivered compares with its own record.
                                                                        // For timed messages the receipt copies the policy
                                                                        // fields and the original sentAt and expiresAt,
                                                                        // overwriting its own sentAt, so the sender's
                                                                        // expiresAt check matches.
                                                                        String receiptId = StringCompat.replace(UUID.randomUUID().toString(), "-", "");
                                                                        JSONObject receipt = new JSONObject()
                                                                                .put("v", 1)
                                                                                .put("kind", "deliveryReceipt")
                                                                                .put("mode", message.getString("mode"))
                                                                                .put("id", receiptId)
                                                                                .put("from", identity.getString("device"))
                                                                                .put("to", from)
                                                                                .put("sentAt", ((Number) this.wallClock.invoke()).longValue())
                                                                                .put("messageId", id);
                                                                        String ciphertext = envelope.getString("ciphertext");
                                                                        receipt.put("ciphertextSha256", hashCiphertextHex(ciphertext));
                                                                        if (autoDelete) {
                                                                            receipt.put("policyId", message.getString("policyId"))
                                                                                    .put("retentionSeconds", message.getLong("retentionSeconds"))
                                                                                    .put("sentAt", message.getLong("sentAt"))
                                                                                    .put("expiresAt", message.getLong("expiresAt"));
                                                                        }
                                                                        // The receipt is encrypted on the state returned by
                                                                        // decryption, and only the encryption's state is
                                                                        // stored, so both steps land in one update.
                                                                        String state = decrypted.getJSONObject("state").toString();
                                                                        JSONObject encrypted = mlsCommand(state, "encrypt_message", receipt);
                                                                        contact.put("mlsState", encrypted.getJSONObject("state"));
                                                                        JSONObject outgoing = new JSONObject()
                                                                                .put("v", autoDelete ? 2 : 1).put("id", receiptId)
                                                                                .put("to", from)
                                                                                .put("ciphertext", encrypted.getJSONObject("public").getString("ciphertext"));
                                                                        if (autoDelete) {
                                                                            outgoing.put("notAfter", message.getLong("expiresAt"));
                                                                        }
                                                                        // The receipt is appended directly rather than
                                                                        // through enqueueOutbox, so the 64-entry check above
                                                                        // is its only limit.
                                                                        contactOutbox.put(outgoing);
                                                                        JSONObject entry = new JSONObject()
                                                                                .put("id", id)
                                                                                .put("body", message.getString("body"))
                                                                                .put("mode", message.getString("mode"))
                                                                                .put("fromMe", false).put("sentAt", sentAt)
                                                                                .put("status", "received");
                                                                        if (autoDelete) {
                                                                            entry.put("expiresAt", message.getLong("expiresAt"))
                                                                                    .put("policyId", message.getString("policyId"));
                                                                        }
                                                                        history.put(entry);
                                                                    }
                                                                    // Timed content and timed receipts are recorded in
                                                                    // timedIds with their expiry, which is what the
                                                                    // duplicate check above consults.
                                                                    if (autoDelete) {
                                                                        timedIds.put(new JSONObject().put("id", id)
                                                                                .put("expiresAt", message.getLong("expiresAt")));
                                                                    }
                                                                    saveIdentity(identity);
                                                                    acks.put(ackId);
                                                                    received++;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            rejected++;
                                            acks.put(ackId);
                                        }
                                    }
                                    incomingIndex++;
                                    continue;
                                }
                            }
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // After processing, each contact may queue an ack, hello, request or
                        // commit. Then at most one contact gets a recovery attempt, picked through
                        // the round-robin cursor.
                        JSONArray contactList = identity.getJSONArray("contacts");
                        int contactListLength = contactList.length();
                        for (int contactIndex = 0; contactIndex < contactListLength; contactIndex++) {
                            JSONObject contact = contactList.getJSONObject(contactIndex);
                            maybeSendRotationControl(identity, contact);
                        }
                        recoverNextContact(identity);
                        int remainingLength = contactList.length();
                        for (int contactIndex = 0; contactIndex < remainingLength; contactIndex++) {
                            JSONObject contact = contactList.getJSONObject(contactIndex);
                            // Contacts with nothing outstanding lose their recovery schedule, so a
                            // later update starts from zero attempts.
                            if (!needsKeyUpdate(contact)) {
                                contact.remove("recoverySchedule");
                            }
                        }
                        saveIdentity(identity);
                        // Acks are sent once, after the state is saved. If this post fails, the
                        // outer catch reports relay trouble and the same envelopes come back next
                        // time as duplicates.
                        if (acks.length() > 0) {
                            client.request("POST", "/v1/acks", new JSONObject().put("ids", acks));
                        }
                        // In the status text, rejections take precedence, then a failed send, then
                        // the normal counts.
                        if (rejected > 0) {
                            return buildStatusReply("Connected; rejected " + rejected + " invalid/unverified envelopes", identity);
                        } else if (sendFailed) {
                            return buildStatusReply("Connected; outgoing messages remain queued \u2022 " + received + " received this check", identity);
                        } else {
                            return buildStatusReply("Connected to local relay \u2022 " + accepted + " accepted, " + received + " received this check", identity);
                        }
                    } catch (Exception e) {
                        return buildStatusReply("Relay unavailable or request rejected; saved messages remain queued. Check TLS configuration and local limits.", loadIdentity(false));
                    }
                }
                default:
                    throw new IllegalStateException("Unknown relay command");
            }
            // Shared tail for proposeAutoDelete and acceptAutoDelete. The retention clock is
            // refreshed first because the agreement's ten-minute expiry is measured on
            // retentionNow. No agreement may change while a key update is committed or still owes
            // its ack.
            RetentionClock.update(identity, ((Number) this.wallClock.invoke()).longValue(), ((Number) this.monoClock.invoke()).longValue(),
                    ((Number) this.bootCount.invoke()).intValue());
            String fingerprint = request.getString("peer");
            JSONObject contact = findContact(fingerprint, identity);
            if (contact.has("pendingRotation") || contact.has("ackNeeded")) {
                throw new IllegalStateException("Finish the key update first");
            }
            JSONObject autoPolicy;
            if (Checks.equal(command, "proposeAutoDelete")) {
                if (contact.has("autoPolicy")) {
                    throw new IllegalStateException("An agreement already exists");
                }
                long seconds = request.getLong("seconds");
                // Allowed retentions are one, seven or thirty days, in seconds.
                if (!ListUtil.listOf(new Long[]{86400L, 604800L, 2592000L}).contains(seconds)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // The proposer's copy starts as proposed. It becomes active only when the peer's
                // matching policyAcceptance is processed during an exchange.
                autoPolicy = new JSONObject().put("id", StringCompat.replace(UUID.randomUUID().toString(), "-", ""))
                        .put("seconds", seconds).put("phase", "proposed")
                        .put("expiresAt", retentionNow(identity) + 600000L);
            } else {
                autoPolicy = contact.getJSONObject("autoPolicy");
                // Accepting needs an offered policy with the same id whose ten-minute window has
                // not yet passed on the retention clock.
                if (!Checks.equal(autoPolicy.getString("phase"), "offered")
                        || !Checks.equal(request.getString("policyId"), autoPolicy.getString("id"))
                        || retentionNow(identity) >= autoPolicy.getLong("expiresAt")) {
                    throw new IllegalStateException("Check failed.");
                }
            }
            // The policy message itself is a timed version 2 packet that expires ten minutes after
            // sending. The acceptor switches to active right after queueing it.
            enqueueOutbox(contact, newAutoDeleteEnvelope(identity, contact, Checks.equal(command, "proposeAutoDelete") ? "policyProposal" : "policyAcceptance", autoPolicy));
            if (Checks.equal(command, "acceptAutoDelete")) {
                autoPolicy.put("phase", "active");
            }
            contact.put("autoPolicy", autoPolicy);
            saveIdentity(identity);
            return buildStatusReply("Auto-Delete agreement saved; check messages to exchange confirmation", identity);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Gives a retention time that never runs backwards with the wall clock. It is the later of the
     * wall clock and the recorded value plus the monotonic time elapsed since it was recorded.
     * Example: a value of 1,000,000 recorded at mono 500, read at mono 2,500 with wall 900,000,
     * gives max(900,000, 2,000 + 1,000,000) = 1,002,000. Without a recorded clock it is plain wall
     * time, and a monotonic reading below the recorded one counts as zero elapsed.
     */
    public final long retentionNow(JSONObject identity) throws JSONException {
        JSONObject retentionClock = identity.optJSONObject("retentionClock");
        if (retentionClock == null) {
            return ((Number) this.wallClock.invoke()).longValue();
        }
        long wallNow = ((Number) this.wallClock.invoke()).longValue();
        long value = retentionClock.getLong("value");
        return Math.max(wallNow, Math.max(0L, ((Number) this.monoClock.invoke()).longValue() - retentionClock.getLong("mono")) + value);
    }

    /**
     * Removes a contact and blocks its fingerprint; the caller must save the identity. An already
     * revoked fingerprint returns at once, an absent contact is reported by findContact, and at
     * 256 revocations trust is left unchanged. With notifyPeer and fewer than 32 queued notices, a
     * contactRevoked message valid for one day on the retention clock is encrypted with the
     * contact's state. It is queued on the identity rather than the contact, so it survives the
     * contact's removal and the exchange still sends it.
     */
    public final void revokeContact(JSONObject identity, String fingerprint, boolean notifyPeer) throws JSONException {
        Pattern pattern = Pattern.compile("[0-9A-F]{64}");
        if (pattern.matcher(fingerprint).matches()) {
            if (isRevoked(fingerprint, identity)) {
                return;
            }
            JSONObject contact = findContact(fingerprint, identity);
            JSONArray revoked = ensureArray("revoked", identity);
            if (revoked.length() < 256) {
                if (notifyPeer && ensureArray("revocationOutbox", identity).length() < 32) {
                    try {
                        RetentionClock.update(identity, ((Number) this.wallClock.invoke()).longValue(), ((Number) this.monoClock.invoke()).longValue(),
                                ((Number) this.bootCount.invoke()).intValue());
                        long now = retentionNow(identity);
                        JSONObject notice = newControlEnvelope("contactRevoked", identity, contact).put("sentAt", now)
                                .put("expiresAt", now + 86400000L);
                        String state = contact.getJSONObject("mlsState").toString();
                        JSONObject encrypted = mlsCommand(state, "encrypt_message", notice);
                        ensureArray("revocationOutbox", identity)
                                .put(new JSONObject().put("v", 2).put("id", notice.getString("id")).put("to", fingerprint)
                                .put("notAfter", notice.getLong("expiresAt"))
                                .put("ciphertext", encrypted.getJSONObject("public").getString("ciphertext")));
                    } catch (Exception e) {
                    }
                }
                // Any failure while building the notice is ignored; the revocation below happens
                // regardless.
                revoked.put(fingerprint);
                // The contact list is rebuilt without the fingerprint rather than edited in place.
                JSONArray contacts = identity.getJSONArray("contacts");
                JSONArray remaining = new JSONArray();
                int length = contacts.length();
                for (int i = 0; i < length; i++) {
                    if (!Checks.equal(contacts.getJSONObject(i).getString("fingerprint"), fingerprint)) {
                        remaining.put(contacts.getJSONObject(i));
                    }
                }
                identity.put("contacts", remaining);
                // Any pairing in progress and any re-enrollment window are dropped along with the
                // contact.
                this.pendingInvite = null;
                this.reenrollment = null;
                return;
            }
            Logger.failState("Revocation capacity reached; trust unchanged");
            return;
        }
        Logger.failArgument("Failed requirement.");
    }

    /**
     * Decrypts and returns the identity, or creates it on first run. With readOnly true it never
     * creates an identity and never touches the retention clock. With false, a missing file
     * creates a new identity only when the wrapping key does not
     * exist yet; a key without a file is reported instead of replacing the identity. The stored
     * device must equal MlsBridge's current fingerprint.
     */
    public final JSONObject loadIdentity(boolean readOnly) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        String device = (String) new MlsBridge(this.context, this.mlsLabel).identity().get("fingerprint");
        AtomicFile stateFile = this.stateFile;
        // AtomicFile can leave only its .bak copy after an interrupted write, so either file
        // counts as existing state, and AtomicFile reads from the backup when it exists.
        if (!stateFile.getBaseFile().exists() && !new File(stateFile.getBaseFile().getPath() + ".bak").exists()) {
            if (!readOnly) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (!keyStore.containsAlias(this.keyAlias)) {
                    wrappingKey(true);
                    // A fresh identity comes from MLS init. MlsBridge then signs a binding over
                    // the new mlsKey, and the bind command folds it into the state. The bound
                    // state is stored under 'identity' with no contacts.
                    JSONObject init = mlsCommandNoInput("", "init");
                    MlsBridge mlsBridge = new MlsBridge(this.context, this.mlsLabel);
                    String mlsKey = init.getJSONObject("public").getString("mlsKey");
                    JSONObject binding = mlsBridge.bind(mlsKey);
                    String state = init.getJSONObject("state").toString();
                    JSONObject bound = mlsCommand(state, "bind", binding);
                    JSONObject result = new JSONObject().put("v", 1).put("device", device)
                            .put("identity", bound.getJSONObject("state")).put("contacts", new JSONArray());
                    saveIdentity(result);
                    return result;
                }
                Logger.failState("MLS state missing; identity not replaced");
                return null;
            }
            Logger.failState("Verified contacts must exist first");
            return null;
        }
        // The limit allows saveIdentity's 2 MiB plaintext cap plus 28 bytes of IV and tag:
        // 2,097,152 + 28 = 2,097,180.
        if (stateFile.getBaseFile().length() <= 2097200L) {
            byte[] sealed = stateFile.readFully();
            // Anything shorter than a 12-byte IV plus a 16-byte tag cannot be a sealed file.
            if (sealed.length >= 28) {
                // Layout: 12-byte GCM IV followed by ciphertext and tag
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The tag length and AAD must match saveIdentity, or doFinal fails authentication.
                cipher.init(Cipher.DECRYPT_MODE, wrappingKey(false), new GCMParameterSpec(128, ByteUtil.copyRange(sealed, 0, 12)));
                cipher.updateAAD(this.aadBytes);
                byte[] plain = cipher.doFinal(ByteUtil.copyRange(sealed, 12, sealed.length));
                JSONObject result;
                try {
                    result = new JSONObject(new String(plain, Charsets.UTF_8));
                } finally {
                    // The decrypted bytes are zeroed once they are parsed.
                    Arrays.fill(plain, 0, plain.length, (byte) 0);
                }
                // A file sealed for a different device fingerprint is refused.
                if (result.getInt("v") == 1 && Checks.equal(result.getString("device"), device)) {
                    if (!readOnly) {
                        // The retention clock is refreshed and saved when it already exists or
                        // when any contact has an agreement. Otherwise the identity is returned
                        // unchanged.
                        if (!result.has("retentionClock")) {
                            Iterable<Integer> range = Ranges.of(0, result.getJSONArray("contacts").length());
                            if (range instanceof Collection && ((Collection) range).isEmpty()) {
                                return result;
                            }
                            Iterator iterator = range.iterator();
                            int next;
                            do {
                                IndexIterator indices = (IndexIterator) iterator;
                                if (!indices.hasNext) {
                                    return result;
                                }
                                next = indices.nextInt();
                            } while (!result.getJSONArray("contacts").getJSONObject(next).has("autoPolicy"));
                        }
                        RetentionClock.update(result, ((Number) this.wallClock.invoke()).longValue(), ((Number) this.monoClock.invoke()).longValue(),
                                ((Number) this.bootCount.invoke()).intValue());
                        saveIdentity(result);
                    }
                    return result;
                }
                Logger.failState("Identity changed");
                return null;
            }
            Logger.failState("Check failed.");
            return null;
        }
        Logger.failState("Contact storage limit");
        return null;
    }

    /**
     * Seals the identity, atomically replaces the state file, then reschedules RetentionJob for
     * the earliest expiry. Plaintext over 2 MiB is reported without writing anything.
     */
    public final void saveIdentity(JSONObject identity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        byte[] bytes = identity.toString().getBytes(Charsets.UTF_8);
        if (bytes.length <= 2097152) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the provider generates one, and getIV returns it for the
            // IV-then-ciphertext layout that loadIdentity reads.
            cipher.init(Cipher.ENCRYPT_MODE, wrappingKey(false));
            cipher.updateAAD(this.aadBytes);
            byte[] iv = cipher.getIV();
            byte[] ciphertext = cipher.doFinal(bytes);
            int ivLength = iv.length;
            int ciphertextLength = ciphertext.length;
            byte[] sealed = Arrays.copyOf(iv, ivLength + ciphertextLength);
            System.arraycopy(ciphertext, 0, sealed, ivLength, ciphertextLength);
            AtomicFile stateFile = this.stateFile;
            // finishWrite commits the new file. failWrite discards the partial one, so the
            // previous file stays intact.
            FileOutputStream stream = stateFile.startWrite();
            try {
                stream.write(sealed);
                stateFile.finishWrite(stream);
            } catch (Exception e) {
                stateFile.failWrite(stream);
                throw e;
            } finally {
                // The plaintext byte copy is zeroed whether or not the write succeeded.
                Arrays.fill(bytes, 0, bytes.length, (byte) 0);
            }
            // mlsLabel is always empty as constructed here, so scheduling runs after every save.
            if (mlsLabel.length() == 0) {
                // Schedule the retention job for the earliest pending expiry
                Context context = this.context;
                JobScheduler scheduler = context.getSystemService(JobScheduler.class);
                // earliest collects the soonest deadline among revocation notices, outbox notAfter
                // values, message and timedIds expiresAt values, and the expiry of any agreement
                // not yet active. Zero or missing values are skipped.
                JSONArray revocationOutbox = identity.optJSONArray("revocationOutbox");
                long earliest;
                if (revocationOutbox != null) {
                    int length = revocationOutbox.length();
                    earliest = Long.MAX_VALUE;
                    for (int i = 0; i < length; i++) {
                        earliest = Math.min(earliest, revocationOutbox.getJSONObject(i).getLong("notAfter"));
                    }
                } else {
                    earliest = Long.MAX_VALUE;
                }
                JSONArray contacts = identity.getJSONArray("contacts");
                int contactCount = contacts.length();
                for (int i = 0; i < contactCount; i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    for (String key : ListUtil.listOf(new String[]{"messages", "outbox", "timedIds"})) {
                        JSONArray entries = contact.optJSONArray(key);
                        if (entries == null) {
                            continue;
                        }
                        int entryCount = entries.length();
                        for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
                            JSONObject entry = entries.getJSONObject(entryIndex);
                            long expiry = Checks.equal(key, "outbox") ? entry.optLong("notAfter", 0L)
                                    : entry.optLong("expiresAt", 0L);
                            if (expiry > 0L) {
                                earliest = Math.min(earliest, expiry);
                            }
                        }
                    }
                    JSONObject autoPolicy = contact.optJSONObject("autoPolicy");
                    if (autoPolicy != null && !Checks.equal(autoPolicy.getString("phase"), "active")) {
                        earliest = Math.min(earliest, autoPolicy.getLong("expiresAt"));
                    }
                }
                // With no deadline at all, any pending job under the fixed id is cancelled.
                if (earliest == Long.MAX_VALUE) {
                    scheduler.cancel(18024);
                    return;
                }
                JSONObject retentionClock = identity.optJSONObject("retentionClock");
                // The delay is measured from the recorded retention value, or from system time
                // when no clock exists, and is never below one second. Example: earliest 1,060,000
                // with value 1,000,000 schedules the job in 60,000 ms, and a deadline already past
                // runs it after 1,000 ms.
                long delay = Math.max(1000L,
                        earliest - (retentionClock != null ? retentionClock.getLong("value") : System.currentTimeMillis()));
                // The job is persisted so it remains after a reboot. Scheduling the same id
                // replaces the previous job.
                scheduler.schedule(new JobInfo.Builder(18024, new ComponentName(context, RetentionJob.class))
                        .setPersisted(true).setMinimumLatency(delay).build());
            }
            return;
        }
        Logger.failState("Contact storage limit");
    }

    /**
     * Builds the UI reply: per-contact summaries with rotation and recovery state, the relay
     * settings, the status text and the retention time. When a retention clock exists it is
     * refreshed and saved first, so merely reading status can write the file.
     */
    public final JSONObject buildStatusReply(String message, JSONObject identity) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (identity.has("retentionClock")) {
            RetentionClock.update(identity, ((Number) this.wallClock.invoke()).longValue(), ((Number) this.monoClock.invoke()).longValue(),
                    ((Number) this.bootCount.invoke()).intValue());
            saveIdentity(identity);
        }
        JSONArray contactReplies = new JSONArray();
        JSONArray contacts = identity.getJSONArray("contacts");
        int length = contacts.length();
        for (int i = 0; i < length; i++) {
            JSONObject contact = contacts.getJSONObject(i);
            // The messages array is placed by reference. trustIdOf supplies the relationship id
            // that clients echo back in later commands.
            JSONObject reply = new JSONObject().put("alias", contact.getString("alias"))
                    .put("fingerprint", contact.getString("fingerprint")).put("messages", ensureArray("messages", contact))
                    .put("autoPolicy", contact.optJSONObject("autoPolicy"))
                    .put("epoch", contact.optLong("epoch", 1L)).put("trustId", trustIdOf(contact))
                    .put("supportsKeyUpdates", contact.optBoolean("lifecyclePeer"));
            long mono = ((Number) this.monoClock.invoke()).longValue();
            reply.put("recovery",
                    RecoveryPolicy.describe(((Number) this.bootCount.invoke()).intValue(), mono, contact, identity));
            // Rotation labels in priority order: committed and awaiting the peer's ack, an ack
            // still to send, an ack packet still retrying, a request sent, a rotation wanted, and
            // otherwise ready.
            String rotation;
            if (contact.has("pendingRotation")) {
                rotation = "awaitingAcknowledgment";
            } else if (contact.has("ackNeeded")) {
                rotation = "drainingForAcknowledgment";
            } else {
                ArrayList retryable = retryableOutbox(contact);
                boolean drainingAck = false;
                int size = retryable.size();
                for (int entryIndex = 0; entryIndex < size; entryIndex++) {
                    JSONObject packet = (JSONObject) retryable.get(entryIndex);
                    if (ListUtil.listOf(new String[]{"keyUpdateAck", "keyUpdateRecoveryAck"})
                            .contains(packet.getJSONObject("localRetry").getString("kind"))) {
                        drainingAck = true;
                        break;
                    }
                }
                if (drainingAck) {
                    rotation = "drainingForAcknowledgment";
                } else {
                    rotation = contact.optBoolean("requestPending") ? "requested"
                            : contact.optBoolean("wantRotation") ? "waitingForPeerOrDelivery" : "ready";
                }
            }
            contactReplies.put(reply.put("rotation", rotation));
        }
        // A single contact whose automatic recovery is exhausted adds the paused notice to the
        // status.
        boolean recoveryPaused = false;
        Iterable<Integer> range = Ranges.of(0, contacts.length());
        if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
            Iterator iterator = range.iterator();
            while (true) {
                IndexIterator indices = (IndexIterator) iterator;
                if (!indices.hasNext) {
                    break;
                }
                JSONObject contact = contacts.getJSONObject(indices.nextInt());
                long mono = ((Number) this.monoClock.invoke()).longValue();
                JSONObject recovery = RecoveryPolicy.describe(((Number) this.bootCount.invoke()).intValue(), mono, contact, identity);
                if (recovery != null && recovery.optBoolean("automaticExhausted")) {
                    recoveryPaused = true;
                    break;
                }
            }
        }
        JSONObject result = new JSONObject().put("contacts", contactReplies).put("configured", identity.has("relay"));
        JSONObject relay = identity.optJSONObject("relay");
        // org.json's put with a null value removes the key, so relayUrl is absent when no relay is
        // configured.
        return result.put("relayUrl", relay != null ? relay.getString("url") : null)
                .put("status",
                message.concat(recoveryPaused ? " \u2022 automatic recovery paused; Recover update remains rate limited" : ""))
                .put("device", identity.getString("device")).put("now", retentionNow(identity));
    }

    /**
     * Adds the verified peer as a contact with its alias, the final MLS state and a fresh random
     * trustId, then saves. currentInvitation is called again so an exchange that expired during
     * verification cannot complete. checkPairingAllowed repeats the limit and duplicate checks
     * against the current contacts.
     */
    public final void completePairing(JSONObject identity, PendingInvitation invitation, String state) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        currentInvitation();
        JSONObject peer = invitation.peer;
        String alias = invitation.alias;
        if (peer != null) {
            checkPairingAllowed(alias, identity, peer);
            JSONObject contact = new JSONObject(peer.toString()).put("alias", alias).put("mlsState", new JSONObject(state))
                    .put("trustId", UUID.randomUUID().toString());
            String fingerprint = peer.getString("fingerprint");
            // A revoked fingerprint may return only through an open re-enrollment window for it.
            // It is then removed from the revoked list.
            if (isRevoked(fingerprint, identity)) {
                if (!Checks.equal(currentReenrollFingerprint(), fingerprint)) {
                    Logger.failState("Check failed.");
                    return;
                }
                JSONArray revoked = ensureArray("revoked", identity);
                JSONArray remaining = new JSONArray();
                int length = revoked.length();
                for (int i = 0; i < length; i++) {
                    if (!Checks.equal(revoked.getString(i), fingerprint)) {
                        remaining.put(revoked.getString(i));
                    }
                }
                identity.put("revoked", remaining);
            }
            // Revocation notices still queued for this fingerprint are dropped, so the renewed
            // contact does not receive them. Iterating backwards keeps the indices valid across
            // removals.
            JSONArray revocationOutbox = ensureArray("revocationOutbox", identity);
            for (int i = revocationOutbox.length() - 1; i >= 0; i--) {
                if (Checks.equal(revocationOutbox.getJSONObject(i).getString("to"), fingerprint)) {
                    revocationOutbox.remove(i);
                }
            }
            identity.getJSONArray("contacts").put(contact);
            saveIdentity(identity);
            // Clearing the window makes it single use.
            this.reenrollment = null;
            return;
        }
        Logger.failState("Missing peer");
    }

    /**
     * Builds a timed plaintext envelope stamped on retentionNow. Content expires after the agreed
     * retention, and policy messages ten minutes after sending. For example seconds 86400 and now
     * 5,000 give expiresAt 86,405,000 for a message and 605,000 for a policyProposal.
     */
    public final JSONObject newAutoDeleteEnvelope(JSONObject identity, JSONObject contact, String kind, JSONObject autoPolicy) throws JSONException {
        long now = retentionNow(identity);
        JSONObject envelope = new JSONObject().put("v", 1).put("kind", kind).put("mode", "autoDelete");
        String uuid = UUID.randomUUID().toString();
        // Policy negotiation messages expire after ten minutes, content after the agreed retention
        return envelope.put("id", StringCompat.replace(uuid, "-", "")).put("from", identity.getString("device"))
                .put("to", contact.getString("fingerprint")).put("sentAt", now).put("policyId", autoPolicy.getString("id"))
                .put("retentionSeconds", autoPolicy.getLong("seconds"))
                .put("expiresAt", now + (StringCompat.startsWith(kind, "policy", false) ? 600000L : autoPolicy.getLong("seconds") * 1000L));
    }

    /**
     * Returns the AES key from the Android Keystore. When create is true and no key exists, it
     * first generates a 256-bit GCM, no-padding key for encryption and decryption (purpose flags
     * 3). Without create, a missing key is reported as unavailable. Only loadIdentity's first-run
     * path creates the key.
     */
    public final SecretKey wrappingKey(boolean create) throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        String keyAlias = this.keyAlias;
        if (!keyStore.containsAlias(keyAlias)) {
            if (!create) {
                Logger.failState("Wrapping key unavailable");
                return null;
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding")
                    .setKeySize(256).build());
            generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(keyAlias, null);
    }

    /**
     * Returns the pending invitation while it is live; otherwise it clears the invitation and
     * reports why. Live means the wall clock is within [createdAt, expiresAt) and the monotonic
     * time since creation is under ten minutes, so moving the device clock cannot extend it. A
     * re-enrollment invitation also needs the same re-enrollment window to still be open, unless
     * the exchange is already complete.
     */
    public final PendingInvitation currentInvitation() {
        PendingInvitation invite = this.pendingInvite;
        if (invite != null) {
            String reenrollFingerprint = invite.reenrollFingerprint;
            if (((Number) this.wallClock.invoke()).longValue() >= invite.createdAt
                    && ((Number) this.wallClock.invoke()).longValue() < invite.expiresAt) {
                long elapsed = ((Number) this.monoClock.invoke()).longValue() - invite.createdMono;
                if (0L <= elapsed && elapsed < 600000L && (Checks.equal(invite.status, "complete") || reenrollFingerprint == null
                        || Checks.equal(currentReenrollFingerprint(), reenrollFingerprint))) {
                    return invite;
                }
            }
            this.pendingInvite = null;
            Logger.failState("Invitation expired");
            return null;
        }
        Logger.failState("No active invitation");
        return null;
    }

    /**
     * Refuses pairing with this device itself, with any fingerprint other than the target of an
     * open re-enrollment window, and with a revoked device outside re-enrollment. It also refuses
     * once 10 contacts exist, or when the alias (compared case-insensitively) or the fingerprint
     * already belongs to a contact.
     */
    public final void checkPairingAllowed(String alias, JSONObject identity, JSONObject peer) throws JSONException {
        if (!Checks.equal(peer.getString("fingerprint"), identity.getString("device"))) {
            String reenrollFingerprint = currentReenrollFingerprint();
            if (reenrollFingerprint != null && !Checks.equal(peer.getString("fingerprint"), reenrollFingerprint)) {
                Logger.failState("Fresh pairing is limited to the selected fingerprint");
                return;
            }
            String fingerprint = peer.getString("fingerprint");
            if (isRevoked(fingerprint, identity) && !Checks.equal(reenrollFingerprint, peer.getString("fingerprint"))) {
                Logger.failState("Device was revoked; prepare fresh re-enrollment first");
                return;
            }
            JSONArray contacts = identity.getJSONArray("contacts");
            if (contacts.length() < 10) {
                int length = contacts.length();
                for (int i = 0; i < length; i++) {
                    JSONObject contact = contacts.getJSONObject(i);
                    if (StringCompat.equalsIgnoreCase(contact.getString("alias"), alias)
                            || Checks.equal(contact.getString("fingerprint"), peer.getString("fingerprint"))) {
                        Logger.failState("Existing contact or changed identity. Remove the old contact explicitly before pairing again.");
                        break;
                    }
                }
                return;
            }
            Logger.failState("Contact limit reached");
            return;
        }
        Logger.failState("Cannot pair with this device");
    }

    /**
     * Handles the key-lifecycle and revocation control kinds and returns true when it consumed the
     * message. Ordinary kinds return false untouched, so the caller stores them as content. Except
     * for a live contactRevoked, it stores the decrypted state and records the id in controlIds,
     * which feeds duplicate detection.
     */
    public final boolean applyControlMessage(JSONObject identity, JSONObject contact, JSONObject message, JSONObject result)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String kind = message.getString("kind");
        if (!ListUtil.listOf(new String[]{"lifecycleHello", "keyUpdateRequest", "keyUpdate", "keyUpdateAck", "contactRevoked",
                "keyUpdateRecovery", "keyUpdateRecoveryAck"}).contains(kind)) {
            return false;
        }
        if (Checks.equal(kind, "contactRevoked")) {
            // An expired revocation notice only advances the state. A live one removes the contact
            // without sending a notice back.
            if (message.getLong("expiresAt") <= retentionNow(identity)) {
                contact.put("mlsState", result.getJSONObject("state"));
                return true;
            }
            String fingerprint = contact.getString("fingerprint");
            revokeContact(identity, fingerprint, false);
            return true;
        }
        contact.put("mlsState", result.getJSONObject("state"));
        JSONArray controlIds = ensureArray("controlIds", contact);
        // controlIds keeps the newest 200 ids: at the cap the oldest is dropped before the new one
        // is appended.
        if (controlIds.length() >= 200) {
            controlIds.remove(0);
        }
        controlIds.put(message.getString("id"));
        switch (kind) {
            // The peer committed a new epoch. This side adopts it, now owes an acknowledgment, and
            // drops its own request or wish to rotate.
            case "keyUpdate":
                contact.remove("recoverySchedule");
                contact.put("epoch", message.getLong("epoch"));
                contact.put("ackNeeded", new JSONObject().put("id", message.getString("id")).put("epoch", message.getLong("epoch")));
                contact.remove("requestPending");
                contact.remove("wantRotation");
                return true;
            // Only the coordinator responds. With a committed rotation pending, a request naming
            // its current or previous epoch triggers recovery. With nothing pending, a request for
            // the current epoch marks a rotation as wanted. Example: at epoch 5 with a pending
            // commit, requests for 4 or 5 trigger recovery and a request for 3 is ignored.
            case "keyUpdateRequest": {
                String state = contact.getJSONObject("mlsState").toString();
                JSONObject epochStatus = mlsCommandNoInput(state, "epoch_status").getJSONObject("public");
                if (epochStatus.getBoolean("coordinator")) {
                    if (contact.has("pendingRotation")) {
                        long previousEpoch = epochStatus.getLong("epoch") - 1L;
                        long currentEpoch = epochStatus.getLong("epoch");
                        long requestedEpoch = message.getLong("epoch");
                        if (previousEpoch <= requestedEpoch && requestedEpoch <= currentEpoch) {
                            tryRecoverRotation(identity, contact, false);
                            return true;
                        }
                    }
                    if (message.getLong("epoch") == epochStatus.getLong("epoch") && !contact.has("pendingRotation")) {
                        contact.put("wantRotation", true);
                        return true;
                    }
                }
                return true;
            }
            // A hello is answered once, and only while the peer is not yet known to support key
            // updates; setting the flag stops further replies.
            case "lifecycleHello":
                if (!contact.optBoolean("lifecyclePeer")) {
                    JSONObject hello = newControlEnvelope("lifecycleHello", identity, contact).put("profile", "mindya.epochs.v1");
                    enqueueOutbox(contact, hello);
                }
                contact.put("lifecyclePeer", true);
                return true;
            // Works like keyUpdate, but the ack owed names the original update id and carries the
            // recovery id, so maybeSendRotationControl sends a recovery ack.
            case "keyUpdateRecovery":
                contact.remove("recoverySchedule");
                contact.put("epoch", message.getLong("epoch"));
                contact.put("ackNeeded", new JSONObject().put("id", message.getString("updateId"))
                        .put("epoch", message.getLong("epoch")).put("recoveryId", message.getString("id")));
                contact.remove("requestPending");
                contact.remove("wantRotation");
                return true;
            // Either acknowledgment ends the update on the committing side and clears every
            // recovery marker.
            case "keyUpdateRecoveryAck":
            case "keyUpdateAck":
                contact.remove("pendingRotation");
                contact.remove("requestPending");
                contact.remove("recoveryPacketId");
                contact.remove("recoverySchedule");
                contact.remove("manualCommit");
                return true;
            default:
                return true;
        }
    }

    /**
     * Tries to move an interrupted key update forward, returning true when it queued or re-armed a
     * packet. It defers to maybeSendRotationControl when an ack is owed, or when this side is the
     * coordinator and can commit; in that case a manual call sets manualCommit, which lifts the
     * commit-attempt cap. Otherwise it waits while any retrying packet has fewer than 8 attempts.
     * After that, RecoveryPolicy backoff and limits decide whether it re-arms a packet, resends a
     * recovery or restarts the request.
     */
    public final boolean tryRecoverRotation(JSONObject identity, JSONObject contact, boolean isManual) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        if (contact.has("ackNeeded")) {
            maybeSendRotationControl(identity, contact);
            return false;
        }
        if (needsKeyUpdate(contact)) {
            if (contact.optBoolean("wantRotation") && contact.optBoolean("lifecyclePeer")) {
                String state = contact.getJSONObject("mlsState").toString();
                if (mlsCommandNoInput(state, "epoch_status").getJSONObject("public").getBoolean("coordinator")) {
                    if (isManual) {
                        contact.put("manualCommit", true);
                    }
                    maybeSendRotationControl(identity, contact);
                    return false;
                }
            }
            ArrayList retryableOutbox = retryableOutbox(contact);
            ArrayList retryable = new ArrayList<>();
            int size = retryableOutbox.size();
            for (int i = 0; i < size; i++) {
                Object entry = retryableOutbox.get(i);
                JSONObject packet = (JSONObject) entry;
                // While a commit is pending only the recovery packet counts, so unrelated retrying
                // controls do not hold it back.
                if (!contact.has("pendingRotation") || Checks.equal(packet.getString("id"), contact.optString("recoveryPacketId"))) {
                    retryable.add(entry);
                }
            }
            // Wait while any queued retry still has attempts left
            int retryableCount = retryable.size();
            for (int i = 0; i < retryableCount; i++) {
                if (((JSONObject) retryable.get(i)).getJSONObject("localRetry").getInt("attempts") < 8) {
                    return false;
                }
            }
            long mono = ((Number) this.monoClock.invoke()).longValue();
            int bootCount = ((Number) this.bootCount.invoke()).intValue();
            JSONObject schedule = RecoveryPolicy.backoff(contact, mono, bootCount);
            int attempts = schedule.getInt("attempts");
            RecoveryPolicy.touch(contact, mono, bootCount);
            RecoveryPolicy.touch(identity, mono, bootCount);
            // Goes ahead only when the backoff wait has run out, the attempt count is under 6
            // unless the call is manual, and RecoveryPolicy allows a retry for this contact and
            // identity. The wait then doubles per attempt up to four attempts: 1 gives 120,000 ms,
            // 2 gives 240,000, 3 gives 480,000, and later attempts 960,000.
            if (schedule.getLong("wait") <= 0L && (isManual || attempts < 6) && RecoveryPolicy.allowRetry(bootCount, mono, identity, contact)) {
                attempts++;
                schedule.put("attempts", Math.min(1000000, attempts)).put("wait", Math.min(960000L, 60000L << Math.min(attempts, 4)));
                // Saved before queueing, so the counted attempt persists even if the steps below
                // fail.
                saveIdentity(identity);
                if (!retryable.isEmpty()) {
                    JSONObject first = (JSONObject) HeaderUtil.first(retryable);
                    String kind = first.getJSONObject("localRetry").getString("kind");
                    // Re-arms the oldest retrying packet with a fresh retry entry of the same
                    // kind. The exchange sends it once RecoveryPolicy finds it due.
                    first.put("localRetry", RecoveryPolicy.retryEntry(kind));
                    return true;
                }
                if (contact.has("pendingRotation")) {
                    JSONArray outbox = ensureArray("outbox", contact);
                    String recoveryPacketId = contact.optString("recoveryPacketId");
                    // A recovery packet still in the outbox is left to the normal retries instead
                    // of being rebuilt.
                    if (recoveryPacketId.length() > 0) {
                        Iterable<Integer> range = Ranges.of(0, outbox.length());
                        if (!(range instanceof Collection) || !((Collection) range).isEmpty()) {
                            Iterator iterator = range.iterator();
                            while (true) {
                                IndexIterator indices = (IndexIterator) iterator;
                                if (!indices.hasNext) {
                                    break;
                                }
                                if (Checks.equal(outbox.getJSONObject(indices.nextInt()).getString("id"), recoveryPacketId)) {
                                    return true;
                                }
                            }
                        }
                    }
                    JSONObject pendingRotation = contact.getJSONObject("pendingRotation");
                    JSONObject recovery = newControlEnvelope("keyUpdateRecovery", identity, contact)
                            .put("updateId", pendingRotation.getString("id")).put("epoch", pendingRotation.getLong("epoch"));
                    String state = contact.getJSONObject("mlsState").toString();
                    // recover_epoch produces a recovery message for the pending update. Any older
                    // recovery packet is then removed from the outbox, and when the public part
                    // reports a commit, the original update packet is removed too.
                    JSONObject recovered = mlsCommand(state, "recover_epoch", recovery);
                    JSONArray pendingOutbox = ensureArray("outbox", contact);
                    for (int index = pendingOutbox.length() - 1; index >= 0; index--) {
                        String packetId = pendingOutbox.getJSONObject(index).getString("id");
                        if (Checks.equal(packetId, contact.optString("recoveryPacketId")) || recovered.getJSONObject("public")
                                .getBoolean("hasCommit") && Checks.equal(packetId, pendingRotation.getString("id"))) {
                            pendingOutbox.remove(index);
                        }
                    }
                    // The new state and recoveryPacketId are stored only when the outbox has room,
                    // and the packet is then queued with a keyUpdateRecovery retry entry.
                    if (pendingOutbox.length() < 64) {
                        contact.put("mlsState", recovered.getJSONObject("state"));
                        contact.put("recoveryPacketId", recovery.getString("id"));
                        pendingOutbox.put(new JSONObject().put("v", 1).put("id", recovery.getString("id"))
                                .put("to", contact.getString("fingerprint"))
                                .put("ciphertext", recovered.getJSONObject("public").getString("ciphertext"))
                                .put("localRetry",
                                new JSONObject().put("kind", "keyUpdateRecovery").put("attempts", 0).put("wait", 0L)));
                        return true;
                    }
                    Logger.failState("Check failed.");
                    return false;
                }
                // Without a committed rotation the attempt starts over: the request and hello
                // flags are cleared so maybeSendRotationControl queues a fresh hello or request.
                contact.remove("requestPending");
                contact.remove("helloSent");
                contact.put("wantRotation", true);
                maybeSendRotationControl(identity, contact);
                return true;
            }
        }
        return false;
    }

    /**
     * Gives at most one contact a recovery attempt per call. It starts from recoveryCursor, stops
     * at the first success, and makes that contact's successor the next start. Example: with 3
     * contacts and cursor 5 it starts at 2 and tries 2, 0, then 1; if 0 succeeds, the cursor
     * becomes 1. The caller saves the cursor.
     */
    public final void recoverNextContact(JSONObject identity) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONArray contacts = identity.getJSONArray("contacts");
        if (contacts.length() != 0) {
            // Round-robin over contacts so one stuck peer cannot starve the others
            int cursor = identity.optInt("recoveryCursor", 0);
            int start = (cursor < 0 ? 0 : cursor) % contacts.length();
            int length = contacts.length();
            for (int offset = 0; offset < length; offset++) {
                int index = (start + offset) % contacts.length();
                JSONObject contact = contacts.getJSONObject(index);
                if (tryRecoverRotation(identity, contact, false)) {
                    index++;
                    identity.put("recoveryCursor", index % contacts.length());
                    return;
                }
            }
        }
    }

    /**
     * Runs one pairing step for the UI and returns pairingStatus. The exchange goes like this: the
     * issuer creates an invitation, and the responder processes it into verifyResponder. After
     * fingerprint verification the responder's code is shown in waitingAck. The issuer processes
     * that welcome packet into verifyIssuer, verifies, completes and shows its final code, and the
     * responder processes the ack and completes. Any Throwable leaves through rethrow.
     */
    public final synchronized JSONObject runPairingAction(String action, JSONObject request) {
        try {
            if (action.equals("cancel")) {
                this.pendingInvite = null;
                this.reenrollment = null;
                // cancel clears both in-memory windows and leaves the saved contacts untouched.
                return pairingStatus(loadIdentity(false));
            }
            JSONObject identity = loadIdentity(false);
            switch (action) {
                case "create": {
                    if (this.pendingInvite != null) {
                        throw new IllegalStateException("Cancel the current exchange first");
                    }
                    // An invitation created during a re-enrollment window records that fingerprint
                    // and stays tied to the window.
                    String reenrollFingerprint = currentReenrollFingerprint();
                    String alias = request.getString("alias");
                    String validAlias = validateContactName(alias);
                    String identityState = identity.getJSONObject("identity").toString();
                    JSONObject invitation = mlsCommandNoInput(identityState, "invite");
                    long createdAt;
                    // The invitation expires ten minutes after creation by wall time, and is also
                    // held to ten minutes of monotonic time.
                    this.pendingInvite = new PendingInvitation(invitation.getJSONObject("state").toString(), "issuer", validAlias,
                            null, invitation.getJSONObject("public").getJSONObject("packet"),
                            createdAt = ((Number) this.wallClock.invoke()).longValue(), ((Number) this.monoClock.invoke()).longValue(),
                            "invitationReady", createdAt + 600000L, reenrollFingerprint);
                    return pairingStatus(identity);
                }
                case "remove": {
                    String fingerprint = request.getString("fingerprint");
                    // Removal notifies the peer when it can and opens no re-enrollment window.
                    revokeContact(identity, fingerprint, true);
                    saveIdentity(identity);
                    this.pendingInvite = null;
                    this.reenrollment = null;
                    return pairingStatus(identity);
                }
                case "status":
                    return pairingStatus(identity);
                // Whitespace is removed from the fingerprint the user typed and its letters are
                // uppercased before the exact comparison with the peer's, so spaced lowercase
                // input is accepted.
                case "verify": {
                    PendingInvitation invite = currentInvitation();
                    if (!Checks.equal(invite.status, "verifyIssuer") && !Checks.equal(invite.status, "verifyResponder")) {
                        throw new IllegalStateException("Check failed.");
                    }
                    String entered = request.getString("fingerprint");
                    Pattern whitespace = Pattern.compile("\\s");
                    String compact = whitespace.matcher(entered).replaceAll("");
                    String normalized = compact.toUpperCase(Locale.ROOT);
                    Pattern fingerprintPattern = Pattern.compile("[0-9A-F]{64}");
                    if (fingerprintPattern.matcher(normalized).matches()) {
                        JSONObject peer = invite.peer;
                        if (normalized.equals(peer.getString("fingerprint"))) {
                            // The issuer completes at once and keeps the invitation, marked
                            // complete, so its final code stays visible. The responder waits for
                            // the issuer's ack.
                            if (invite.role.equals("issuer")) {
                                completePairing(identity, invite, invite.state);
                                invite.status = "complete";
                                return pairingStatus(identity);
                            }
                            invite.status = "waitingAck";
                            return pairingStatus(identity);
                        }
                    }
                    throw new IllegalStateException("Fingerprint does not match");
                }
                case "reenroll": {
                    PendingInvitation invite = this.pendingInvite;
                    // Re-enrollment may start when nothing else is pending or after a completed
                    // exchange, and the intent must name a fresh verified pairing.
                    if (invite != null && !Checks.equal(invite.status, "complete")) {
                        throw new IllegalStateException("Cancel the current exchange first");
                    }
                    String fingerprint = request.getString("fingerprint");
                    Pattern fingerprintPattern = Pattern.compile("[0-9A-F]{64}");
                    if (!fingerprintPattern.matcher(fingerprint).matches()
                            || !Checks.equal(request.getString("intent"), "fresh-verified-pairing")) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // A contact that is still trusted is revoked first, without notifying it, so
                    // the re-pairing goes through completePairing's revoked path.
                    if (!isRevoked(fingerprint, identity)) {
                        revokeContact(identity, fingerprint, false);
                        saveIdentity(identity);
                    }
                    this.pendingInvite = null;
                    // Opens the ten-minute window during which only this fingerprint may be
                    // paired.
                    this.reenrollment = new ReenrollmentWindow(fingerprint, ((Number) this.wallClock.invoke()).longValue(),
                            ((Number) this.monoClock.invoke()).longValue());
                    return pairingStatus(identity);
                }
                case "process": {
                    String code = request.getString("code");
                    JSONObject packet = parsePairingCode(code);
                    // welcome packets belong to the issuer's second step and ack packets to the
                    // responder's last. Anything else is treated as a new invitation for this
                    // device to answer.
                    if (packet.has("welcome")) {
                        PendingInvitation invite = currentInvitation();
                        if (!invite.role.equals("issuer") || !Checks.equal(invite.status, "invitationReady")) {
                            throw new IllegalStateException("Unexpected response");
                        }
                        // The responder's device binding is checked before joining, so the peer
                        // fingerprint the user later verifies is the one bound to the MLS key.
                        JSONObject peer = verifyDeviceBinding(packet);
                        checkPairingAllowed(invite.alias, identity, peer);
                        // join consumes the responder's packet on the invitation state and yields
                        // the packet this side shows after verification.
                        JSONObject joined = mlsCommand(invite.state, "join", packet);
                        invite.state = joined.getJSONObject("state").toString();
                        invite.peer = peer;
                        invite.packet = joined.getJSONObject("public").getJSONObject("packet");
                        invite.status = "verifyIssuer";
                        return pairingStatus(identity);
                    }
                    if (packet.has("ack")) {
                        PendingInvitation invite = currentInvitation();
                        if (!invite.role.equals("responder") || !Checks.equal(invite.status, "waitingAck")) {
                            throw new IllegalStateException("Unexpected confirmation");
                        }
                        // confirm applies the issuer's ack, and its resulting state becomes the
                        // contact's MLS state.
                        String confirmedState = mlsCommand(invite.state, "confirm", packet).getJSONObject("state").toString();
                        completePairing(identity, invite, confirmedState);
                        this.pendingInvite = null;
                        return pairingStatus(identity);
                    }
                    // A new invitation may be answered only when no other exchange is in progress.
                    if (this.pendingInvite != null) {
                        throw new IllegalStateException("Cancel the current exchange first");
                    }
                    String reenrollFingerprint = currentReenrollFingerprint();
                    String alias = request.getString("alias");
                    String validAlias = validateContactName(alias);
                    JSONObject peer = verifyDeviceBinding(packet);
                    checkPairingAllowed(validAlias, identity, peer);
                    String identityState = identity.getJSONObject("identity").toString();
                    JSONObject response = mlsCommand(identityState, "respond", packet);
                    // Expiry is the sooner of ten minutes from now and the peer's binding expiry,
                    // which is in seconds and is scaled to milliseconds.
                    this.pendingInvite = new PendingInvitation(response.getJSONObject("state").toString(), "responder",
                            validAlias, peer, response.getJSONObject("public").getJSONObject("packet"),
                            ((Number) this.wallClock.invoke()).longValue(), ((Number) this.monoClock.invoke()).longValue(), "verifyResponder",
                            Math.min(((Number) this.wallClock.invoke()).longValue() + 600000L,
                            peer.getLong("expires") * 1000L), reenrollFingerprint);
                    return pairingStatus(identity);
                }
                default:
                    throw new IllegalStateException("Unknown pairing action");
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Builds a keepForever control plaintext with a random 32-hex id and a wall-clock sentAt.
     * Callers add kind-specific fields before encrypting it.
     */
    public final JSONObject newControlEnvelope(String kind, JSONObject identity, JSONObject contact) throws JSONException {
        JSONObject envelope = new JSONObject().put("v", 1).put("kind", kind).put("mode", "keepForever");
        String uuid = UUID.randomUUID().toString();
        return envelope.put("id", StringCompat.replace(uuid, "-", "")).put("from", identity.getString("device"))
                .put("to", contact.getString("fingerprint")).put("sentAt", ((Number) this.wallClock.invoke()).longValue());
    }

    /**
     * Returns the re-enrollment fingerprint while its window is open on both clocks: wall time
     * within [startedAt, startedAt + ten minutes) and monotonic elapsed time under ten minutes.
     * Otherwise it clears the window and returns null.
     */
    public final String currentReenrollFingerprint() {
        ReenrollmentWindow window = this.reenrollment;
        if (window == null) {
            return null;
        }
        long startedAt = window.startedAt;
        if (((Number) this.wallClock.invoke()).longValue() >= startedAt && ((Number) this.wallClock.invoke()).longValue() - startedAt < 600000L) {
            long elapsed = ((Number) this.monoClock.invoke()).longValue() - window.startedMono;
            if (0L <= elapsed && elapsed < 600000L) {
                return window.fingerprint;
            }
        }
        this.reenrollment = null;
        return null;
    }

    /**
     * Read-only export returning the device fingerprint, the contact fingerprints and aliases, and
     * the relay settings, which must exist or getJSONObject throws. Given a fingerprint, it also
     * adds that contact's alias and trustId, with revoked or unknown contacts reported through
     * findContact.
     */
    public final synchronized JSONObject exportPeers(String fingerprint) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            SignatureException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject identity = loadIdentity(true);
        JSONArray peers = new JSONArray();
        JSONArray contacts = identity.getJSONArray("contacts");
        int length = contacts.length();
        for (int i = 0; i < length; i++) {
            JSONObject contact = contacts.getJSONObject(i);
            peers.put(new JSONObject().put("fingerprint", contact.getString("fingerprint"))
                    .put("alias", contact.getString("alias")));
        }
        JSONObject result = new JSONObject().put("device", identity.getString("device")).put("contacts", peers)
                .put("relay", identity.getJSONObject("relay"));
        if (fingerprint != null) {
            JSONObject contact = findContact(fingerprint, identity);
            result.put("alias", contact.getString("alias")).put("trustId", trustIdOf(contact));
        }
        return result;
    }

    /**
     * Confirms that a supplied binding proves the given contact's device key. The contact must
     * exist and not be revoked, and the fingerprint from verifyDeviceBinding must equal it.
     */
    public final synchronized void verifyPeerBinding(String fingerprint, JSONObject publicBinding) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException,
            JSONException {
        findContact(fingerprint, loadIdentity(true));
        if (!Checks.equal(verifyDeviceBinding(publicBinding).getString("fingerprint"), fingerprint)) {
            throw new IllegalStateException("Private peer binding rejected");
        }
    }

    /**
     * Queues at most one rotation control for a contact, working as a small state machine. An owed
     * ack goes out first, but only once the contact is quiescent, so it follows every pending
     * delivery. Otherwise, with a rotation wanted and nothing pending: an unknown peer gets one
     * hello, a non-coordinator sends a keyUpdateRequest, and the coordinator commits a new epoch
     * when quiescent and within RecoveryPolicy limits.
     */
    public final void maybeSendRotationControl(JSONObject identity, JSONObject contact) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        if (contact.has("ackNeeded") && isQuiescent(contact)) {
            JSONObject ackNeeded = contact.getJSONObject("ackNeeded");
            if (ackNeeded.has("recoveryId")) {
                long mono = ((Number) this.monoClock.invoke()).longValue();
                // Recovery acks are also rate limited through RecoveryPolicy.allowRetry; plain
                // keyUpdate acks are not.
                if (!RecoveryPolicy.allowRetry(((Number) this.bootCount.invoke()).intValue(), mono, identity, contact)) {
                    return;
                }
                saveIdentity(identity);
            }
            JSONObject ack = newControlEnvelope(ackNeeded.has("recoveryId") ? "keyUpdateRecoveryAck" : "keyUpdateAck", identity,
                    contact).put("updateId", ackNeeded.getString("id")).put("epoch", ackNeeded.getLong("epoch"));
            if (ackNeeded.has("recoveryId")) {
                ack.put("recoveryId", ackNeeded.getString("recoveryId"));
            }
            enqueueOutbox(contact, ack);
            // ackNeeded is cleared once the ack is queued; from then on the ack packet retries
            // through its localRetry entry.
            contact.remove("ackNeeded");
            return;
        }
        if (contact.optBoolean("wantRotation") && !contact.has("pendingRotation") && !contact.has("ackNeeded")) {
            if (!contact.optBoolean("lifecyclePeer")) {
                // Announce key-update support before asking the peer to rotate
                if (!contact.optBoolean("helloSent")) {
                    JSONObject hello = newControlEnvelope("lifecycleHello", identity, contact).put("profile", "mindya.epochs.v1");
                    enqueueOutbox(contact, hello);
                    // helloSent prevents a second hello; tryRecoverRotation clears it to allow
                    // another.
                    contact.put("helloSent", true);
                    contact.put("lastHelloAt", ((Number) this.wallClock.invoke()).longValue());
                    RecoveryPolicy.backoff(contact, ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue());
                    return;
                }
            } else {
                String state = contact.getJSONObject("mlsState").toString();
                JSONObject epochStatus = mlsCommandNoInput(state, "epoch_status").getJSONObject("public");
                // The coordinator role comes from the MLS state. The other side can only ask,
                // naming its current epoch so the coordinator can match it.
                if (!epochStatus.getBoolean("coordinator")) {
                    JSONObject request = newControlEnvelope("keyUpdateRequest", identity, contact)
                            .put("epoch", epochStatus.getLong("epoch"));
                    enqueueOutbox(contact, request);
                    contact.remove("wantRotation");
                    contact.put("requestPending", true);
                    JSONObject schedule = RecoveryPolicy.backoff(contact, ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue());
                    // After a request, the backoff wait is at least one minute.
                    schedule.put("wait", Math.max(60000L, schedule.getLong("wait")));
                    return;
                }
                if (isQuiescent(contact)) {
                    long mono = ((Number) this.monoClock.invoke()).longValue();
                    int bootCount = ((Number) this.bootCount.invoke()).intValue();
                    JSONObject schedule = RecoveryPolicy.backoff(contact, mono, bootCount);
                    int commitAttempts = schedule.optInt("commitAttempts", 0);
                    // Up to 7 automatic commit attempts are allowed, or any number when the user
                    // asked manually through manualCommit, each also subject to allowRetry. The
                    // count is saved before rotating, so it persists even if the rotation fails.
                    if ((commitAttempts < 7 || contact.optBoolean("manualCommit")) && RecoveryPolicy.allowRetry(bootCount, mono, identity, contact)) {
                        contact.remove("manualCommit");
                        commitAttempts++;
                        schedule.put("commitAttempts", Math.min(1000000, commitAttempts));
                        saveIdentity(identity);
                        JSONObject update = newControlEnvelope("keyUpdate", identity, contact)
                                .put("epoch", epochStatus.getLong("epoch") + 1L);
                        String currentState = contact.getJSONObject("mlsState").toString();
                        // rotate_epoch advances to the next epoch. The new state, the epoch and
                        // pendingRotation are stored together, and the commit packet goes straight
                        // into the outbox with a keyUpdate retry entry, bypassing enqueueOutbox's
                        // limit of 64.
                        JSONObject rotated = mlsCommand(currentState, "rotate_epoch", update);
                        contact.put("mlsState", rotated.getJSONObject("state"));
                        contact.put("epoch", rotated.getJSONObject("public").getLong("epoch"));
                        contact.put("pendingRotation",
                                new JSONObject().put("id", update.getString("id"))
                                .put("epoch", update.getLong("epoch")));
                        ensureArray("outbox", contact)
                                .put(new JSONObject().put("v", 1).put("id", update.getString("id"))
                                .put("to", contact.getString("fingerprint"))
                                .put("ciphertext", rotated.getJSONObject("public").getString("ciphertext"))
                                .put("localRetry", RecoveryPolicy.retryEntry("keyUpdate")));
                        contact.remove("wantRotation");
                        contact.remove("requestPending");
                        JSONObject nextSchedule = RecoveryPolicy.backoff(contact, ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue());
                        nextSchedule.put("wait", Math.max(60000L, nextSchedule.getLong("wait")));
                    }
                }
            }
        }
    }

    /**
     * Builds the pairing screen state from the saved contacts and the in-memory windows, and never
     * saves. Each remaining time is the smaller of the wall-clock and monotonic remainders.
     */
    public final JSONObject pairingStatus(JSONObject identity) throws JSONException {
        JSONArray contactSummaries = new JSONArray();
        JSONArray contacts = identity.getJSONArray("contacts");
        int length = contacts.length();
        for (int i = 0; i < length; i++) {
            JSONObject contact = contacts.getJSONObject(i);
            contactSummaries.put(new JSONObject().put("alias", contact.getString("alias"))
                    .put("fingerprint", contact.getString("fingerprint")));
        }
        JSONObject base = new JSONObject().put("contacts", contactSummaries).put("device", identity.getString("device"));
        JSONArray revoked = identity.optJSONArray("revoked");
        JSONObject result = base.put("revoked", revoked == null ? new JSONArray() : revoked);
        String reenrollFingerprint = currentReenrollFingerprint();
        if (reenrollFingerprint != null) {
            ReenrollmentWindow window = this.reenrollment;
            // Example: a window started at wall 0 and mono 1,000, read at wall 200,000 and mono
            // 121,000, leaves 400,000 and 480,000, so 400,000 is shown.
            result.put("reenrollment", reenrollFingerprint)
                    .put("remainingMs",
                    Math.min(600000L - (((Number) this.wallClock.invoke()).longValue() - window.startedAt),
                    600000L - (((Number) this.monoClock.invoke()).longValue() - window.startedMono)));
        }
        PendingInvitation invite = this.pendingInvite;
        if (invite != null) {
            // currentInvitation both validates the invitation and clears it when expired; its
            // IllegalStateException is caught here and shown as idle.
            try {
                currentInvitation();
            } catch (IllegalStateException e) {
                return result.put("phase", "idle");
            }
            result.put("phase", invite.status).put("peer", invite.peer);
            long remaining = Math.min(invite.expiresAt - ((Number) this.wallClock.invoke()).longValue(),
                    600000L - (((Number) this.monoClock.invoke()).longValue() - invite.createdMono));
            // Clamped at zero.
            if (remaining < 0L) {
                remaining = 0L;
            }
            // An unfinished re-enrollment exchange also shows no more time than its window has
            // left.
            result.put("remainingMs",
                    invite.reenrollFingerprint != null && !Checks.equal(invite.status, "complete")
                    ? Math.min(remaining, result.optLong("remainingMs", 0L)) : remaining);
            // A code is offered only where this side holds a packet for the other side to scan:
            // after creating, after the responder verifies, and after the issuer completes. It
            // uses the same Base64 flags that parsePairingCode decodes.
            if (ListUtil.listOf(new String[]{"invitationReady", "waitingAck", "complete"}).contains(invite.status)) {
                byte[] bytes = invite.packet.toString().getBytes(Charsets.UTF_8);
                result.put("code", "mindya://pair/v1#" + Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            }
        } else {
            result.put("phase", "idle");
        }
        return result;
    }

    /**
     * Encrypts a plaintext envelope with the contact's MLS state, stores the new state and appends
     * the packet, up to 64 queued packets. The packet carries the plaintext's id, so history and
     * receipts can refer to it. Timed plaintexts become version 2 packets with notAfter taken from
     * expiresAt.
     */
    public final void enqueueOutbox(JSONObject contact, JSONObject plaintext) throws JSONException {
        JSONArray outbox = ensureArray("outbox", contact);
        if (outbox.length() < 64) {
            String state = contact.getJSONObject("mlsState").toString();
            JSONObject encrypted = mlsCommand(state, "encrypt_message", plaintext);
            contact.put("mlsState", encrypted.getJSONObject("state"));
            JSONObject packet = new JSONObject().put("v", Checks.equal(plaintext.getString("mode"), "autoDelete") ? 2 : 1)
                    .put("id", plaintext.getString("id")).put("to", contact.getString("fingerprint"))
                    .put("ciphertext", encrypted.getJSONObject("public").getString("ciphertext"));
            if (packet.getInt("v") == 2) {
                packet.put("notAfter", plaintext.getLong("expiresAt"));
            }
            // Lifecycle control kinds get a localRetry entry and start the contact's backoff
            // schedule, so the exchange resends them under RecoveryPolicy.
            if (ListUtil.listOf(new String[]{"lifecycleHello", "keyUpdateRequest", "keyUpdateAck", "keyUpdateRecoveryAck"})
                    .contains(plaintext.getString("kind"))) {
                String kind = plaintext.getString("kind");
                packet.put("localRetry", RecoveryPolicy.retryEntry(kind));
                RecoveryPolicy.backoff(contact, ((Number) this.monoClock.invoke()).longValue(), ((Number) this.bootCount.invoke()).intValue());
            }
            outbox.put(packet);
            return;
        }
        Logger.failState("Outbox full");
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, be thrown unchanged from methods that
     * declare no checked exceptions. Callers write throw rethrow(th), so the statement still ends
     * the method.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
