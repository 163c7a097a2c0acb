/*
 * The private session's heartbeat, run every second on its scheduler. A failed beat is dropped so
 * that the schedule keeps running (a scheduled task that throws is never run again).
 */
package unnamed;

public final class TaggedRunnable implements Runnable {
    public final int kind;
    public final PrivateSession session;

    public TaggedRunnable(int kind, PrivateSession session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            session.heartbeat();
        } catch (Exception ignored) {
            // The next beat comes a second later.
        }
    }
}
