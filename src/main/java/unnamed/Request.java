/*
 * An HTTP request: url, method, header fields and an optional body (null for none).
 */
package unnamed;

public final class Request {
    public final HttpUrl url;
    public final String method;
    public final Headers headers;
    public final byte[] body;

    public Request(HttpUrl url, String method, Headers headers, byte[] body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }
}
