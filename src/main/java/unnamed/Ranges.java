/*
 * Integer ranges from a start up to an exclusive end, iterated with an IndexIterator.
 */
package unnamed;

public final class Ranges {
    private Ranges() {
    }

    public static Iterable<Integer> of(int from, int until) {
        return () -> new IndexIterator(from, until);
    }

    public static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range");
        }
        return radix;
    }
}
