/*
 * Decompresses bytes pulled from a buffered source with a java.util.zip Inflater and appends them
 * to a sink buffer. read calls readInflated in a loop. Each readInflated call lends the source's
 * head segment to the inflater, inflates into the sink's tail segment, and then skips exactly the
 * consumed bytes from the source. inputRemaining carries the lent-but-unconsumed count between
 * calls, so new input is supplied only when the inflater reports needsInput.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class InflaterSource implements ByteSource {
    public final BufferedSource source;
    public final Inflater inflater;
    public int inputRemaining;
    public boolean closed;

    public InflaterSource(BufferedSource source, Inflater inflater) {
        this.source = source;
        this.inflater = inflater;
    }

    @Override // ByteSource
    public final IoTimeout timeout() {
        return source.source.timeout();
    }

    /*
     * Inflates bytes from the [.source] into [sink]. If this needs more input it
     * will return 0 without consuming it; callers must call this method again
     * (supplying more input) to continue making progress.
     *
     * @return the number of bytes appended to `sink`. May return 0 without
     * consuming any data from the source.
     */
    public final long readInflated(long byteCount, DataBuffer sink) throws EOFException {
        if (byteCount < 0L) {
            Logger.illegalArgument("byteCount < 0: ", byteCount);
            return 0L;
        }
        if (closed) {
            Logger.illegalState("closed");
            return 0L;
        }
        // A zero-byte request returns before writableSegment is called, so it never adds a segment
        // to the sink.
        if (byteCount == 0L) return 0L;

        try {
            BufferSegment tail = sink.writableSegment(1);
            // Output is limited by the room left in the tail segment, which is treated as 8192
            // bytes long. For example, with limit 8000 and byteCount 1000, toRead is 192.
            int toRead = (int) Math.min(byteCount, 8192 - tail.limit);

            if (inflater.needsInput() && !source.exhausted()) {
                BufferSegment head = source.buffer.head;
                inputRemaining = head.limit - head.pos;
                inflater.setInput(head.data, head.pos, inputRemaining);
            }

            int bytesInflated = inflater.inflate(tail.data, tail.limit, toRead);

            // Subtracting what the inflater still holds gives the bytes it read in this call. For
            // example, 100 lent with 30 remaining skips 70 and leaves 30 lent for the next call.
            if (inputRemaining != 0) {
                int bytesConsumed = inputRemaining - inflater.getRemaining();
                inputRemaining -= bytesConsumed;
                source.skip(bytesConsumed);
            }

            if (bytesInflated > 0) {
                tail.limit += bytesInflated;
                sink.size += bytesInflated;
                return bytesInflated;
            }

            // If nothing was inflated, the empty tail segment is popped from the sink and
            // recycled, so the sink keeps no empty segment.
            if (tail.pos == tail.limit) {
                sink.head = tail.pop();
                SegmentPool.recycle(tail);
            }

            return 0L;
        } catch (DataFormatException e) {
            throw sneakyThrow(new IOException(e));
        }
    }

    @Override
    public final void close() throws IOException {
        if (closed) return;
        inflater.end();
        closed = true;
        source.close();
    }

    @Override
    public final long read(long byteCount, DataBuffer sink) {
        try {
            while (true) {
                long bytesRead = readInflated(byteCount, sink);
                if (bytesRead > 0L) return bytesRead;

                // Zero output from an inflater that is finished or waiting for a dictionary ends
                // the stream with -1. Otherwise it needs more input, and an exhausted source means
                // the data was cut short.
                if (inflater.finished() || inflater.needsDictionary()) return -1L;

                if (source.exhausted()) throw new EOFException("source exhausted prematurely");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
