/*
 * Checks SetupActivity's save rules and its status text. The URL and path are stored in Prefs,
 * short PINs and non-https addresses are refused, and the state text reports the version, device
 * id and token.
 */
package kr.bridadex.cruisekiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * ServerTest also uses these helpers to open the screen and fill its fields.
     */
    static SetupActivity open() { return Robolectric.buildActivity(SetupActivity.class).setup().get(); }

    static void type(SetupActivity s, int id, String text) { ((EditText) s.findViewById(id)).setText(text); }

    @Test public void saveKeepsHttpsUrlDefaultPathAndLongPins() {
        SetupActivity s = open();
        assertEquals("https://server.example", ((EditText) s.findViewById(R.id.edUrl)).getText().toString());
        type(s, R.id.edUrl, "https://ship.example/");
        type(s, R.id.edPath, " ");
        // A three-digit PIN is not stored, so the default stays.
        type(s, R.id.edPin, "123");
        s.findViewById(R.id.btnSave).performClick();
        assertEquals("https://ship.example/kiosk/", Prefs.startUrl());
        assertEquals(Prefs.DEFAULT_PIN, Prefs.get(Prefs.PIN, Prefs.DEFAULT_PIN));
        type(s, R.id.edPin, "9876");
        type(s, R.id.edPath, "menu/");
        s.findViewById(R.id.btnSave).performClick();
        assertEquals("9876", Prefs.get(Prefs.PIN, ""));
        assertEquals("https://ship.example/menu/", Prefs.startUrl());
        type(s, R.id.edUrl, "http://plain.example");
        type(s, R.id.edPin, "5555");
        // An http URL refuses the whole save: neither the address nor the new PIN 5555 is stored.
        s.findViewById(R.id.btnSave).performClick();
        assertEquals("서버 주소는 https:// 로 시작해야 합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("https://ship.example", Prefs.baseUrl());
        assertEquals("9876", Prefs.get(Prefs.PIN, ""));
    }

    @Test public void stateTextTellsVersionDeviceAndToken() {
        SetupActivity s = open();
        String state = ((TextView) s.findViewById(R.id.txtState)).getText().toString();
        assertTrue(state, state.startsWith("앱 1.0.0 (1)\n기기 " + Prefs.deviceId(s) + "\n토큰 없음"));
        Prefs.set(Prefs.TOKEN, "t");
        // Saving refreshes the state text, which now reports a token.
        s.findViewById(R.id.btnSave).performClick();
        assertTrue(((TextView) s.findViewById(R.id.txtState)).getText().toString().contains("\n토큰 있음\n"));
    }
}
