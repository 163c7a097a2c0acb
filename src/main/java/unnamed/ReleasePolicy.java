/*
 * Refuses commands on a build that is not debuggable.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public final class ReleasePolicy {
    public final Context context;

    public ReleasePolicy(Context context) {
        this.context = context;
    }

    /**
     * Returns normally only when the application's flags carry FLAG_DEBUGGABLE; otherwise it
     * throws IllegalStateException, so a caller that runs it first goes no further.
     */
    public void check() {
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            throw new IllegalStateException("Not available in this build");
        }
    }
}
