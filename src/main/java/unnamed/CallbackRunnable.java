/*
 * One asynchronous call waiting in, or running on, the dispatcher.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class CallbackRunnable implements Runnable {
    public final RealCall call;
    public final AtomicInteger callsPerHost = new AtomicInteger();
    public final Callback responseCallback;

    public CallbackRunnable(RealCall call, Callback responseCallback) {
        this.call = call;
        this.responseCallback = responseCallback;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 5");
    }

    /**
     * Receives the call's outcome for the object it delegates to.
     */
    public static class Callback {
        public Object delegate;
    }
}
