/*
 * Tells the relay over HTTP that a private session ended.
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
        throw new UnsupportedOperationException("issue 10");
    }
}
