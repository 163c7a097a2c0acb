/*
 * Stand-in for the Flutter engine's renderer type.
 */
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
}
