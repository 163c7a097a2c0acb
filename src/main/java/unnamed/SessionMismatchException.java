/*
 * A private-session request named another session or relationship than the current one.
 */
package unnamed;

public final class SessionMismatchException extends RuntimeException {
    public SessionMismatchException() {
        super("Session changed");
    }
}
