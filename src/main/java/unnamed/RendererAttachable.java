/*
 * A contract for something that is bound to one FlutterRenderer, can be unbound, and can pause or
 * resume rendering while bound.
 */
package unnamed;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

public interface RendererAttachable {
    FlutterRenderer getAttachedRenderer();

    void attachToRenderer(FlutterRenderer renderer);

    void detachFromRenderer();

    void pauseRendering();

    void resumeRendering();
}
