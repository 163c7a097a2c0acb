/*
 * Makes the RelayClient for an exchange from an MlsBridge and the relay settings.
 */
package unnamed;

public final class DefaultRelayClientFactory implements RelayClientFactory {
    public final int kind;

    public DefaultRelayClientFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object bridge, Object relay) {
        throw new UnsupportedOperationException("issue 9");
    }
}
