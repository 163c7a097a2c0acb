/*
 * Milliseconds since boot, which the device clock setting cannot change.
 */
package unnamed;

import android.os.SystemClock;

public final class MonotonicClock implements Clock {
    public static final MonotonicClock INSTANCE = new MonotonicClock();

    @Override
    public Object invoke() {
        return SystemClock.elapsedRealtime();
    }
}
