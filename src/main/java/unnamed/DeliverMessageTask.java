/*
 * Answers a failed pairing action (kind 0, the only kind) with an error on the UI thread; the
 * message ends in the suffix MethodCallTask built from the exception (": reason" or empty).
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
        result.error("pairing_failed", "Pairing failed" + suffix, null);
    }
}
