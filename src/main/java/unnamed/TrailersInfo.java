/*
 * Trailing headers of a response.
 */
package unnamed;

public class TrailersInfo {
}
