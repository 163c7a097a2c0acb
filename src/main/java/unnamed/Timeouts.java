/*
 * The client's time zone and the name its threads carry.
 */
package unnamed;

import java.util.TimeZone;

public final class Timeouts {
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT");
    public static final String NAME = "OkHttp";

    private Timeouts() {
    }
}
