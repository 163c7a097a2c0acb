/*
 * Static map helpers: a lookup that tells a stored null from an absent key, a hash-map capacity
 * calculation, and insertion-ordered map building from pairs.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public abstract class MapHelpers extends MapHelpersBase {
    public static Object getOrThrow(Map map, String key) {
        Object value = map.get(key);
        // containsKey is consulted only when get returns null.
        if (value == null && !map.containsKey(key)) {
            throw new NoSuchElementException("Key " + key + " is missing in the map.");
        }
        return value;
    }

    public static final int mapCapacity(int expectedSize) {
        if (expectedSize < 0) return expectedSize;
        if (expectedSize < 3) return expectedSize + 1;

        if (expectedSize < 1073741824) {
            // For example, 6 pairs give 6 / 0.75 + 1 = 9.
            return (int) (expectedSize / 0.75F + 1.0F);
        }
        return Integer.MAX_VALUE;
    }

    public static Map pairsToMap(ValuePair... pairs) {
        if (pairs.length <= 0) return EmptyMapImpl.INSTANCE;
        Map map = new LinkedHashMap(mapCapacity(pairs.length));
        for (ValuePair pair : pairs) {
            map.put(pair.first, pair.second);
        }
        return map;
    }
}
