/*
 * Stand-in for CameraX's ProcessCameraProvider and the camera device (CameraX is not served here).
 * With no scene there is no camera. A scene set with setScene is one front camera whose analysis
 * frames and captures show that picture as JPEG, rotation 0, until unbindAll.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static final float MAX_ZOOM = 4f;
    private static volatile Bitmap scene;

    private final List<UseCase> bound = new ArrayList<>();
    private MutableLiveData<ZoomState> zoom;

    private ProcessCameraProvider() {}

    /** Stand-in's own: what the front camera sees; null leaves the device without a camera. */
    public static void setScene(Bitmap picture) { scene = picture; }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public boolean hasCamera(CameraSelector selector) { return scene != null && selector.selectsFront(); }

    public List<CameraInfo> getAvailableCameraInfos() {
        return scene == null ? Collections.emptyList() : Collections.singletonList(this::zoomState);
    }

    /**
     * The owner is ignored, so use cases keep running until unbindAll even after the owner stops
     * or is destroyed, unlike CameraX, which follows the owner's lifecycle.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        Bitmap s = scene;
        if (s == null || !selector.selectsFront()) throw new IllegalArgumentException("No available camera can be found");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        s.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        byte[] picture = jpeg.toByteArray();
        for (UseCase u : useCases) {
            u.attach(picture, s.getWidth(), s.getHeight());
            bound.add(u);
        }
        CameraControl control = ratio -> {
            if (ratio < 1f || ratio > MAX_ZOOM) return Futures.immediateFailedFuture(new IllegalArgumentException("zoom " + ratio));
            // The ratio is accepted but not applied: frames and the zoom state stay the same,
            // while CameraX crops frames and updates the zoom state.
            return Futures.immediateFuture(null);
        };
        return new Camera() {
            @Override public CameraInfo getCameraInfo() { return ProcessCameraProvider.this::zoomState; }
            @Override public CameraControl getCameraControl() { return control; }
        };
    }

    public synchronized void unbindAll() {
        for (UseCase u : bound) u.detach();
        bound.clear();
    }

    private synchronized LiveData<ZoomState> zoomState() {
        if (zoom == null) { zoom = new MutableLiveData<>(); zoom.setValue(() -> MAX_ZOOM); }
        return zoom;
    }
}
