/*
 * Drives face capture end to end. MainActivity's Kiosk bridge starts FaceCaptureActivity for a
 * result, and the test builds that screen from the recorded intent. It feeds the screen a
 * synthetic picture through ProcessCameraProvider.setScene, then hands the result back to
 * MainActivity and reads the JavaScript evaluated on the page. Results come from worker threads,
 * so the waits go through Await, which idles the main looper in a loop. The last test calls
 * FaceImage.process directly to check crop size, rotation, downscaling and the refusal messages.
 */
package kr.bridadex.cruisekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import kr.bridadex.cruisekiosk.face.FaceCaptureActivity;
import kr.bridadex.cruisekiosk.face.FaceImage;

/** Face capture from the page's bridge down to FaceImage, on the camera and detector stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FaceTest {
    /**
     * The box is 160 wide and 192 tall, centred in a 640x480 frame at (320, 240).
     */
    private static final Rect MAIN_FACE = new Rect(240, 144, 400, 336);
    private MainActivity main;
    private WebView web;
    private KioskBridge kiosk;

    /**
     * Runs before each test. The setup intent of a first start is taken off the queue, so it
     * cannot be mistaken for the capture intent.
     */
    @Before public void launch() {
        try {   // the host creates ML Kit's provider; its context then lives as long as the sandbox
            Robolectric.setupContentProvider(MlKitInitProvider.class, "kr.bridadex.cruisekiosk.mlkitinitprovider");
        } catch (IllegalStateException alreadyInitialized) {}
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();   // the setup screen of a first start
        web = main.findViewById(R.id.web);
        kiosk = (KioskBridge) shadowOf(web).getJavascriptInterface("Kiosk");
    }

    /**
     * Clearing the scene keeps one test's picture out of the next. With no scene, the capture
     * screen reports that it found no camera.
     */
    @After public void noScene() { ProcessCameraProvider.setScene(null); }

    /** A dark picture with skin-tone boxes where the faces are. */
    private static Bitmap scene(int w, int h, Rect... faces) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(40, 60, 90));
        for (Rect f : faces) {
            // The boxes are filled pixel by pixel, so each one must lie inside the bitmap or
            // setPixel throws.
            for (int y = f.top; y < f.bottom; y++) for (int x = f.left; x < f.right; x++) b.setPixel(x, y, Color.rgb(224, 172, 140));
        }
        return b;
    }

    private static byte[] jpeg(Bitmap b) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        return os.toByteArray();
    }

    /** The page asks for a face; the capture screen opens from the intent MainActivity started. */
    private ActivityController<FaceCaptureActivity> capture(boolean cameraAllowed) {
        // Without the grant, the capture screen has to ask for CAMERA, and
        // deniedCameraFailsToThePage answers that request.
        if (cameraAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        kiosk.captureFace("얼굴을 등록합니다");
        // captureFace uses a for-result start, so the intent is read from
        // getNextStartedActivityForResult rather than getNextStartedActivity.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FaceCaptureActivity.class, i).setup();
    }

    /** Hands the capture screen's result back to MainActivity, as Android does. */
    private String result(FaceCaptureActivity f) {
        ShadowActivity s = shadowOf(f);
        assertTrue(f.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, FaceCaptureActivity.class), s.getResultCode(), s.getResultIntent());
        // Idling runs whatever MainActivity queued on the main looper while handling the result,
        // before the last evaluated script is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static String status(Activity a) { return ((TextView) a.findViewById(R.id.txtStatus)).getText().toString(); }

    @Test public void oneSteadyFaceIsCapturedAndTakenOnce() throws Exception {
        ProcessCameraProvider.setScene(scene(640, 480, MAIN_FACE));
        FaceCaptureActivity f = capture(true).get();
        assertEquals("얼굴을 등록합니다", ((TextView) f.findViewById(R.id.txtTitle)).getText().toString());
        Await.until(f::isFinishing);
        assertEquals("window.onFaceCaptured && window.onFaceCaptured()", result(f));
        // takeFace hands the stored picture over once: the second call at the end returns an empty
        // string.
        byte[] jpeg = Base64.decode(kiosk.takeFace(), Base64.NO_WRAP);
        Bitmap face = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // the 160x192 box with 45% margins: 72 px each side across, 86 px above and below
        assertEquals(304, face.getWidth());
        assertEquals(364, face.getHeight());
        assertEquals("", kiosk.takeFace());
    }

    @Test public void deniedCameraFailsToThePage() {
        FaceCaptureActivity f = capture(false).get();
        // The screen requests exactly CAMERA. The denial is then passed in by hand, since nothing
        // answers the permission dialog.
        assertEquals(Manifest.permission.CAMERA, shadowOf(f).getLastRequestedPermission().requestedPermissions[0]);
        f.onRequestPermissionsResult(shadowOf(f).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("window.onFaceFailed && window.onFaceFailed('카메라 권한이 없어 얼굴등록을 할 수 없습니다.')", result(f));
    }

    @Test public void twoPeopleAreNotCapturedAndBackCancels() throws Exception {
        ProcessCameraProvider.setScene(scene(640, 480, new Rect(64, 144, 224, 336), new Rect(416, 144, 576, 336)));
        FaceCaptureActivity f = capture(true).get();
        Await.until(() -> "화면에 2분이 보입니다. 한 분만 서주세요".equals(status(f)));
        // The sleep and idle give the worker time to act. The screen must still be open, which
        // shows that two faces never lead to a capture on their own.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(f.isFinishing());
        f.onBackPressed();
        assertEquals("window.onFaceFailed && window.onFaceFailed('취소')", result(f));
    }

    /**
     * The status goes refused, then something else, then refused again, which shows that a refused
     * shot starts a new attempt instead of closing the screen.
     */
    @Test public void failedShotIsRetried() throws Exception {
        // the second face is too narrow for the live check, but large enough for FaceImage to refuse
        ProcessCameraProvider.setScene(scene(640, 480, MAIN_FACE, new Rect(480, 144, 560, 336)));
        FaceCaptureActivity f = capture(true).get();
        String refused = "주변에 다른 분이 함께 촬영됐어요.\n한 분만 카메라 앞에 서주세요.";
        Await.until(() -> refused.equals(status(f)));
        Await.until(() -> !refused.equals(status(f)));
        Await.until(() -> refused.equals(status(f)));
        assertFalse(f.isFinishing());
        f.findViewById(R.id.btnCancel).performClick();
        assertTrue(f.isFinishing());
    }

    /**
     * No setScene call here, so finding the camera fails. Moving the looper clock ahead 45 seconds
     * reaches the capture timeout, which is reported to the page.
     */
    @Test public void noCameraShowsItsStatusUntilTheTimeout() {
        FaceCaptureActivity f = capture(true).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("카메라를 찾지 못했습니다. 직원을 불러 주세요.", status(f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
        assertEquals("window.onFaceFailed && window.onFaceFailed('시간이 초과되었습니다. 직원을 불러 주세요.')", result(f));
    }

    /**
     * Returns "WxH" of the decoded result, or the error text. out is a one-element array so the
     * anonymous callback can write to it and Await can poll it.
     */
    private static String process(Bitmap picture, int rotation) throws Exception {
        String[] out = new String[1];
        FaceImage.process(jpeg(picture), rotation, new FaceImage.Cb() {
            @Override public void ok(String b64) {
                byte[] j = Base64.decode(b64, Base64.NO_WRAP);
                Bitmap b = BitmapFactory.decodeByteArray(j, 0, j.length);
                out[0] = b.getWidth() + "x" + b.getHeight();
            }
            @Override public void err(String msg) { out[0] = msg; }
        });
        Await.until(() -> out[0] != null);
        return out[0];
    }

    /**
     * In the fourth case the 416x480 box gets 187 px on each side across and 216 above and below,
     * making 790x912. Scaling by 640/912 turns 790 into 554.
     */
    @Test public void faceImageCropsTheMainFaceOnly() throws Exception {
        // An 80x96 second face above the main one still yields only the main crop, while the
        // 80x192 face beside it is refused.
        assertEquals("304x364", process(scene(640, 480, MAIN_FACE, new Rect(480, 48, 560, 144)), 0));
        assertEquals("주변에 다른 분이 함께 촬영됐어요.\n한 분만 카메라 앞에 서주세요.",
                process(scene(640, 480, MAIN_FACE, new Rect(480, 144, 560, 336)), 0));
        // 160x128 turned upright by 90 degrees is 128x160: 57 px each side across, 72 above and below
        assertEquals("242x304", process(scene(480, 320, new Rect(160, 96, 320, 224)), 90));
        // a 790x912 crop scales to 640 at most
        assertEquals("554x640", process(scene(1280, 960, new Rect(432, 240, 848, 720)), 0));
        assertEquals("얼굴이 인식되지 않았어요.\n카메라 정면을 바라보고 다시 시도해 주세요.", process(scene(320, 240), 0));
        String[] err = new String[1];
        FaceImage.process("사진 아님".getBytes("UTF-8"), 0, new FaceImage.Cb() {
            @Override public void ok(String b64) {}
            @Override public void err(String msg) { err[0] = msg; }
        });
        // err is read straight after process returns, with no wait, so bytes that fail to decode
        // are reported before process returns.
        assertEquals("이미지 디코딩 실패", err[0]);
    }
}
