/*
 * A two-argument function that searches a CharSequence for any of the stored chars, starting at
 * the given index.
 */
package unnamed;

public final class IndexOfFunction implements RelayClientFactory {
    public final char[] chars;

    public IndexOfFunction(char[] chars) {
        this.chars = chars;
    }

    @Override
    public final Object apply(Object input, Object start) {
        int index = StringUtil.indexOfAny((CharSequence) input, this.chars, (Integer) start, false);
        // A negative result from StringUtil.indexOfAny means no match, which gives null; a match
        // pairs its index with length 1.
        return index < 0 ? null : new ValuePair(index, 1);
    }
}
