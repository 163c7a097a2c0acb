/*
 * Receives the timing of a handled key event.
 */
package unnamed;

public interface KeyEventHandler {
    void handleTiming(boolean handled, Long startTime, long timestamp, long eventTime);
}
