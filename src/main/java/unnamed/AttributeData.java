/*
 * Attributes of a piece of accessible text: the spans that buildSpannable styles.
 */
package unnamed;

import java.util.ArrayList;

public class AttributeData extends ArrayList<TextSpan> {
}
