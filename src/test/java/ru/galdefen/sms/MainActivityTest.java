/*
 * Starts MainActivity under Robolectric with Served answering the update check and reads its
 * screen: the health text, then a blank line, the release name and its notes only for a newer
 * release.
 */
package ru.galdefen.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** The screen's text once the update check has added to it, or after three seconds. */
  static String screen(Activity activity) throws InterruptedException {
    // The content view's first child is the TextView that setContentView installed.
    TextView view = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    // Polls up to 30 times at 100 ms, idling the main looper so the runOnUiThread append can run,
    // and ends at the first newline, which the appended "\n\n" brings; with nothing appended it
    // waits the full three seconds.
    for (int i = 0; i < 30 && !view.getText().toString().contains("\n"); i++) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle(); }
    return view.getText().toString();
  }

  @Test public void showsTheStatusAndANewerRelease() throws Exception {
    // Only the SMS permissions are granted, so the first failing check is the phone-state
    // permission.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
    try (Served served = new Served()) {
      served.reply = Served.release(BuildConfig.VERSION_CODE + 1L, "0.3.0", "Fixes");
      assertEquals(Health.text("permission_phone") + "\n\n0.3.0\nFixes", screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
  }

  @Test public void showsNoReleaseThatIsNotNewer() throws Exception {
    try (Served served = new Served()) {
      // A release whose code equals the build's own gives code 0, so nothing is appended and only
      // the permission_sms text remains.
      served.reply = Served.release(BuildConfig.VERSION_CODE, "0.2.0", "Same");
      assertEquals(Health.text("permission_sms"), screen(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }
  }
}
