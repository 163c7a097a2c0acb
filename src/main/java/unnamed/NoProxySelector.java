/*
 * A ProxySelector that sends every URI straight to its host by returning a single NO_PROXY entry.
 * It ignores connection failures and is shared through INSTANCE.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override
    public final void connectFailed(URI uri, SocketAddress socketAddress, IOException exception) {
    }

    @Override
    public final List select(URI uri) {
        if (uri != null) {
            return Checks.listOf(Proxy.NO_PROXY);
        }
        // A null uri goes to Logger.throwIllegalArgument instead of producing a list.
        Logger.throwIllegalArgument("uri must not be null");
        return null;
    }
}
