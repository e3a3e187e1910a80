/*
 * Hosts the kiosk web app in a full-screen WebView and is the native side of window.Kiosk.
 * Navigation and web permission requests are limited to the base_url host, and a main-frame load
 * failure shows a retry box. API calls and face capture run natively, and their results are pushed
 * back by evaluating the page callbacks onApiResult, onFaceCaptured and onFaceFailed. Without a
 * device token it opens SetupActivity; five quick corner taps plus the admin PIN also lead there.
 */
package kr.bridadex.cruisekiosk;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.bridadex.cruisekiosk.face.FaceCaptureActivity;
import kr.bridadex.cruisekiosk.net.Beat;
import kr.bridadex.cruisekiosk.net.Http;
import kr.bridadex.cruisekiosk.net.Updater;

/**
 * 전체화면 키오스크 호스트. 단일 WebView에 base_url + start_path를 로드한다.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that ties onActivityResult back to the face-capture launch; results with any
     * other code are ignored.
     */
    private static final int REQ_FACE = 2001;

    private WebView web;
    private View boxError;
    private TextView txtError;
    /** Set by a failed main page, so onPageFinished keeps the error box until the next reloadStart. */
    private boolean pageFailed;

    // 숨은 관리 진입 — 코너 5연타(3초 이내) → PIN → 설정 화면
    private int cornerTaps = 0;
    private long cornerFirstTap = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 화면 상시 켜짐

        web = findViewById(R.id.web);
        boxError = findViewById(R.id.boxError);
        txtError = findViewById(R.id.txtError);

        findViewById(R.id.btnRetry).setOnClickListener(v -> reloadStart());
        findViewById(R.id.hotCorner).setOnClickListener(v -> onCornerTap());

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            s.setSafeBrowsingEnabled(false);
        }

        // Registered before the first load in reloadStart(), so the start page can already see
        // window.Kiosk.
        web.addJavascriptInterface(new KioskBridge(this), "Kiosk");

        // base_url 호스트에서 온 WebView 권한 요청만 자동 승인
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The base_url host is read fresh from Prefs on each request, so a changed setting
                // applies at once; a missing origin or host is denied.
                Uri origin = request.getOrigin();
                String host = origin != null ? origin.getHost() : null;
                String base = Uri.parse(Prefs.baseUrl()).getHost();
                if (host != null && base != null && host.equalsIgnoreCase(base)) {
                    request.grant(request.getResources());   // 요청받은 웹 권한을 승인
                } else {
                    KLog.w("외부 출처 권한 요청 거부: " + origin);
                    request.deny();
                }
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // base_url 호스트 밖으로는 이동 금지(키오스크 탈출 방지)
                String host = req.getUrl().getHost();
                String base = Uri.parse(Prefs.baseUrl()).getHost();
                // Returning false lets the WebView load the URL itself; a URL with no host, or a
                // base_url that yields no host, falls through and is blocked.
                if (host != null && base != null && host.equalsIgnoreCase(base)) return false;
                KLog.w("외부 링크 차단: " + req.getUrl());
                return true;
            }
            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures count; a broken image or script leaves the page on
                // screen.
                if (req.isForMainFrame()) {
                    pageFailed = true;
                    showError("서버에 연결하지 못했습니다.\n인터넷 연결을 확인해 주세요.");
                }
            }
            @Override
            public void onPageFinished(WebView v, String url) {
                if (!pageFailed) hideError();
            }
        });

        // The start page loads before the token check, so it is requested even when SetupActivity
        // is about to cover it.
        reloadStart();

        // 기기 토큰 미등록 시 설정 화면으로 유도, 등록 시 하트비트 시작
        if (Prefs.token().isEmpty()) {
            KLog.w("기기 토큰 없음 — 설치 등록 화면으로");
            startActivity(new Intent(this, SetupActivity.class));
        } else {
            Beat.start(this);
            Updater.checkSoon(this);   // 앱 업데이트 확인
        }
    }

    public void reloadStart() {
        // Cleared before loading so that a successful retry lets onPageFinished hide the error box
        // again.
        pageFailed = false;
        hideError();
        String url = Prefs.startUrl();
        KLog.i("화면 열기: " + url);
        web.loadUrl(url);
    }

    private void showError(String msg) {
        txtError.setText(msg);
        boxError.setVisibility(View.VISIBLE);
    }

    private void hideError() { boxError.setVisibility(View.GONE); }

    // --- 얼굴 캡처: 네이티브 화면을 띄우고 결과를 onActivityResult로 받는다 ---

    /** 네이티브 얼굴 캡처 화면을 띄운다.
     *  결과 데이터는 KioskBridge.takeFace()로 가져가고, 이곳은 OK/실패 통지만. */
    public void startFaceCapture(String title) {
        // Bridge methods are called off the UI thread, so the activity launch is posted to it.
        runOnUiThread(() -> {
            Intent i = new Intent(this, FaceCaptureActivity.class);
            if (title != null) i.putExtra(FaceCaptureActivity.EXTRA_TITLE, title);
            startActivityForResult(i, REQ_FACE);
        });
    }

    /** 얼굴 캡처 결과를 웹으로 전달 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_FACE) return;
        if (resultCode == RESULT_OK) {
            js("window.onFaceCaptured && window.onFaceCaptured()");   // 결과는 Kiosk.takeFace()로 가져감
        } else {
            // With no result intent the page gets "취소"; an intent without the error extra yields
            // null, which jsStr turns into ''.
            String err = data != null ? data.getStringExtra(FaceCaptureActivity.EXTRA_ERROR) : "취소";
            js("window.onFaceFailed && window.onFaceFailed(" + jsStr(err) + ")");
        }
    }

    /** 백그라운드에서 서버 API를 호출하고 결과를 window.onApiResult로 돌려준다 */
    public void apiCall(String id, String method, String path, String body) {
        // Each call gets its own thread so the request never blocks the UI; concurrent calls can
        // finish in any order, which is why the caller's id is echoed back.
        new Thread(() -> {
            String r = "POST".equals(method) ? Http.postJson(path, body) : Http.get(path);
            // Only a null result counts as failure; the callback then gets ok=false and an empty
            // payload string.
            final boolean ok = r != null;
            if (!ok) KLog.w("서버 호출 실패: " + method + " " + path);
            final String payload = r != null ? r : "";
            js("window.onApiResult && window.onApiResult(" + jsStr(id) + "," + ok + "," + jsStr(payload) + ")");
        }, "api").start();
    }

    // --- WebView ↔ 네이티브 보조 ---

    private void js(String code) {
        // Posted to the UI thread because WebView methods must run there, and callers include
        // worker threads.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(code, null); });
    }

    /** JS 작은따옴표 문자열 리터럴로 이스케이프(\r은 버림) */
    private static String jsStr(String s) {
        if (s == null) return "''";
        StringBuilder o = new StringBuilder("'");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': o.append("\\\\"); break;
                case '\'': o.append("\\'"); break;
                case '\n': o.append("\\n"); break;
                case '\r': break;
                default: o.append(c);
            }
        }
        return o.append('\'').toString();
    }

    private void onCornerTap() {
        long now = System.currentTimeMillis();
        // cornerFirstTap starts at 0, so the first tap always opens a window. A tap more than 3000
        // ms after the window began restarts the count, so all five taps must fall within 3 s of
        // the first. Taps at 0, 1, 2, 3.5 and 4 s only reach count 2, because the 3.5 s tap resets
        // it.
        if (now - cornerFirstTap > 3000) { cornerTaps = 0; cornerFirstTap = now; }
        cornerTaps++;
        if (cornerTaps < 5) return;
        // Reset before asking, so a cancelled or wrong PIN needs a fresh five taps.
        cornerTaps = 0;
        askPin();
    }

    private void askPin() {
        final EditText in = new EditText(this);
        in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
                .setTitle("관리자 확인")
                .setMessage("관리자 PIN 을 입력하세요.")
                .setView(in)
                .setPositiveButton("확인", (d, w) -> {
                    // Compares the typed text with the stored PIN, or with the default when none
                    // is saved; a wrong PIN is only logged and the dialog closes.
                    if (Prefs.get(Prefs.PIN, Prefs.DEFAULT_PIN).equals(in.getText().toString())) {
                        startActivity(new Intent(this, SetupActivity.class));
                    } else {
                        KLog.w("관리자 PIN 오류");
                    }
                })
                .setNegativeButton("취소", null)
                .show();
    }

    // 키오스크: 뒤로 키로 화면을 빠져나가지 못하게 함(WebView 내부 뒤로만)
    @Override
    public void onBackPressed() {
        // With no WebView history the key is swallowed, so Back never finishes the activity.
        if (web != null && web.canGoBack()) web.goBack();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume, so the binding and the immersive full-screen flags are reapplied
        // after returning from setup or face capture.
        Beat.bind(this);
        findViewById(android.R.id.content).setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override protected void onDestroy() { Beat.unbind(this); super.onDestroy(); }
}
