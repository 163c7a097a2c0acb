/*
 * Robolectric tests of the map helpers, set equality, the pair-array view and the char search.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Map helpers, set equality, the pair-array view and the char search. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    @Test
    public void mapHelpersTellStoredNullFromAbsentKey() {
        Map map = new HashMap();
        map.put("a", null);
        // A key mapped to null gives null; only a key that is absent throws
        // NoSuchElementException.
        assertNull(MapHelpers.getOrThrow(map, "a"));
        assertThrows(NoSuchElementException.class, () -> MapHelpers.getOrThrow(map, "b"));
        // Capacities leave headroom above the entry count: 6 entries give 9, 2 give 3.
        assertEquals(9, MapHelpers.mapCapacity(6));
        assertEquals(3, MapHelpers.mapCapacity(2));
        // The repeated key "x" keeps its first position but takes the last value, 3.
        Map built = MapHelpers.pairsToMap(new ValuePair("x", 1), new ValuePair("y", 2), new ValuePair("x", 3));
        assertEquals(Arrays.asList("x", "y"), List.copyOf(built.keySet()));
        assertEquals(3, built.get("x"));
        assertTrue(MapHelpers.pairsToMap().isEmpty());
    }

    @Test
    public void setEqualsComparesContents() {
        Set a = new HashSet(Arrays.asList(1, 2));
        assertTrue(HttpCall.setEquals(a, new HashSet(Arrays.asList(2, 1))));
        assertFalse(HttpCall.setEquals(a, new HashSet(Arrays.asList(1))));
        // A list with the same elements is not a set, so the answer is false.
        assertFalse(HttpCall.setEquals(a, Arrays.asList(1, 2)));
        // containsAll throwing ClassCastException counts as unequal.
        assertFalse(HttpCall.setEquals(new TreeSet(Arrays.asList(1, 2)), new HashSet(Arrays.asList("a", "b"))));
    }

    @Test
    public void pairArrayViewReadsAndRemovesEntries() {
        PairArrayMap map = new PairArrayMap();
        // Keys and values alternate in entries, and size counts pairs: six slots make 3 entries.
        map.entries = new Object[] {"k0", "v0", "k1", "v1", "k2", "v2"};
        map.size = 3;
        HttpCall view = new HttpCall(map);
        // The second argument picks the slot inside a pair: 0 the key, 1 the value, so (1, 1) is
        // "v1".
        assertEquals("v1", view.getElement(1, 1));
        // Offset 0 gathers keys; the empty array is too small, so a new String[] of length 3 comes
        // back.
        String[] keys = (String[]) view.toArray(new String[0], 0);
        assertArrayEquals(new String[] {"k0", "k1", "k2"}, keys);
        view.removeAt(0);
        Object[] values = view.toArray(new Object[] {"x", "x", "x", "x"}, 1);
        // After removeAt(0) two values fill the four-slot array, a null marks the end, and the
        // last "x" is left untouched.
        assertArrayEquals(new Object[] {"v1", "v2", null, "x"}, values);
    }

    @Test
    public void indexOfFunctionFindsAnyChar() {
        IndexOfFunction find = new IndexOfFunction(new char[] {',', ';'});
        // The pair holds the match position, 2, and the matching char's index in the search array,
        // 1 for ';'.
        ValuePair hit = (ValuePair) find.apply("ab;c,d", 0);
        assertEquals(2, hit.first);
        assertEquals(1, hit.second);
        // Starting at 3 skips the ';' at 2 and finds ',' at 4.
        assertEquals(4, ((ValuePair) find.apply("ab;c,d", 3)).first);
        // With no match anywhere the result is null.
        assertNull(find.apply("abc", 0));
    }
}
