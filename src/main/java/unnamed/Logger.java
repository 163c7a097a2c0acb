/*
 * Throws the standard failures. Each call never returns, although callers follow it with a
 * return. An instance is what HttpCall.log expects as its owner.
 */
package unnamed;

public class Logger {
    public static void failArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void failState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalArgument(String message, long value) {
        throw new IllegalArgumentException(message + value);
    }
}
