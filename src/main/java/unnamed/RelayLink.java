/*
 * Sends private-session frames, as JSON text, on the socket its holder keeps; close closes that
 * socket normally (code 1000).
 */
package unnamed;

import org.json.JSONObject;

public final class RelayLink {
    public final int kind;
    public final Object holder;

    public RelayLink(int kind, SocketHolder holder) {
        this.kind = kind;
        this.holder = holder;
    }

    public boolean send(JSONObject frame) {
        RealWebSocket socket = (RealWebSocket) ((SocketHolder) holder).socket;
        return socket != null && socket.send(frame.toString());
    }

    public void close() {
        RealWebSocket socket = (RealWebSocket) ((SocketHolder) holder).socket;
        if (socket != null) {
            socket.close(1000, "closed");
        }
    }
}
