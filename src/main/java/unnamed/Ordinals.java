/*
 * Maps a span type to its ordinal.
 */
package unnamed;

public final class Ordinals {
    private Ordinals() {
    }

    public static int ordinalOf(TextSpan.Type type) {
        return type.ordinal();
    }
}
