/*
 * The TLS handshake of a connection: the session it agreed on.
 */
package unnamed;

import javax.net.ssl.SSLSession;

public class HandshakeInfo {
    public final SSLSession session;

    public HandshakeInfo(SSLSession session) {
        this.session = session;
    }
}
