/*
 * What owns a HandlerTable.
 */
package unnamed;

public class HandlerOwner {
}
