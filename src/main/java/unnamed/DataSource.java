/*
 * A stream opened on a resource.
 */
package unnamed;

import java.io.Closeable;

public interface DataSource extends Closeable {
}
