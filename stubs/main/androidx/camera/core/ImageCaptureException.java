/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message) { super(message); }
}
