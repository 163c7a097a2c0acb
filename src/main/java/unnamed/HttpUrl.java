/*
 * An http or https URL, parsed into its scheme, host, port and encoded path with query. https
 * (and wss) go over TLS; a missing port is the scheme's default.
 */
package unnamed;

import java.net.URI;

public final class HttpUrl {
    public final String url;
    public final String scheme;
    public final String host;
    public final int port;
    public final String encodedPath;

    public HttpUrl(String url) {
        this.url = url;
        URI uri = URI.create(url);
        this.scheme = uri.getScheme().toLowerCase();
        this.host = uri.getHost();
        int defaultPort = isHttps() ? 443 : 80;
        this.port = uri.getPort() == -1 ? defaultPort : uri.getPort();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        this.encodedPath = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
    }

    public boolean isHttps() {
        return scheme.equals("https") || scheme.equals("wss");
    }

    /**
     * The Host header's value: the port is left out when it is the scheme's default.
     */
    public String hostHeader() {
        return port == (isHttps() ? 443 : 80) ? host : host + ":" + port;
    }

    @Override
    public String toString() {
        return url;
    }
}
