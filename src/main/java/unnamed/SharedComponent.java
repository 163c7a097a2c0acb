/*
 * A shared part chosen by kind; EMPTY is the empty request body.
 */
package unnamed;

public final class SharedComponent {
    public static final SharedComponent EMPTY = new SharedComponent(0);
    public final int kind;

    public SharedComponent(int kind) {
        this.kind = kind;
    }
}
