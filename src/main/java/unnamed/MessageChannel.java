/*
 * A named channel on a messenger whose messages use a codec.
 */
package unnamed;

public final class MessageChannel {
    public final Messenger messenger;
    public final String name;
    public final JsonCodec codec;
    public final int kind;

    public MessageChannel() {
        this(null, null, null, 0);
    }

    public MessageChannel(Messenger messenger, String name, JsonCodec codec, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.kind = kind;
    }
}
