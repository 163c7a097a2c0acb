/*
 * Looks up the given class's no-argument constructor.
 */
package unnamed;

import java.lang.reflect.Constructor;

public class ReflectiveAccessor {
    public final Constructor constructor;

    public ReflectiveAccessor(Class type) throws NoSuchMethodException {
        this.constructor = type.getDeclaredConstructor();
    }
}
