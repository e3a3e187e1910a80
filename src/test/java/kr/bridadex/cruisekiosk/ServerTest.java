/*
 * Runs the app's network paths against a local StubServer over HTTPS. It covers enrolment from the
 * setup screen, page API calls through the Kiosk bridge, the heartbeat service and the update
 * check. Each test points Prefs at the server and makes HttpsURLConnection accept it. The calls
 * run on worker threads, so results are awaited by idling the main looper.
 */
package kr.bridadex.cruisekiosk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import kr.bridadex.cruisekiosk.net.Beat;

/** The app's net jobs against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    /**
     * The server accepts one install ID and password. Setting server.clientSsl() as the default
     * socket factory lets HttpsURLConnection connect to it.
     */
    @Before public void startServer() throws Exception {
        server = new StubServer("ship-7", "pw 1234");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSsl());
        Prefs.set(Prefs.BASE_URL, server.url());
    }

    @After public void stopServer() throws Exception { server.close(); }

    @Test public void enrollStoresTheTokenAndStartsTheHeartbeat() throws Exception {
        SetupActivity s = SetupActivityTest.open();
        SetupActivityTest.type(s, R.id.edId, "ship-7");
        SetupActivityTest.type(s, R.id.edPw, "pw");
        // A wrong password leaves the token empty and shows the failure toast once the background
        // call returns.
        s.findViewById(R.id.btnEnroll).performClick();
        Await.until(() -> "등록에 실패했습니다. 주소·설치 ID·비밀번호를 확인해 주세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Prefs.token());
        SetupActivityTest.type(s, R.id.edPw, "pw 1234");
        s.findViewById(R.id.btnEnroll).performClick();
        Await.until(() -> !Prefs.token().isEmpty());
        assertEquals("등록되었습니다: 키오스크 1", ShadowToast.getTextOfLatestToast());
        assertEquals(Beat.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // An empty ID and a plain-http URL are refused before any request is made, so their toasts
        // are checked without waiting.
        SetupActivityTest.type(s, R.id.edId, "");
        s.findViewById(R.id.btnEnroll).performClick();
        assertEquals("설치 ID와 비밀번호를 입력하세요.", ShadowToast.getTextOfLatestToast());
        SetupActivityTest.type(s, R.id.edUrl, "http://ship.example");
        s.findViewById(R.id.btnEnroll).performClick();
        assertEquals("서버 주소를 먼저 확인해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void apiCallsFromThePageComeBackToOnApiResult() throws Exception {
        Prefs.set(Prefs.TOKEN, server.issueToken());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.web);
        KioskBridge k = (KioskBridge) shadowOf(web).getJavascriptInterface("Kiosk");
        // Each row holds the request id, the path, the body (null means GET), and the ok flag and
        // body expected in onApiResult. Quotes and newlines in the reply come back escaped for the
        // JavaScript string, and an unknown path gives false with an empty body.
        String[][] calls = {
                {"g1", "/kiosk/", null, "true,'<html lang=\\'ko\\'>\\n<body>크루즈 키오스크</body></html>'"},
                {"p1", "/api/device/heartbeat", "{\"device_id\":\"d\",\"log\":\"\"}", "true,'{\"ok\":true}'"},
                {"g2", "/api/none", null, "false,''"}};
        for (String[] c : calls) {
            if (c[2] == null) k.apiGet(c[0], c[1]); else k.apiPost(c[0], c[1], c[2]);
            String want = "window.onApiResult && window.onApiResult('" + c[0] + "'," + c[3] + ")";
            Await.until(() -> want.equals(shadowOf(web).getLastEvaluatedJavascript()));
        }
        // Beat is only recorded as started here and never created, so the page's own post is the
        // single heartbeat.
        assertEquals(1, server.heartbeats.size());
    }

    @Test public void boundAndStartedBeatPostsTheLog() throws Exception {
        Prefs.set(Prefs.TOKEN, server.issueToken());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume();
        // Binding again after pause and resume reuses Beat's one static connection, so only one
        // distinct connection is recorded.
        assertEquals(1, new HashSet<>(shadowOf(app).getBoundServiceConnections()).size());
        KLog.i("하트비트 확인용 줄");
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric only records the start, so the service is built from that intent, and its
        // first beat fires right away.
        ServiceController<Beat> beat = Robolectric.buildService(Beat.class, started).create().startCommand(0, 1);
        Await.until(() -> !server.heartbeats.isEmpty());
        assertEquals(Prefs.deviceId(app), server.heartbeats.get(0).getString("device_id"));
        assertTrue(server.heartbeats.get(0).getString("log").contains("하트비트 확인용 줄"));
        beat.destroy();
        main.destroy();
        // Destroying the activity unbinds that one connection once.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test public void updateButtonInstallsOnlyANewerVersion() throws Exception {
        Prefs.set(Prefs.TOKEN, server.issueToken());
        SetupActivity s = SetupActivityTest.open();
        s.findViewById(R.id.btnUpdate).performClick();
        assertEquals("업데이트를 점검합니다.", ShadowToast.getTextOfLatestToast());
        // Moving 3 s ahead fires the delayed check. The installed version 1 equals the server's,
        // so nothing is installed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Await.until(() -> KLog.dump().contains("앱이 최신입니다 (1)"));
        assertNull(shadowOf(app).getNextStartedActivity());

        byte[] apk = "PK\3\4 새 버전".getBytes("UTF-8");
        server.offer(2, "1.0.1", apk);
        s.findViewById(R.id.btnUpdate).performClick();
        // Two quick clicks are merged into one check, which the empty activity queue after the
        // wait below confirms.
        s.findViewById(R.id.btnUpdate).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent[] install = new Intent[1];
        Await.until(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The content URI combines the package name plus .fileprovider with the file's place under
        // the cache's updates folder.
        assertEquals("content://kr.bridadex.cruisekiosk.fileprovider/updates/update.apk", install[0].getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install[0].getFlags());
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "updates/update.apk").toPath()));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
