/*
 * A named source of one long value.
 */
package unnamed;

public abstract class NamedTask {
    public final String name;
    public final boolean cancelable;

    public NamedTask(String name, boolean cancelable) {
        this.name = name;
        this.cancelable = cancelable;
    }

    public abstract long value();
}
