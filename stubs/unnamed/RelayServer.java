/*
 * Stand-in for the relay server, which can't be had here; built on okhttp's MockWebServer. It keeps
 * stored messages for PairingStore's exchange (POST/GET /v1/messages, POST /v1/acks) and relays
 * private sessions over the web socket /v1/private (plus the end notice POST /v1/private/end).
 * The sending device is the one named by the X-Device header. Its clock is System.currentTimeMillis()
 * plus clockOffsetMs. Run from the command line with the port as argument; it prints its url.
 */
package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayServer extends Dispatcher {
    public volatile long clockOffsetMs;
    public final MockWebServer server = new MockWebServer();
    /** Stored envelopes per recipient, keyed "FROM:id". */
    public final Map<String, Map<String, JSONObject>> inboxes = new HashMap<>();
    public final Map<String, WebSocket> sockets = new HashMap<>();
    public final Map<String, Session> sessions = new HashMap<>();
    public final SecureRandom random = new SecureRandom();

    public static final class Session {
        public String id, inviter, invitee, nonce = "";
        public final Set<String> ready = new HashSet<>(), proved = new HashSet<>();
        /** Relay time the current suspension began, or -1; suspendedMs sums the earlier ones. */
        public long suspendedSince = -1, suspendedMs;

        public String other(String device) {
            return device.equals(inviter) ? invitee : device.equals(invitee) ? inviter : null;
        }
    }

    public static void main(String[] args) throws Exception {
        RelayServer relay = new RelayServer();
        relay.start(Integer.parseInt(args[0]));
        System.out.println(relay.url());
        Thread.currentThread().join();
    }

    public void start(int port) throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public void shutdown() {
        server.close();
    }

    public long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String device = request.getHeaders().get("X-Device");
        if (device == null) return reply(401, new JSONObject());
        String route = request.getMethod() + " " + request.getUrl().encodedPath();
        try {
            JSONObject body = "POST".equals(request.getMethod())
                    ? new JSONObject(request.getBody() == null ? "" : request.getBody().utf8()) : null;
            synchronized (this) {
                switch (route) {
                    case "GET /v1/private":
                        return new MockResponse.Builder().webSocketUpgrade(new WebSocketListener() {
                            @Override public void onOpen(WebSocket ws, okhttp3.Response response) { opened(device, ws); }
                            @Override public void onMessage(WebSocket ws, String text) { frame(device, ws, text); }
                            @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); closed(device, ws); }
                            @Override public void onFailure(WebSocket ws, Throwable t, okhttp3.Response response) { closed(device, ws); }
                        }).build();
                    case "POST /v1/messages":
                        inbox(body.getString("to")).put(device + ":" + body.getString("id"), body.put("from", device));
                        return reply(200, new JSONObject());
                    case "GET /v1/messages": {
                        long now = now();
                        JSONArray messages = new JSONArray();
                        for (Iterator<JSONObject> it = inbox(device).values().iterator(); it.hasNext(); ) {
                            JSONObject envelope = it.next();
                            if (envelope.has("notAfter") && now > envelope.getLong("notAfter")) it.remove();
                            else if (messages.length() < 32) messages.put(envelope);
                        }
                        return reply(200, new JSONObject().put("v", 1).put("serverTime", now).put("messages", messages));
                    }
                    case "POST /v1/acks": {
                        JSONArray ids = body.getJSONArray("ids");
                        for (int i = 0; i < ids.length(); i++) inbox(device).remove(ids.getString(i));
                        return reply(200, new JSONObject());
                    }
                    case "POST /v1/private/end":
                        end(device, body.getString("id"));
                        return reply(200, new JSONObject());
                    default:
                        return reply(404, new JSONObject());
                }
            }
        } catch (JSONException e) {
            return reply(400, new JSONObject());
        }
    }

    public MockResponse reply(int code, JSONObject body) {
        return new MockResponse.Builder().code(code).setHeader("Content-Type", "application/json")
                .body(body.toString()).build();
    }

    public Map<String, JSONObject> inbox(String device) {
        return inboxes.computeIfAbsent(device, key -> new LinkedHashMap<>());
    }

    /** A device's new socket replaces its old one, which counts as that socket closing. */
    public synchronized void opened(String device, WebSocket ws) {
        WebSocket old = sockets.put(device, ws);
        if (old != null) {
            old.close(1000, null);
            lost(device);
        }
        ws.send("{\"type\":\"connected\"}");
    }

    public synchronized void closed(String device, WebSocket ws) {
        if (sockets.get(device) != ws) return;
        sockets.remove(device);
        lost(device);
    }

    /** Suspends every session of the device and tells the other party how long is left. */
    public void lost(String device) {
        long now = now();
        for (Session s : sessions.values()) {
            if (s.other(device) == null) continue;
            if (s.suspendedSince < 0) s.suspendedSince = now;
            long remaining = Math.max(0, 180000 - s.suspendedMs - (now - s.suspendedSince));
            send(s.other(device), json("type", "suspended", "id", s.id, "remainingMs", remaining));
        }
    }

    public synchronized void frame(String device, WebSocket ws, String text) {
        try {
            JSONObject in = new JSONObject(text);
            String type = in.optString("type"), id = in.optString("id");
            if (type.equals("pulse")) {
                ws.send("{\"type\":\"pulse\"}");
                return;
            }
            if (type.equals("invite")) {
                String to = in.optString("to");
                if (!sockets.containsKey(to)) {
                    ws.send(json("type", "unavailable", "id", id).toString());
                    return;
                }
                Session s = new Session();
                s.id = id;
                s.inviter = device;
                s.invitee = to;
                sessions.put(id, s);
                send(to, json("type", "invite", "id", id, "from", device, "payload", in.opt("payload")));
                return;
            }
            Session s = sessions.get(id);
            String other = s == null ? null : s.other(device);
            if (other == null) return;
            switch (type) {
                case "accept":
                case "confirm":
                    send(other, json("type", type, "id", id, "from", device, "payload", in.opt("payload")));
                    break;
                case "ready":
                    if (s.ready.add(device) && s.ready.size() == 2) challenge(s);
                    break;
                case "cipher":
                    send(other, json("type", "cipher", "id", id, "from", device, "nonce", in.opt("nonce"),
                            "payload", in.opt("payload")));
                    break;
                case "proved":
                    if (s.nonce.equals(in.optString("nonce")) && s.proved.add(device) && s.proved.size() == 2) {
                        send(s.inviter, json("type", "active", "id", id, "nonce", s.nonce));
                        send(s.invitee, json("type", "active", "id", id, "nonce", s.nonce));
                    }
                    break;
                case "resume":
                    if (s.suspendedSince >= 0 && sockets.containsKey(s.inviter) && sockets.containsKey(s.invitee)) {
                        s.suspendedMs += now() - s.suspendedSince;
                        s.suspendedSince = -1;
                        challenge(s);
                    }
                    break;
                case "end":
                    end(device, id);
                    break;
            }
        } catch (JSONException e) {
            // A frame that is not JSON is ignored.
        }
    }

    public synchronized void end(String device, String id) {
        Session s = sessions.get(id);
        if (s == null || s.other(device) == null) return;
        sessions.remove(id);
        send(s.other(device), json("type", "ended", "id", id));
    }

    public void challenge(Session s) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        s.nonce = String.format("%032x", new BigInteger(1, bytes));
        s.proved.clear();
        send(s.inviter, json("type", "challenge", "id", s.id, "nonce", s.nonce));
        send(s.invitee, json("type", "challenge", "id", s.id, "nonce", s.nonce));
    }

    /** A JSON object from names and values; a null value leaves its name out. */
    public static JSONObject json(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) object.put((String) namesAndValues[i], namesAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    public void send(String device, JSONObject frame) {
        WebSocket ws = sockets.get(device);
        if (ws != null) ws.send(frame.toString());
    }
}
