/*
 * Defers one timing report for a key event. When run, it passes false, the session's start time,
 * the captured timestamp and the event's own event time to the handler.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventTask implements Runnable {
    public final int kind;
    public final KeyEventHandler handler;
    public final KeySession session;
    public final long timestamp;
    public final KeyEvent event;

    public KeyEventTask(KeyEventHandler handler, KeySession session, long timestamp, KeyEvent event, int kind) {
        this.kind = kind;
        this.handler = handler;
        this.session = session;
        this.timestamp = timestamp;
        this.event = event;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
            default:
                handler.handleTiming(false, session.startTime, timestamp, event.getEventTime());
                break;
        }
    }
}
