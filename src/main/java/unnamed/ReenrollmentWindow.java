/*
 * The one revoked fingerprint that may be paired again, and when the window opened.
 */
package unnamed;

public final class ReenrollmentWindow {
    public final String fingerprint;
    public final long startedAt;
    public final long startedMono;

    public ReenrollmentWindow(String fingerprint, long startedAt, long startedMono) {
        this.fingerprint = fingerprint;
        this.startedAt = startedAt;
        this.startedMono = startedMono;
    }
}
