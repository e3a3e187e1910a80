/*
 * Turns a still JPEG into a cropped face portrait encoded as Base64 JPEG. process decodes the
 * image, rotates it upright and runs an accurate ML Kit detector. It picks the main face by size
 * and centering, and rejects the photo if another face has at least 45% of that face's area. It
 * then crops with a margin, shrinks the longer side to at most 640 pixels and compresses the
 * result. Answers arrive through Cb, and the detector is closed after both success and failure.
 */
package kr.bridadex.cruisekiosk.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Base64;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.ByteArrayOutputStream;
import java.util.List;

public final class FaceImage {
    /**
     * Extra border added on each side, as a fraction of the face box's width or height.
     */
    private static final float MARGIN = 0.45f;
    private static final int MAX_DIM = 640;
    private static final int QUALITY = 82;

    public interface Cb { void ok(String base64Jpeg); void err(String msg); }

    private FaceImage() {}

    /**
     * A decode failure is reported at once; otherwise the answer comes later from a detector
     * listener.
     */
    public static void process(byte[] jpegBytes, int rotationDegrees, Cb cb) {
        Bitmap src = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        if (src == null) { cb.err("이미지 디코딩 실패"); return; }
        Bitmap bmp = rotate(src, rotationDegrees);

        FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.12f).build();
        FaceDetector det = FaceDetection.getClient(opts);
        // Rotation is 0 because the bitmap has already been turned upright.
        InputImage input = InputImage.fromBitmap(bmp, 0);

        det.process(input)
                .addOnSuccessListener(faces -> {
                    try {
                        if (faces == null || faces.isEmpty()) {
                            cb.err("얼굴이 인식되지 않았어요.\n카메라 정면을 바라보고 다시 시도해 주세요.");
                            return;
                        }
                        Face primary = pickPrimary(faces, bmp.getWidth(), bmp.getHeight());
                        int pArea = area(primary.getBoundingBox());
                        int big = 0;
                        for (Face f : faces) {
                            if (f == primary) continue;
                            // Example: a 200x200 primary face has area 40000, so the threshold is
                            // 18000. A 140x140 face (19600) rejects the photo, while a 120x120
                            // face (14400) is ignored.
                            if (area(f.getBoundingBox()) >= pArea * 0.45) big++;
                        }
                        if (big > 0) {
                            cb.err("주변에 다른 분이 함께 촬영됐어요.\n한 분만 카메라 앞에 서주세요.");
                            return;
                        }
                        Bitmap crop = cropWithMargin(bmp, primary.getBoundingBox());
                        Bitmap out = downscale(crop);
                        cb.ok(toB64(out));
                    } catch (Exception ex) {
                        cb.err("얼굴 처리 중 오류가 발생했어요. 다시 시도해 주세요.");
                    } finally {
                        // Closed in finally so that a rejected image or a processing error still
                        // releases the detector.
                        det.close();
                    }
                })
                .addOnFailureListener(e -> {
                    try { cb.err("얼굴 인식에 실패했어요. 다시 시도해 주세요."); }
                    finally { det.close(); }
                });
    }

    private static Bitmap rotate(Bitmap src, int deg) {
        // Covers 0 and full turns by returning the source bitmap itself.
        if (deg % 360 == 0) return src;
        Matrix m = new Matrix(); m.postRotate(deg);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    private static Face pickPrimary(List<Face> faces, int w, int h) {
        float cx = w / 2f, cy = h / 2f;
        if (w <= 0) w = 1;
        if (h <= 0) h = 1;
        double bestScore = -1; Face best = faces.get(0);
        for (Face f : faces) {
            Rect b = f.getBoundingBox();
            double a = area(b);
            double dx = (b.exactCenterX() - cx) / w, dy = (b.exactCenterY() - cy) / h;
            double r = Math.sqrt(dx * dx + dy * dy);
            double centerPenalty = Math.min(r, 0.6);
            // Larger and more central faces win, and the penalty is capped at 0.6, so a far-off
            // face keeps 40% of its area. Example in a 1000x1000 image: a centered 100x100 face
            // scores 10000, while a 120x120 face offset by 0.3 and 0.4 has r 0.5 and scores 7200.
            double score = a * (1.0 - centerPenalty);
            // The strict comparison keeps the earlier face on a tie.
            if (score > bestScore) { bestScore = score; best = f; }
        }
        return best;
    }

    private static int area(Rect r) {
        // Negative widths or heights count as zero.
        return Math.max(0, r.width()) * Math.max(0, r.height());
    }

    private static Bitmap cropWithMargin(Bitmap src, Rect box) {
        // Example: a 200x200 box at left 300 and top 100 gets a 90 px margin, giving left 210, top
        // 10, right 590 and bottom 390 before these are clamped to the bitmap.
        int mx = (int) (box.width() * MARGIN), my = (int) (box.height() * MARGIN);
        int l = Math.max(0, box.left - mx), t = Math.max(0, box.top - my);
        int r = Math.min(src.getWidth(), box.right + mx);
        int b = Math.min(src.getHeight(), box.bottom + my);
        int cw = r - l, ch = b - t;
        // Falls back to the whole image when the clamped box has no area.
        if (cw <= 0 || ch <= 0) return src;
        return Bitmap.createBitmap(src, l, t, cw, ch);
    }

    private static Bitmap downscale(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int max = Math.max(w, h);
        if (max <= MAX_DIM) return src;
        // Example: 900x700 gives s = 640/900, about 0.711, and a 640x498 result.
        float s = MAX_DIM / (float) max;
        int nw = Math.round(w * s), nh = Math.round(h * s);
        return Bitmap.createScaledBitmap(src, nw, nh, true);
    }

    private static String toB64(Bitmap bmp) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
        // NO_WRAP keeps the Base64 output on one line with no line breaks.
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP);
    }
}
