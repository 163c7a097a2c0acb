/*
 * Reads a ByteSource ahead into its own DataBuffer, 8192 bytes at a time.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class BufferedSource {
    public final ByteSource source;
    public final DataBuffer buffer = new DataBuffer();

    public BufferedSource(ByteSource source) {
        this.source = source;
    }

    /**
     * True when the buffer is empty and the source has nothing more.
     */
    public boolean exhausted() {
        return buffer.size == 0 && source.read(8192, buffer) == -1;
    }

    /**
     * Consumes byteCount bytes, reading more from the source as needed.
     */
    public void skip(long byteCount) throws EOFException {
        while (byteCount > 0) {
            if (exhausted()) throw new EOFException();
            long toSkip = Math.min(byteCount, buffer.size);
            buffer.skip(toSkip);
            byteCount -= toSkip;
        }
    }

    public void close() throws IOException {
        source.close();
    }
}
