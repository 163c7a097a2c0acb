/*
 * The private session's heartbeat, run every second.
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
        throw new UnsupportedOperationException("issue 10");
    }
}
