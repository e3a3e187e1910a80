/*
 * Runs a CameraX preview, an image-analysis stream and a still capture on one camera, and takes a
 * face photo automatically once a single face has stayed close enough and centered for several
 * frames in a row. startAutoCapture binds everything on the main thread. Each analysis frame goes
 * through a fast ML Kit detector in analyze, which sends a hint and a quality percent to
 * AutoStatus and, once the face is stable, calls capture. capture hands the JPEG bytes to
 * FaceImage.process, whose Base64 result or error comes back through Captured. The volatile flags
 * autoEnabled and capturing gate analysis: after a capture, resumeAuto must be called before
 * scanning continues, and stopAuto releases the camera, detector and executor.
 */
package kr.bridadex.cruisekiosk.face;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.nio.ByteBuffer;
import java.util.List;

import kr.bridadex.cruisekiosk.KLog;

public class FaceCamera {

    /**
     * Receives the capture outcome: ok gets the Base64 JPEG from FaceImage, and err gets a
     * user-facing message from capture or FaceImage.
     */
    public interface Captured {
        void ok(String faceImageB64);
        void err(String msg);
    }

    /**
     * Receives a hint for each analyzed frame, and the capture-start notice with a quality of 100.
     */
    public interface AutoStatus {
        /** qualityPercent: 0~100 품질 */
        void on(String msg, int qualityPercent);
    }

    /**
     * Consecutive passing frames needed before a capture starts; any failing frame resets the
     * count to zero.
     */
    private static final int   NEED_STABLE      = 3;   // 3프레임 유지
    /**
     * Minimum gap between capture attempts, measured from lastAttempt, which resumeAuto also sets
     * to the current time.
     */
    private static final long  COOLDOWN_MS      = 1500; // 재스캔 대기
   
    /**
     * Face width as a fraction of the upright frame width; below this the frame fails and the size
     * score is 0.
     */
    private static final float MIN_FACE_FRAC    = 0.18f; // 이 미만이면 "조금 더 가까이"
    private static final float CENTER_TOL       = 0.30f; // 중심 편차 30% 이내면 "센터"
    /**
     * Requested zoom, capped by the camera's maximum in applyFocusZoom.
     */
    private static final float FOCUS_ZOOM_RATIO = 1.6f;

    // ---------- 요청 반경/타겟 ----------
    private static final float TARGET_FACE_FRAC = 0.34f;

    private final Activity act;
    private final PreviewView view;
    private ProcessCameraProvider provider;
    private FaceDetector detector;
    private java.util.concurrent.ExecutorService analyzerExec;
    private ImageCapture imageCapture;

    /**
     * autoEnabled becomes true only after a successful bind. capturing stays true from capture
     * start until resumeAuto, so frames are dropped in between. Both are read on the analyzer
     * thread.
     */
    private volatile boolean autoEnabled = false;
    private volatile boolean capturing   = false;
    private int  stableFrames = 0;
    private long lastAttempt  = 0;
    /**
     * Kept so resumeAuto can restart the camera after stopAuto or after a start that failed.
     */
    private Captured savedCb;
    private AutoStatus savedStatus;

    public FaceCamera(Activity act, PreviewView view) {
        this.act = act; 
        this.view = view;
    }

    /** 품질 0~100% 산출 */
    private static int qualityPercent(float frac, float dx, float dy) {
        // 얼굴이 크게(frac↑) + 가운데(dx,dy↓) 일수록 100%
        float sizeScore  = Math.max(0f, Math.min(1f, (frac - MIN_FACE_FRAC) / (TARGET_FACE_FRAC - MIN_FACE_FRAC)));
        // Size and centering each weigh half, and only the worse axis sets the center score.
        // Example: frac 0.26, dx 0.15, dy 0.05 gives sizeScore (0.26-0.18)/0.16 = 0.5 and
        // centerScore 1-0.15/0.30 = 0.5, so the result is 50.
        float centerDev  = Math.max(dx, dy);
        float centerScore= 1f - Math.max(0f, Math.min(1f, centerDev / CENTER_TOL));
        float q = (sizeScore * 0.5f + centerScore * 0.5f);
        return Math.max(0, Math.min(100, Math.round(q * 100f)));
    }

