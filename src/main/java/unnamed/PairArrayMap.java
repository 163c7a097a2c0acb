/*
 * A map that keeps its keys and values side by side in one array.
 */
package unnamed;

public final class PairArrayMap {
    public Object[] entries = new Object[0];
    public int size;

    public void removeAt(int index) {
        System.arraycopy(entries, (index + 1) << 1, entries, index << 1, (size - index - 1) << 1);
        size--;
        entries[size << 1] = null;
        entries[(size << 1) + 1] = null;
    }
}
