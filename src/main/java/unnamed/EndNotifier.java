/*
 * Tells the relay over HTTP that a private session ended: POST {url}/v1/private/end with
 * {"id": sessionId} and the device header. Failures are ignored; the end frame went on the socket.
 */
package unnamed;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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
            HttpURLConnection connection = (HttpURLConnection) new URL(relay.getString("url") + "/v1/private/end").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Device", session.keyStore.identity().getString("fingerprint"));
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject().put("id", sessionId).toString().getBytes(Charsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
        }
    }
}
