/*
 * Tests, run under Robolectric, that InflaterSource restores data deflated by java.util.zip across
 * several buffer segments and reports a cut-off stream as EOFException. Others show SegmentPool
 * reusing segments on this thread's stripe up to 65536 bytes while passing over shared ones and
 * refusing linked ones. The last drives HttpCall over a loopback socket pair: it writes and
 * flushes, reads until end of stream, and cancel closes the socket.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Inflating, the segment pool and the socket streams. */
@RunWith(RobolectricTestRunner.class)
public class ByteStreamsTest {
    /** A source handing out the bytes of an array, at most byteCount at a time. */
    private static ByteSource sourceOf(byte[] bytes) {
        return new ByteSource() {
            // pos counts bytes already handed out; once it reaches the array length every read
            // returns -1.
            int pos;

            @Override
            public long read(long byteCount, DataBuffer sink) {
                if (pos == bytes.length) return -1;
                int count = (int) Math.min(byteCount, bytes.length - pos);
                sink.write(bytes, pos, count);
                pos += count;
                return count;
            }

            @Override
            public IoTimeout timeout() {
                return new IoTimeout();
            }

            @Override
            public void close() {
            }
        };
    }

    /** Reads 100 bytes at a time, checking that no read gives back more than it asked for. */
    private static void inflateAll(byte[] deflated, DataBuffer sink) {
        InflaterSource inflater = new InflaterSource(new BufferedSource(sourceOf(deflated)), new Inflater());
        long read;
        // Asks for 100 bytes a time until -1; the assert shows a read never returns more than
        // asked, though a segment holds up to 8192.
        while ((read = inflater.read(100, sink)) != -1) {
            assertTrue(read <= 100);
        }
    }

    @Test
    public void inflaterSourceGivesBackDeflatedBytesAcrossSegments() {
        byte[] original = new byte[30000];
        // Seed 4 makes the bytes the same on every run; random bytes barely compress, so the
        // output passes 8192 bytes (checked below) and spans segments, while the 5000 'a's give a
        // run that does compress.
        new Random(4).nextBytes(original);
        Arrays.fill(original, 0, 5000, (byte) 'a');
        Deflater deflater = new Deflater();
        deflater.setInput(original);
        deflater.finish();
        // 40000 bytes exceeds what deflating 30000 bytes can produce, so the single deflate call
        // after finish yields the whole stream.
        byte[] out = new byte[40000];
        int length = deflater.deflate(out);
        assertTrue(length > 8192);
        byte[] deflated = Arrays.copyOf(out, length);

        DataBuffer sink = new DataBuffer();
        inflateAll(deflated, sink);
        assertArrayEquals(original, sink.readByteArray());

        // Half the stream ends the input before the inflater finishes, which must fail with this
        // exact message.
        EOFException cut = assertThrows(EOFException.class,
                () -> inflateAll(Arrays.copyOf(deflated, length / 2), new DataBuffer()));
        assertEquals("source exhausted prematurely", cut.getMessage());
    }

    @Test
    public void segmentPoolReusesUpTo65536BytesAndSkipsSharedOrLinked() {
        // This thread's stripe, picked by thread id under the mask; emptying it with take first
        // means the assertions see only segments this test recycles.
        AtomicReference stripe = SegmentPool.stripes[(int) ((SegmentPool.STRIPE_COUNT - 1) & Thread.currentThread().getId())];
        while (stripe.get() != null) SegmentPool.take();

        // A buffer read out gives its segment back; the next buffer takes the same one.
        DataBuffer buffer = new DataBuffer();
        buffer.write(new byte[100], 0, 100);
        BufferSegment used = buffer.head;
        buffer.readByteArray();
        // readByteArray consumed every byte and gave the segment back, so a new buffer's first
        // writable segment is that same object.
        assertSame(used, new DataBuffer().writableSegment(1));

        BufferSegment[] segments = new BufferSegment[9];
        for (int i = 0; i < 9; i++) {
            segments[i] = new BufferSegment();
            SegmentPool.recycle(segments[i]);
        }
        // Each recycled segment adds 8192, and the top's limit holds the running total: eight
        // reach 65536, the cap, so the ninth is dropped and segments[7] stays on top.
        assertSame(segments[7], stripe.get());
        assertEquals(65536, segments[7].limit);
        // take pops last-in first, 7 down to 0, which leaves the stripe empty.
        for (int i = 7; i >= 0; i--) assertSame(segments[i], SegmentPool.take());
        assertNull(stripe.get());

        BufferSegment shared = new BufferSegment(new byte[8192], 0, 0, true, false);
        // A shared segment is passed over without an exception; the null stripe below shows it was
        // not kept.
        SegmentPool.recycle(shared);
        BufferSegment linked = new BufferSegment();
        linked.next = linked;
        linked.prev = linked;
        // A segment still linked to others, here to itself, is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SegmentPool.recycle(linked));
        assertNull(stripe.get());
        // With the stripe empty, take makes a new segment, neither of the two offered.
        BufferSegment fresh = SegmentPool.take();
        assertNotSame(shared, fresh);
        assertNotSame(linked, fresh);
    }

    @Test
    public void socketCallWritesReadsAndCancels() throws Exception {
        // Port 0 lets the system pick a free port; the server and both ends stay on loopback.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                Socket client = new Socket("127.0.0.1", server.getLocalPort());
                Socket peer = server.accept()) {
            HttpCall call = new HttpCall(client);
            // HttpCall's string form is the wrapped socket's.
            assertEquals(client.toString(), call.toString());

            DataBuffer out = new DataBuffer();
            out.write(new ByteSeq("ping".getBytes(StandardCharsets.UTF_8)));
            call.getSink().write(4, out);
            call.getSink().flush();
            byte[] received = new byte[4];
            InputStream in = peer.getInputStream();
            // A socket read may return fewer bytes than asked, so this loops until all four
            // arrive.
            for (int n = 0; n < 4; ) n += in.read(received, n, 4 - n);
            assertEquals("ping", new String(received, StandardCharsets.UTF_8));
            // A size of 0 shows write consumed the four bytes it sent from the source buffer.
            assertEquals(0, out.size);

            peer.getOutputStream().write("pong".getBytes(StandardCharsets.UTF_8));
            // Shutting down output ends the peer's stream, so the source read returns -1 and the
            // loop below stops.
            peer.shutdownOutput();
            DataBuffer got = new DataBuffer();
            while (call.getSource().read(8192, got) != -1) {
            }
            assertEquals("pong", got.readUtf8());

            call.cancel();
            // cancel closes the client socket.
            assertTrue(client.isClosed());
        }
    }
}
