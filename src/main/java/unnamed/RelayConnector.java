/*
 * Opens the private-session web socket to the relay.
 */
package unnamed;

import org.json.JSONObject;

public final class RelayConnector {
    public final MlsBridge bridge;
    public final JSONObject relay;

    public RelayConnector(MlsBridge bridge, JSONObject relay) {
        this.bridge = bridge;
        this.relay = relay;
    }

    public RealWebSocket connect(ListenerAdapter listener) {
        throw new UnsupportedOperationException("issue 10");
    }
}
