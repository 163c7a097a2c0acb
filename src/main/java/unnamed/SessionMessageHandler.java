/*
 * Handles one incoming JSON message for a PrivateSession, driving its pairing and messaging state
 * machine while holding the session's monitor. A message is dropped when the handler's generation
 * no longer matches the session's, or when the session is disabled. connected, pulse and invite
 * are handled without a session id check, but every other type must carry the current session id.
 * Phases move from invited or inviting through handshaking and challenging to active, with
 * suspension and ending along the way. A failed check throws, and every exception, checked or not,
 * reaches the caller unchanged.
 */
package unnamed;

import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class SessionMessageHandler implements Function {
    public final PrivateSession session;
    /**
     * This is the session generation captured when the handler was created.
     */
    public final int generation;

    public SessionMessageHandler(PrivateSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    @Override // Function
    public final Object handleMessage(Object argument) {
        try {
            JSONObject message = (JSONObject) argument;
            // This line only throws NullPointerException on a null message before any state is
            // touched.
            Objects.requireNonNull(message);
            PrivateSession privateSession = this.session;
            synchronized (privateSession) {
                if (this.generation != privateSession.generation || !privateSession.enabled) {
                    return UnitValue.INSTANCE;
                }

                privateSession.verifyPeer();
                privateSession.checkTimeouts();

                // The generation is checked again after verifyPeer and checkTimeouts, so a
                // generation change during those calls still drops the message.
                if (this.generation != privateSession.generation) {
                    return UnitValue.INSTANCE;
                }

                // Every message that gets this far, including a pulse, refreshes lastBeatTime
                // before its type is examined.
                privateSession.lastBeatTime = ((Number) privateSession.clock.invoke()).longValue();
                String type = message.getString("type");

                if (Checks.areEqual(type, "connected")) {
                    privateSession.connected = true;
                    // A suspended session asks for resume after connecting; in any other phase
                    // only the connected flag changes.
                    if (!Checks.areEqual(privateSession.phase, "suspended")) {
                        return UnitValue.INSTANCE;
                    }

                    privateSession.sendControl("resume", null);
                    return UnitValue.INSTANCE;
                }

                if (Checks.areEqual(type, "pulse")) {
                    return UnitValue.INSTANCE;
                }

                if (Checks.areEqual(type, "invite")) {
                    // An invite is taken only when there is no session id or the session has
                    // ended; otherwise it is silently dropped.
                    if (privateSession.sessionId.length() <= 0 || Checks.areEqual(privateSession.phase, "ended")) {
                        String from = message.getString("from");
                        JSONObject contact = privateSession.store.exportPeers(from);
                        JSONObject payload = message.getJSONObject("payload");
                        // The payload's binding to the sender is verified before any session field
                        // is changed.
                        privateSession.store.verifyPeerBinding(from, payload);
                        String id = message.getString("id");
                        // The id must be exactly 32 lowercase hexadecimal characters, so an
                        // uppercase letter or a 31-character id fails.
                        if (!Pattern.compile("[0-9a-f]{32}").matcher(id).matches()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }

                        privateSession.sessionId = id;
                        privateSession.peer = from;
                        privateSession.trustId = contact.getString("trustId");
                        privateSession.alias = contact.getString("alias");
                        // Any earlier mlsState is cleared and the invite payload is kept for later
                        // use.
                        privateSession.mlsState = "";
                        privateSession.pendingInvite = payload;
                        privateSession.phase = "invited";
                        // The invite deadline is the current clock reading plus 60000, and
                        // lastActivityTime is reset to the clock reading.
                        privateSession.inviteDeadline = ((Number) privateSession.clock.invoke()).longValue() + 60000L;
                        privateSession.lastActivityTime = ((Number) privateSession.clock.invoke()).longValue();
                    }
                    return UnitValue.INSTANCE;
                }

                // From here on, a message's id must equal the current non-empty session id, and an
                // ended session accepts nothing more.
                if (!Checks.areEqual(message.optString("id"), privateSession.sessionId)
                        || privateSession.sessionId.length() == 0
                        || Checks.areEqual(privateSession.phase, "ended")) {
                    return UnitValue.INSTANCE;
                }

                if (type == null) {
                    return UnitValue.INSTANCE;
                }

                switch (type) {
                    case "accept":
                        // Only an inviting session processes accept, and only from the recorded
                        // peer. The peer's payload is verified before the join command builds the
                        // confirm packet.
                        if (!Checks.areEqual(privateSession.phase, "inviting") || !Checks.areEqual(message.getString("from"), privateSession.peer)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        JSONObject acceptPayload = message.getJSONObject("payload");
                        privateSession.store.verifyPeerBinding(privateSession.peer, acceptPayload);
                        JSONObject confirm = privateSession.mlsCommand("join", acceptPayload).getJSONObject("packet");
                        // The phase becomes handshaking before sending, and both confirm and ready
                        // must be sent or the handler throws.
                        privateSession.phase = "handshaking";
                        if (!privateSession.sendControl("confirm", confirm)) throw new IllegalStateException("Check failed.");
                        if (!privateSession.sendControl("ready", null)) throw new IllegalStateException("Check failed.");
                        return UnitValue.INSTANCE;

                    case "confirm":
                        // This is the other side of the handshake: the peer's packet is applied
                        // with the confirm command (a rejected packet throws), and then ready is sent.
                        if (!Checks.areEqual(privateSession.phase, "handshaking") || !Checks.areEqual(message.getString("from"), privateSession.peer)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        privateSession.mlsCommand("confirm", message.getJSONObject("payload"));
                        if (!privateSession.sendControl("ready", null)) throw new IllegalStateException("Check failed.");
                        return UnitValue.INSTANCE;

                    case "ended":
                        privateSession.endSession(false);
                        return UnitValue.INSTANCE;

                    case "active":
                        // Activation requires all of the following: the phase is challenging,
                        // proved is set, the peer echoes this session's nonce, and fewer than 3000
                        // clock units have passed since lastActivityTime. For example, with
                        // lastActivityTime 10000, a reply at 12999 passes and one at 13000 throws.
                        if (!Checks.areEqual(privateSession.phase, "challenging")
                                || !privateSession.proved
                                || !Checks.areEqual(message.getString("nonce"), privateSession.nonce)
                                || ((Number) privateSession.clock.invoke()).longValue() - privateSession.lastActivityTime >= 3000L) {
                            throw new IllegalStateException("Check failed.");
                        }
                        privateSession.phase = "active";
                        privateSession.deadline = null;
                        return UnitValue.INSTANCE;

                    case "challenge":
                        // A challenge is refused until mlsState is non-empty.
                        if (privateSession.mlsState.length() <= 0) throw new IllegalStateException("Check failed.");
                        String nonce = message.getString("nonce");
                        if (!Pattern.compile("[0-9a-f]{32}").matcher(nonce).matches()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // A repeated nonce is ignored, so a duplicate challenge neither resets
                        // proved nor sends another proof.
                        if (nonce.equals(privateSession.nonce)) return UnitValue.INSTANCE;

                        privateSession.nonce = nonce;
                        privateSession.proved = false;
                        privateSession.phase = "challenging";
                        if (!privateSession.sendPrivatePacket("proof", null)) throw new IllegalStateException("Check failed.");
                        return UnitValue.INSTANCE;

                    case "cipher":
                        // A cipher message is accepted only from the peer, with the current nonce,
                        // and while active or challenging. Its payload is tagged with from, to and
                        // nonce before private_decrypt.
                        if (!Checks.areEqual(message.getString("from"), privateSession.peer)
                                || !Checks.areEqual(message.getString("nonce"), privateSession.nonce)
                                || !ListUtil.listOf(new String[]{"active", "challenging"}).contains(privateSession.phase)) {
                            throw new IllegalStateException("Check failed.");
                        }
                        JSONObject decryptInput = message.getJSONObject("payload")
                                .put("from", privateSession.peer)
                                .put("to", privateSession.device)
                                .put("nonce", privateSession.nonce);
                        JSONObject decrypted = privateSession.mlsCommand("private_decrypt", decryptInput).getJSONObject("message");
                        // Every successfully decrypted message updates lastActivityTime, whatever its
                        // kind; this is the time the 3000 window for active is measured from.
                        privateSession.lastActivityTime = ((Number) privateSession.clock.invoke()).longValue();
                        switch (decrypted.getString("kind")) {
                            case "data":
                                if (!Checks.areEqual(privateSession.phase, "active")) return UnitValue.INSTANCE;
                                // Data is stored only while active, and the history is capped:
                                // at 200 stored messages the handler throws instead of
                                // appending.
                                if (privateSession.messages.length() >= 200) throw new IllegalStateException("Check failed.");
                                JSONObject dataMsg = new JSONObject()
                                        .put("body", decrypted.getString("body"))
                                        .put("fromMe", false)
                                        .put("sentAt", System.currentTimeMillis());
                                privateSession.messages.put(dataMsg);
                                return UnitValue.INSTANCE;

                            case "proof":
                                // A proof from the peer sets proved, which active later
                                // requires, and is announced with a proved control
                                // message.
                                if (!Checks.areEqual(privateSession.phase, "challenging")) throw new IllegalStateException("Check failed.");
                                privateSession.proved = true;
                                if (!privateSession.sendControl("proved", null)) throw new IllegalStateException("Check failed.");
                                return UnitValue.INSTANCE;
                        }
                        // Beats and unrecognised kinds are ignored.
                        return UnitValue.INSTANCE;

                    case "suspended":
                        privateSession.suspend(message.getLong("remainingMs"));
                        return UnitValue.INSTANCE;

                    case "unavailable":
                        // unavailable ends a session that is still inviting and suspends an active
                        // one with no remaining time; other phases are left unchanged.
                        if (Checks.areEqual(privateSession.phase, "inviting")) {
                            privateSession.endSession(false);
                        } else if (Checks.areEqual(privateSession.phase, "active")) {
                            privateSession.suspend(null);
                        }
                        return UnitValue.INSTANCE;

                    default:
                        return UnitValue.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
