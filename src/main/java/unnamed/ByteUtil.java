/*
 * Byte array helpers: joining bytes into text and copying a range.
 */
package unnamed;

import java.util.Arrays;

public final class ByteUtil {
    private ByteUtil() {
    }

    public static String joinToString(byte[] bytes, ByteFormatter formatter) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(formatter.format(b));
        }
        return builder.toString();
    }

    public static byte[] copyRange(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
