/*
 * Reads bytes from HttpCall's socket.
 */
package unnamed;

public final class SocketSource implements ByteSource {
    public final HttpCall connection;

    public SocketSource(HttpCall connection) {
        this.connection = connection;
    }

    @Override
    public long read(long byteCount, DataBuffer sink) {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public IoTimeout timeout() {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("issue 4");
    }
}
