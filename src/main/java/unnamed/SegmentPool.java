/*
 * Pools reusable BufferSegment objects across a power-of-two number of stripes, chosen by thread
 * id. Each stripe is an AtomicReference to a singly linked list of segments. take pops the head or
 * allocates a new segment. recycle pushes back an unlinked, unshared segment. While a stripe is
 * being changed, EMPTY_SEGMENT is swapped in, so a concurrent caller on the same stripe allocates
 * or drops a segment instead of waiting. The head's limit holds the list's running byte total,
 * capped at 65536.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

public abstract class SegmentPool {
    public static final BufferSegment EMPTY_SEGMENT = new BufferSegment(new byte[0], 0, 0, false, false);
    public static final int STRIPE_COUNT;
    public static final AtomicReference[] stripes;

    static {
        // Rounds the processor count up to a power of two, so masking the thread id with
        // STRIPE_COUNT - 1 picks a stripe: 4 CPUs give 7, then 4; 6 CPUs give 11, then 8.
        STRIPE_COUNT = Integer.highestOneBit((Runtime.getRuntime().availableProcessors() * 2) - 1);
        stripes = new AtomicReference[STRIPE_COUNT];
        for (int i = 0; i < STRIPE_COUNT; i++) {
            stripes[i] = new AtomicReference();
        }
    }

    public static final void recycle(BufferSegment segment) {
        int pooledBytes = 0;
        if (segment.next != null || segment.prev != null) {
            Logger.throwIllegalArgument("Failed requirement.");
            return;
        }
        // Shared segments are never pooled; they are simply dropped.
        if (!segment.shared) {
            // Each thread uses its own stripe; EMPTY_SEGMENT marks a stripe that is in use.
            AtomicReference atomicReference = stripes[(int) (((long) STRIPE_COUNT - 1) & Thread.currentThread().getId())];
            BufferSegment lock = EMPTY_SEGMENT;
            BufferSegment first = (BufferSegment) atomicReference.getAndSet(lock);
            // Another thread holds this stripe, so the segment is dropped and the stripe is left
            // alone.
            if (first == lock) {
                return;
            }
            if (first != null) {
                pooledBytes = first.limit;
            }
            // The stripe already holds 65536 bytes, which is 8 segments of 8192, so the old list
            // goes back unchanged and this segment is dropped.
            if (pooledBytes >= 65536) {
                atomicReference.set(first);
                return;
            }
            segment.next = first;
            segment.pos = 0;
            // The running total is stored in limit: an empty stripe gives 8192, and pushing onto
            // that gives 16384.
            segment.limit = pooledBytes + 8192;
            atomicReference.set(segment);
        }
    }

    public static final BufferSegment take() {
        AtomicReference atomicReference = stripes[(int) (((long) STRIPE_COUNT - 1) & Thread.currentThread().getId())];
        BufferSegment lock = EMPTY_SEGMENT;
        BufferSegment first = (BufferSegment) atomicReference.getAndSet(lock);
        // The stripe is busy, so a fresh segment is returned without touching the pool.
        if (first == lock) {
            return new BufferSegment();
        }
        if (first == null) {
            // getAndSet left the lock marker in place, so the empty state has to be restored.
            atomicReference.set(null);
            return new BufferSegment();
        }
        atomicReference.set(first.next);
        first.next = null;
        // limit held the pool total, not data, so it is reset to 0 before the segment is reused.
        first.limit = 0;
        return first;
    }
}
