/*
 * Answers a call with an error on the UI thread.
 */
package unnamed;

public final class DeliverErrorTask implements Runnable {
    public final MethodResult result;
    public final int code;

    public DeliverErrorTask(MethodResult result, int code) {
        this.result = result;
        this.code = code;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 7");
    }
}
