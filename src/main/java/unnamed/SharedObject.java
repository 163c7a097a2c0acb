/*
 * A shared helper chosen by kind.
 */
package unnamed;

public final class SharedObject {
    public final int kind;

    public SharedObject(int kind) {
        this.kind = kind;
    }
}
