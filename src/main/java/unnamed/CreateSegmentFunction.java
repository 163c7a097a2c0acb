/*
 * A function-reference object, shared as CREATE_SEGMENT, that builds the next ChannelBufferSegment
 * from a numeric id and the previous segment. The new segment links back to the previous one and
 * reuses its channel. A previous segment with a null channel makes Objects.requireNonNull throw
 * NullPointerException.
 */
package unnamed;

import java.util.Objects;

public final class CreateSegmentFunction extends FunctionReferenceBase implements RelayClientFactory {
    public static final CreateSegmentFunction CREATE_SEGMENT = new CreateSegmentFunction(2, ChannelSegments.class, "createSegment",
            "createSegment(JLkotlinx/coroutines/channels/ChannelSegment;)Lkotlinx/coroutines/channels/ChannelSegment;", 1);

    public CreateSegmentFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }

    @Override
    public final Object apply(Object first, Object second) {
        // Any Number is accepted as the id; longValue truncates a fractional value.
        long id = ((Number) first).longValue();
        ChannelBufferSegment previous = (ChannelBufferSegment) second;
        return new ChannelBufferSegment(id, previous, Objects.requireNonNull(previous.channel), 0);
    }
}
