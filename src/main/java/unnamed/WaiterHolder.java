/*
 * Wraps a single Waiter; toString shows it as WaiterEB(...).
 */
package unnamed;

public final class WaiterHolder {

    public final Waiter waiter;

    public WaiterHolder(Waiter waiter) {
        this.waiter = waiter;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.waiter + ')';
    }
}
