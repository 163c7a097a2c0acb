/*
 * Gives the boot count that goes with each monotonic clock reading, since the monotonic clock
 * restarts at boot.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

public final class BootCountClock implements Clock {
    public final int kind;
    public final Context context;

    public BootCountClock(int kind, Context context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke() {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 0);
    }
}
