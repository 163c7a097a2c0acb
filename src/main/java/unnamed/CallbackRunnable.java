/*
 * One asynchronous call waiting in, or running on, its client's dispatcher (an HttpCall of kind
 * 3). enqueue hands it to the dispatcher; calls to one host share one callsPerHost counter, so at
 * most five of them run at once. run executes the call, or, when responseCallback.delegate is a
 * RealWebSocket, lets that socket upgrade and read its frames; either way the call is retired from
 * the dispatcher when run ends.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class CallbackRunnable implements Runnable {
    public final RealCall call;
    public AtomicInteger callsPerHost = new AtomicInteger();
    public final Callback responseCallback;

    public CallbackRunnable(RealCall call, Callback responseCallback) {
        this.call = call;
        this.responseCallback = responseCallback;
    }

    /**
     * A plain call takes the counter of a running or ready call to the same host; a web socket
     * keeps its own.
     */
    public void enqueue() {
        HttpCall dispatcher = call.client.dispatcher;
        synchronized (dispatcher) {
            if (responseCallback.delegate == null) {
                CallbackRunnable existing = sameHost((ArrayDeque) dispatcher.holder);
                if (existing == null) {
                    existing = sameHost((ArrayDeque) dispatcher.extra);
                }
                if (existing != null) {
                    callsPerHost = existing.callsPerHost;
                }
            }
        }
        HttpCall.promoteCalls(dispatcher, this, null, 4);
    }

    private CallbackRunnable sameHost(ArrayDeque calls) {
        for (Object other : calls) {
            CallbackRunnable runnable = (CallbackRunnable) other;
            if (runnable.responseCallback.delegate == null
                    && runnable.call.request.url.host.equals(call.request.url.host)) {
                return runnable;
            }
        }
        return null;
    }

    @Override
    public void run() {
        try {
            if (responseCallback.delegate != null) {
                ((RealWebSocket) responseCallback.delegate).run();
            } else {
                try {
                    call.execute();
                } catch (IOException e) {
                    call.recordFailure(e);
                }
            }
        } finally {
            HttpCall.promoteCalls(call.client.dispatcher, null, this, 3);
        }
    }

    /**
     * Receives the call's outcome for the object it delegates to.
     */
    public static class Callback {
        public Object delegate;
    }
}
