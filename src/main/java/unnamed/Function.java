/*
 * A function of one argument.
 */
package unnamed;

public interface Function {
    Object handleMessage(Object argument);
}
