/*
 * Asks /api/app/latest on a worker thread. When the server's version_code is above the installed
 * one, it saves the APK in the cache and opens the installer on it through a FileProvider URI.
 * checkSoon must come first, because it stores the Context that check reads.
 */
package kr.bridadex.cruisekiosk.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

import java.io.File;

import kr.bridadex.cruisekiosk.KLog;

/** 앱 업데이트 — 서버의 최신 버전이 설치본보다 높으면 APK를 받아 설치 화면을 띄운다. */
public final class Updater {
    private static final long DELAY_MS = 3000;
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static Context app;
    /** 가까이 몰린 호출은 한 번의 점검으로 합친다 */
    private static final Runnable CHECK = () -> new Thread(Updater::check, "update").start();

    private Updater() {}

    /**
     * Each call restarts the 3-second wait, so a burst of calls leads to one check, 3 s after the
     * last call.
     */
    public static void checkSoon(Context c) {
        app = c.getApplicationContext();
        UI.removeCallbacks(CHECK);
        UI.postDelayed(CHECK, DELAY_MS);
    }

    private static void check() {
        Context c = app;
        try {
            String r = Http.get("/api/app/latest");
            if (r == null) { KLog.w("업데이트 확인 실패"); return; }
            JSONObject j = new JSONObject(r);
            long installed = PackageInfoCompat.getLongVersionCode(
                    c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
            // A missing version_code reads as 0 and counts as up to date. With installed 1, a
            // server value of 2 goes on to download, and a value of 1 stops here.
            if (j.optLong("version_code") <= installed) { KLog.i("앱이 최신입니다 (" + installed + ")"); return; }
            File dir = new File(c.getCacheDir(), "updates");
            dir.mkdirs();
            File apk = new File(dir, "update.apk");
            if (!Http.download(j.getString("url"), apk)) { KLog.w("업데이트 다운로드 실패"); return; }
            KLog.i("업데이트 다운로드 완료: " + j.optString("version_name"));
            Intent i = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", apk),
                            "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed because the start comes from the application Context. The read
            // grant lets the installer open the cache file through the content URI.
            c.startActivity(i);
        } catch (Exception e) { KLog.w("업데이트 실패: " + e); }
    }
}
