/*
 * Stands in for the Android device, on the Robolectric host; stubs/start.sh runs it. It starts the
 * app as Android would (App from the manifest, then the activity of its MAIN/LAUNCHER intent), runs
 * the main looper, prints the screen that is showing with its texts and KLog's buffer, then stops.
 */
package kr.bridadex.cruisekiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Device {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        for (; next != null; next = shadowOf(app).getNextStartedActivity()) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            shown = Robolectric.buildActivity(screen, next).setup().get();
            // This runs only tasks that are due now, so messages delayed on the main looper never
            // run here, while a device would run them when their time comes.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("앱: " + app.getClass().getName() + "\n화면: " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
        System.out.println("--- 진단 로그 ---\n" + KLog.dump());
    }

    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId()) + ": ";
            System.out.println(name + (t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")"));
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
