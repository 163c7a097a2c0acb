/*
 * Copies collections into lists and sets, and joins list elements into text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class HeaderUtil {
    private HeaderUtil() {
    }

    public static List toList(Collection collection) {
        return new ArrayList(collection);
    }

    public static Set toSet(Collection collection) {
        return new LinkedHashSet(collection);
    }

    public static Object first(List list) {
        if (list.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        return list.get(0);
    }

    /**
     * Joins the elements with ", " between prefix and postfix; transform, when given, turns each
     * element into text. The mask tells which arguments the caller left at their defaults.
     */
    public static String joinToString(List list, String prefix, String postfix, java.util.function.Function transform, int mask) {
        StringBuilder builder = new StringBuilder(prefix);
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(transform != null ? transform.apply(list.get(i)) : String.valueOf(list.get(i)));
        }
        return builder.append(postfix).toString();
    }
}
