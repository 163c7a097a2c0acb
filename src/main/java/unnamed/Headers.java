/*
 * HTTP header fields as names and values side by side.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class Headers {
    public final String[] namesAndValues;

    public Headers(String[] namesAndValues) {
        this.namesAndValues = namesAndValues;
    }

    public String get(String name) {
        // Pairs are scanned from the end, case-insensitively, so the last value wins.
        // ["A","1","a","2"] gives "2" for "A"; an absent name gives null.
        for (int i = namesAndValues.length - 2; i >= 0; i -= 2) {
            if (name.equalsIgnoreCase(namesAndValues[i])) {
                return namesAndValues[i + 1];
            }
        }
        return null;
    }

    public SharedContainer newBuilder() {
        // The pairs are copied into a new ArrayList, so builder edits never touch this array.
        return new SharedContainer(7, new ArrayList(Arrays.asList(namesAndValues)));
    }
}
