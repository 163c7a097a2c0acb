/*
 * Gives the boot count that goes with each monotonic clock reading.
 */
package unnamed;

import android.content.Context;

public final class RetryLimitClock implements Clock {
    public final int kind;
    public final Context context;

    public RetryLimitClock(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke() {
        throw new UnsupportedOperationException("issue 9");
    }
}
