/*
 * Tells the relay over HTTP that a private session ended: POST {url}/v1/private/end with
 * {"id": sessionId} through a RelayClient, which sends the device header. Failures are ignored;
 * the end frame went on the socket.
 */
package unnamed;

import org.json.JSONObject;

public final class EndNotifier implements Runnable {
    public final PrivateSession session;
    public final JSONObject relay;
    public final String sessionId;

    public EndNotifier(PrivateSession session, JSONObject relay, String sessionId) {
        this.session = session;
        this.relay = relay;
        this.sessionId = sessionId;
    }

    @Override
    public void run() {
        try {
            ((RelayClient) new DefaultRelayClientFactory(2).apply(session.deviceKey, relay))
                    .request("POST", "/v1/private/end", new JSONObject().put("id", sessionId));
        } catch (Exception ignored) {
        }
    }
}
