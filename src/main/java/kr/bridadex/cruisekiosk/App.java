/*
 * Runs at process start: loads preferences before anything else can read them, then puts a logging
 * handler in front of any existing uncaught-exception handler.
 */
package kr.bridadex.cruisekiosk;

import android.app.Application;

/** 앱 시작 시 환경설정 로드 + 처리되지 않은 예외 로그 남기기. */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            KLog.e("처리되지 않은 예외(" + t.getName() + "): " + e);
            // Forwarding keeps whatever the earlier handler did; if none was set, the crash is
            // only logged here.
            if (prev != null) prev.uncaughtException(t, e);
        });
        KLog.i("=== 크루즈 키오스크 1.0.0 시작 ===");
    }
}
