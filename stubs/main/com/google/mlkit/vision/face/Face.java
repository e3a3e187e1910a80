/* Stand-in for ML Kit face detection (not served here): only the members the app calls. See FaceDetector. */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
    private final Rect box;

    Face(Rect box) { this.box = box; }

    public Rect getBoundingBox() { return box; }
}
