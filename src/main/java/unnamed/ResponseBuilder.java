/*
 * The mutable fields of a Response being built.
 */
package unnamed;

/**
 * Only kind is fixed; every other field is public and unset until assigned, references starting
 * null and numbers at 0, and nothing here checks that a request, protocol or code was given.
 */
public final class ResponseBuilder {
    public final int kind;
    public Request request;
    public Protocol protocol;
    public int code;
    public String message;
    public HandshakeInfo handshake;
    public SharedContainer headers;
    public ManagedResource body;
    public TrailersInfo trailers;
    public Response networkResponse;
    public Response cacheResponse;
    public Response priorResponse;
    public long sentRequestAtMillis;
    public long receivedResponseAtMillis;
    public ExchangeInfo exchange;
    public CacheControlInfo cacheControl;

    public ResponseBuilder(int kind) {
        this.kind = kind;
    }
}
