/*
 * A fixed-size list over the given elements.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListUtil {
    private ListUtil() {
    }

    public static <T> List<T> listOf(T[] elements) {
        return Arrays.asList(elements);
    }
}
