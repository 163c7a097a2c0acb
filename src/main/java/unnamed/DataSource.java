/*
 * A stream opened on a resource.
 */
package unnamed;

import java.io.Closeable;

public interface DataSource extends Closeable {
    /**
     * Reads up to byteCount bytes into sink; -1 at the end.
     */
    int read(byte[] sink, int offset, int byteCount);
}
