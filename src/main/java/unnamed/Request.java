/*
 * An HTTP request.
 */
package unnamed;

public final class Request {
    public final HttpUrl url;

    public Request(HttpUrl url) {
        this.url = url;
    }
}
