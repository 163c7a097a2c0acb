/*
 * Two values held together.
 */
package unnamed;

import java.util.Objects;

public final class ValuePair {
    public final Object first;
    public final Object second;

    public ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        // Null or another type is never equal; first is matched against first and second against
        // second.
        return other instanceof ValuePair && Checks.equal(first, ((ValuePair) other).first)
                && Checks.equal(second, ((ValuePair) other).second);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts null parts and mixes them in order, so (1, 2) and (2, 1) usually
        // hash differently.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // Renders as "(x, 1)"; a null part prints as null.
        return "(" + first + ", " + second + ')';
    }
}