    /** 실시간 감지 시작 */
    public void startAutoCapture(Captured cb, AutoStatus status) {
        // Saved for resumeAuto; the analyzer below uses cb and status directly.
        this.savedCb = cb; this.savedStatus = status;
        ListenableFuture<ProcessCameraProvider> f = ProcessCameraProvider.getInstance(act);
        // The listener runs on the main executor, so binding and the status calls in it happen on
        // the UI thread.
        f.addListener(() -> {
            try {
                provider = f.get();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(view.getSurfaceProvider());

                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build();

                ImageAnalysis analysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                // Reused across restarts; stopAuto shuts it down and sets it to null, so the next
                // start creates a new one.
                if (analyzerExec == null) analyzerExec = java.util.concurrent.Executors.newSingleThreadExecutor();

                // 속도 우선
                FaceDetectorOptions opts = new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                        .setMinFaceSize(0.15f).build();
                // Each start replaces the field with a new detector. analyze copies it to a local,
                // so a stopAuto that nulls it does not affect a frame already in flight.
                detector = FaceDetection.getClient(opts);

                analysis.setAnalyzer(analyzerExec, image -> analyze(image, cb, status));

                // Clears any earlier binding so that a restart binds all use cases fresh.
                provider.unbindAll();
                CameraSelector sel = pickSelector(provider);
                // With no usable camera the method returns without setting autoEnabled, so analyze
                // keeps discarding frames.
                if (sel == null) {
                    KLog.e("카메라 없음 — 얼굴등록 불가");
                    if (status != null) status.on("카메라를 찾지 못했습니다. 직원을 불러 주세요.", 0);
                    return;
                }
                // The activity must be a LifecycleOwner, or the cast throws and lands in the catch
                // below.
                Camera camera = provider.bindToLifecycle((LifecycleOwner) act, sel, preview, analysis, imageCapture);
                applyFocusZoom(camera);
                // The scan state is reset only after binding succeeds, which opens the gate in
                // analyze.
                autoEnabled = true; capturing = false; stableFrames = 0; lastAttempt = 0;
                if (status != null) status.on("얼굴을 화면 안에 맞춰주세요", 0);
            } catch (Exception e) {
                KLog.e("카메라 준비 실패: " + e);
                if (status != null) status.on("카메라 준비 실패: " + e.getMessage(), 0);
            }
        }, ContextCompat.getMainExecutor(act));
    }

    /**
     * Each frame must be closed exactly once. Early exits close it directly; otherwise the
     * complete listener closes it after detection, or the catch closes it if setup throws.
     */
    private void analyze(ImageProxy image, Captured cb, AutoStatus status) {
        FaceDetector local = detector;
        // Drops frames that arrive before binding finishes, during a capture, or after stopAuto.
        if (!autoEnabled || capturing || local == null) { image.close(); return; }
        @SuppressLint("UnsafeOptInUsageError")
        Image media = image.getImage();
        if (media == null) { image.close(); return; }
        try {
            int rot = image.getImageInfo().getRotationDegrees();
            // At 90 or 270 degrees the sensor frame is sideways, so width and height swap to match
            // the upright coordinates of the detected boxes. For example, a 640x480 frame at 90
            // gives imgW 480 and imgH 640.
            boolean rotated = (rot == 90 || rot == 270);
            final int imgW = rotated ? image.getHeight(): image.getWidth();
            final int imgH = rotated ? image.getWidth(): image.getHeight();

            InputImage in = InputImage.fromMediaImage(media, rot);
            local.process(in)
                    .addOnSuccessListener(faces -> {
                        String msg; boolean ok = false; int quality = 0;
                        if (faces == null || faces.isEmpty() || imgW <= 0 || imgH <= 0) {
                            msg = "얼굴을 화면 안에 맞춰주세요";
                        } else if (faces.size() > 1) {
                            msg = "화면에 " + faces.size() + "분이 보입니다. 한 분만 서주세요";
                        } else {
                            Face f = faces.get(0);
                            Rect b = f.getBoundingBox();
                            // Uses only the box width; the box height plays no part in the size
                            // check.
                            float frac = b.width() / (float) imgW;
                            // dx and dy express the center offset as a fraction of half the frame.
                            // A center at 65% of the width gives 0.3, which still passes.
                            float dx = Math.abs((b.exactCenterX() / imgW) - 0.5f) * 2f;
                            float dy = Math.abs((b.exactCenterY() / imgH) - 0.5f) * 2f;
                            // 조건 만족 여부와 상관없이 품질%는 항상 산출
                            quality = qualityPercent(frac, dx, dy);
                            float CENTER_OK_TOL = 0.30f;   // 완료 판정 전용 (중심 편차 30% 이내)
                            boolean centered = dx <= CENTER_OK_TOL && dy <= CENTER_OK_TOL;  
                            boolean closeEnough = frac >= MIN_FACE_FRAC;
                            if (!closeEnough) msg = "조금 더 가까이 와주세요";
                            else if (!centered) msg = "화면 가운데로 얼굴을 맞춰주세요";
                            else { msg = "그대로 계세요…"; ok = true; }
                        }

                        // Only an unbroken run of passing frames counts toward NEED_STABLE.
                        stableFrames = ok ? stableFrames + 1 : 0;
                        // Hints stop once a capture has started, so the capture notice below is
                        // not overwritten.
                        if (status != null && !capturing) status.on(msg, quality);

                        // Even with three stable frames, a new capture waits until more than 1500
                        // ms have passed since lastAttempt.
                        if (ok && stableFrames >= NEED_STABLE && !capturing
                                && System.currentTimeMillis() - lastAttempt > COOLDOWN_MS) {
                            // capturing is set before capture is called, so frames still in the
                            // pipeline cannot start a second capture.
                            capturing = true; lastAttempt = System.currentTimeMillis();
                            if (status != null) status.on("촬영 중입니다…", 100);
                            capture(cb);
                        }
                    })
                    .addOnCompleteListener(t -> image.close());
        } catch (Exception e) {
            image.close();
        }
    }

