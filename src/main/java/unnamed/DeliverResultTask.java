/*
 * Answers a call with its result on the UI thread, as JSON text: tag 0 holds a JSONObject, tag 1
 * the text already.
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
        result.success(tag == 0 ? value.toString() : (String) value);
    }
}
