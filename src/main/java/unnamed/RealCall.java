/*
 * One HTTP call made by a client.
 */
package unnamed;

import java.io.IOException;

public final class RealCall {
    public final Client client;
    public IOException failure;

    public RealCall(Client client) {
        this.client = client;
    }

    public void recordFailure(IOException e) {
        this.failure = e;
    }

    /**
     * The client settings a call runs under.
     */
    public static final class Client {
        public final HttpCall dispatcher = new HttpCall(3);
    }
}