    // ===== 외부 제어 =====
    public boolean isRunning() { return autoEnabled && detector != null; }

    /** 자동 스캔 재개 (멈춰 있으면 다시 시작) */
    public void resumeAuto() {
        // When stopped, this reruns the full camera setup with the saved callbacks; it does
        // nothing if neither callback was ever saved.
        if (!isRunning()) {
            if (savedCb != null || savedStatus != null) startAutoCapture(savedCb, savedStatus);
            return;
        }
        // Setting lastAttempt to now applies the cooldown before the next automatic capture.
        capturing = false; stableFrames = 0; lastAttempt = System.currentTimeMillis();
    }

    /** 자동 스캔 중지 및 카메라·검출기 해제 */
    public void stopAuto() {
        // Cleared first so that any frame still being analyzed exits early.
        autoEnabled = false;
        try { if (provider != null) provider.unbindAll(); } catch (Exception ignored) {}
        try { if (detector != null) { detector.close(); detector = null; } } catch (Exception ignored) {}
        // shutdown lets a queued analyzer task finish but accepts no new ones.
        if (analyzerExec != null) { analyzerExec.shutdown(); analyzerExec = null; }
    }

    // ---------- 보조 ----------
    private void applyFocusZoom(Camera camera) {
        if (camera == null) return;
        try {
            androidx.lifecycle.LiveData<ZoomState> zs = camera.getCameraInfo().getZoomState();
            // If no zoom state is available yet, maxZ stays 1 and the ratio becomes 1.0. A maximum
            // of 4 gives 1.6, and a maximum of 1.2 gives 1.2.
            float maxZ = 1f; ZoomState zv = zs.getValue();
            if (zv != null) maxZ = zv.getMaxZoomRatio();
            camera.getCameraControl().setZoomRatio(Math.max(1f, Math.min(FOCUS_ZOOM_RATIO, maxZ)));
        } catch (Exception ignored) {}
    }

    /**
     * Tries the front camera, then the back camera, then an unfiltered selector if any camera is
     * listed. Returns null when none is found or every check throws.
     */
    private CameraSelector pickSelector(ProcessCameraProvider p) {
        try { if (p.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)) return CameraSelector.DEFAULT_FRONT_CAMERA; } catch (Exception ignored) {}
        try { if (p.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) return CameraSelector.DEFAULT_BACK_CAMERA; } catch (Exception ignored) {}
        try { List<CameraInfo> infos = p.getAvailableCameraInfos(); if (!infos.isEmpty()) return new CameraSelector.Builder().build(); } catch (Exception ignored) {}
        return null;
    }

    public void capture(Captured cb) {
        // Reports an error instead of capturing if startAutoCapture has not yet built
        // imageCapture.
        if (imageCapture == null) { cb.err("카메라 준비 중입니다. 잠시 후 다시 시도하세요."); return; }
        imageCapture.takePicture(ContextCompat.getMainExecutor(act), new ImageCapture.OnImageCapturedCallback() {
            @Override public void onCaptureSuccess(@NonNull ImageProxy image) {
                try {
                    int rot = image.getImageInfo().getRotationDegrees();
                    // With CameraX's default JPEG output, plane 0 holds the whole encoded image.
                    // It is copied out here because the proxy is closed in the finally block while
                    // FaceImage answers later.
                    ByteBuffer buf = image.getPlanes()[0].getBuffer();
                    byte[] bytes = new byte[buf.remaining()];
                    buf.get(bytes);
                    FaceImage.process(bytes, rot, new FaceImage.Cb() {
                        @Override public void ok(String b64) { cb.ok(b64); }
                        @Override public void err(String m) { cb.err(m); }
                    });
                } catch (Exception e) {
                    cb.err("이미지 변환 오류: " + e.getMessage());
                } finally {
                    image.close();
                }
            }
            @Override public void onError(@NonNull ImageCaptureException e) {
                cb.err("촬영 오류: " + e.getMessage());
            }
        });
    }
}
