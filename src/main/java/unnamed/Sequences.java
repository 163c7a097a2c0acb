/*
 * Lazy one-pass sequences over an iterator.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class Sequences {
    private Sequences() {
    }

    public static Iterable asSequence(Iterator iterator) {
        // The lambda hands back the same iterator each time, so the result can be walked only
        // once; a second loop finds nothing left.
        return () -> iterator;
    }

    public static Set toSet(Iterable sequence) {
        // LinkedHashSet keeps first-seen order and drops repeats: a, b, a gives [a, b].
        Set set = new LinkedHashSet();
        for (Object element : sequence) {
            set.add(element);
        }
        return set;
    }
}
