/*
 * A stream of bytes read into a DataBuffer.
 */
package unnamed;

import java.io.Closeable;

public interface ByteSource extends Closeable {
    long read(long byteCount, DataBuffer sink);

    IoTimeout timeout();
}
