/*
 * Steps through the ints from a start up to an exclusive end. hasNext is also a field, so callers
 * can read it directly.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IndexIterator implements Iterator<Integer> {
    public final int last;
    public boolean hasNext;
    public int next;

    public IndexIterator(int from, int until) {
        this.last = until - 1;
        this.hasNext = from < until;
        this.next = from;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public int nextInt() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        if (value == last) {
            hasNext = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
