/*
 * Closes streams, ignoring failures.
 */
package unnamed;

/**
 * Closes a DataSource, passing runtime exceptions on to the caller and discarding checked ones.
 */
public final class IoUtil {
    private IoUtil() {
    }

    public static void closeQuietly(DataSource source) {
        try {
            source.close();
        } catch (RuntimeException rethrown) {
            // Rethrown first so the later catch of Exception swallows only checked failures such
            // as IOException.
            throw rethrown;
        } catch (Exception ignored) {
        }
    }
}
