/*
 * A two-way byte connection that can be cancelled.
 */
package unnamed;

public interface StreamConnection {
    ByteSink getSink();

    ByteSource getSource();

    void cancel();
}
