/*
 * Drops the private session's connection of one generation when its socket closes.
 */
package unnamed;

public final class TransportCloseListener implements Clock {
    public final PrivateSession session;
    public final int generation;

    public TransportCloseListener(PrivateSession session, int generation) {
        this.session = session;
        this.generation = generation;
    }

    @Override
    public Object invoke() {
        session.dropConnection(generation);
        return UnitValue.INSTANCE;
    }
}
