/*
 * Holds the live socket of a private-session transport.
 */
package unnamed;

public final class SocketHolder {
    public volatile Object socket;
}
