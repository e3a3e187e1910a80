package kr.bridadex.cruisekiosk;

import android.webkit.JavascriptInterface;

import kr.bridadex.cruisekiosk.face.FaceResult;

/** 웹(WebView)이 호출하는 네이티브 기능 — JS에서는 window.Kiosk.* */
public class KioskBridge {
    private final MainActivity act;

    public KioskBridge(MainActivity act) { this.act = act; }

    @JavascriptInterface
    public String deviceId() { return Prefs.deviceId(act); }

    /** 기기 토큰을 이미 받았는지 */
    @JavascriptInterface
    public boolean hasToken() { return !Prefs.token().isEmpty(); }

    @JavascriptInterface
    public void captureFace(String title) { act.startFaceCapture(title); }   // 콜백: onFaceCaptured() / onFaceFailed(msg)

    /** 얼굴 캡처 결과를 가져간다 */
    @JavascriptInterface
    public String takeFace() {
        String json = FaceResult.take();
        return json != null ? json : "";   // 없으면 빈 문자열
    }

    /**
     * Returns at once. The answer arrives later through window.onApiResult(id, ok, body), and the
     * id pairs it with its request.
     */
    @JavascriptInterface
    public void apiGet(String id, String path) { act.apiCall(id, "GET", path, null); }

    @JavascriptInterface
    public void apiPost(String id, String path, String json) { act.apiCall(id, "POST", path, json); }

    /**
     * JavaScript interface calls arrive off the UI thread, so the reload is posted to it.
     */
    @JavascriptInterface
    public void reload() { act.runOnUiThread(act::reloadStart); }

    /** 웹 쪽 이벤트/오류를 진단 로그로 모음 */
    @JavascriptInterface
    public void log(String msg) { KLog.i("[웹] " + msg); }

    /**
     * The same literal version appears in App's start log and SetupActivity's status text; all
     * three must change together.
     */
    @JavascriptInterface
    public String appVersion() { return "1.0.0"; }

    /** 네이티브 빌드 번호 */
    @JavascriptInterface
    public int appVersionCode() { return 1; }

    /** 키오스크 앱 안에서 실행 중인지 — 항상 true */
    @JavascriptInterface
    public boolean isKiosk() { return true; }
}
