/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

/** Stand-in's own hooks: bindToLifecycle attaches the scene's JPEG bytes, unbindAll detaches. */
public abstract class UseCase {
    public void attach(byte[] jpeg, int width, int height) {}
    public void detach() {}
}
