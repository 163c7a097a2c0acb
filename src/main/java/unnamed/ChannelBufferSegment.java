/*
 * One segment of a channel's buffer, linked back to the previous one.
 */
package unnamed;

public final class ChannelBufferSegment {
    public final long id;
    public final ChannelBufferSegment prev;
    public final Object channel;
    public final int pointers;

    public ChannelBufferSegment(long id, ChannelBufferSegment prev, Object channel, int pointers) {
        this.id = id;
        this.prev = prev;
        this.channel = channel;
        this.pointers = pointers;
    }
}
