/*
 * Stand-in for the Flutter engine's native bridge: it only receives log text.
 */
package io.flutter.embedding.engine;

public final class FlutterJNI {
    private FlutterJNI() {
    }

    public static void a(String message) {
        throw new UnsupportedOperationException("issue 3");
    }
}
