/*
 * The shared segment that marks the end of a channel's segment list.
 */
package unnamed;

public final class ChannelSegments {
    public static final ChannelBufferSegment SENTINEL = new ChannelBufferSegment(-1, null, null, 0);

    private ChannelSegments() {
    }
}
