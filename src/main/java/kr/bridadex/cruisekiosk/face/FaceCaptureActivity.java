/*
 * Hosts the face-registration screen. It gets camera permission, starts FaceCamera's automatic
 * capture, shows each hint and quality on a text view and progress bar, and ends with a result. On
 * success it stores the Base64 image in FaceResult and returns RESULT_OK. On a timeout, cancel,
 * back press or permission refusal it clears FaceResult and returns RESULT_CANCELED with the
 * message under EXTRA_ERROR. The finished flag lets only the first of these outcomes take effect.
 */
package kr.bridadex.cruisekiosk.face;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kr.bridadex.cruisekiosk.KLog;
import kr.bridadex.cruisekiosk.R;

public class FaceCaptureActivity extends AppCompatActivity {

    /**
     * Overall limit counted from start(); when it runs out, fail ends the screen.
     */
    private static final long TIMEOUT_MS = 45000;
    private static final int  REQ_CAM    = 1001;

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_ERROR = "error";

    private FaceCamera cam;
    private TextView txtTitle, txtStatus;
    private ProgressBar bar;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Set by whichever of succeed or fail runs first; the other then returns at once.
     */
    private boolean finished = false;
    private final Runnable timeout = () -> fail("시간이 초과되었습니다. 직원을 불러 주세요.");

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_face);
        // Removes any image left from an earlier run before this one starts.
        FaceResult.clear();

        txtTitle = findViewById(R.id.txtTitle);
        txtStatus= findViewById(R.id.txtStatus);
        bar      = findViewById(R.id.barQuality);
        findViewById(R.id.btnCancel).setOnClickListener(v -> fail("취소"));

        String t = getIntent().getStringExtra(EXTRA_TITLE);
        if (t != null && !t.isEmpty()) txtTitle.setText(t);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAM);
        } else {
            start();
        }
    }

    @Override public void onRequestPermissionsResult(int rc,
            @NonNull String[] perms, @NonNull int[] res) {
        super.onRequestPermissionsResult(rc, perms, res);
        // Ignores results for other request codes.
        if (rc != REQ_CAM) return;
        // An empty result array, as from an interrupted request, counts as a refusal.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) start();
        else fail("카메라 권한이 없어 얼굴등록을 할 수 없습니다.");
    }

    private void start() {
        PreviewView pv = findViewById(R.id.preview);
        cam = new FaceCamera(this, pv);
        cam.startAutoCapture(new FaceCamera.Captured() {
            // Both callbacks go through the main-thread handler before they touch views or finish
            // the activity.
            @Override public void ok(String faceImageB64) { ui.post(() -> succeed(faceImageB64)); }
            // A capture error shows its message and calls resumeAuto, which clears capturing so
            // scanning goes on while the timeout keeps running.
            @Override public void err(String msg) { ui.post(() -> { txtStatus.setText(msg); if (cam != null) cam.resumeAuto(); }); }
        }, (msg, quality) -> ui.post(() -> { txtStatus.setText(msg); bar.setProgress(quality); }) );
        // The timer starts only after permission is granted, so time spent in the permission
        // dialog does not count.
        ui.postDelayed(timeout, TIMEOUT_MS);
    }

    private void succeed(String faceImageB64) {
        if (finished) return; finished = true;
        ui.removeCallbacks(timeout);
        // Releases the camera and detector before the result is set.
        if (cam != null) cam.stopAuto();
        KLog.i("얼굴 촬영 성공 (" + (faceImageB64 == null ? 0 : faceImageB64.length()) + "자)");
        FaceResult.put(faceImageB64);
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void fail(String msg) {
        if (finished) return; finished = true;
        ui.removeCallbacks(timeout);
        if (cam != null) cam.stopAuto();
        KLog.w("얼굴 촬영 실패: " + msg);
        FaceResult.clear();
        setResult(Activity.RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, msg));
        finish();
    }

    @Override protected void onDestroy() {
        ui.removeCallbacks(timeout);
        // Covers exits that bypass succeed and fail; if they already ran, a repeated stopAuto only
        // clears the flag and unbinds again.
        if (cam != null) cam.stopAuto();
        super.onDestroy();
    }

    /**
     * Back counts as a cancel and returns the same canceled result.
     */
    @Override public void onBackPressed() { fail("취소"); }

    @Override protected void onResume() {
        super.onResume();
        // 네비게이션·스테이터스 바 자동 숨김(키오스크 몰입형)
        View root = findViewById(android.R.id.content);
        root.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
}
