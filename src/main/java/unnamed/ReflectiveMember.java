/*
 * Passes the given class straight to ReflectiveAccessor, which may throw NoSuchMethodException.
 */
package unnamed;

public final class ReflectiveMember extends ReflectiveAccessor
{

    public ReflectiveMember(Class type) throws NoSuchMethodException {
        super(   type);
    }
}
