/*
 * A resource of a known size whose bytes are held in a DataBuffer.
 */
package unnamed;

public final class SizedSource extends ManagedResource {
    public final long size;
    public final DataBuffer buffer;

    public SizedSource(long size, DataBuffer buffer) {
        this.size = size;
        this.buffer = buffer;
    }

    @Override
    public ContentType metadata() {
        return null;
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public DataSource openStream() {
        throw new UnsupportedOperationException("issue 4");
    }
}
