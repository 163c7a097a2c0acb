/*
 * Immutable record of one HTTP response: its request, protocol, status code and message,
 * handshake, headers, closeable body and trailers. It also holds links to related network, cache
 * and prior responses, send and receive times, and cache-control data. The constructor throws
 * NullPointerException for a null request, protocol, message, body or cacheControl; the other
 * fields may be null. close closes only the body. newBuilder copies every field into a fresh
 * ResponseBuilder so that a changed response can be built.
 */
package unnamed;

import java.io.Closeable;
import java.util.Objects;

public final class Response implements Closeable {
    public final Request request;
    public final Protocol protocol;
    public final String message;
    public final int code;
    public final HandshakeInfo handshake;
    public final Headers headers;
    public final ManagedResource body;
    public final TrailersInfo trailers;
    public final Response networkResponse;
    public final Response cacheResponse;
    public final Response priorResponse;
    public final long sentRequestAtMillis;
    public final long receivedResponseAtMillis;
    public final ExchangeInfo exchange;
    public final CacheControlInfo cacheControl;

    public Response(Request request,
                    Protocol protocol,
                    String message,
                    int code,
                    HandshakeInfo handshake,
                    Headers headers,
                    ManagedResource body,
                    TrailersInfo trailers,
                    Response networkResponse,
                    Response cacheResponse,
                    Response priorResponse,
                    long sentRequestAtMillis,
                    long receivedResponseAtMillis,
                    ExchangeInfo exchange,
                    CacheControlInfo cacheControl) {

        Objects.requireNonNull(request);
        Objects.requireNonNull(protocol);
        Objects.requireNonNull(message);
        Objects.requireNonNull(body);
        Objects.requireNonNull(cacheControl);

        this.request = request;
        this.protocol = protocol;
        this.message = message;
        this.code = code;
        this.handshake = handshake;
        this.headers = headers;
        this.body = body;
        this.trailers = trailers;
        this.networkResponse = networkResponse;
        this.cacheResponse = cacheResponse;
        this.priorResponse = priorResponse;
        this.sentRequestAtMillis = sentRequestAtMillis;
        this.receivedResponseAtMillis = receivedResponseAtMillis;
        this.exchange = exchange;
        this.cacheControl = cacheControl;
    }

    @Override // Closeable
    public final void close() {
        body.close();
    }

    public final ResponseBuilder newBuilder() {
        ResponseBuilder builder = new ResponseBuilder(0);
        // These defaults are written first, and every one of them is then overwritten with this
        // response's values.
        builder.code = -1;
        builder.body = ManagedResource.DEFAULT_DATA;
        builder.cacheControl = CacheControlInfo.DEFAULT;

        builder.request = request;
        builder.protocol = protocol;
        builder.code = code;
        builder.message = message;
        builder.handshake = handshake;
        // Headers go in as a builder made from this response's headers, not as the Headers object
        // itself.
        builder.headers = headers.newBuilder();
        // The same body instance is placed in the builder, not a copy.
        builder.body = body;
        builder.trailers = trailers;
        builder.networkResponse = networkResponse;
        builder.cacheResponse = cacheResponse;
        builder.priorResponse = priorResponse;
        builder.sentRequestAtMillis = sentRequestAtMillis;
        builder.receivedResponseAtMillis = receivedResponseAtMillis;
        builder.exchange = exchange;
        builder.cacheControl = cacheControl;

        return builder;
    }

    @Override
    public final String toString() {
        // Only the protocol, code, message and request url are printed; headers and body are left
        // out.
        return "Response{protocol="
                + protocol
                + ", code="
                + code
                + ", message="
                + message
                + ", url="
                + request.url
                + "}";
    }

    public static String header(Response response, String name) {
        Objects.requireNonNull(response);
        // This returns the named header's value, or null when get finds none; the response must
        // not be null.
        return response.headers.get(name);
    }
}
