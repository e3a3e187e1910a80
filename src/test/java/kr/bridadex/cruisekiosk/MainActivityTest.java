/*
 * Checks MainActivity's kiosk behaviour under Robolectric: what a launch starts with and without a
 * token, and how load errors and links off the server host are handled. It also covers which pages
 * may use the camera, the back key, the hidden PIN route to setup, and the Kiosk bridge with
 * KLog's line limit. WebView callbacks are called directly with hand-built requests and errors.
 * Outcomes are read from the shadow WebView, the started intents and KLog.dump.
 */
package kr.bridadex.cruisekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import kr.bridadex.cruisekiosk.net.Beat;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    private static ShadowWebView web(MainActivity a) { return shadowOf((WebView) a.findViewById(R.id.web)); }

    /**
     * Only the URL and the main-frame flag vary between calls; the other fields are fixed.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void launchWithoutTokenOpensSetupOverTheKioskPage() {
        MainActivity a = launch();
        assertEquals("https://server.example/kiosk/", web(a).getLastLoadedUrl());
        assertTrue(web(a).getJavascriptInterface("Kiosk") instanceof KioskBridge);
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Calling the default handler directly checks that launch installs one that logs uncaught
        // exceptions, with the thread name, to KLog.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("bg"), new IllegalStateException("고장"));
        assertTrue(KLog.dump().contains("[오류] 처리되지 않은 예외(bg): java.lang.IllegalStateException: 고장"));
    }

    @Test public void launchWithTokenStartsHeartbeat() {
        Prefs.set(Prefs.TOKEN, "t");
        MainActivity a = launch();
        // A stored token means no setup screen opens, and the heartbeat service is started
        // instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(Beat.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void failedMainPageShowsErrorUntilRetryAndLoad() {
        MainActivity a = launch();
        View box = a.findViewById(R.id.boxError);
        WebViewClient c = web(a).getWebViewClient();
        WebView wv = a.findViewById(R.id.web);
        WebResourceError err = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // An error on a sub-resource such as an image must leave the error box hidden.
        c.onReceivedError(wv, request("https://server.example/logo.png", false), err);
        assertEquals(View.GONE, box.getVisibility());
        c.onReceivedError(wv, request("https://server.example/kiosk/", true), err);
        // After a main-frame error, the finish of that same load shows the error box.
        c.onPageFinished(wv, "https://server.example/kiosk/");
        assertEquals(View.VISIBLE, box.getVisibility());
        // Retry hides the box and opens the start URL again, which shows as the last KLog line.
        a.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, box.getVisibility());
        assertTrue(KLog.dump().trim().endsWith("화면 열기: https://server.example/kiosk/"));
        // A later finish with no error in between keeps the box hidden, so the earlier error does
        // not carry over to the next load.
        c.onPageFinished(wv, "https://server.example/kiosk/");
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test public void navigationStaysOnTheServerHost() {
        MainActivity a = launch();
        WebViewClient c = web(a).getWebViewClient();
        WebView wv = a.findViewById(R.id.web);
        // Host matching ignores case, so SERVER.example counts as the server. A false return lets
        // the WebView load the page, and true blocks it and logs the link.
        assertFalse(c.shouldOverrideUrlLoading(wv, request("https://SERVER.example/menu", true)));
        assertTrue(c.shouldOverrideUrlLoading(wv, request("https://evil.example/", true)));
        assertTrue(KLog.dump().contains("외부 링크 차단: https://evil.example/"));
    }

    /**
     * Each origin gets its own request, and only the server origin is granted the video capture it
     * asked for.
     */
    @Test public void webPermissionsOnlyForTheServerHost() {
        MainActivity a = launch();
        String[] answer = new String[1];
        for (String origin : new String[]{"https://server.example/", "https://other.example/"}) {
            web(a).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(origin); }
                public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                public void grant(String[] r) { answer[0] = "grant " + r[0]; }
                public void deny() { answer[0] = "deny"; }
            });
            assertEquals(origin.contains("server") ? "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE : "deny", answer[0]);
        }
    }

    @Test public void backStaysInsideTheKiosk() {
        MainActivity a = launch();
        // With no history, back neither finishes the activity nor calls goBack. Once the WebView
        // can go back, a press calls goBack exactly once.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(0, web(a).getGoBackInvocations());
        web(a).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, web(a).getGoBackInvocations());
    }

    /**
     * Five taps on the hot corner open a PIN dialog. The wrong PIN 1111 is logged and starts
     * nothing, while the stored 2468 opens SetupActivity.
     */
    @Test public void fiveCornerTapsAndThePinOpenSetup() {
        Prefs.set(Prefs.PIN, "2468");
        MainActivity a = launch();
        shadowOf(a).getNextStartedActivity();   // the setup screen of a first start
        for (String pin : new String[]{"1111", "2468"}) {
            for (int i = 0; i < 5; i++) a.findViewById(R.id.hotCorner).performClick();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(d).getView()).setText(pin);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(a).getNextStartedActivity();
            if (pin.equals("1111")) {
                assertNull(next);
                assertTrue(KLog.dump().trim().endsWith("관리자 PIN 오류"));
            } else {
                assertNotNull(next);
                assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
            }
        }
    }

    @Test public void bridgeBasicsAndTheDiagnosticLog() throws Exception {
        MainActivity a = launch();
        KioskBridge k = (KioskBridge) web(a).getJavascriptInterface("Kiosk");
        assertEquals(Prefs.deviceId(a), k.deviceId());
        assertFalse(k.hasToken());
        Prefs.set(Prefs.TOKEN, "t");
        // hasToken reads Prefs on each call, so a token saved after launch shows up at once.
        assertTrue(k.hasToken());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName, k.appVersion());
        assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, k.appVersionCode());
        assertTrue(k.isKiosk());
        k.log("버튼 눌림");
        // Page messages reach KLog at the info level with a [웹] prefix.
        assertTrue(KLog.dump().contains("[정보] [웹] 버튼 눌림\n"));
        for (int i = 0; i < 250; i++) KLog.i("줄 " + i);
        String[] lines = KLog.dump().split("\n");
        // KLog keeps the newest 200 lines. Of the 250 lines added, the first 50 and anything older
        // are dropped, so the oldest line left is 줄 50.
        assertEquals(200, lines.length);
        assertTrue(lines[0].endsWith("줄 50"));
        k.reload();
        assertTrue(KLog.dump().trim().endsWith("화면 열기: https://server.example/kiosk/"));
    }
}
