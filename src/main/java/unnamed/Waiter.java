/*
 * Something waiting for a value.
 */
package unnamed;

public class Waiter {
}
