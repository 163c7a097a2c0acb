/*
 * Sends private-session frames on the socket its holder keeps.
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
        throw new UnsupportedOperationException("issue 10");
    }

    public void close() {
        throw new UnsupportedOperationException("issue 10");
    }
}
