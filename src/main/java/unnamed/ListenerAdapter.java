/*
 * Turns web socket events into calls of the session's handlers: each text message is parsed as a
 * JSONObject and handed to onEvent, and the end of the socket, by a close or a failure, calls
 * onClose once. closed says whether that has happened.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListenerAdapter {
    public final Function onEvent;
    public final Clock onClose;
    public final int kind;
    public boolean closed;

    public ListenerAdapter(Function onEvent, Clock onClose, int kind, boolean closed) {
        this.onEvent = onEvent;
        this.onClose = onClose;
        this.kind = kind;
        this.closed = closed;
    }

    /**
     * Text that is not a JSON object throws, which fails the socket that read it.
     */
    public void onText(String text) {
        try {
            onEvent.handleMessage(new JSONObject(text));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void onClosed(Throwable failureOrNull) {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        onClose.invoke();
    }
}
