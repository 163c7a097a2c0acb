/*
 * Answers a call with an error on the UI thread; the code tells which path failed: 0 pairing
 * (linkage), 1 relay command, 2 relay (linkage), 3 private session action.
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
        switch (code) {
            case 0:
                result.error("pairing_unavailable", "Pairing is unavailable", null);
                return;
            case 1:
                result.error("relay_failed", "Relay command failed", null);
                return;
            case 2:
                result.error("relay_unavailable", "Relay is unavailable", null);
                return;
            default:
                result.error("private_failed", "Private session action failed", null);
        }
    }
}
