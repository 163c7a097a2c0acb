/*
 * Writes bytes from a DataBuffer to HttpCall's socket.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Each call fetches the socket's output stream afresh; IOExceptions go out unchecked through
 * sneakyThrow, so callers still see them though no signature declares them.
 */
public final class SocketSink implements ByteSink {
    public final HttpCall connection;
    public final IoTimeout timeout = new IoTimeout();

    public SocketSink(HttpCall connection) {
        this.connection = connection;
    }

    @Override
    public IoTimeout timeout() {
        return timeout;
    }

    @Override
    public void close() {
        try {
            // Closing a Socket's output stream closes the socket itself, so this also ends
            // reading.
            stream().close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void flush() {
        try {
            stream().flush();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes and consumes the first byteCount bytes of source, segment by segment.
     */
    @Override
    public void write(long byteCount, DataBuffer source) {
        try {
            OutputStream out = stream();
            while (byteCount > 0) {
                BufferSegment head = source.head;
                // At most the head segment's readable bytes go per pass: 10000 bytes over segments
                // holding 8192 and 1808 take two writes. skip then drops what was written, moving
                // on to the next segment; source must hold at least byteCount bytes.
                int toWrite = (int) Math.min(byteCount, head.limit - head.pos);
                out.write(head.data, head.pos, toWrite);
                source.skip(toWrite);
                byteCount -= toWrite;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    private OutputStream stream() throws IOException {
        return ((Socket) connection.target).getOutputStream();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
