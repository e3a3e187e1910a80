/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

/** One JPEG-format frame of the scene, as an ImageProxy over a real android.media.Image. */
final class SceneFrame implements ImageProxy {
    private final byte[] jpeg;
    private final int width, height;
    private final Runnable onClose;
    private final ByteBuffer buffer;
    private boolean closed;

    SceneFrame(byte[] jpeg, int width, int height, Runnable onClose) {
        this.jpeg = jpeg; this.width = width; this.height = height; this.onClose = onClose;
        this.buffer = ByteBuffer.wrap(jpeg).asReadOnlyBuffer();
    }

    SceneFrame copy() { return new SceneFrame(jpeg, width, height, null); }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (onClose != null) onClose.run();
    }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ImageInfo getImageInfo() { return () -> 0; }

    @Override public PlaneProxy[] getPlanes() { return new PlaneProxy[]{() -> buffer}; }

    @Override public Image getImage() {
        Image.Plane p = new Image.Plane() {
            @Override public int getRowStride() { return 0; }
            @Override public int getPixelStride() { return 0; }
            @Override public ByteBuffer getBuffer() { return buffer.duplicate(); }
        };
        return new Image() {
            // Always JPEG with a single plane here, while CameraX analysis frames default to
            // YUV_420_888 with three planes, so code reading planes sees different data.
            @Override public int getFormat() { return ImageFormat.JPEG; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return new Plane[]{p}; }
            @Override public void close() { SceneFrame.this.close(); }
        };
    }
}
