package ru.galdefen.sms;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The launcher screen: the phone's status and, under it, the release that an update announces. */
public final class MainActivity extends Activity {
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    TextView screen = new TextView(this);
    String reason = "";
    try { reason = Health.report(this).getString("reason"); } catch (Exception ignored) {}
    screen.setText(Health.text(reason));
    setContentView(screen);
    new Thread(() -> {
      try {
        AppUpdates.Release release = AppUpdates.available();
        if (release.code != 0) runOnUiThread(() -> screen.append("\n\n" + release.name + "\n" + release.notes));
      } catch (Exception ignored) {} // a refused or unreadable release changes nothing on screen
    }).start();
  }
}
