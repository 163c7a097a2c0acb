/*
 * An immutable sequence of bytes.
 */
package unnamed;

public final class ByteSeq {
    public static final ByteSeq EMPTY = new ByteSeq(new byte[0]);
    public final byte[] data;

    public ByteSeq(byte[] data) {
        this.data = data;
    }
}
