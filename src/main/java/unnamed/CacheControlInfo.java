/*
 * Cache-control directives of a response.
 */
package unnamed;

public final class CacheControlInfo {
    public static final CacheControlInfo DEFAULT = new CacheControlInfo();
}
