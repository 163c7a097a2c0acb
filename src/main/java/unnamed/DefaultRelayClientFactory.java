/*
 * Makes the RelayClient for an exchange from an MlsBridge and the relay settings.
 */
package unnamed;

import org.json.JSONObject;

public final class DefaultRelayClientFactory implements RelayClientFactory {
    public final int kind;

    public DefaultRelayClientFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object bridge, Object relay) {
        try {
            return new RelayClient(((JSONObject) relay).getString("url"),
                    ((MlsBridge) bridge).identity().getString("fingerprint"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
