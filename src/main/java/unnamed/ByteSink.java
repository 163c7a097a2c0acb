/*
 * A closeable, flushable destination that accepts writes of a byte count taken from a DataBuffer
 * and exposes an IoTimeout.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;

interface ByteSink extends Closeable, Flushable {
    IoTimeout timeout();

    @Override
    void close();

    @Override
    void flush();

    void write(long byteCount, DataBuffer source);
}
