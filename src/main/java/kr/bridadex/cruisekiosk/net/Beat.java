/*
 * Posts the device id and the KLog dump to /api/device/heartbeat every 60 seconds, and skips a
 * round while Prefs holds no token. start runs the service on its own. bind and unbind tie it to
 * an Activity through one shared connection.
 */
package kr.bridadex.cruisekiosk.net;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kr.bridadex.cruisekiosk.KLog;
import kr.bridadex.cruisekiosk.Prefs;

/** 하트비트 서비스 — 토큰이 있는 동안 60초마다 기기 id와 진단 로그를 서버로 보낸다. */
public class Beat extends Service {
    private static final long INTERVAL_S = 60;

    /** 화면과 서비스를 잇는 단 하나의 연결(재바인드해도 중복 없음) */
    private static final ServiceConnection CONN = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {}
        @Override public void onServiceDisconnected(ComponentName n) {}
    };

    private ScheduledExecutorService timer;

    public static void start(Context c) { c.startService(new Intent(c, Beat.class)); }

    public static void bind(Activity a) { a.bindService(new Intent(a, Beat.class), CONN, Context.BIND_AUTO_CREATE); }

    public static void unbind(Activity a) { a.unbindService(CONN); }

    @Override public void onCreate() {
        super.onCreate();
        timer = Executors.newSingleThreadScheduledExecutor();
        // The first beat runs at once, and the single worker thread keeps beats from overlapping.
        timer.scheduleAtFixedRate(this::beat, 0, INTERVAL_S, TimeUnit.SECONDS);
    }

    @Override public IBinder onBind(Intent i) { return new Binder(); }

    @Override public void onDestroy() { timer.shutdownNow(); super.onDestroy(); }

    private void beat() {
        if (Prefs.token().isEmpty()) return;
        // Every failure is caught here, because a task that throws stops all later runs under
        // scheduleAtFixedRate.
        try {
            String body = new JSONObject().put("device_id", Prefs.deviceId(this)).put("log", KLog.dump()).toString();
            if (Http.postJson("/api/device/heartbeat", body) == null) KLog.w("하트비트 실패");
        } catch (Exception e) { KLog.w("하트비트 오류: " + e); }
    }
}
