/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);
}
