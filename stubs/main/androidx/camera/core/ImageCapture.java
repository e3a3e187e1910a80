/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

import java.util.concurrent.Executor;

/** A capture shows the scene as JPEG bytes with rotation 0. */
public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;

    private volatile SceneFrame still;

    private ImageCapture() {}

    @Override public void attach(byte[] jpeg, int width, int height) { still = new SceneFrame(jpeg, width, height, null); }
    @Override public void detach() { still = null; }

    public void takePicture(Executor executor, OnImageCapturedCallback cb) {
        SceneFrame s = still;
        executor.execute(() -> {
            if (s == null) cb.onError(new ImageCaptureException("Not bound to a valid Camera"));
            else cb.onCaptureSuccess(s.copy());
        });
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) { image.close(); }
        public void onError(ImageCaptureException exception) {}
    }

    public static final class Builder {
        /**
         * The mode is ignored in this stub, and every capture is the attached scene's JPEG, while
         * CameraX tunes capture to the mode.
         */
        public Builder setCaptureMode(int mode) { return this; }
        public ImageCapture build() { return new ImageCapture(); }
    }
}
