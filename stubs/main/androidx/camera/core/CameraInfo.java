/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}
