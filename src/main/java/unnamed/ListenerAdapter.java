/*
 * Turns web socket events into calls of the session's handlers.
 */
package unnamed;

public final class ListenerAdapter {
    public final Function onEvent;
    public final Clock onClose;
    public final int kind;
    public final boolean closed;

    public ListenerAdapter(Function onEvent, Clock onClose, int kind, boolean closed) {
        this.onEvent = onEvent;
        this.onClose = onClose;
        this.kind = kind;
        this.closed = closed;
    }
}
