/*
 * The shared empty, unmodifiable map.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;

public final class EmptyMapImpl {
    public static final Map INSTANCE = Collections.emptyMap();

    private EmptyMapImpl() {
    }
}
