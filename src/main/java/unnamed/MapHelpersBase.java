/*
 * Base class of the static map helpers.
 */
package unnamed;

public abstract class MapHelpersBase {
}
