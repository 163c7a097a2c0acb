/*
 * Wall-clock time in epoch milliseconds.
 */
package unnamed;

public final class WallClock implements Clock {
    public static final WallClock INSTANCE = new WallClock();

    @Override
    public Object invoke() {
        return System.currentTimeMillis();
    }
}
