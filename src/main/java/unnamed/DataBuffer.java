/*
 * A byte buffer made of a circular list of BufferSegments taken from SegmentPool: head is the
 * first segment (its prev is the tail) and size the count of readable bytes. Read-out segments go
 * back to the pool. It is also the stream a SizedSource opens on its bytes.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class DataBuffer implements DataSource {
    public BufferSegment head;
    public long size;

    /**
     * The tail segment if it is owned and has minimumCapacity bytes of room, else a new tail from
     * the pool.
     */
    public BufferSegment writableSegment(int minimumCapacity) {
        if (head == null) {
            BufferSegment segment = SegmentPool.take();
            head = segment;
            segment.prev = segment;
            segment.next = segment;
            return segment;
        }
        BufferSegment tail = head.prev;
        if (tail.limit + minimumCapacity > 8192 || !tail.owner) {
            BufferSegment segment = SegmentPool.take();
            segment.prev = tail;
            segment.next = head;
            tail.next = segment;
            head.prev = segment;
            tail = segment;
        }
        return tail;
    }

    public void write(ByteSeq bytes) {
        write(bytes.data, 0, bytes.data.length);
    }

    public void write(byte[] source, int offset, int byteCount) {
        int end = offset + byteCount;
        while (offset < end) {
            BufferSegment tail = writableSegment(1);
            int toCopy = Math.min(end - offset, 8192 - tail.limit);
            System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
            offset += toCopy;
            tail.limit += toCopy;
        }
        size += byteCount;
    }

    /**
     * Copies up to byteCount bytes of the head segment into sink; -1 when the buffer is empty.
     */
    @Override
    public int read(byte[] sink, int offset, int byteCount) {
        if (size == 0) return -1;
        BufferSegment segment = head;
        int toCopy = Math.min(byteCount, segment.limit - segment.pos);
        System.arraycopy(segment.data, segment.pos, sink, offset, toCopy);
        segment.pos += toCopy;
        size -= toCopy;
        if (segment.pos == segment.limit) {
            head = segment.pop();
            SegmentPool.recycle(segment);
        }
        return toCopy;
    }

    public void skip(long byteCount) {
        while (byteCount > 0) {
            BufferSegment segment = head;
            int toSkip = (int) Math.min(byteCount, segment.limit - segment.pos);
            segment.pos += toSkip;
            size -= toSkip;
            byteCount -= toSkip;
            if (segment.pos == segment.limit) {
                head = segment.pop();
                SegmentPool.recycle(segment);
            }
        }
    }

    public byte[] readByteArray() {
        byte[] result = new byte[(int) size];
        int offset = 0;
        while (offset < result.length) {
            offset += read(result, offset, result.length - offset);
        }
        return result;
    }

    public String readUtf8() {
        return new String(readByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Drops what is left and gives its segments back to the pool.
     */
    @Override
    public void close() {
        skip(size);
    }
}
