/*
 * The name the client's threads carry.
 */
package unnamed;

public final class Timeouts {
    public static final String NAME = "OkHttp";

    private Timeouts() {
    }
}
