/*
 * Lets an operator set the server address, start path and admin PIN, and enroll the device to
 * receive its token. save() validates the fields and writes them to Prefs. enroll() posts the
 * install ID and password on a worker thread, then on the UI thread stores the returned
 * device_token and starts the heartbeat and update check. refresh() redraws the status text at
 * start and after each save or enroll attempt.
 */
package kr.bridadex.cruisekiosk;

import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kr.bridadex.cruisekiosk.net.Beat;
import kr.bridadex.cruisekiosk.net.Http;
import kr.bridadex.cruisekiosk.net.Updater;

import org.json.JSONObject;

/**
 * 설정 화면(토큰이 없을 때, 또는 숨은 관리 진입 5연타 + PIN 확인 후).
 * 디바이스 토큰 등록: 설치 ID/비밀번호 → POST /api/device/enroll → 토큰 수령(영속).
 */
public class SetupActivity extends AppCompatActivity {
    private EditText edUrl, edId, edPw, edPath, edPin;
    private TextView txtState;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_setup);

        edUrl = findViewById(R.id.edUrl);
        edId = findViewById(R.id.edId);
        edPw = findViewById(R.id.edPw);
        edPath = findViewById(R.id.edPath);
        edPin = findViewById(R.id.edPin);
        txtState = findViewById(R.id.txtState);

        // Shows the normalized base URL, with trailing slashes stripped, rather than the raw
        // stored value.
        edUrl.setText(Prefs.baseUrl());
        edPath.setText(Prefs.get(Prefs.START_PATH, Prefs.DEFAULT_START_PATH));
        edPin.setText(Prefs.get(Prefs.PIN, Prefs.DEFAULT_PIN));
        refresh();

        findViewById(R.id.btnEnroll).setOnClickListener(v -> enroll());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());
        findViewById(R.id.btnUpdate).setOnClickListener(v -> {
            Updater.checkSoon(this);
            toast("업데이트를 점검합니다.");
        });
        findViewById(R.id.btnDone).setOnClickListener(v -> finish());
    }

    private void refresh() {
        txtState.setText("앱 1.0.0 (1)"
                + "\n기기 " + Prefs.deviceId(this)
                + "\n토큰 " + (Prefs.token().isEmpty() ? "없음 — 아래에서 등록하세요" : "있음")
                + "\n단말 " + Build.MANUFACTURER + " " + Build.MODEL);
    }

    private void save() {
        String url = edUrl.getText().toString().trim();
        if (!url.startsWith("https://")) { toast("서버 주소는 https:// 로 시작해야 합니다."); return; }
        Prefs.set(Prefs.BASE_URL, url);
        String path = edPath.getText().toString().trim();
        // An empty path falls back to the default instead of being stored blank; a path without a
        // leading slash is stored as typed and fixed later by startUrl().
        Prefs.set(Prefs.START_PATH, path.isEmpty() ? Prefs.DEFAULT_START_PATH : path);
        String pin = edPin.getText().toString().trim();
        // A PIN shorter than four characters, such as "12", is ignored, while the URL and path
        // above are already saved.
        if (pin.length() >= 4) Prefs.set(Prefs.PIN, pin);
        else toast("PIN 은 4자리 이상이어야 해서 이전 값을 유지합니다.");
        KLog.i("설정 저장: " + Prefs.baseUrl() + Prefs.get(Prefs.START_PATH, ""));
        toast("저장했습니다.");
        refresh();
    }

    private void enroll() {
        String url = edUrl.getText().toString().trim();
        if (!url.startsWith("https://")) { toast("서버 주소를 먼저 확인해 주세요."); return; }
        // This runs before the ID and password check, so the URL is kept even when enrollment
        // stops for empty fields.
        Prefs.set(Prefs.BASE_URL, url);   // 등록 대상 호스트를 먼저 확정
        String enrollId = edId.getText().toString().trim();
        // Unlike the other fields the password is not trimmed, so leading or trailing spaces are
        // sent as typed.
        String pw = edPw.getText().toString();
        if (enrollId.isEmpty() || pw.isEmpty()) { toast("설치 ID와 비밀번호를 입력하세요."); return; }
        txtState.setText("등록 중…");
        new Thread(() -> {
            String r;
            try {
                r = Http.postJson("/api/device/enroll",
                        new JSONObject().put("enroll_id", enrollId).put("password", pw).toString());
            } catch (Exception e) { r = null; }
            final String out = r;
            runOnUiThread(() -> {
                if (out == null) {
                    toast("등록에 실패했습니다. 주소·설치 ID·비밀번호를 확인해 주세요.");
                } else {
                    try {
                        JSONObject j = new JSONObject(out);
                        // A response that parses but lacks device_token, or has it empty, stores
                        // nothing and leaves the device unregistered.
                        String token = j.optString("device_token", "");
                        if (token.isEmpty()) { toast("서버가 토큰을 주지 않았습니다."); }
                        else {
                            Prefs.set(Prefs.TOKEN, token);
                            KLog.i("기기 등록 완료: " + j.optString("device_id") + " / " + j.optString("label"));
                            toast("등록되었습니다: " + j.optString("label", j.optString("device_id")));
                            edPw.setText("");
                            Beat.start(this);   // 등록 직후 즉시 heartbeat 시작
                            Updater.checkSoon(this);   // 등록 직후 업데이트도 확인
                        }
                    } catch (Exception e) { toast("응답을 해석하지 못했습니다."); }
                }
                refresh();
            });
        }, "enroll").start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
}
