/*
 * Text helpers: trimming, blank checks and searching for any of several chars.
 */
package unnamed;

public final class StringUtil {
    private StringUtil() {
    }

    public static CharSequence trim(String text) {
        return text.trim();
    }

    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }

    public static int indexOfAny(CharSequence text, char[] chars, int start, boolean ignoreCase) {
        for (int i = Math.max(start, 0); i < text.length(); i++) {
            char c = text.charAt(i);
            for (char wanted : chars) {
                if (c == wanted || ignoreCase && Character.toLowerCase(c) == Character.toLowerCase(wanted)) {
                    return i;
                }
            }
        }
        return -1;
    }
}
