/*
 * The media type of a resource.
 */
package unnamed;

public class ContentType {
}
