/*
 * Stand-in for the Flutter engine's renderer: only the type, which RendererAttachable binds to.
 */
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
}
