/*
 * Reads a ByteSource ahead into its own DataBuffer.
 */
package unnamed;

import java.io.IOException;

public final class BufferedSource {
    public final ByteSource source;
    public final DataBuffer buffer = new DataBuffer();

    public BufferedSource(ByteSource source) {
        this.source = source;
    }

    public boolean exhausted() {
        throw new UnsupportedOperationException("issue 4");
    }

    public void skip(long byteCount) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void close() throws IOException {
        source.close();
    }
}
