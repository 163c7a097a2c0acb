/*
 * Opens the private-session web socket to the relay: a web socket upgrade on the relay url's
 * /v1/private path, carrying the device header X-Device with this device's fingerprint. All
 * sockets run on one client's dispatcher.
 */
package unnamed;

import org.json.JSONObject;

public final class RelayConnector {
    public static final RealCall.Client CLIENT = new RealCall.Client();
    public final MlsBridge bridge;
    public final JSONObject relay;

    public RelayConnector(MlsBridge bridge, JSONObject relay) {
        this.bridge = bridge;
        this.relay = relay;
    }

    public RealWebSocket connect(ListenerAdapter listener) {
        try {
            Request request = new Request(new HttpUrl(relay.getString("url") + "/v1/private"), "GET",
                    new Headers(new String[]{"X-Device", bridge.identity().getString("fingerprint")}), null);
            RealWebSocket socket = new RealWebSocket(request, listener);
            socket.connect(CLIENT);
            return socket;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
