/* Stand-in for CameraX (not served here): only the members the app calls. See ProcessCameraProvider. */
package androidx.camera.core;

public final class CameraSelector {
    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector(LENS_FACING_BACK);

    /** null: any lens */
    private final Integer lensFacing;

    private CameraSelector(Integer lensFacing) { this.lensFacing = lensFacing; }

    /** The stand-in device has one front camera. */
    public boolean selectsFront() { return lensFacing == null || lensFacing == LENS_FACING_FRONT; }

    public static final class Builder {
        public CameraSelector build() { return new CameraSelector(null); }
    }
}
