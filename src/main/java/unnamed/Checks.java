/*
 * Null-safe equality, small collection builders, Kotlin's lateinit failure and the relay settings
 * check.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public final class Checks {
    private Checks() {
    }

    /**
     * Null equals only null; otherwise a's own equals decides. So equal(null, null) is true and
     * equal("x", null) is false.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean areEqual(Object a, Object b) {
        return equal(a, b);
    }

    /**
     * The list is immutable and holds exactly one element; add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List listOf(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * Duplicates collapse and first-seen order is kept, so {"a", "b", "a"} gives [a, b].
     */
    public static Set setOf(String[] elements) {
        return new LinkedHashSet(Arrays.asList(elements));
    }

    public static void throwUninitialized(String name) {
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }

    /**
     * A relay setting is a JSON object whose url is http or https with a host.
     */
    public static void validateRelay(JSONObject relay) {
        // A null relay or a url that is not a String leaves uri null, so the call below rejects
        // it.
        Object url = relay == null ? null : relay.opt("url");
        URI uri;
        try {
            uri = url instanceof String ? new URI((String) url) : null;
        } catch (URISyntaxException e) {
            uri = null;
        }
        if (uri == null || uri.getHost() == null
                || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            throw new IllegalArgumentException("Relay url must be http or https with a host");
        }
    }
}
