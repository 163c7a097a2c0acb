/*
 * The protocol a response came over.
 */
package unnamed;

public class Protocol {
}
