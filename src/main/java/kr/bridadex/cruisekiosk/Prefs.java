package kr.bridadex.cruisekiosk;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/** 기기별 영속 설정(SharedPreferences). 최초는 기본값, 설정 화면에서 수정. */
public final class Prefs {
    private static final String FILE = "cruise_kiosk";

    public static final String BASE_URL = "base_url";
    public static final String DEFAULT_BASE_URL = "https://server.example";

    public static final String START_PATH = "start_path";
    public static final String DEFAULT_START_PATH = "/kiosk/";

    public static final String PIN = "admin_pin";
    public static final String DEFAULT_PIN = "0000";
    // 서버가 발급한 기기 토큰
    public static final String TOKEN = "device_token";

    /**
     * Null until init runs from App.onCreate; any get or set before that throws
     * NullPointerException.
     */
    private static SharedPreferences sp;

    private Prefs() {}

    public static void init(Context c) {
        // Uses the application context so the static field never holds an Activity.
        sp = c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String get(String k, String def) { return sp.getString(k, def); }
    public static void set(String k, String v) { sp.edit().putString(k, v).apply(); }

    /** 서버 기본 주소 — 끝 슬래시 제거 */
    public static String baseUrl() {
        String u = get(BASE_URL, DEFAULT_BASE_URL).trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    /** 처음 띄울 페이지 전체 URL = base_url + start_path */
    public static String startUrl() {
        String p = get(START_PATH, DEFAULT_START_PATH);
        // Example: "kiosk/" becomes "/kiosk/", and the result is baseUrl() + "/kiosk/".
        if (!p.startsWith("/")) p = "/" + p;
        return baseUrl() + p;
    }

    /** 기기 등록 토큰(없으면 빈 문자열) */
    public static String token() { return get(TOKEN, ""); }

    /** 이 기기 고유 id(ANDROID_ID, 없으면 "unknown"). */
    public static String deviceId(Context c) {
        String aid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Devices whose ANDROID_ID is null or empty all share the id "unknown".
        return (aid == null || aid.isEmpty()) ? "unknown" : aid;
    }
}
