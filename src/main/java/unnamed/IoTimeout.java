/*
 * How long an I/O operation may wait.
 */
package unnamed;

public class IoTimeout {
}
