/*
 * A call that a WeakHolder refers to.
 */
package unnamed;

public class CallHandle {
}
