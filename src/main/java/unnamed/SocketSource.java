/*
 * Reads bytes from HttpCall's socket into a DataBuffer's writable segment.
 */
package unnamed;

import java.io.IOException;
import java.net.Socket;

public final class SocketSource implements ByteSource {
    public final HttpCall connection;
    public final IoTimeout timeout = new IoTimeout();

    public SocketSource(HttpCall connection) {
        this.connection = connection;
    }

    /**
     * Reads at most byteCount bytes (no more than the tail segment's room); -1 at the end.
     */
    @Override
    public long read(long byteCount, DataBuffer sink) {
        try {
            BufferSegment tail = sink.writableSegment(1);
            int toRead = (int) Math.min(byteCount, 8192 - tail.limit);
            int bytesRead = ((Socket) connection.target).getInputStream().read(tail.data, tail.limit, toRead);
            if (bytesRead == -1) {
                // An empty tail is given back, so the sink keeps no empty segment.
                if (tail.pos == tail.limit) {
                    sink.head = tail.pop();
                    SegmentPool.recycle(tail);
                }
                return -1;
            }
            tail.limit += bytesRead;
            sink.size += bytesRead;
            return bytesRead;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public IoTimeout timeout() {
        return timeout;
    }

    @Override
    public void close() {
        try {
            ((Socket) connection.target).getInputStream().close();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
