/*
 * Carries messages between the UI and Java, one handler per channel.
 */
package unnamed;

public interface Messenger {
}
