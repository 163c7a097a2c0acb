/*
 * One handler slot of a HandlerTable.
 */
package unnamed;

public class HandlerEntry {
}
