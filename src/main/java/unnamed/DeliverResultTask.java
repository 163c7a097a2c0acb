/*
 * Answers a call with its result on the UI thread.
 */
package unnamed;

import com.leetechsolutions.mindya.MainActivity;

public final class DeliverResultTask implements Runnable {
    public final MainActivity activity;
    public final MethodResult result;
    public final Object value;
    public final int tag;

    public DeliverResultTask(MainActivity activity, MethodResult result, Object value, int tag) {
        this.activity = activity;
        this.result = result;
        this.value = value;
        this.tag = tag;
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("issue 7");
    }
}
