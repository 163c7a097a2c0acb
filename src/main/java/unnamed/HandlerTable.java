/*
 * Holds two parallel arrays of the given size, values and HandlerEntry slots; every slot starts
 * null.
 */
package unnamed;

public final class HandlerTable {
    public final Object[] values;
    public final HandlerEntry[] entries;

    public HandlerTable(int size, HandlerOwner owner) {
        this.values = new Object[size];
        this.entries = new HandlerEntry[size];
    }
}
