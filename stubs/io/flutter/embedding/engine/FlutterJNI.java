/*
 * Stand-in for the Flutter engine's native bridge (the real one is native code): it only
 * receives log text, which it writes to android.util.Log under the tag "flutter".
 */
package io.flutter.embedding.engine;

import android.util.Log;

public final class FlutterJNI {
    private FlutterJNI() {
    }

    public static void log(String message) {
        Log.i("flutter", message);
    }
}
