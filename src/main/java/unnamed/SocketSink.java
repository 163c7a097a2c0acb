/*
 * Writes bytes to HttpCall's socket.
 */
package unnamed;

public final class SocketSink implements ByteSink {
    public final HttpCall connection;

    public SocketSink(HttpCall connection) {
        this.connection = connection;
    }

    @Override
    public IoTimeout buffer() {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException("issue 4");
    }

    @Override
    public void write(long byteCount, DataBuffer source) {
        throw new UnsupportedOperationException("issue 4");
    }
}
