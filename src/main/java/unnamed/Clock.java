/*
 * A function of no arguments that reads a time; now reads the same value as invoke.
 */
package unnamed;

public interface Clock {
    Object invoke();

    default Object now() {
        return invoke();
    }
}
