/*
 * A Clock whose invoke returns System.currentTimeMillis() boxed as a Long. CURRENT_TIME_MILLIS is
 * the shared instance, described to its base class as a zero-argument reference to that method.
 */
package unnamed;

public final class CurrentTimeMillisFunction extends FunctionReferenceBase implements Clock {
    public static final CurrentTimeMillisFunction CURRENT_TIME_MILLIS =
            new CurrentTimeMillisFunction(0, System.class, "currentTimeMillis", "currentTimeMillis()J", 0);

    @Override // Clock
    public final Object invoke() {
        return System.currentTimeMillis();
    }

    public CurrentTimeMillisFunction(int arity, Class owner, String name, String signature, int flags) {
        super(arity, owner, name, signature, flags);
    }
}
