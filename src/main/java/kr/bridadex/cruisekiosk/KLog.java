/*
 * Keeps the most recent diagnostic lines in memory for dump() and also sends each one to logcat
 * under a single tag. All three level methods go through the synchronized add(), so threads can
 * log concurrently, and the shared SimpleDateFormat is only used inside that lock.
 */
package kr.bridadex.cruisekiosk;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

/**
 * 진단 로그 링 버퍼(최근 MAX줄). logcat에도 함께 남긴다.
 */
public final class KLog {
    /**
     * Capacity of the ring buffer: adding the 201st line evicts the oldest, so dump() returns at
     * most 200 lines.
     */
    private static final int MAX = 200;
    private static final String TAG = "CruiseKiosk";
    private static final Deque<String> BUF = new ArrayDeque<>();
    /** 시각 포맷 — KOREA 로케일 고정 */
    private static final SimpleDateFormat FMT =
            new SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA);

    private KLog() {}

    public static void i(String msg) { add("정보", msg); Log.i(TAG, msg); }
    public static void w(String msg) { add("경고", msg); Log.w(TAG, msg); }
    public static void e(String msg) { add("오류", msg); Log.e(TAG, msg); }

    private static synchronized void add(String level, String msg) {
        BUF.addLast(FMT.format(new Date()) + " [" + level + "] " + msg);
        while (BUF.size() > MAX) BUF.removeFirst();
    }

    /** 버퍼 전체를 줄 단위 문자열로 */
    public static synchronized String dump() {
        StringBuilder sb = new StringBuilder();
        for (String line : BUF) sb.append(line).append('\n');
        return sb.toString();
    }
}
