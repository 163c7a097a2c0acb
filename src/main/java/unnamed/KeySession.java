/*
 * The key handling session and the time it started.
 */
package unnamed;

public final class KeySession {
    public Long startTime;
}
