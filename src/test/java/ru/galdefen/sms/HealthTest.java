/*
 * Runs Health against Robolectric shadows that grant permissions, set the active SIMs, airplane
 * mode, background restriction, battery exemption and notification state, then checks the reported
 * reason and flags, the chosen SMS subscription, and the text shown for a reason.
 */
package ru.galdefen.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }
  /**
   * Builds one SubscriptionInfo per id with slot index equal to its position, so sims(7) is one
   * SIM in slot index 0; sims() with no ids leaves no active SIM.
   */
  private void sims(int... ids) {
    SubscriptionInfo[] infos = new SubscriptionInfo[ids.length];
    for (int i = 0; i < ids.length; i++) infos[i] = SubscriptionInfoBuilder.newBuilder().setId(ids[i]).setSimSlotIndex(i).setCarrierName("MTS").buildSubscriptionInfo();
    shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
  }

  /**
   * The reason is the first check that fails, in this order: SMS permissions, phone-state
   * permission, a SIM, mobile service; each grant moves it one step on.
   */
  @Test public void reportsTheFirstFailingCheckAndTheFlags() throws Exception {
    assertEquals("permission_sms", Health.report(app).getString("reason"));
    grant(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS);
    assertEquals("permission_phone", Health.report(app).getString("reason"));
    grant(Manifest.permission.READ_PHONE_STATE);
    assertEquals("no_sim", Health.report(app).getString("reason"));
    sims(7);
    assertEquals("ok", Health.report(app).getString("reason"));
    // Airplane mode makes the reason no_mobile_service even with every earlier check passing,
    // while the three shadowed flags are reported on their own, whatever the reason.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
    shadowOf(app.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    JSONObject report = Health.report(app);
    assertEquals("no_mobile_service", report.getString("reason"));
    assertEquals("0.2.0", report.getString("version"));
    // Slot is one-based, so slot index 0 is reported as slot 1; the only SIM is the selected one.
    assertEquals("{\"subscriptionId\":7,\"slot\":1,\"name\":\"MTS\",\"selected\":true}", report.getJSONArray("sims").getJSONObject(0).toString());
    assertTrue(report.getBoolean("backgroundRestricted"));
    assertTrue(report.getBoolean("batteryExempt"));
    assertFalse(report.getBoolean("notifications"));
  }

  /**
   * Expected results: -1 without READ_PHONE_STATE, the single SIM's id when there is one, -2 when
   * two SIMs have no default SMS subscription, the default when set, and -1 when no SIM remains.
   */
  @Test public void choosesTheSmsSim() {
    sims(3);
    assertEquals(-1, Health.subscription(app));
    grant(Manifest.permission.READ_PHONE_STATE);
    assertEquals(3, Health.subscription(app));
    sims(3, 4);
    assertEquals(-2, Health.subscription(app));
    ShadowSubscriptionManager.setDefaultSmsSubscriptionId(4);
    assertEquals(4, Health.subscription(app));
    sims();
    assertEquals(-1, Health.subscription(app));
  }

  /**
   * A known reason maps to its message; any reason not known gets the connecting text.
   */
  @Test public void textFallsBackToConnecting() {
    assertEquals("Нет разрешения на отправку или получение SMS.", Health.text("permission_sms"));
    assertEquals("Подключаемся к серверу GALDEFEN…", Health.text("anything"));
  }
}
