/*
 * A function of two arguments.
 */
package unnamed;

public interface RelayClientFactory {
    Object apply(Object first, Object second);
}
