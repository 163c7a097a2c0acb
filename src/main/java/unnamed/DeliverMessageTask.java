/*
 * Answers a call with an error and its message on the UI thread.
 */
package unnamed;

public final class DeliverMessageTask implements Runnable {
    public final int kind;
    public final MethodResult result;
    public final String suffix;

    public DeliverMessageTask(int kind, MethodResult result, String suffix) {
        this.kind = kind;
        this.result = result;
        this.suffix = suffix;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 7");
    }
}
