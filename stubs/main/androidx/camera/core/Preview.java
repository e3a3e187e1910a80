/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

/** Draws nothing: a renderer is not rebuilt. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {}

    private Preview() {}

    /**
     * The provider is ignored, so nothing is ever drawn, unlike CameraX.
     */
    public void setSurfaceProvider(SurfaceProvider p) {}

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
