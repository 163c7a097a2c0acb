/*
 * Text helpers: trimming, blank checks and searching for any of several chars.
 */
package unnamed;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * Trims whitespace as Kotlin does (Character.isWhitespace or isSpaceChar), so a control char
     * such as SOH stays and a no-break space goes, unlike String.trim.
     */
    public static CharSequence trim(String text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    public static boolean isBlank(String text) {
        return trim(text).length() == 0;
    }

    static boolean isWhitespace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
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
