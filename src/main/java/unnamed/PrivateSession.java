/*
 * Runs a one-to-one encrypted chat session with a paired peer over a relay connection, moving
 * through the phases idle, inviting or invited, handshaking, active, suspended and ended.
 * handleAction is the entry point, and it re-checks the stored pairing (verifyPeer) and expiry
 * (checkTimeouts) before dispatching. Cryptographic state is kept as a JSON string in mlsState,
 * which mlsCommand passes in and out of MlsNative. Outgoing frames go through sendControl. The
 * generation counter tags each transport's listeners so that dropConnection calls from an older
 * connection are ignored, and chat history is held only in memory and cleared when a session ends.
 */
package unnamed;

import android.content.Context;

import com.leetechsolutions.mindya.MlsNative;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateSession {
    public final PairingStore store;
    public final Clock clock;
    public final MlsBridge deviceKey;
    public RelayLink transport;
    public boolean connected;
    public boolean enabled =true;
    public String phase ="idle";
    public String sessionId ="";
    public String peer ="";
    public String trustId ="";
    public String alias ="";
    public String device ="";
    public String mlsState ="";
    public String nonce ="";
    /**
     * Absolute clock time at which a suspended session ends. While it is null, the handshake
     * phases are timed by inviteDeadline instead.
     */
    public Long deadline;
    public final JSONArray messages =new JSONArray();
    public JSONArray contacts =new JSONArray();
    /**
     * Bumped whenever a transport is started or torn down; listeners capture the value current at
     * their creation.
     */
    public int generation;
    public boolean proved;
    public long inviteDeadline;
    /**
     * Set when an invite is sent or received and when a peer's message is decrypted; send and
     * heartbeat require it to be within 3000 ms, and suspend uses it as the base of the 180000 ms
     * window.
     */
    public long lastActivityTime;
    public long lastBeatTime;
    public JSONObject pendingInvite;
    public JSONObject relay;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public PrivateSession(Context context, PairingStore store){
        this.store =store;
        this.clock =WallClock.INSTANCE;
        this.deviceKey =new MlsBridge(context,"");
        // The tagged task first runs after 1 second, then once every second, on the single
        // scheduler thread.
        this.scheduler.scheduleAtFixedRate(new TaggedRunnable(3,this),1,1,TimeUnit.SECONDS);
    }

    public synchronized JSONObject handleAction(String action, JSONObject params) {
        try {
            // Runs before every action so that a changed pairing or an expired deadline is applied
            // before the action sees the state.
            verifyPeer();
            checkTimeouts();
            switch(action){
                case"connect":{
                    final var info= this.store.exportPeers(null);
                    this.device = info.getString("device");
                    // The device fingerprint recorded in the store must match the device key's own;
                    // a mismatch aborts before contacts or relay are replaced.
                    if(!Checks.equal(this.deviceKey.identity().get("fingerprint"), this.device))
                        throw new IllegalStateException("Check failed.");
                    this.contacts = info.getJSONArray("contacts");
                    this.relay = info.getJSONObject("relay");
                    // Only connect resets an ended session to idle; until then the old session,
                    // peer and alias stay visible in snapshots.
                    if(Checks.equal(this.phase,"ended")){
                        this.sessionId="";
                        this.peer="";
                        this.trustId="";
                        this.alias="";
                        this.phase="idle";
                    }
                    this.startTransport();
                    return this.snapshot();
                }
                case"disconnect":
                    this.endSession(true);
                    this.generation =this.generation +1;
                    this.connected=false;
                    if(this.transport != null) this.transport.close();
                    this.transport =null;
                    // Clearing relay keeps startTransport from reconnecting, through heartbeat or
                    // setEnabled, until the next connect.
                    this.relay =null;
                    return this.snapshot();
                case"snapshot":
                    return this.snapshot();
                case"invite":{
                    // && binds tighter than ||, so an invite is refused when disconnected,
                    // disabled, or when a session id exists whose phase is not ended.
                    if(!this.connected||!this.enabled||this.sessionId.length()!=0&&!Checks.equal(this.phase,"ended"))
                        throw new IllegalStateException("Check failed.");
                    final var peerId= params.getString("peer");
                    final var contact= this.store.exportPeers(peerId);
                    // The optional trustId lets the caller refuse to invite a peer whose pairing
                    // changed since the caller last looked.
                    if(params.has("trustId")&&!Checks.equal(params.getString("trustId"),contact.getString("trustId")))
                        throw new SessionMismatchException();
                    this.peer = peerId;
                    this.alias = contact.getString("alias");
                    this.trustId = contact.getString("trustId");
                    // A random UUID with dashes removed gives a 32-character hex session id.
                    this.sessionId = UUID.randomUUID().toString().replace("-","");
                    this.phase="inviting";
                    this.deadline =null;
                    this.inviteDeadline = ((Number) this.clock.now()).longValue()+60000;
                    this.lastActivityTime= ((Number) this.clock.now()).longValue();
                    // bindKey clears mlsState and installs a freshly signed key, so it must run
                    // before the invite command uses that state.
                    this.bindKey();
                    // A false send leaves the phase as inviting; checkTimeouts then ends it once
                    // the 60000 ms invite window passes.
                    if(!this.sendControl("invite",this.mlsCommand("invite",new JSONObject()).getJSONObject("packet")))
                        throw new IllegalStateException("Check failed.");
                    return this.snapshot();
                }
                case"accept":{
                    // The session id is compared before the phase check, so a stale accept is
                    // reported as a mismatch rather than a failed check.
                    if(params.has("session")&&!Checks.equal(params.getString("session"),this.sessionId))
                        throw new SessionMismatchException();
                    if(!this.connected||!this.enabled||!Checks.equal(this.phase,"invited"))
                        throw new IllegalStateException("Check failed.");
                    this.bindKey();
                    final var packet = this
                            .mlsCommand("respond",this.pendingInvite)
                            .getJSONObject("packet");
                    // The stored invite is consumed by respond and then cleared, so a second
                    // accept fails the invited-phase check.
                    this.pendingInvite =null;
                    this.phase="handshaking";
                    if(!this.sendControl("accept",packet))
                        throw new IllegalStateException("Check failed.");
                    return this.snapshot();}
                case"send":{
                    // Besides the phase, the last activity must be recent: with lastActivityTime
                    // 10000, a send at 12999 passes, while one at 13000 throws.
                    if(!Checks.equal(this.phase,"active")||!this.connected
                            ||!this.enabled
                            ||((Number) this.clock.now()).longValue()- this.lastActivityTime >=3000
                            ||!Checks.equal(params.getString("session"),this.sessionId))
                        throw new IllegalStateException("Check failed.");
                    // Only send live when the socket has nothing queued.
                    var idle=false;
                    if(this.transport!=null){
                        final var socket=(RealWebSocket)((SocketHolder)this.transport.holder).socket;
                        if(socket!=null){
                            long queued;
                            // queuedBytes is read under the socket's own lock; any non-zero value,
                            // or no socket at all, refuses the send.
                            synchronized(socket){
                                queued=socket.queuedBytes;}
                            idle=queued==0;}}
                    if(!idle)
                        throw new IllegalStateException("Live transport busy; nothing queued");
                    final var body = StringUtil.trim(params.getString("body")).toString();
                    // The trimmed body must be 1 to 4096 bytes in Charsets.UTF_8, so
                    // multi-byte characters count more than once.
                    if(body.length()<=0|| body.getBytes(Charsets.UTF_8).length >4096)
                        throw new IllegalArgumentException("Failed requirement.");
                    // History is capped at 200 entries, and further sends are refused rather than
                    // older entries being dropped.
                    if(this.messages.length()>=200)
                        throw new IllegalStateException("Check failed.");
                    if(!this.sendPrivatePacket("data",body)) {
                        // suspend with no duration moves an active session to suspended, with its
                        // deadline measured from lastActivityTime.
                        this.suspend(null);
                        throw new IllegalStateException("Live send unavailable; no retry queued");}
                    // The message is recorded only after a successful send. sentAt uses system
                    // time, not the injected clock.
                    this.messages.put(new JSONObject()
                            .put("body",body)
                            .put("fromMe",true)
                            .put("sentAt",System.currentTimeMillis()));
                    return this.snapshot();
                }
                case"end":
                    if(params.has("session")&&!Checks.equal(params.getString("session"),this.sessionId))
                        throw new SessionMismatchException();
                    this.endSession(true);
                    return this.snapshot();
            }
            throw new IllegalStateException("Unknown private action");
        } catch (Throwable thrown) {
            // rethrow lets checked JSON and keystore exceptions escape without being declared or
            // wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * A lookup failure counts as a mismatch, so an unreadable store also ends the session with
     * notification. A null trustId accepts any stored entry.
     */
    public synchronized void verifyPeer(){
        if(this.peer.length()>0&&!Checks.equal(this.phase,"ended")){
            var trusted=false;
            synchronized(this.store){
                try{
                    final var contact= PairingStore.findContact(this.peer, this.store.loadIdentity(true));
                    if(this.trustId== null||PairingStore.trustIdOf(contact).equals(this.trustId))
                        trusted=true;}
                catch(Exception ignored){}
            }
            if (!trusted)
                this.endSession(true);
        }
    }

    /**
     * Notification is sent only for a live session: an end frame over the current transport plus a
     * daemon EndNotifier given the relay config and the captured id. The session id and peer
     * survive the reset; everything else, including the transport, is torn down.
     */
    public void endSession(boolean notify){
        synchronized(this){final var sid=this.sessionId;
            if(notify&&this.sessionId.length()>0&&!Checks.equal(this.phase,"ended")){
            this.sendControl("end",null);
            final var config = this.relay;
            if(config!=null){
                final var thread=new Thread(new EndNotifier(this,config,sid));
                thread.setDaemon(true);
                thread.start();}}

            this.phase="ended";
            this.mlsState="";
            this.pendingInvite =null;
            this.nonce="";
            this.proved=false;
            this.deadline =null;
            this.generation =this.generation +1;
            this.connected =false;
            if(this.transport !=null)
                this.transport.close();
            this.transport =null;
        // Entries are removed from the end one at a time until the array is empty.
        while(this.messages.length()>0) {
            this.messages.remove(this.messages.length() - 1); }}
    }

    public void bindKey()
            throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, SignatureException, UnrecoverableKeyException,
            CertificateException, JSONException {
        // Clearing mlsState makes init_private start from empty state. The key it returns is
        // signed by the device key, and the signed result is passed to bind; a rejected bind throws.
        this.mlsState="";
        final var mlsKey = this.mlsCommand("init_private",new JSONObject().put("session",this.sessionId)).getString("mlsKey");
        this.mlsCommand("bind",this.deviceKey.bind(mlsKey));
    }

    public JSONObject mlsCommand(String method, JSONObject input) throws JSONException {
        final var response =new JSONObject(MlsNative.command(
                this.mlsState,
                method,
                input.toString()));
        // On error, mlsState is left unchanged and Logger.report throws.
        if(response.has("error")){
            Logger.report("Private cryptographic operation rejected");
            return null;}
        // State is replaced only when the response carries it, so a response without state keeps
        // the previous one.
        if(response.has("state")) {
            this.mlsState = response.getJSONObject("state").toString();
        }
        return response.getJSONObject("public");
    }

    public synchronized void startTransport(){
        // Requires enabled, no live connection, no transport and a relay config. It does not set
        // connected itself.
        if(this.enabled&&!this.connected&&this.transport ==null){
            final var config = this.relay;
            if(config == null)
                return;
            // The new generation is captured by both listeners so that their callbacks can be
            // matched against the current connection.
            this.generation =this.generation +1;
            final var gen = this.generation;
            final var onEvent = new SessionMessageHandler(this,gen);
            final var onClose = new TransportCloseListener(this,gen);
            final var holder = new SocketHolder();
            final var listener = new ListenerAdapter(onEvent,onClose,15,false);
            holder.socket = new RelayConnector(this.deviceKey,config).connect(listener);
            this.transport =new RelayLink(24,holder);}
    }

    public boolean sendControl(String type, JSONObject payload) {
        try {
            if(!this.connected||!this.enabled)
                return false;
            boolean sent=false;
            final var frame = new JSONObject().put("type",type);
            if(this.sessionId.length()>0)
                frame.put("id",this.sessionId);
            // Only invites carry the recipient, and only cipher and proved frames carry the nonce.
            if(type.equals("invite"))
                frame.put("to", this.peer);
            if(ListUtil.listOf(new String[]{ "cipher","proved"}).contains(type))
                frame.put("nonce",this.nonce);
            if(payload!=null)
                frame.put("payload",payload);
            // End frames skip the trust check because verifyPeer ends a session on a trust
            // mismatch; checking here would make that end frame throw. The store lock is held
            // across the send so that the pairing cannot change between check and send.
            if(this.peer.length() > 0&&!type.equals("end")){
                synchronized(this.store){
                    final var contact= PairingStore.findContact(this.peer, this.store.loadIdentity(true));
                    if(this.trustId!=null&&!PairingStore.trustIdOf(contact).equals(this.trustId))
                        throw new IllegalStateException("Relationship changed");
                    if(this.transport != null) sent = this.transport.send(frame);
                }
            } else if(this.transport != null) sent= this.transport.send(frame);
            return sent;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The plaintext packet carries its own random id and the nonce. Only that id and the
     * ciphertext go into the cipher frame. Beats pass a null body, so the body field is left out.
     */
    public boolean sendPrivatePacket(String kind, String body) throws JSONException {
        final var packet = new JSONObject()
                .put("v",1)
                .put("mode","privateSession")
                .put("kind",kind)
                .put("session",this.sessionId)
                .put("id",UUID.randomUUID().toString()
                        .replace("-",""))
                .put("from",this.device)
                .put("to",this.peer)
                .put("nonce",this.nonce);
        if(body!=null)
            packet.put("body",body);
        final var encrypted = this.mlsCommand("private_encrypt",packet);
        return this.sendControl("cipher",
                new JSONObject()
                .put("id",packet.getString("id"))
                .put("ciphertext",encrypted.getString("ciphertext")));
    }

    public synchronized JSONObject snapshot() throws JSONException {
        verifyPeer();
        checkTimeouts();
        final var deadline = this.deadline;
        return new JSONObject()
                .put("session",this.sessionId)
                .put("peer",this.peer)
                .put("alias",this.alias)
                .put("phase",this.phase)
                .put("connected",this.connected)
                .put("remainingMs",deadline!=null
                        ? Math.max(0L,
                        deadline
                                - ((Number) this.clock.now()).longValue())
                        : 0L)
                .put("messages",Checks.equal(this.phase,"ended")?
                        new JSONArray():new JSONArray(this.messages.toString())
                ).put("contacts",this.contacts);
    }

    public void suspend(Long duration){
        // Sessions still handshaking cannot be suspended; they are ended without notifying the
        // peer.
        if(ListUtil.listOf(new String[]{ "inviting","invited","handshaking"}).contains(this.phase)){
            this.endSession(false);
            return;}
        if(this.sessionId.length()==0||Checks.equal(this.phase,"ended"))
            return;
        // The deadline is the earliest of lastActivityTime + 180000, any existing deadline, and now
        // plus the duration capped at 180000. With lastActivityTime 100000 and no duration, it is
        // 280000; if now is already past that, checkTimeouts ends the session at once.
        var window = this.lastActivityTime +180000;
        if(this.deadline !=null)
            window =Math.min(window, this.deadline);
        if(duration!= null)
            window =Math.min(window,((Number) this.clock.now()).longValue()
                    +(duration<=180000?duration: 180000));
        this.deadline =window;
        this.phase="suspended";
        this.proved=false;
        this.checkTimeouts();
    }

    public void checkTimeouts(){
        // An expired deadline takes priority. The invite deadline only applies to the handshake
        // phases while no suspension deadline is set.
        if(this.deadline!=null&&((Number) this.clock.now()).longValue()>= this.deadline)
        {this.endSession(true);return;}
        if(ListUtil.listOf(new String[]{
                       "inviting",  "invited","handshaking","challenging"})
                .contains(this.phase)&&this.deadline ==null)
            if(((Number) this.clock.now()).longValue()>= this.inviteDeadline)
                this.endSession(true);
    }

    public synchronized void setEnabled(boolean enabled) {
        if(this.enabled==enabled)
            return;
        this.enabled=enabled;
        if(!enabled){
            // Suspend runs while the transport still exists, so handshakes are ended before the
            // transport is closed.
            this.suspend(null);
            this.connected=false;
            this.generation += 1;
            if (this.transport != null) this.transport.close();
            this.transport=null;
            return;}
        this.checkTimeouts();
        // Reconnects unless an ended session still holds its id; that case waits for connect to
        // reset it.
        if(!Checks.equal(this.phase  ,"ended")||this.sessionId.length()==0)
            this.startTransport();
    }

    public void heartbeat() throws JSONException {
        synchronized(this){
            this.verifyPeer();
            this.checkTimeouts();
            if(!this.enabled)
                return;
            // Checks run in order: a connected link with no beat for 3000 ms is dropped, then an
            // active session idle for 3000 ms, and each case returns straight away.
            if(this.connected&&((Number) this.clock.now()).longValue()- this.lastBeatTime >=3000) {
                this.dropConnection(this.generation);
                return;
            }
            if(Checks.equal(this.phase  ,"active")&&((Number) this.clock.now()).longValue()
                    - this.lastActivityTime >=3000){
                this.dropConnection(this.generation);
                return;
            }
            // While disconnected, reconnection is tried only for a suspended session or when no
            // session exists.
            if(!this.connected){
                if(Checks.equal(this.phase  ,"suspended")||this.sessionId.length()==0)
                    this.startTransport();
                return;}
            if(Checks.equal(this.phase,"active")){
                var socketIdle=false;
                if(this.transport != null){
                    final var socket=(RealWebSocket)((SocketHolder)this.transport.holder).socket;
                    if(socket!=null){
                        long queued;
                        synchronized(socket){
                            queued=socket.queuedBytes;}
                        socketIdle=queued==0;}}
                // A beat is sent only on an idle socket; a failed beat drops the current
                // generation.
                if(socketIdle&&!this.sendPrivatePacket("beat",null))
                    this.dropConnection(this.generation);
            }
            else{
                // Phases other than active get a pulse, and a suspended session also asks to
                // resume.
                this.sendControl("pulse",null);
                if(Checks.equal(  this.phase  ,"suspended"))
                    this.sendControl("resume",null);}}
    }

    public synchronized void dropConnection(int gen){
        // Calls from an older generation are ignored, so a late close from a replaced transport
        // cannot tear down the new one.
        if(gen!=this.generation)
            return;
        this.connected=false;
        this.generation =this.generation +1;
        if(this.transport !=null)
            this.transport.close();
        this.transport =null;
        // A live session is suspended, starting its deadline, rather than ended.
        if(this.sessionId.length()>0&&!Checks.equal(  this.phase  ,"ended"))
            this.suspend(null);
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
