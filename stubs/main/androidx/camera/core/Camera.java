/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
    CameraControl getCameraControl();
}
