/*
 * Stand-in for the Flutter engine's activity.
 */
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
