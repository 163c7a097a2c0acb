/*
 * A span read in the locale its tag names.
 */
package unnamed;

public final class LocaleTextSpan extends TextSpan {
    public final String localeTag;

    public LocaleTextSpan(int start, int end, String localeTag) {
        super(start, end, Type.LOCALE);
        this.localeTag = localeTag;
    }
}
