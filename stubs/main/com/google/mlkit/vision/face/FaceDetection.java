/* Stand-in for ML Kit face detection (not served here): only the members the app calls. See FaceDetector. */
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient(FaceDetectorOptions options) { return new FaceDetector(options); }
}
