/*
 * Builds each request from Prefs.baseUrl() plus a path, with 15-second connect and read timeouts
 * and a Bearer header when a token is stored. get and postJson return the 2xx body as a UTF-8
 * string, and download streams that body into a file. A non-2xx status or any exception gives null
 * or false, and the cause is written to KLog.
 */
package kr.bridadex.cruisekiosk.net;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kr.bridadex.cruisekiosk.KLog;
import kr.bridadex.cruisekiosk.Prefs;

/** 서버 호출 — Prefs.baseUrl() + path, JSON(UTF-8), 토큰이 있으면 Bearer. 실패는 null. */
public final class Http {
    private static final int TIMEOUT_MS = 15000;

    private Http() {}

    public static String get(String path) { return call("GET", path, null); }

    public static String postJson(String path, String json) { return call("POST", path, json); }

    /** 2xx 응답 본문을 파일로 저장(업데이트 APK) */
    public static boolean download(String path, File out) {
        try {
            HttpURLConnection c = open("GET", path);
            try {
                InputStream in = body(c);
                // For a non-2xx status this returns before the FileOutputStream is opened, so an
                // existing file at out is left as it was.
                if (in == null) return false;
                try (InputStream i = in; OutputStream os = new FileOutputStream(out)) { copy(i, os); }
                return true;
            } finally { c.disconnect(); }
        } catch (Exception e) {
            KLog.w("다운로드 실패: " + path + " " + e);
            return false;
        }
    }

    private static String call(String method, String path, String json) {
        try {
            HttpURLConnection c = open(method, path);
            try {
                // Only postJson passes a body. setDoOutput is what allows the output stream, and
                // the body is fully written and closed before body() reads the response code.
                if (json != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream os = c.getOutputStream()) { os.write(json.getBytes(StandardCharsets.UTF_8)); }
                }
                try (InputStream in = body(c)) {
                    if (in == null) return null;
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    copy(in, bo);
                    return bo.toString("UTF-8");
                }
            } finally { c.disconnect(); }
        } catch (Exception e) {
            KLog.w("서버 연결 오류: " + method + " " + path + " " + e);
            return null;
        }
    }

    private static HttpURLConnection open(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Prefs.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        String token = Prefs.token();
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    /** 2xx 이면 본문 스트림, 아니면 null */
    private static InputStream body(HttpURLConnection c) throws Exception {
        int code = c.getResponseCode();
        // A 200 or 204 returns the stream, while 404 or 500 returns null, so callers see the same
        // null as for a failed connection.
        return (code >= 200 && code < 300) ? c.getInputStream() : null;
    }

    private static void copy(InputStream in, OutputStream os) throws Exception {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
    }
}
