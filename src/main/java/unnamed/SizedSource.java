/*
 * A resource of a known size whose bytes are held in a DataBuffer; the stream it opens is that
 * buffer, so reading it consumes the bytes and closing it drops the rest.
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
        return buffer;
    }
}
