/*
 * Attributes of a piece of accessible text.
 */
package unnamed;

public class AttributeData {
}
