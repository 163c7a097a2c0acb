/*
 * String replacement, prefix and case-insensitive comparison helpers.
 */
package unnamed;

public final class StringCompat {
    private StringCompat() {
    }

    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // regionMatches returns false instead of throwing when prefix is longer than text, and an
        // empty prefix always matches.
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        // Two nulls are equal; null against a non-null string is not.
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
