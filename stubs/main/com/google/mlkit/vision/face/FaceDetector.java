/*
 * Stand-in for ML Kit's face detector (not served here). A face is a connected region of skin-tone
 * pixels (R>95, G>40, B>20, R-G>15, R>B) of the input's bitmap whose box is at least minFaceSize of
 * the image width wide. The answer comes through a real Task.
 */
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector implements AutoCloseable {
    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) { this.options = options; }

    public Task<List<Face>> process(InputImage image) {
        Bitmap b = image.getBitmapInternal();
        if (closed || b == null) return Tasks.forException(new IllegalStateException("detector closed or no bitmap"));
        // The Task is already complete when it is returned, while ML Kit finishes detection on a
        // background thread.
        return Tasks.forResult(find(b));
    }

    @Override public void close() { closed = true; }

    private List<Face> find(Bitmap b) {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        int[] stack = new int[w * h];
        List<Face> faces = new ArrayList<>();
        for (int start = 0; start < px.length; start++) {
            if (seen[start] || !skin(px[start])) continue;
            int minX = w, minY = h, maxX = -1, maxY = -1, top = 0;
            seen[start] = true;
            stack[top++] = start;
            while (top > 0) {
                int i = stack[--top], x = i % w, y = i / w;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && skin(px[n])) { seen[n] = true; stack[top++] = n; }
                }
            }
            if (maxX - minX + 1 >= options.minFaceSize * w) faces.add(new Face(new Rect(minX, minY, maxX + 1, maxY + 1)));
        }
        return faces;
    }

    private static boolean skin(int c) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, bl = c & 0xff;
        return r > 95 && g > 40 && bl > 20 && r - g > 15 && r > bl;
    }
}
