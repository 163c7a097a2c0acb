/*
 * A range of text that is spelled out or read in another locale.
 */
package unnamed;

public class TextSpan {
    public final int start;
    public final int end;
    public final Type type;

    public TextSpan(int start, int end, Type type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }

    /**
     * What a span asks of the text it covers.
     */
    public enum Type {
        SPELL_OUT, LOCALE
    }
}
