/*
 * The TLS handshake of a connection.
 */
package unnamed;

public class HandshakeInfo {
}
