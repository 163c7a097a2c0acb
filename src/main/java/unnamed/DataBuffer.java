/*
 * A byte buffer made of a circular list of BufferSegments taken from SegmentPool.
 */
package unnamed;

public final class DataBuffer {
    public BufferSegment head;
    public long size;

    public BufferSegment writableSegment(int minimumCapacity) {
        throw new UnsupportedOperationException("issue 4");
    }

    public void write(ByteSeq bytes) {
    }
}
